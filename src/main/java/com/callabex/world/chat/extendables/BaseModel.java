package com.callabex.world.chat.extendables;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Common part of every server reply: the result code (2000 on success) and an optional message.
 * Fields the reply class does not name are ignored when the JSON is read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BaseModel {

	public int code;

	public String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

}
