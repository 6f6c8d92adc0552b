/*
 * Converts database rows to the models used by the screens and server replies, and back, one field
 * at a time. When a row is read, missing numbers get fixed values: a null contact id becomes -1,
 * and null message, chat and broadcast numbers become 0. Null chat flags also become 0. When a
 * model is written back, string ids are parsed into Long and only the entity passed in is filled.
 * Callers load the row, convert it, and then insert or update it themselves. List helpers return
 * an empty list, never null, when given a null list.
 */
package com.callabex.world.chat.caching.utils;

import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.models.Chat;
import com.callabex.world.chat.models.Message;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.models.greendao.BroadcastMembers;
import com.callabex.world.chat.models.greendao.Contact;
import com.callabex.world.contacts.ContactFromAddressBook;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversions between the models the server and the screens use and the greenDAO entities of the
 * app database. A null entity converts to null, so list conversions keep one entry per row. The
 * model-to-entity conversions update the given entity, or a new one when it is null (its id then
 * comes from the model, or stays null for rows whose id the database assigns).
 */
public class DaoUtils {

	// ---- contacts

	public static ContactFromAddressBook convertDaoContactToContact(Contact contact) {
		if (contact == null) {
			return null;
		}
		// Null id, chat_id and server_id become -1, the value convertContactToDaoContact treats as
		// no id. A row with a null id therefore reads back with id -1, and converting it into a
		// new Contact leaves the id unset.
		ContactFromAddressBook model = new ContactFromAddressBook(
				contact.getId() == null ? -1 : contact.getId(),
				contact.getName(),
				ContactFromAddressBook.stringToList(contact.getEmails()),
				ContactFromAddressBook.stringToList(contact.getPhones()),
				ContactFromAddressBook.stringToList(contact.getPhone_ids()),
				contact.getImage_uri(),
				contact.getImage_thumb_uri(),
				contact.getIs_favorite(),
				contact.getIs_blocked(),
				contact.getContact_id(),
				contact.getPhone_id(),
				contact.getImage(),
				contact.getImage_thumb(),
				contact.getChat_id() == null ? -1 : contact.getChat_id(),
				contact.getServer_id() == null ? -1 : contact.getServer_id(),
				contact.getStatus(),
				contact.getJust_favorite_double_contact());
		return model;
	}

	/**
	 * A null list gives an empty list rather than null, so callers can loop over the result
	 * without a check.
	 */
	public static List<ContactFromAddressBook> convertDaoContactsToContacts(List<Contact> contacts) {
		List<ContactFromAddressBook> list = new ArrayList<ContactFromAddressBook>();
		if (contacts != null) {
			for (Contact item : contacts) {
				list.add(convertDaoContactToContact(item));
			}
		}
		return list;
	}

	/**
	 * The text columns never hold null (phone_id, emails and the lists are "" when empty), because
	 * the queries compare them with "" and callers call equals on them.
	 */
	public static Contact convertContactToDaoContact(Contact contactDao, ContactFromAddressBook contact) {
		if (contactDao == null) {
			contactDao = new Contact();
			// Only a positive model id is copied, so the -1 from convertDaoContactToContact never
			// becomes a key. A row passed in keeps its own id even when contact.id differs.
			if (contact.id > 0) {
				contactDao.setId(contact.id);
			}
		}
		contactDao.setName(contact.name == null ? "" : contact.name);
		contactDao.setEmails(contact.getEmailsAsString());
		contactDao.setPhones(contact.getPhonesAsString());
		contactDao.setPhone_ids(contact.getPhonesIdsAsString());
		// Unlike name and phone_id, the image, id, flag and status fields are copied as they are,
		// null included.
		contactDao.setImage_uri(contact.imageStringUri);
		contactDao.setImage_thumb_uri(contact.imageThumbStringUri);
		contactDao.setIs_favorite(contact.isFavorite);
		contactDao.setIs_blocked(contact.isBlocked);
		contactDao.setContact_id(contact.contactId);
		contactDao.setPhone_id(contact.phoneId == null ? "" : contact.phoneId);
		contactDao.setImage(contact.image);
		contactDao.setImage_thumb(contact.imageThumb);
		contactDao.setChat_id(contact.chatId);
		contactDao.setServer_id(contact.serverId);
		contactDao.setStatus(contact.status);
		contactDao.setJust_favorite_double_contact(contact.justFavoriteDouble);
		return contactDao;
	}

	/**
	 * A new row with every column of the given one and the given id.
	 */
	public static Contact copyDaoContactWithNewId(Contact contact, long id) {
		// Arguments follow the column order of Contact's full constructor. The given contact is
		// not changed, and nothing is written to the database here.
		return new Contact(id, contact.getName(), contact.getEmails(), contact.getPhones(), contact.getPhone_ids(),
				contact.getImage_uri(), contact.getImage_thumb_uri(), contact.getIs_favorite(), contact.getIs_blocked(),
				contact.getContact_id(), contact.getPhone_id(), contact.getImage(), contact.getImage_thumb(),
				contact.getChat_id(), contact.getServer_id(), contact.getStatus(),
				contact.getJust_favorite_double_contact());
	}

	/**
	 * Copies what the server says about the user behind a contact; null values keep the stored ones.
	 */
	public static Contact addFromUserToContact(Contact contact, String image, String imageThumb, String status) {
		// The contact is changed in place and also returned, so the call can be nested in an
		// update. Nothing is saved by this method.
		if (image != null) {
			contact.setImage(image);
		}
		if (imageThumb != null) {
			contact.setImage_thumb(imageThumb);
		}
		if (status != null) {
			contact.setStatus(status);
		}
		return contact;
	}

	// ---- users

	public static com.callabex.world.chat.models.greendao.User convertUserModelToUserDao(com.callabex.world.chat.models.greendao.User userDao, User user) {
		if (userDao == null) {
			userDao = new com.callabex.world.chat.models.greendao.User();
		}
		// Unlike the contact conversion, the id always comes from the model and overwrites the id
		// of a row passed in.
		userDao.setId(user.getId());
		userDao.setFirstname(user.firstname);
		userDao.setLastname(user.lastname);
		userDao.setImage(user.image);
		userDao.setImage_thumb(user.image_thumb);
		userDao.setStatus(user.status);
		userDao.setIsBlocked(user.isBlocked);
		userDao.setModified(user.modified);
		return userDao;
	}

	// ---- messages

	public static Message convertDaoMessageToMessageModel(com.callabex.world.chat.models.greendao.Message messageDao) {
		if (messageDao == null) {
			return null;
		}
		Message message = new Message();
		// The numeric key becomes text, so id 42 becomes "42".
		message.id = String.valueOf(messageDao.getId());
		// Null chat, broadcast, created and modified columns read as 0 through valueOf, and null
		// type and status below also read as 0.
		message.chat_id = valueOf(messageDao.getChat_id());
		message.broadcast_id = valueOf(messageDao.getBroadcast_id());
		message.text = messageDao.getText();
		message.type = messageDao.getType() == null ? 0 : messageDao.getType();
		message.created = valueOf(messageDao.getCreated());
		message.modified = valueOf(messageDao.getModified());
		message.file_id = messageDao.getFile_id();
		message.thumb_id = messageDao.getThumb_id();
		message.message_status = messageDao.getMessage_status() == null ? 0 : messageDao.getMessage_status();
		message.isMe = messageDao.getIsMe();
		return message;
	}

	public static List<Message> converDaoMessagesToMessagesModel(List<com.callabex.world.chat.models.greendao.Message> messages) {
		List<Message> list = new ArrayList<Message>();
		if (messages != null) {
			for (com.callabex.world.chat.models.greendao.Message item : messages) {
				list.add(convertDaoMessageToMessageModel(item));
			}
		}
		return list;
	}

	/**
	 * The row's id is the server message id (a number); chatId is the local chat (0 for broadcast
	 * messages) and contactId the sender's contact row, or the sender's user id without a contact.
	 * isMe is left to the caller.
	 */
	public static com.callabex.world.chat.models.greendao.Message convertMessageModelToMessageDao(com.callabex.world.chat.models.greendao.Message messageDao, Message message, Long chatId, Long contactId) {
		if (messageDao == null) {
			messageDao = new com.callabex.world.chat.models.greendao.Message();
		}
		// The id is trimmed before parsing, so " 42" becomes key 42. A non-numeric id throws
		// NumberFormatException and a null id throws NullPointerException.
		messageDao.setId(Long.valueOf(message.id.trim()));
		messageDao.setChat_id(chatId);
		messageDao.setBroadcast_id(message.broadcast_id);
		messageDao.setContact_id(contactId);
		messageDao.setText(message.text);
		messageDao.setType(message.type);
		messageDao.setCreated(message.created);
		messageDao.setModified(message.modified);
		messageDao.setFile_id(message.file_id);
		messageDao.setThumb_id(message.thumb_id);
		messageDao.setMessage_status(message.message_status);
		return messageDao;
	}

	// ---- chats

	public static Chat convertDaoChatToChatModel(com.callabex.world.chat.models.greendao.Chat chatDao) {
		if (chatDao == null) {
			return null;
		}
		Chat chat = new Chat();
		chat.id = valueOf(chatDao.getId());
		chat.chat_name = chatDao.getChat_name();
		chat.seen_by = chatDao.getSeen_by();
		chat.image_thumb = chatDao.getImage_thumb();
		chat.image = chatDao.getImage();
		chat.admin_id = chatDao.getAdmin_id();
		chat.is_active = chatDao.getIs_active() == null ? 0 : chatDao.getIs_active();
		chat.type = chatDao.getType() == null ? 0 : chatDao.getType();
		chat.is_private = chatDao.getIs_private() == null ? 0 : chatDao.getIs_private();
		chat.password = chatDao.getPassword();
		chat.unread = chatDao.getUnread();
		chat.is_member = chatDao.getIs_member() == null ? 0 : chatDao.getIs_member();
		chat.modified = valueOf(chatDao.getModified());
		// Only a stored true gives 1; null and false both give 0.
		chat.is_admin = chatDao.getIsAdmin() != null && chatDao.getIsAdmin() ? 1 : 0;
		// The chat row's message list goes through the same message conversion, so the model
		// carries the stored messages in list order.
		chat.messages = converDaoMessagesToMessagesModel(chatDao.getMessageList());
		return chat;
	}

	// ---- broadcasts

	public static Broadcast convertDaoBroadcastToBroadcast(com.callabex.world.chat.models.greendao.Broadcast broadcastDao) {
		if (broadcastDao == null) {
			return null;
		}
		Broadcast broadcast = new Broadcast();
		broadcast.id = valueOf(broadcastDao.getId());
		broadcast.name = broadcastDao.getName();
		broadcast.image = broadcastDao.getImage();
		broadcast.image_thumb = broadcastDao.getImage_thumb();
		// A null last_message_id reads as 0.
		broadcast.lastMessageId = valueOf(broadcastDao.getLast_message_id());
		// Members and messages are not read here; both start as empty lists, so code that loops
		// over them never meets null.
		broadcast.broadcast_members = new ArrayList<BroadcastMember>();
		broadcast.messages = new ArrayList<Message>();
		return broadcast;
	}

	public static List<Broadcast> convertDaoBroadcastsToBroadcasts(List<com.callabex.world.chat.models.greendao.Broadcast> broadcasts) {
		List<Broadcast> list = new ArrayList<Broadcast>();
		if (broadcasts != null) {
			for (com.callabex.world.chat.models.greendao.Broadcast item : broadcasts) {
				list.add(convertDaoBroadcastToBroadcast(item));
			}
		}
		return list;
	}

	public static com.callabex.world.chat.models.greendao.Broadcast convertBroadcastToBroadcastDao(com.callabex.world.chat.models.greendao.Broadcast broadcastDao, Broadcast broadcast, Long lastMessageId) {
		if (broadcastDao == null) {
			broadcastDao = new com.callabex.world.chat.models.greendao.Broadcast();
		}
		broadcastDao.setId(broadcast.id);
		broadcastDao.setName(broadcast.name);
		broadcastDao.setImage(broadcast.image);
		broadcastDao.setImage_thumb(broadcast.image_thumb);
		// The last message id comes from the argument, not the model, so passing null clears the
		// stored value.
		broadcastDao.setLast_message_id(lastMessageId);
		return broadcastDao;
	}

	public static BroadcastMember convertDaoBroadcastMemberToBroadcastMember(BroadcastMembers memberDao) {
		if (memberDao == null) {
			return null;
		}
		BroadcastMember member = new BroadcastMember();
		// Null ids stay null instead of becoming the text "null"; broadcast id 7 becomes "7".
		member.broadcast_id = memberDao.getBroadcast_id() == null ? null : String.valueOf(memberDao.getBroadcast_id());
		member.user_id = memberDao.getUser_id() == null ? null : String.valueOf(memberDao.getUser_id());
		member.created = memberDao.getCreated();
		member.modified = memberDao.getModified();
		return member;
	}

	public static List<BroadcastMember> convertDaoBroadcastMembersToBroadcastMembers(List<BroadcastMembers> members) {
		List<BroadcastMember> list = new ArrayList<BroadcastMember>();
		if (members != null) {
			for (BroadcastMembers item : members) {
				list.add(convertDaoBroadcastMemberToBroadcastMember(item));
			}
		}
		return list;
	}

	/**
	 * A new row gets no id, so the database assigns the next one when it is inserted.
	 */
	public static BroadcastMembers convertBroadcastMemberToBroadcastMemberDao(BroadcastMembers memberDao, BroadcastMember member) {
		if (memberDao == null) {
			memberDao = new BroadcastMembers();
		}
		// Ids go through toLong, so blank text is stored as null rather than failing to parse.
		memberDao.setBroadcast_id(toLong(member.broadcast_id));
		memberDao.setUser_id(toLong(member.user_id));
		memberDao.setCreated(member.created);
		memberDao.setModified(member.modified);
		return memberDao;
	}

	/**
	 * Unboxes a Long and reads null as 0, for model fields that are plain numbers.
	 */
	private static long valueOf(Long value) {
		return value == null ? 0 : value;
	}

	/**
	 * Parses a string id: " 15 " gives 15, while null, "" or spaces give null. Other non-numeric
	 * text throws NumberFormatException.
	 */
	private static Long toLong(String value) {
		return value == null || value.trim().length() == 0 ? null : Long.valueOf(value.trim());
	}

}
