package com.callabex.world.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A chat or broadcast message as the server sends it; the same fields are kept in the Message
 * table. message_status: 1 sent, 2 delivered, 3 removed, 5 received, 6 received in background.
 * isMe is set locally (the current user sent it).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message implements Parcelable {

	public String id;
	public long chat_id;
	public long broadcast_id;
	public User user;
	public String text;
	public int type;
	public long created;
	public long modified;
	public String file_id;
	public String thumb_id;
	public int message_status;
	public boolean isMe;

	public Message() {
	}

	protected Message(Parcel in) {
		id = in.readString();
		chat_id = in.readLong();
		broadcast_id = in.readLong();
		user = in.readParcelable(User.class.getClassLoader());
		text = in.readString();
		type = in.readInt();
		created = in.readLong();
		modified = in.readLong();
		file_id = in.readString();
		thumb_id = in.readString();
		message_status = in.readInt();
		isMe = in.readByte() != 0;
	}

	public String getId() {
		return id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeLong(chat_id);
		dest.writeLong(broadcast_id);
		dest.writeParcelable(user, flags);
		dest.writeString(text);
		dest.writeInt(type);
		dest.writeLong(created);
		dest.writeLong(modified);
		dest.writeString(file_id);
		dest.writeString(thumb_id);
		dest.writeInt(message_status);
		dest.writeByte((byte) (isMe ? 1 : 0));
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

}
