/*
 * Stands in for the app's chat API server (the host behind CustomSpiceRequest.API_HOST, path prefix
 * /app/Server/wwwroot/api.php/v1/). A small working replacement on 127.0.0.1: it keeps users, blocked
 * pairs, broadcasts, chats, messages, files, notification settings and pending number changes in memory
 * and computes every reply from that state and the request. The current user is the one whose phone
 * number the "user_id" request header names (digits only; a leading "+" or spaces are ignored).
 * Replies are JSON with "code" (2000 success, 4000 bad or missing parameter, 4001 unknown user) and
 * "message"; HTTP status is always 200, except file/download, which answers 404 for an unknown file.
 *
 * Starting data file (JSON; unknown fields ignored; users are referred to by phone number, digits only,
 * country code first, no "+", e.g. "385911000001": the app's phone id; a user's JSON id is that number):
 * {
 *   "users":      [ {"id": 1, "phone": "385911000001", "firstname": "Ana", "lastname": "Horvat",
 *                    "image": "default_user_image", "image_thumb": "default_user_image",
 *                    "status": "Available", "modified": 1766040000, "is_active": 1} ],
 *                   ("id" = the numeric server id, sent as user_id_numeric / id_numeric)
 *   "blocked":    [ {"user": "<phone>", "blocked": "<phone>"} ],
 *   "chats":      [ {"id": 1, "name": "", "type": 1, "admin": "<phone>", "members": ["<phone>", ...],
 *                    "messages": [ {"id": 101, "from": "<phone>", "text": "Hi", "type": 1,
 *                                   "created": 1766040000, "status": 2} ]} ],
 *   "broadcasts": [ {"id": 1, "owner": "<phone>", "name": "Family", "image": "...", "image_thumb": "...",
 *                    "members": ["<phone>", ...], "messages": [ same as chat messages, "from" = owner ]} ],
 *   "files":      { "<file_id>": "<bytes in base64>" }
 * }
 * Message ids are shared by chats and broadcasts (they key one table in the app); message status:
 * 1 sent, 2 delivered (the recipient called message/receive).
 */
package chatapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

/**
 * In-memory replacement of the app's chat API server, serving the endpoints the app's requests call.
 */
public class ChatApiServer {

	static final String PREFIX = "/app/Server/wwwroot/api.php/v1/";

	static class User { long num; String phone, firstname, lastname, image, imageThumb, status, pendingNumber; long modified; int active;
		Map<String, Integer> notifications = new LinkedHashMap<>(); }
	static class Msg { long id, chatId, broadcastId, from, created, modified; int type, status;
		String text, fileId, thumbId, longitude, latitude, attributes; }
	static class Chat { long id, admin, modified; String name, image, imageThumb, password; int type, isPrivate;
		List<Long> members = new ArrayList<>(); List<Msg> messages = new ArrayList<>();
		Map<Long, Long> clearedUpTo = new HashMap<>(); Set<Long> seenBy = new LinkedHashSet<>(); }
	static class Broadcast { long id, owner; String name, image, imageThumb;
		List<Long> members = new ArrayList<>(); Map<Long, Long> memberSince = new HashMap<>(); List<Msg> messages = new ArrayList<>();
		void add(long user) { if (!members.contains(user)) { members.add(user); memberSince.put(user, now()); } } }

	private final ObjectMapper mapper = new ObjectMapper();
	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Set<String> blocked = new HashSet<>();
	private final Map<Long, Chat> chats = new LinkedHashMap<>();
	private final Map<Long, Broadcast> broadcasts = new LinkedHashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private long nextUser = 1, nextChat = 1, nextBroadcast = 1, nextMessage = 1, nextFile = 1;
	private HttpServer http;

	public static ChatApiServer start(int port, Path dataFile) throws IOException {
		ChatApiServer s = new ChatApiServer();
		s.load(s.mapper.readTree(dataFile.toFile()));
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	public int getPort() { return http.getAddress().getPort(); }

	public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

	public void stop() { http.stop(0); }

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: ChatApiServer <port> <dataFile>");
			System.exit(2);
		}
		ChatApiServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
		System.out.println(s.getBaseUrl());
		System.out.flush();
	}

	// ---- starting data ----

	private void load(JsonNode root) {
		for (JsonNode n : root.path("users")) {
			User u = new User();
			u.num = n.path("id").asLong(nextUser);
			u.phone = digits(n.path("phone").asText());
			u.firstname = n.path("firstname").asText("");
			u.lastname = n.path("lastname").asText("");
			u.image = n.path("image").asText("default_user_image");
			u.imageThumb = n.path("image_thumb").asText(u.image);
			u.status = n.path("status").asText("");
			u.modified = n.path("modified").asLong(now());
			u.active = n.path("is_active").asInt(0);
			users.put(u.num, u);
			nextUser = Math.max(nextUser, u.num + 1);
		}
		for (JsonNode n : root.path("blocked")) {
			blocked.add(byPhone(n.path("user").asText()).num + ">" + byPhone(n.path("blocked").asText()).num);
		}
		for (JsonNode n : root.path("chats")) {
			Chat c = new Chat();
			c.id = n.path("id").asLong(nextChat);
			c.name = n.path("name").asText("");
			c.type = n.path("type").asInt(1);
			c.isPrivate = n.path("is_private").asInt(0);
			c.password = n.path("password").asText("");
			c.image = n.path("image").asText("default_group_image");
			c.imageThumb = n.path("image_thumb").asText(c.image);
			for (JsonNode m : n.path("members")) {
				c.members.add(byPhone(m.asText()).num);
			}
			c.admin = n.has("admin") ? byPhone(n.path("admin").asText()).num : c.members.get(0);
			for (JsonNode m : n.path("messages")) {
				c.messages.add(loadMessage(m, c.id, 0, byPhone(m.path("from").asText()).num));
			}
			c.modified = n.path("modified").asLong(c.messages.isEmpty() ? now() : c.messages.get(c.messages.size() - 1).created);
			chats.put(c.id, c);
			nextChat = Math.max(nextChat, c.id + 1);
		}
		for (JsonNode n : root.path("broadcasts")) {
			Broadcast b = new Broadcast();
			b.id = n.path("id").asLong(nextBroadcast);
			b.owner = byPhone(n.path("owner").asText()).num;
			b.name = n.path("name").asText("");
			b.image = n.path("image").asText("default_group_image");
			b.imageThumb = n.path("image_thumb").asText(b.image);
			for (JsonNode m : n.path("members")) {
				b.add(byPhone(m.asText()).num);
			}
			for (JsonNode m : n.path("messages")) {
				b.messages.add(loadMessage(m, 0, b.id, b.owner));
			}
			broadcasts.put(b.id, b);
			nextBroadcast = Math.max(nextBroadcast, b.id + 1);
		}
		Iterator<Map.Entry<String, JsonNode>> it = root.path("files").fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			files.put(e.getKey(), Base64.getDecoder().decode(e.getValue().asText()));
		}
	}

	private Msg loadMessage(JsonNode m, long chatId, long broadcastId, long from) {
		Msg msg = newMessage(chatId, broadcastId, from, m.path("type").asInt(1), m.path("text").asText(null));
		msg.id = m.path("id").asLong(msg.id);
		nextMessage = Math.max(nextMessage, msg.id + 1);
		msg.created = m.path("created").asLong(now());
		msg.modified = m.path("modified").asLong(msg.created);
		msg.status = m.path("status").asInt(1);
		msg.fileId = m.path("file_id").asText(null);
		msg.thumbId = m.path("thumb_id").asText(null);
		return msg;
	}

	private User byPhone(String phone) {
		String p = digits(phone);
		for (User u : users.values()) {
			if (u.phone.equals(p)) {
				return u;
			}
		}
		throw new IllegalArgumentException("data file: unknown user phone " + phone);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (!path.startsWith(PREFIX)) {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				return;
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			if (type.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			}
			Object reply;
			synchronized (this) {
				reply = route(path.substring(PREFIX.length()), p, ex.getRequestHeaders().getFirst("user_id"), type, body);
			}
			if (reply == null) {
				send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
			} else if (reply instanceof byte[]) {
				send(ex, 200, "application/octet-stream", (byte[]) reply);
			} else {
				send(ex, 200, "application/json; charset=utf-8", mapper.writeValueAsBytes(reply));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "application/json", mapper.writeValueAsBytes(reply(4000, "server error: " + e)));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	private static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
			into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
	}

	// ---- endpoints ----

	private Object route(String ep, Map<String, String> p, String userHeader, String contentType, byte[] body) {
		// These three are reached without a signed-in user: the file loader, the number-change poll
		// (sent under the old number, which may be gone already) and the SMS gateway.
		if (ep.equals("file/download")) {
			return files.get(String.valueOf(p.get("file_id")));
		}
		if (ep.equals("user/checkRegistration")) {
			return checkRegistration(p);
		}
		if (ep.equals("sms/receive")) {
			return smsReceive(p);
		}
		User me = userHeader == null ? null : findByPhone(digits(userHeader));
		if (me == null) {
			return reply(4001, "unknown user");
		}
		switch (ep) {
			case "user/status": return status(me);
			case "user/update": return updateUser(me, p);
			case "user/device/notifications": return notifications(me, p);
			case "user/sync/contacts": return syncContacts(me, p);
			case "user/blocked": return blockedUsers(me);
			case "user/block": return block(me, p, true);
			case "user/unblock": return block(me, p, false);
			case "user/profile": return profile(me, p);
			case "user/changeNumber": return changeNumber(me, p);
			case "chat/deleteAll": return deleteAllChats(me);
			case "message/list": return messageList(me, p);
			case "message/receive": return receiveMessages(me, p);
			case "message/remove": return removeMessages(me, p);
			case "file/upload": return upload(contentType, body);
			case "broadcast/list": return broadcastList(me);
			case "broadcast/create": return broadcastCreate(me, p);
			case "broadcast/update": return broadcastUpdate(me, p);
			case "broadcast/delete": return broadcastDelete(me, p);
			case "broadcast/handleMembers": return broadcastMembers(me, p);
			case "broadcast/messages": return broadcastMessages(me, p);
			case "broadcast/send": return broadcastSend(me, p);
			default: return reply(4000, "unknown endpoint " + ep);
		}
	}

	/** The signed-in user's own status text. */
	private Object status(User me) {
		Map<String, Object> r = reply(2000, "OK");
		r.put("status", me.status);
		return r;
	}

	private Object updateUser(User me, Map<String, String> p) {
		boolean any = false;
		for (String k : new String[] {"firstname", "lastname", "image", "image_thumb", "status"}) {
			String v = p.get(k);
			if (v == null) {
				continue;
			}
			any = true;
			switch (k) {
				case "firstname": me.firstname = v; break;
				case "lastname": me.lastname = v; break;
				case "image": me.image = v; break;
				case "image_thumb": me.imageThumb = v; break;
				default: me.status = v;
			}
		}
		if (!any) {
			return reply(4000, "nothing to update");
		}
		me.modified = now();
		return reply(2000, "OK");
	}

	private Object notifications(User me, Map<String, String> p) {
		Map<String, Integer> n = new LinkedHashMap<>();
		for (String k : new String[] {"user_notification", "group_notification", "show_message"}) {
			Integer v = toInt(p.get(k));
			if (v == null) {
				return reply(4000, "missing or bad " + k);
			}
			n.put(k, v);
		}
		me.notifications = n;
		return reply(2000, "OK");
	}

	/** "contacts" is the comma-joined list of phone ids (digits, country code first); favorites: their users, the signed-in one too. */
	private Object syncContacts(User me, Map<String, String> p) {
		String list = p.get("contacts");
		if (list == null) {
			return reply(4000, "missing contacts");
		}
		List<Object> favorites = new ArrayList<>();
		Set<Long> seen = new HashSet<>();
		for (String s : list.split(",")) {
			User u = findByPhone(digits(s));
			if (u != null && seen.add(u.num)) {
				favorites.add(contactJson(u));
			}
		}
		List<Object> blockedList = new ArrayList<>();
		for (User u : blockedOf(me)) {
			blockedList.add(contactJson(u));
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("favorites", favorites);
		r.put("blocked_users", blockedList);
		return r;
	}

	private Object blockedUsers(User me) {
		List<Object> list = new ArrayList<>();
		for (User u : blockedOf(me)) {
			list.add(userJson(u, me));
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("blocked_users", list);
		return r;
	}

	/** "user_ids": comma-joined user ids (phone ids, or numeric server ids). */
	private Object block(User me, Map<String, String> p, boolean block) {
		List<User> list = usersOf(p.get("user_ids"));
		if (list == null) {
			return reply(4000, "missing or unknown user_ids");
		}
		for (User u : list) {
			if (block && u != me) {
				blocked.add(me.num + ">" + u.num);
			} else {
				blocked.remove(me.num + ">" + u.num);
			}
		}
		return reply(2000, "OK");
	}

	/** "user_id" may hold several comma-joined ids (one contact's numbers); the first known user answers. */
	private Object profile(User me, Map<String, String> p) {
		List<User> list = usersOf(p.get("user_id"));
		if (list == null) {
			return reply(4000, "missing or unknown user_id");
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("user", userJson(list.get(0), me));
		return r;
	}

	private Object changeNumber(User me, Map<String, String> p) {
		String n = digits(p.get("new_number"));
		if (n.length() < 6 || n.equals(me.phone)) {
			return reply(4000, "bad new_number");
		}
		if (findByPhone(n) != null) {
			return reply(4000, "number already registered");
		}
		me.pendingNumber = n;
		return reply(2000, "OK");
	}

	/** 1030 while a change to that number waits for its SMS; 2000 once a user holds the number. */
	private Object checkRegistration(Map<String, String> p) {
		String n = digits(p.get("phone_number"));
		if (n.isEmpty()) {
			return reply(4000, "missing phone_number");
		}
		for (User u : users.values()) {
			if (n.equals(u.pendingNumber)) {
				return reply(1030, "waiting for SMS");
			}
		}
		return findByPhone(n) != null ? reply(2000, "OK") : reply(4000, "no such registration");
	}

	/** The SMS gateway side: an SMS from a number with a pending change completes that change. */
	private Object smsReceive(Map<String, String> p) {
		String from = digits(p.get("from"));
		if (from.isEmpty() || p.get("text") == null) {
			return reply(4000, "missing from or text");
		}
		User u = findByPhone(from);
		if (u == null || u.pendingNumber == null) {
			for (User v : users.values()) {
				if (from.equals(v.pendingNumber)) {
					u = v;
				}
			}
		}
		if (u == null || u.pendingNumber == null) {
			return reply(4000, "no pending number change for " + from);
		}
		u.phone = u.pendingNumber;
		u.pendingNumber = null;
		u.modified = now();
		return reply(2000, "OK");
	}

	/** Clears the user's view of every chat: later message/list calls show only newer messages. */
	private Object deleteAllChats(User me) {
		for (Chat c : chats.values()) {
			if (c.members.contains(me.num)) {
				c.clearedUpTo.put(me.num, c.messages.isEmpty() ? 0 : c.messages.get(c.messages.size() - 1).id);
			}
		}
		return reply(2000, "OK");
	}

	/** Messages of the chat from last_msg_id on (all when 0 or empty), the other member as "user", the chat. */
	private Object messageList(User me, Map<String, String> p) {
		Chat c = chats.get(toLong(p.get("chat_id")));
		if (c == null || !c.members.contains(me.num)) {
			return reply(4000, "missing or unknown chat_id");
		}
		Long from = toLong(p.getOrDefault("last_msg_id", "0"));
		long start = from == null ? 0 : from;
		long cleared = c.clearedUpTo.getOrDefault(me.num, 0L);
		List<Object> list = new ArrayList<>();
		for (Msg m : c.messages) {
			if (m.id >= start && m.id > cleared) {
				list.add(msgJson(m, me));
			}
		}
		User other = me;
		for (Long id : c.members) {
			if (id != me.num) {
				other = users.get(id);
				break;
			}
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("messages", list);
		r.put("user", userJson(other, me));
		r.put("chat", chatJson(c, me));
		return r;
	}

	/** Marks others' messages as delivered to the user; in_chat=1 also records the chat as seen. chat_id 0 = broadcast messages. */
	private Object receiveMessages(User me, Map<String, String> p) {
		Set<Long> ids = idsOf(p.get("message_ids"));
		Long chatId = toLong(p.get("chat_id"));
		if (ids == null || chatId == null) {
			return reply(4000, "missing chat_id or message_ids");
		}
		List<Msg> pool = new ArrayList<>();
		if (chatId == 0) {
			for (Broadcast b : broadcasts.values()) {
				if (b.members.contains(me.num)) {
					pool.addAll(b.messages);
				}
			}
		} else {
			Chat c = chats.get(chatId);
			if (c == null || !c.members.contains(me.num)) {
				return reply(4000, "unknown chat_id");
			}
			pool.addAll(c.messages);
			String inChat = p.getOrDefault("in_chat", "0");
			if (inChat.equals("1") || inChat.equalsIgnoreCase("true")) {
				c.seenBy.add(me.num);
			}
		}
		for (Msg m : pool) {
			if (ids.contains(m.id) && m.from != me.num && m.status < 2) {
				m.status = 2;
				m.modified = now();
			}
		}
		return reply(2000, "OK");
	}

	/** Deletes the listed messages that the user sent; others' messages are left alone. */
	private Object removeMessages(User me, Map<String, String> p) {
		Set<Long> ids = idsOf(p.get("message_ids"));
		if (ids == null) {
			return reply(4000, "missing message_ids");
		}
		for (Chat c : chats.values()) {
			c.messages.removeIf(m -> ids.contains(m.id) && m.from == me.num);
		}
		for (Broadcast b : broadcasts.values()) {
			b.messages.removeIf(m -> ids.contains(m.id) && m.from == me.num);
		}
		return reply(2000, "OK");
	}

	/** multipart/form-data with a part named "file". */
	private Object upload(String contentType, byte[] body) {
		int bi = contentType.indexOf("boundary=");
		if (!contentType.startsWith("multipart/form-data") || bi < 0) {
			return reply(4000, "multipart file expected");
		}
		String boundary = "--" + contentType.substring(bi + 9).replace("\"", "").split(";")[0].trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);   // one char per byte: indexes are byte offsets
		for (int at = s.indexOf(boundary); at >= 0; ) {
			int headEnd = s.indexOf("\r\n\r\n", at);
			int next = s.indexOf("\r\n" + boundary, headEnd + 4);
			if (headEnd < 0 || next < 0) {
				break;
			}
			if (s.substring(at, headEnd).contains("name=\"file\"")) {
				String id;
				do {
					id = "f" + (nextFile++);
				} while (files.containsKey(id));
				files.put(id, Arrays.copyOfRange(body, headEnd + 4, next));
				Map<String, Object> r = reply(2000, "OK");
				r.put("file_id", id);
				return r;
			}
			at = next + 2;
		}
		return reply(4000, "no part named file");
	}

	private Object broadcastList(User me) {
		List<Object> list = new ArrayList<>();
		for (Broadcast b : broadcasts.values()) {
			if (b.owner == me.num) {
				list.add(broadcastJson(b, me));
			}
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("broadcast_list", list);
		return r;
	}

	private Object broadcastCreate(User me, Map<String, String> p) {
		String name = p.get("name");
		if (name == null || name.trim().isEmpty()) {
			return reply(4000, "missing name");
		}
		String ids = p.getOrDefault("user_ids", "");
		List<User> members = ids.trim().isEmpty() ? new ArrayList<>() : usersOf(ids);
		if (members == null) {
			return reply(4000, "unknown user_ids");
		}
		Broadcast b = new Broadcast();
		b.id = nextBroadcast++;
		b.owner = me.num;
		b.name = name;
		b.image = nonEmpty(p.get("image"), "default_group_image");
		b.imageThumb = nonEmpty(p.get("image_thumb"), b.image);
		for (User u : members) {
			if (u != me) {
				b.add(u.num);
			}
		}
		broadcasts.put(b.id, b);
		Map<String, Object> r = reply(2000, "OK");
		r.put("broadcast", broadcastJson(b, me));
		return r;
	}

	private Object broadcastUpdate(User me, Map<String, String> p) {
		Broadcast b = ownBroadcast(me, p);
		if (b == null) {
			return reply(4000, "missing or unknown broadcast_id");
		}
		if (p.get("name") == null && p.get("image") == null && p.get("image_thumb") == null) {
			return reply(4000, "nothing to update");
		}
		b.name = nonEmpty(p.get("name"), b.name);
		b.image = nonEmpty(p.get("image"), b.image);
		b.imageThumb = nonEmpty(p.get("image_thumb"), b.imageThumb);
		return reply(2000, "OK");
	}

	private Object broadcastDelete(User me, Map<String, String> p) {
		Broadcast b = ownBroadcast(me, p);
		if (b == null) {
			return reply(4000, "missing or unknown broadcast_id");
		}
		broadcasts.remove(b.id);
		return reply(2000, "OK");
	}

	/** operation_request 1 adds the user_ids to the broadcast, 2 removes them. */
	private Object broadcastMembers(User me, Map<String, String> p) {
		Broadcast b = ownBroadcast(me, p);
		Integer op = toInt(p.get("operation_request"));
		List<User> list = usersOf(p.get("user_ids"));
		if (b == null || op == null || (op != 1 && op != 2) || list == null) {
			return reply(4000, "missing or bad broadcast_id, operation_request or user_ids");
		}
		for (User u : list) {
			if (op == 1 && u != me) {
				b.add(u.num);
			} else if (op == 2) {
				b.members.remove(u.num);
			}
		}
		return reply(2000, "OK");
	}

	private Object broadcastMessages(User me, Map<String, String> p) {
		Broadcast b = ownBroadcast(me, p);
		if (b == null) {
			return reply(4000, "missing or unknown broadcast_id");
		}
		List<Object> list = new ArrayList<>();
		for (Msg m : b.messages) {
			list.add(msgJson(m, me));
		}
		Map<String, Object> r = reply(2000, "OK");
		r.put("messages", list);
		return r;
	}

	/** text, longitude and latitude arrive encrypted by the app and are kept as sent (the app reads back the Message fields only). */
	private Object broadcastSend(User me, Map<String, String> p) {
		Broadcast b = ownBroadcast(me, p);
		Integer type = toInt(p.get("type"));
		if (b == null || type == null) {
			return reply(4000, "missing or bad broadcast_id or type");
		}
		Msg m = newMessage(0, b.id, me.num, type, p.get("text"));
		m.fileId = p.get("file_id");
		m.thumbId = p.get("thumb_id");
		m.attributes = p.get("attributes");
		m.longitude = p.get("longitude");
		m.latitude = p.get("latitude");
		b.messages.add(m);
		return reply(2000, "OK");
	}

	// ---- state helpers ----

	private Msg newMessage(long chatId, long broadcastId, long from, int type, String text) {
		Msg m = new Msg();
		m.id = nextMessage++;
		m.chatId = chatId;
		m.broadcastId = broadcastId;
		m.from = from;
		m.type = type;
		m.text = text;
		m.created = m.modified = now();
		m.status = 1;
		return m;
	}

	private Broadcast ownBroadcast(User me, Map<String, String> p) {
		Broadcast b = broadcasts.get(toLong(p.get("broadcast_id")));
		return b != null && b.owner == me.num ? b : null;
	}

	private User findByPhone(String phone) {
		for (User u : users.values()) {
			if (u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	/** Known users for comma-joined ids (phone ids, or numeric server ids; unknown ones skipped); null when none is known. */
	private List<User> usersOf(String csv) {
		if (csv == null || csv.trim().isEmpty()) {
			return null;
		}
		List<User> list = new ArrayList<>();
		for (String s : csv.split(",")) {
			String d = digits(s);
			User u = findByPhone(d);
			if (u == null && !d.isEmpty() && d.length() < 19) {
				u = users.get(Long.parseLong(d));
			}
			if (u != null && !list.contains(u)) {
				list.add(u);
			}
		}
		return list.isEmpty() ? null : list;
	}

	private List<User> blockedOf(User me) {
		List<User> list = new ArrayList<>();
		for (User u : users.values()) {
			if (blocked.contains(me.num + ">" + u.num)) {
				list.add(u);
			}
		}
		return list;
	}

	private int unread(Chat c, User me) {
		long cleared = c.clearedUpTo.getOrDefault(me.num, 0L);
		int n = 0;
		for (Msg m : c.messages) {
			n += m.id > cleared && m.from != me.num && m.status < 2 ? 1 : 0;
		}
		return n;
	}

	// ---- JSON shapes (field names of the app's Jackson models) ----

	private static Map<String, Object> reply(int code, String message) {
		Map<String, Object> r = new LinkedHashMap<>();
		r.put("code", code);
		r.put("message", message);
		return r;
	}

	private Map<String, Object> userJson(User u, User viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", Long.parseLong(u.phone));
		m.put("firstname", u.firstname);
		m.put("lastname", u.lastname);
		m.put("image", u.image);
		m.put("image_thumb", u.imageThumb);
		m.put("status", u.status);
		m.put("isBlocked", blocked.contains(viewer.num + ">" + u.num));
		m.put("modified", u.modified);
		m.put("is_active", u.active);
		m.put("user_id_numeric", u.num);
		return m;
	}

	private Map<String, Object> contactJson(User u) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", Long.parseLong(u.phone));
		m.put("id_numeric", u.num);
		m.put("image", u.image);
		m.put("image_thumb", u.imageThumb);
		return m;
	}

	private Map<String, Object> msgJson(Msg msg, User viewer) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", String.valueOf(msg.id));
		m.put("chat_id", msg.chatId);
		m.put("broadcast_id", msg.broadcastId);
		m.put("user", userJson(users.get(msg.from), viewer));
		m.put("text", msg.text);
		m.put("type", msg.type);
		m.put("created", msg.created);
		m.put("modified", msg.modified);
		m.put("file_id", msg.fileId);
		m.put("thumb_id", msg.thumbId);
		m.put("message_status", msg.status);
		return m;
	}

	private Map<String, Object> chatJson(Chat c, User viewer) {
		String name = c.name;
		if (name.isEmpty()) {
			for (Long id : c.members) {
				if (id != viewer.num) {
					User u = users.get(id);
					name = (u.firstname + " " + u.lastname).trim();
					break;
				}
			}
		}
		StringBuilder seen = new StringBuilder();
		for (Long id : c.seenBy) {
			seen.append(seen.length() > 0 ? "," : "").append(users.get(id).phone);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", c.id);
		m.put("chat_name", name);
		m.put("seen_by", seen.toString());
		m.put("image", c.image);
		m.put("image_thumb", c.imageThumb);
		m.put("admin_id", users.get(c.admin).phone);
		m.put("is_active", 1);
		m.put("type", c.type);
		m.put("is_private", c.isPrivate);
		m.put("password", c.password);
		m.put("unread", String.valueOf(unread(c, viewer)));
		m.put("is_member", c.members.contains(viewer.num) ? 1 : 0);
		m.put("modified", c.messages.isEmpty() ? c.modified : Math.max(c.modified, c.messages.get(c.messages.size() - 1).modified));
		m.put("is_admin", c.admin == viewer.num ? 1 : 0);
		return m;
	}

	private Map<String, Object> broadcastJson(Broadcast b, User viewer) {
		List<Object> members = new ArrayList<>();
		for (Long id : b.members) {
			Map<String, Object> mm = new LinkedHashMap<>();
			mm.put("broadcast_id", String.valueOf(b.id));
			mm.put("user_id", users.get(id).phone);
			mm.put("created", String.valueOf(b.memberSince.get(id)));
			mm.put("modified", String.valueOf(b.memberSince.get(id)));
			members.add(mm);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("id", b.id);
		m.put("name", b.name);
		m.put("image", b.image);
		m.put("image_thumb", b.imageThumb);
		m.put("broadcast_members", members);
		if (!b.messages.isEmpty()) {
			m.put("lastMessageId", b.messages.get(b.messages.size() - 1).id);
		}
		return m;
	}

	// ---- small parsing helpers ----

	private static String digits(String s) {
		return s == null ? "" : s.replaceAll("[^0-9]", "");
	}

	private static String nonEmpty(String v, String fallback) {
		return v == null || v.isEmpty() ? fallback : v;
	}

	private static Long toLong(String s) {
		try {
			return s == null ? null : Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Integer toInt(String s) {
		Long l = toLong(s);
		return l == null ? null : (int) (long) l;
	}

	private static Set<Long> idsOf(String csv) {
		if (csv == null || csv.trim().isEmpty()) {
			return null;
		}
		Set<Long> ids = new HashSet<>();
		for (String s : csv.split(",")) {
			Long l = toLong(s);
			if (l != null) {
				ids.add(l);
			}
		}
		return ids;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
