/*
 * Comparator for sorting Message objects by id, parsing each id string as an int.
 */
package com.callabex.world.chat.utils;

import com.callabex.world.chat.models.Message;

import java.util.Comparator;

public class MessageIdComparator implements Comparator<Message>
{
	// Orders messages by their numeric id, ascending
	@Override
	public int compare(Message lhs, Message rhs)
	{
		// Parsing makes "9" sort before "10", where string order would put "10" first. An id that
		// is not an integer makes parseInt throw NumberFormatException.
		return Integer.parseInt(lhs.getId()) > Integer.parseInt(rhs.getId()) ? 1 : Integer.parseInt(lhs.getId()) < Integer.parseInt(rhs.getId()) ? -1 : 0;
	}
}
