package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of user/blocked: the users the current user blocked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BlockedUsers extends BaseModel {

	public List<User> blocked_users;

}
