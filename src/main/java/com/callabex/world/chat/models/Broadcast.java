/*
 * Holds one broadcast as read from JSON, with unknown fields skipped, and lets it travel between
 * screens through a Parcel. writeToParcel and the Parcel constructor must handle the fields in the
 * same order: id, name, image, image_thumb, members, messages, lastMessageId. A Parcel is read
 * back by position, so a new field must go in the same place in both. toString gives a short log
 * form listing member user ids and only the number of messages.
 */
package com.callabex.world.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * A broadcast (one sender, many members) with its members and, when loaded, its messages.
 * lastMessageId is filled locally from the stored messages. Parcelable, so fragments can take it
 * in their arguments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Broadcast implements Parcelable {

	public long id;
	public String name;
	public String image;
	public String image_thumb;
	public List<BroadcastMember> broadcast_members;
	public List<Message> messages;
	/**
	 * Defaults to 0 when never set; it is written last and read last in the parcel.
	 */
	public long lastMessageId;

	public Broadcast() {
	}

	protected Broadcast(Parcel in) {
		id = in.readLong();
		name = in.readString();
		image = in.readString();
		image_thumb = in.readString();
		// Reads the list written by writeTypedList; a list that was null when written comes back
		// as null, so callers must still check both lists.
		broadcast_members = in.createTypedArrayList(BroadcastMember.CREATOR);
		messages = in.createTypedArrayList(Message.CREATOR);
		lastMessageId = in.readLong();
	}

	@Override
	public int describeContents() {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeString(image);
		dest.writeString(image_thumb);
		dest.writeTypedList(broadcast_members);
		dest.writeTypedList(messages);
		dest.writeLong(lastMessageId);
	}

	public static final Creator<Broadcast> CREATOR = new Creator<Broadcast>() {
		@Override
		public Broadcast createFromParcel(Parcel in) {
			return new Broadcast(in);
		}

		@Override
		public Broadcast[] newArray(int size) {
			return new Broadcast[size];
		}
	};

	@Override
	public String toString() {
		StringBuilder members = new StringBuilder();
		if (broadcast_members != null) {
			for (BroadcastMember item : broadcast_members) {
				// A separator goes only between ids, e.g. members 5 and 9 print as "5,9".
				if (members.length() > 0) {
					members.append(",");
				}
				members.append(item.user_id);
			}
		}
		// Messages are counted rather than printed, e.g. a null list prints messages=0, so the
		// line does not grow with message bodies.
		return "Broadcast [id=" + id + ", name=" + name + ", image=" + image + ", image_thumb=" + image_thumb
				+ ", broadcast_members=[" + members + "], messages=" + (messages == null ? 0 : messages.size())
				+ ", lastMessageId=" + lastMessageId + "]";
	}

}
