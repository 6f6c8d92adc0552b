package com.callabex.world.contacts;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.callabex.world.chat.models.Chat;
import com.callabex.world.chat.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * One person of the address book, as read by ContactsManage and kept in the Contact table.
 * phonesIds holds the phones normalised to country code plus national number; phoneId is the one
 * that belongs to an app user (the server id) once the contact is a favorite. chatId and serverId
 * are -1 when unknown. The lists are stored as comma-joined text (getPhonesAsString and the like).
 * chat, user, isChecked and imageInByteFromVCard are not stored: chat is the favorite's chat when
 * loaded with it, user the wrapped server user for someone who is not a contact, isChecked the
 * row state of a multiple choice, imageInByteFromVCard the photo of a parsed vCard.
 */
public class ContactFromAddressBook implements Parcelable {

	public static final String LIST_SEPARATOR = ",";

	public long id;
	public String name;
	public List<String> emails = new ArrayList<String>();
	public List<String> phones = new ArrayList<String>();
	public List<String> phonesIds = new ArrayList<String>();
	public String imageStringUri;
	public String imageThumbStringUri;
	public boolean isFavorite;
	public boolean isBlocked;
	public String contactId;
	public String phoneId;
	public String image;
	public String imageThumb;
	public long chatId = -1;
	public long serverId = -1;
	public String status;
	public boolean justFavoriteDouble;

	public Chat chat;
	public User user;
	public boolean isChecked;
	public byte[] imageInByteFromVCard;

	public ContactFromAddressBook() {
	}

	public ContactFromAddressBook(long id, String name, List<String> emails, List<String> phones, List<String> phonesIds,
			String imageStringUri, String imageThumbStringUri, boolean isFavorite, boolean isBlocked, String contactId,
			String phoneId, String image, String imageThumb, long chatId, long serverId, String status,
			boolean justFavoriteDouble) {
		this.id = id;
		this.name = name;
		this.emails = emails;
		this.phones = phones;
		this.phonesIds = phonesIds;
		this.imageStringUri = imageStringUri;
		this.imageThumbStringUri = imageThumbStringUri;
		this.isFavorite = isFavorite;
		this.isBlocked = isBlocked;
		this.contactId = contactId;
		this.phoneId = phoneId;
		this.image = image;
		this.imageThumb = imageThumb;
		this.chatId = chatId;
		this.serverId = serverId;
		this.status = status;
		this.justFavoriteDouble = justFavoriteDouble;
	}

	protected ContactFromAddressBook(Parcel in) {
		id = in.readLong();
		name = in.readString();
		emails = in.createStringArrayList();
		phones = in.createStringArrayList();
		phonesIds = in.createStringArrayList();
		imageStringUri = in.readString();
		imageThumbStringUri = in.readString();
		isFavorite = in.readByte() != 0;
		isBlocked = in.readByte() != 0;
		contactId = in.readString();
		phoneId = in.readString();
		image = in.readString();
		imageThumb = in.readString();
		chatId = in.readLong();
		serverId = in.readLong();
		status = in.readString();
		justFavoriteDouble = in.readByte() != 0;
		chat = in.readParcelable(Chat.class.getClassLoader());
		user = in.readParcelable(User.class.getClassLoader());
		isChecked = in.readByte() != 0;
		imageInByteFromVCard = in.createByteArray();
	}

	/**
	 * The stored form of a list: its items joined with commas, "" for none.
	 */
	public static String listToString(List<String> list) {
		if (list == null) {
			return "";
		}
		return TextUtils.join(LIST_SEPARATOR, list);
	}

	/**
	 * The reverse of listToString: "" or null gives an empty list.
	 */
	public static List<String> stringToList(String text) {
		List<String> list = new ArrayList<String>();
		if (!TextUtils.isEmpty(text)) {
			list.addAll(Arrays.asList(text.split(LIST_SEPARATOR)));
		}
		return list;
	}

	public String getPhonesAsString() {
		return listToString(phones);
	}

	public String getPhonesIdsAsString() {
		return listToString(phonesIds);
	}

	public String getEmailsAsString() {
		return listToString(emails);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(id);
		dest.writeString(name);
		dest.writeStringList(emails);
		dest.writeStringList(phones);
		dest.writeStringList(phonesIds);
		dest.writeString(imageStringUri);
		dest.writeString(imageThumbStringUri);
		dest.writeByte((byte) (isFavorite ? 1 : 0));
		dest.writeByte((byte) (isBlocked ? 1 : 0));
		dest.writeString(contactId);
		dest.writeString(phoneId);
		dest.writeString(image);
		dest.writeString(imageThumb);
		dest.writeLong(chatId);
		dest.writeLong(serverId);
		dest.writeString(status);
		dest.writeByte((byte) (justFavoriteDouble ? 1 : 0));
		dest.writeParcelable(chat, flags);
		dest.writeParcelable(user, flags);
		dest.writeByte((byte) (isChecked ? 1 : 0));
		dest.writeByteArray(imageInByteFromVCard);
	}

	public static final Creator<ContactFromAddressBook> CREATOR = new Creator<ContactFromAddressBook>() {
		@Override
		public ContactFromAddressBook createFromParcel(Parcel in) {
			return new ContactFromAddressBook(in);
		}

		@Override
		public ContactFromAddressBook[] newArray(int size) {
			return new ContactFromAddressBook[size];
		}
	};

	/**
	 * Equal when the stored content is equal; a wrapped user or attached chat counts by its id.
	 * isChecked (a row state) is left out.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ContactFromAddressBook other = (ContactFromAddressBook) o;
		return id == other.id
				&& isFavorite == other.isFavorite
				&& isBlocked == other.isBlocked
				&& chatId == other.chatId
				&& serverId == other.serverId
				&& justFavoriteDouble == other.justFavoriteDouble
				&& Objects.equals(name, other.name)
				&& Objects.equals(emails, other.emails)
				&& Objects.equals(phones, other.phones)
				&& Objects.equals(phonesIds, other.phonesIds)
				&& Objects.equals(imageStringUri, other.imageStringUri)
				&& Objects.equals(imageThumbStringUri, other.imageThumbStringUri)
				&& Objects.equals(contactId, other.contactId)
				&& Objects.equals(phoneId, other.phoneId)
				&& Objects.equals(image, other.image)
				&& Objects.equals(imageThumb, other.imageThumb)
				&& Objects.equals(status, other.status)
				&& Objects.equals(userId(), other.userId())
				&& Objects.equals(chatModelId(), other.chatModelId())
				&& Arrays.equals(imageInByteFromVCard, other.imageInByteFromVCard);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, emails, phones, phonesIds, imageStringUri, imageThumbStringUri, isFavorite,
				isBlocked, contactId, phoneId, image, imageThumb, chatId, serverId, status, justFavoriteDouble, userId(),
				chatModelId()) * 31 + Arrays.hashCode(imageInByteFromVCard);
	}

	private Long userId() {
		return user == null ? null : user.getId();
	}

	private Long chatModelId() {
		return chat == null ? null : chat.getId();
	}

}
