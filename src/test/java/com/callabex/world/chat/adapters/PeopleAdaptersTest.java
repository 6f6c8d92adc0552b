/*
 * Exercises the four people and broadcast list adapters directly, building rows with getView in a
 * plain LinearLayout created on a launched account screen. The tests cover which name and status a
 * row shows, and filtering with manageData by case-insensitive substring. They also cover ticking
 * check boxes, which records the choice and tells a listener, and how the FONT_SIZE preference
 * sizes the name text, status text and picture. The server and sign-in from AppHost run for every
 * test, although these adapters are given their data directly.
 */
package com.callabex.world.chat.adapters;

import static org.junit.Assert.assertEquals;

import android.util.TypedValue;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.callabex.world.AppHost;
import com.callabex.world.R;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.GlobalModel;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.utils.Preferences;
import com.callabex.world.contacts.ContactFromAddressBook;
import com.callabex.world.settings.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** Jobs 19 and 12: the people lists and the broadcast list: rows, filtering, choosing, font size. */
@RunWith(RobolectricTestRunner.class)
public class PeopleAdaptersTest {

	/**
	 * The launched account screen is the context the adapters inflate their rows with.
	 */
	private BaseActivity host;
	/**
	 * Only passed as the parent to getView, so inflated rows get layout params for it.
	 */
	private LinearLayout parent;

	@Before
	public void setUp() throws Exception {
		AppHost.start();
		host = AppHost.launch(AccountActivity.class, null);
		parent = new LinearLayout(host);
	}

	@After
	public void tearDown() {
		AppHost.stop();
	}

	/**
	 * A contact with only a name set; every other field keeps its default.
	 */
	private static ContactFromAddressBook contact(String name) {
		ContactFromAddressBook c = new ContactFromAddressBook();
		c.name = name;
		return c;
	}

	/**
	 * Pairs a user with an optional address-book contact; a null contact makes the row fall back
	 * to the user's own data, as the first test shows.
	 */
	private static GlobalModel row(long id, String firstname, ContactFromAddressBook contact) {
		User u = new User();
		u.id = id;
		u.firstname = firstname;
		return new GlobalModel(u, contact);
	}

	private static Broadcast broadcast(String name) {
		Broadcast b = new Broadcast();
		b.name = name;
		return b;
	}

	/**
	 * Builds a fresh row each time, with no recycled view, and reads the text of one child view.
	 */
	private String text(BaseAdapter adapter, int position, int id) {
		return ((TextView) adapter.getView(position, null, parent).findViewById(id)).getText().toString();
	}

	@Test
	public void peopleRowsShowTheContactOrTheUser() {
		ContactFromAddressBook ana = contact("Ana Kovačić");
		ana.status = "At work";
		GlobalModelContactsAdapter adapter = new GlobalModelContactsAdapter(null, host);
		adapter.setData(new ArrayList<>(Arrays.asList(row(385912222222L, "x", ana), row(385913333333L, "Marko", null), row(385914444444L, null, null))));
		// A contact's name wins over the user's first name "x". Without a contact, the row shows
		// the id with the first name in parentheses, and with no first name, the id alone.
		assertEquals(Arrays.asList("Ana Kovačić", "385913333333 (Marko)", "385914444444"),
				Arrays.asList(text(adapter, 0, R.id.item_name), text(adapter, 1, R.id.item_name), text(adapter, 2, R.id.item_name)));
		// The first row's contact has a status, so its status view shows it.
		View first = adapter.getView(0, null, parent);
		assertEquals("At work", ((TextView) first.findViewById(R.id.item_status)).getText().toString());
		// a recycled row does not keep the status of the contact it showed before
		TextView status = adapter.getView(1, first, parent).findViewById(R.id.item_status);
		assertEquals(Arrays.asList(View.GONE, ""), Arrays.asList(status.getVisibility(), status.getText().toString()));
	}

	@Test
	public void filteringKeepsNamesContainingTheTextIgnoringCase() {
		BroadcastAdapter broadcasts = new BroadcastAdapter(null, host, new ArrayList<Broadcast>(), 0);
		// "FAM" keeps the two family entries and drops both work ones: the match is a substring
		// anywhere, ignoring case, and the source order is kept.
		broadcasts.manageData("FAM", Arrays.asList(broadcast("Work"), broadcast("Work 2"), broadcast("Family"), broadcast("My family")));
		assertEquals(Arrays.asList("Family", "My family"), Arrays.asList(broadcasts.getItem(0).name, broadcasts.getItem(1).name));
		AddressContactsMultiChooseAdapter people = new AddressContactsMultiChooseAdapter(null, host, new ArrayList<ContactFromAddressBook>(), 0);
		List<ContactFromAddressBook> book = Arrays.asList(contact("Marko"), contact("Petra"), contact("Ivan"), contact("ANA"));
		// "an" matches the third and fourth names, one in lower and one in upper case, but not the
		// first two.
		people.manageData("an", book);
		assertEquals(Arrays.asList(book.get(2), book.get(3)), people.getData());
		GlobalModelContactsAdapter members = new GlobalModelContactsAdapter(null, host);
		// a user without contact is found by the first name
		List<GlobalModel> rows = Arrays.asList(row(1, "x", contact("Marko")), row(2, "x", contact("Ana")), row(3, "Anamarija", null), row(4, "Petra", null));
		// "ANA" matches the second row through its contact's name and the third through the first
		// name of a user without a contact. The first and fourth rows match neither way.
		members.manageData("ANA", rows);
		assertEquals(Arrays.asList(rows.get(1), rows.get(2)), members.getData());
		GlobalModelContactsMultiChooseAdapter chooser = new GlobalModelContactsMultiChooseAdapter(null, host, new ArrayList<GlobalModel>());
		// The multi-choose adapter filters the same rows to the same two.
		chooser.manageData("ana", rows);
		assertEquals(Arrays.asList(rows.get(1), rows.get(2)), chooser.getData());
	}

	@Test
	public void tickingARowChoosesItAndTellsTheListener() {
		List<ContactFromAddressBook> book = Arrays.asList(contact("Ana"), contact("Marko"));
		AddressContactsMultiChooseAdapter people = new AddressContactsMultiChooseAdapter(null, host, book, 0);
		List<Object> told = new ArrayList<>();
		// Records every item a listener is told about across both adapters, so the order can be
		// checked at the end.
		people.setOnChangeListener((c, details) -> told.add(c));
		people.getView(1, null, parent).findViewById(R.id.item_check).performClick();
		assertEquals(Arrays.asList(book.get(1)), people.getCheckedContacts());
		// A newly built row for position 1 shows its box ticked, so the choice lives in the
		// adapter, not only in the clicked view.
		assertEquals(true, ((CheckBox) people.getView(1, null, parent).findViewById(R.id.item_check)).isChecked());
		// Filtering again leaves no contact chosen.
		people.manageData("ana", book);
		assertEquals(0, people.getCheckedContacts().size());
		GlobalModel marko = row(1, "x", contact("Marko"));
		GlobalModelContactsMultiChooseAdapter members = new GlobalModelContactsMultiChooseAdapter(null, host, Arrays.asList(marko));
		members.setOnChangeListener((m, details) -> told.add(m));
		members.getView(0, null, parent).findViewById(R.id.item_check).performClick();
		assertEquals(Arrays.asList(marko), members.getCheckedContacts());
		// The listener heard exactly the two ticked items, in the order they were clicked.
		assertEquals(Arrays.asList(book.get(1), marko), told);
	}

	@Test
	public void fontSizeZeroKeepsTheLayoutSizesAnotherScalesNameAndPicture() {
		// With size 0 the layout's own sizes apply: 17 sp name, 50 dp picture and 13 sp status.
		// With 24 the name is 24 sp, and the picture and status are one and a half times their
		// layout sizes, 75 dp and 19.5 sp.
		for (int size : new int[] {0, 24}) {
			SpikaEnterpriseApp.getSharedPreferences().setCustomInt(Preferences.FONT_SIZE, size);
			GlobalModelContactsAdapter people = new GlobalModelContactsAdapter(null, host);
			people.setData(new ArrayList<>(Arrays.asList(row(1, "Ana", null))));
			List<BaseAdapter> adapters = Arrays.asList(people, new BroadcastAdapter(null, host, Arrays.asList(broadcast("Family")), 0),
					new GlobalModelContactsMultiChooseAdapter(null, host, Arrays.asList(row(1, "Ana", null))),
					new AddressContactsMultiChooseAdapter(null, host, Arrays.asList(contact("Ana")), 0));
			for (BaseAdapter adapter : adapters) {
				View v = adapter.getView(0, null, parent);
				assertEquals(px(TypedValue.COMPLEX_UNIT_SP, size == 0 ? 17 : 24), ((TextView) v.findViewById(R.id.item_name)).getTextSize(), 0.01);
				// Layout widths are whole pixels, so the expected dp value is converted and cast
				// to int before comparing.
				assertEquals((int) px(TypedValue.COMPLEX_UNIT_DIP, size == 0 ? 50 : 75), v.findViewById(R.id.item_image).getLayoutParams().width);
			}
			// The status size is checked only on the people adapter's row.
			TextView status = people.getView(0, null, parent).findViewById(R.id.item_status);
			assertEquals(px(TypedValue.COMPLEX_UNIT_SP, size == 0 ? 13 : 19.5f), status.getTextSize(), 0.01);
		}
	}

	private float px(int unit, float value) {
		// Converts sp or dp to pixels with the host's display metrics, because views report text
		// sizes and widths in pixels.
		return TypedValue.applyDimension(unit, value, host.getResources().getDisplayMetrics());
	}
}
