package com.callabex.world.contacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An app user the server found among the posted phone ids: id is the phone number (as a number),
 * id_numeric the server's own user number, and the user's uploaded image ids.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactFromServer {

	public long id;
	public long id_numeric;
	public String image;
	public String image_thumb;

	public long getId() {
		return id;
	}

}
