package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of broadcast/list: the current user's broadcasts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastHolder extends BaseModel {

	public List<Broadcast> broadcast_list;

}
