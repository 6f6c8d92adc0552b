package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of the file upload: the code and the id under which the server keeps the file.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadFileResult extends BaseModel {

	public String file_id;

	public String getFileId() {
		return file_id;
	}

}
