package com.callabex.world.chat.models;

import com.callabex.world.contacts.ContactFromAddressBook;

/**
 * One row of the favourites lists: the model shown (a User) with the address-book contact it
 * belongs to, when there is one, and the row's checked state for multiple choice.
 */
public class GlobalModel {

	public ContactFromAddressBook contact;
	public boolean isChecked;
	private Object model;

	public GlobalModel(Object model, ContactFromAddressBook contact) {
		this.model = model;
		this.contact = contact;
	}

	public Object getModel() {
		return model;
	}

}
