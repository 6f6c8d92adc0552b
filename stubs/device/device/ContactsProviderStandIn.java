/*
 * Stands in for the device's address book (the host's contacts provider, authority
 * ContactsContract.AUTHORITY). An in-memory table loaded from a small data file (stubs/device/contacts.json:
 * names, numbers, e-mails) answers the reads the app makes (ContactsManage): the contacts with a phone
 * number, one contact by _ID, the phones and the e-mails of a contact, and a contact's vCard by lookup key.
 * It holds nothing else: adding a contact is an intent to the address book app, which the device records.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The device's contacts provider stand-in: contacts, phones, e-mails and vCards from a data file.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final Pattern CLAUSE = Pattern.compile("\\s*(\\w+)\\s*(=|==|!=|<>|>=|<=|>|<)\\s*(\\?|'[^']*'|[-\\w.]+)\\s*");

	/** One address book entry. */
	static class Person {
		long id;
		String name;
		List<String> phones = new ArrayList<>();
		List<String> emails = new ArrayList<>();
	}

	static final List<Person> PEOPLE = new ArrayList<>();

	private static final String[] CONTACT_COLUMNS = {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.DISPLAY_NAME_PRIMARY,
			Contacts.HAS_PHONE_NUMBER, Contacts.PHOTO_URI, Contacts.PHOTO_THUMBNAIL_URI, Contacts.LOOKUP_KEY, Contacts.STARRED};
	private static final String[] DATA_COLUMNS = {Phone._ID, Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, Phone.DISPLAY_NAME,
			Phone.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL};

	/** Loads the address book file and registers the provider; returns the SIM country the file names ("" if none). */
	public static String install(Path dataFile) throws IOException {
		JsonNode root = new ObjectMapper().readTree(dataFile.toFile());
		PEOPLE.clear();
		for (JsonNode n : root.path("contacts")) {
			Person p = new Person();
			p.id = PEOPLE.size() + 1;
			p.name = n.path("name").asText("");
			n.path("phones").forEach(v -> p.phones.add(v.asText()));
			n.path("emails").forEach(v -> p.emails.add(v.asText()));
			PEOPLE.add(p);
		}
		Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
		return root.path("sim_country").asText("");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/** The rows of the table the URI names, each a column map. */
	private List<Map<String, Object>> table(Uri uri) {
		List<String> seg = uri.getPathSegments();
		String path = String.join("/", seg);
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Person p : PEOPLE) {
			if (path.equals("contacts") || path.equals("contacts/" + p.id)) {
				Map<String, Object> r = new LinkedHashMap<>();
				r.put(Contacts._ID, p.id);
				r.put(Contacts.DISPLAY_NAME, p.name);
				r.put(Contacts.DISPLAY_NAME_PRIMARY, p.name);
				r.put(Contacts.HAS_PHONE_NUMBER, p.phones.isEmpty() ? 0 : 1);
				r.put(Contacts.PHOTO_URI, null);
				r.put(Contacts.PHOTO_THUMBNAIL_URI, null);
				r.put(Contacts.LOOKUP_KEY, "lookup" + p.id);
				r.put(Contacts.STARRED, 0);
				rows.add(r);
			} else if (path.startsWith("data/phones") || path.startsWith("data/emails")) {
				boolean phones = path.startsWith("data/phones");
				List<String> values = phones ? p.phones : p.emails;
				for (int i = 0; i < values.size(); i++) {
					Map<String, Object> r = new LinkedHashMap<>();
					r.put(Phone._ID, p.id * 100 + i);
					r.put(Phone.CONTACT_ID, p.id);
					r.put(Phone.RAW_CONTACT_ID, p.id);
					r.put(Phone.DISPLAY_NAME, p.name);
					r.put(Phone.MIMETYPE, phones ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE);
					r.put(Phone.NUMBER, values.get(i)); // data1: Phone.NUMBER, Email.DATA / ADDRESS
					r.put(Phone.TYPE, phones ? Phone.TYPE_MOBILE : Email.TYPE_HOME);
					r.put(Phone.LABEL, null);
					rows.add(r);
				}
			}
		}
		if (!path.equals("contacts") && !path.startsWith("contacts/") && !path.startsWith("data/phones") && !path.startsWith("data/emails")) {
			throw new IllegalArgumentException("the address book stand-in has no table " + uri);
		}
		return rows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Map<String, Object>> rows = table(uri);
		// Only clauses of one column, one comparison and one value, joined with AND, are
		// understood, and any other selection throws. The platform contacts provider accepts any
		// SQLite WHERE clause.
		if (selection != null && !selection.trim().isEmpty()) {
			List<Map<String, Object>> kept = new ArrayList<>();
			for (Map<String, Object> r : rows) {
				if (matches(r, selection, selectionArgs)) {
					kept.add(r);
				}
			}
			rows = kept;
		}
		// Only the first ORDER BY column and an optional DESC are read, and values compare as
		// case-insensitive text, so an _ID of 10 sorts before 9. The platform provider sorts in
		// SQL, where numbers compare as numbers.
		if (sortOrder != null && !sortOrder.trim().isEmpty()) {
			String[] s = sortOrder.trim().split("\\s+");
			Comparator<Map<String, Object>> c = Comparator.comparing(r -> String.valueOf(r.get(s[0])), String.CASE_INSENSITIVE_ORDER);
			rows.sort(s.length > 1 && s[1].equalsIgnoreCase("DESC") ? c.reversed() : c);
		}
		String[] columns = projection != null ? projection : uri.getPath().startsWith("/contacts") ? CONTACT_COLUMNS : DATA_COLUMNS;
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Map<String, Object> r : rows) {
			Object[] values = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				values[i] = r.get(columns[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	/** A selection of clauses "column op ?" joined with AND, as the app writes them. */
	private static boolean matches(Map<String, Object> row, String selection, String[] args) {
		int arg = 0;
		for (String clause : selection.split("(?i)\\s+AND\\s+")) {
			Matcher m = CLAUSE.matcher(clause);
			if (!m.matches() || !row.containsKey(m.group(1))) {
				throw new IllegalArgumentException("the address book stand-in cannot read the selection " + selection);
			}
			String v = m.group(3).equals("?") ? args[arg++] : m.group(3).replace("'", "");
			Object have = row.get(m.group(1));
			int cmp;
			try {
				cmp = Double.compare(Double.parseDouble(String.valueOf(have)), Double.parseDouble(v));
			} catch (NumberFormatException e) {
				cmp = String.valueOf(have).compareTo(v);
			}
			String op = m.group(2);
			boolean ok = op.startsWith("=") ? cmp == 0 : op.equals("!=") || op.equals("<>") ? cmp != 0
					: op.equals(">") ? cmp > 0 : op.equals("<") ? cmp < 0 : op.equals(">=") ? cmp >= 0 : cmp <= 0;
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	/** The vCard of a contact: Contacts.CONTENT_VCARD_URI + "/" + lookup key. */
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		String key = uri.getLastPathSegment();
		for (Person p : PEOPLE) {
			if (("lookup" + p.id).equals(key) && uri.getPath().startsWith("/contacts/as_vcard/")) {
				StringBuilder v = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\nFN:" + p.name + "\r\nN:" + p.name + ";;;;\r\n");
				p.phones.forEach(n -> v.append("TEL;TYPE=CELL:").append(n).append("\r\n"));
				p.emails.forEach(e -> v.append("EMAIL;TYPE=HOME:").append(e).append("\r\n"));
				v.append("END:VCARD\r\n");
				try {
					File f = File.createTempFile("vcard", ".vcf");
					f.deleteOnExit();
					Files.write(f.toPath(), v.toString().getBytes(StandardCharsets.UTF_8));
					// like a device's provider, which builds the card as it is read: no length declared
					return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
				} catch (IOException e) {
					throw new FileNotFoundException(e.toString());
				}
			}
		}
		throw new FileNotFoundException("no vCard for " + uri);
	}

	@Override
	public String getType(Uri uri) {
		String path = uri.getPath();
		return path.startsWith("/data/phones") ? Phone.CONTENT_TYPE : path.startsWith("/data/emails") ? Email.CONTENT_TYPE
				: path.startsWith("/contacts/as_vcard") ? Contacts.CONTENT_VCARD_TYPE : Contacts.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Every write throws here. The platform contacts provider accepts inserts, updates and
		// deletes from apps that hold the write-contacts permission.
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the address book stand-in is read-only");
	}
}
