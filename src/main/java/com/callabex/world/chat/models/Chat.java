/*
 * Holds one chat's fields for JSON mapping and Parcel transfer. Jackson fills the public fields
 * and skips unknown keys. writeToParcel and the Parcel constructor copy the same fields in the
 * same order, so a Chat survives being handed between Android components.
 */
package com.callabex.world.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A one-to-one chat as the server sends it and the Chat table keeps it. seen_by holds the
 * comma-joined ids of the users who saw the last message (LobbyCaching.handleSeenBy turns them
 * into names). messages and lastMessageIdStoredInDatabase are filled locally.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Chat implements Parcelable {

	public long id;
	public String chat_name;
	public String seen_by;
	public String image_thumb;
	public String image;
	public String admin_id;
	public int is_active;
	public int type;
	public int is_private;
	public String password;
	public String unread;
	public int is_member;
	public long modified;
	public int is_admin;
	public List<Message> messages;
	public long lastMessageIdStoredInDatabase;

	public Chat() {
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them. A read out of step
	 * shifts every later value; reading type before is_active, for example, would swap those two
	 * ints.
	 */
	protected Chat(Parcel in) {
		id = in.readLong();
		chat_name = in.readString();
		seen_by = in.readString();
		image_thumb = in.readString();
		image = in.readString();
		admin_id = in.readString();
		is_active = in.readInt();
		type = in.readInt();
		is_private = in.readInt();
		password = in.readString();
		unread = in.readString();
		is_member = in.readInt();
		modified = in.readLong();
		is_admin = in.readInt();
		// The list is written with writeTypedList and rebuilt with Message.CREATOR, so each
		// Message must itself parcel correctly. A null list goes out as null and comes back as
		// null.
		messages = in.createTypedArrayList(Message.CREATOR);
		lastMessageIdStoredInDatabase = in.readLong();
	}

	public long getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(chat_name);
		dest.writeString(seen_by);
		dest.writeString(image_thumb);
		dest.writeString(image);
		dest.writeString(admin_id);
		dest.writeInt(is_active);
		dest.writeInt(type);
		dest.writeInt(is_private);
		dest.writeString(password);
		dest.writeString(unread);
		dest.writeInt(is_member);
		dest.writeLong(modified);
		dest.writeInt(is_admin);
		dest.writeTypedList(messages);
		dest.writeLong(lastMessageIdStoredInDatabase);
	}

	/**
	 * Android looks up this static field by name to rebuild a Chat from a Parcel; it hands the
	 * Parcel to the protected constructor.
	 */
	public static final Creator<Chat> CREATOR = new Creator<Chat>() {
		@Override
		public Chat createFromParcel(Parcel in) {
			return new Chat(in);
		}

		@Override
		public Chat[] newArray(int size) {
			return new Chat[size];
		}
	};

}
