/*
 * Sorts four Message objects whose ids are set as strings, using MessageIdComparator, and compares
 * the resulting id order.
 */
package com.callabex.world.chat.utils;

import static org.junit.Assert.assertEquals;

import com.callabex.world.chat.models.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;

/** Job 20: messages ordered by their numeric id, not by the id's text. */
@RunWith(RobolectricTestRunner.class)
public class MessageIdComparatorTest {

	@Test
	public void ordersByNumericId() {
		List<Message> list = new ArrayList<>();
		// Text order would give "100", "12", "12", "9"; the duplicate "12" shows that equal ids
		// are both kept and placed side by side.
		for (String id : new String[] {"100", "12", "9", "12"}) {
			Message m = new Message();
			m.id = id;
			list.add(m);
		}
		Collections.sort(list, new MessageIdComparator());
		List<String> ids = new ArrayList<>();
		for (Message m : list) {
			ids.add(m.getId());
		}
		assertEquals(Arrays.asList("9", "12", "12", "100"), ids);
	}
}
