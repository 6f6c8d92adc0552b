import java.io.File;

import de.greenrobot.daogenerator.DaoGenerator;
import de.greenrobot.daogenerator.Entity;
import de.greenrobot.daogenerator.Property;
import de.greenrobot.daogenerator.Schema;
import de.greenrobot.daogenerator.ToMany;

/**
 * greenDAO schema of the app database. The build runs this file with Java's single-file launch
 * and the output folder as the only argument; the entities, DAOs, DaoMaster and DaoSession land in
 * com.callabex.world.chat.models.greendao. Each entity gets a constructor over all its properties
 * in the order they are added here, so the order below is the order the callers pass them in.
 */
public class WorldDaoGenerator {

	public static void main(String[] args) throws Exception {
		Schema schema = new Schema(1, "com.callabex.world.chat.models.greendao");

		Entity user = schema.addEntity("User");
		user.addIdProperty();
		user.addStringProperty("firstname");
		user.addStringProperty("lastname");
		user.addStringProperty("image");
		user.addStringProperty("image_thumb");
		user.addStringProperty("status");
		user.addBooleanProperty("isBlocked").notNull();
		user.addLongProperty("modified");

		// Mirrors contacts.ContactFromAddressBook, one row per address-book entry or favourite double.
		Entity contact = schema.addEntity("Contact");
		contact.addIdProperty();
		contact.addStringProperty("name");
		contact.addStringProperty("emails");
		contact.addStringProperty("phones");
		contact.addStringProperty("phone_ids");
		contact.addStringProperty("image_uri");
		contact.addStringProperty("image_thumb_uri");
		contact.addBooleanProperty("is_favorite").notNull();
		contact.addBooleanProperty("is_blocked").notNull();
		contact.addStringProperty("contact_id");
		contact.addStringProperty("phone_id");
		contact.addStringProperty("image");
		contact.addStringProperty("image_thumb");
		contact.addLongProperty("chat_id");
		contact.addLongProperty("server_id");
		contact.addStringProperty("status");
		contact.addBooleanProperty("just_favorite_double_contact").notNull();

		Entity groups = schema.addEntity("Groups");
		groups.addIdProperty();
		groups.addStringProperty("name");
		groups.addStringProperty("image");
		groups.addStringProperty("image_thumb");

		// The order is BackgroundChatCaching's 22-argument constructor call.
		Entity chat = schema.addEntity("Chat");
		chat.addIdProperty();
		chat.addStringProperty("chat_name");
		chat.addStringProperty("seen_by");
		chat.addIntProperty("total_count");
		chat.addStringProperty("image_thumb");
		chat.addStringProperty("image");
		chat.addStringProperty("admin_id");
		chat.addIntProperty("is_active");
		chat.addIntProperty("type");
		chat.addIntProperty("is_private");
		chat.addStringProperty("password");
		chat.addStringProperty("unread");
		chat.addIntProperty("is_member");
		chat.addLongProperty("modified");
		chat.addBooleanProperty("isVisible");
		chat.addBooleanProperty("isAdmin");
		chat.addLongProperty("lastMessageId");
		chat.addStringProperty("lastMessageText");
		chat.addLongProperty("lastMessageTime");
		chat.addLongProperty("userIdProperty");
		chat.addLongProperty("groupIdProperty");
		chat.addLongProperty("contactIdPropertyChat");

		Entity chatMembers = schema.addEntity("ChatMembers");
		chatMembers.addIdProperty();
		chatMembers.addLongProperty("chat_id");
		chatMembers.addLongProperty("user_id");

		Entity message = schema.addEntity("Message");
		message.addIdProperty();
		Property messageChatId = message.addLongProperty("chat_id").getProperty();
		message.addLongProperty("broadcast_id");
		message.addLongProperty("contact_id");
		message.addStringProperty("text");
		message.addIntProperty("type");
		message.addLongProperty("created");
		message.addLongProperty("modified");
		message.addStringProperty("file_id");
		message.addStringProperty("thumb_id");
		message.addIntProperty("message_status");
		message.addBooleanProperty("isMe").notNull();

		ToMany messageList = chat.addToMany(message, messageChatId);
		messageList.setName("messageList");

		Entity broadcast = schema.addEntity("Broadcast");
		broadcast.addIdProperty();
		broadcast.addStringProperty("name");
		broadcast.addStringProperty("image");
		broadcast.addStringProperty("image_thumb");
		broadcast.addLongProperty("last_message_id");

		// (id, broadcast_id, user_id, created, modified), as BroadcastCaching.addMembers builds it.
		Entity broadcastMembers = schema.addEntity("BroadcastMembers");
		broadcastMembers.addIdProperty();
		broadcastMembers.addLongProperty("broadcast_id");
		broadcastMembers.addLongProperty("user_id");
		broadcastMembers.addStringProperty("created");
		broadcastMembers.addStringProperty("modified");

		new File(args[0]).mkdirs();
		new DaoGenerator().generateAll(schema, args[0]);
	}
}
