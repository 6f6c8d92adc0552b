package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of broadcast/messages: the messages of one broadcast; also built locally from the stored
 * ones.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetBroadcastMessagesResponse extends BaseModel {

	public List<Message> messages;

}
