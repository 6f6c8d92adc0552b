package com.callabex.world.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One member of a broadcast: the member's user id (a number held as text) and the row's
 * created/modified stamps, as the BroadcastMembers table keeps them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BroadcastMember implements Parcelable {

	public String broadcast_id;
	public String user_id;
	public String created;
	public String modified;

	public BroadcastMember() {
	}

	protected BroadcastMember(Parcel in) {
		broadcast_id = in.readString();
		user_id = in.readString();
		created = in.readString();
		modified = in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(broadcast_id);
		dest.writeString(user_id);
		dest.writeString(created);
		dest.writeString(modified);
	}

	public static final Creator<BroadcastMember> CREATOR = new Creator<BroadcastMember>() {
		@Override
		public BroadcastMember createFromParcel(Parcel in) {
			return new BroadcastMember(in);
		}

		@Override
		public BroadcastMember[] newArray(int size) {
			return new BroadcastMember[size];
		}
	};

}
