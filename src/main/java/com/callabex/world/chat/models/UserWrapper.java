/*
 * Jackson maps the reply's user object into the field below, alongside whatever BaseModel maps.
 */
package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply of user/profile: one user.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserWrapper extends BaseModel {

	public User user;

}
