package com.callabex.world.chat.models;

import com.callabex.world.chat.extendables.BaseModel;
import com.callabex.world.contacts.ContactFromServer;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply of user/sync/contacts: which of the posted phone ids are app users (favorites) and which
 * of those the current user blocked.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncFavoritesModel extends BaseModel {

	public List<ContactFromServer> favorites;
	public List<ContactFromServer> blocked_users;

}
