package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of message/list: the chat's new messages, the other user and the chat itself.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetBackroundDataResponse extends BaseModel {

	public List<Message> messages;
	public User user;
	public Chat chat;

}
