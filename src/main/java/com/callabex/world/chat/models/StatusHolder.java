package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of user/status: the current user's status text.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusHolder extends BaseModel {

	public String status;

}
