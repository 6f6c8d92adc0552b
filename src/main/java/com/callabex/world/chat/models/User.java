/*
 * Carries one user's fields for JSON mapping and Parcel transfer. writeToParcel and the Parcel
 * constructor handle the same ten fields in the same order. Any added field must go into both at
 * the same position, or every later field reads back wrong.
 */
package com.callabex.world.chat.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A user as the server sends it. Parcelable, so screens can pass it in an Intent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class User implements Parcelable {

	public long id;
	public String firstname;
	public String lastname;
	public String image;
	public String image_thumb;
	public String status;
	public boolean isBlocked;
	public long modified;
	public int is_active;
	public long user_id_numeric;

	public User() {
	}

	protected User(Parcel in) {
		id = in.readLong();
		firstname = in.readString();
		lastname = in.readString();
		image = in.readString();
		image_thumb = in.readString();
		status = in.readString();
		// isBlocked travels as a single byte. Any nonzero byte reads back as true, so the 1 that
		// writeToParcel writes for true restores true and 0 restores false.
		isBlocked = in.readByte() != 0;
		modified = in.readLong();
		is_active = in.readInt();
		user_id_numeric = in.readLong();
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
		dest.writeString(firstname);
		dest.writeString(lastname);
		dest.writeString(image);
		dest.writeString(image_thumb);
		dest.writeString(status);
		// This writes 1 for true and 0 for false, matching the nonzero test in the Parcel
		// constructor.
		dest.writeByte((byte) (isBlocked ? 1 : 0));
		dest.writeLong(modified);
		dest.writeInt(is_active);
		dest.writeLong(user_id_numeric);
	}

	public static final Creator<User> CREATOR = new Creator<User>() {
		@Override
		public User createFromParcel(Parcel in) {
			return new User(in);
		}

		@Override
		public User[] newArray(int size) {
			return new User[size];
		}
	};

}
