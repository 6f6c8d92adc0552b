package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of broadcast/create: the broadcast the server made.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastCreate extends BaseModel {

	public Broadcast broadcast;

}
