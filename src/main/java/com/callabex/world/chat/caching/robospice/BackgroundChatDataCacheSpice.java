/*
 * Wraps five BackgroundChatCaching operations as RoboSpice requests so they can be submitted
 * through a SpiceManager. Each nested class stores its constructor arguments in fields. When the
 * request executes, loadDataFromNetwork hands them unchanged to the matching static
 * BackgroundChatCaching method and returns that method's Integer. No request touches the database
 * itself: the DaoSession, SpiceManager, listeners and Activity are only carried across to the
 * caching code, and any exception that code throws propagates out as the request's failure.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.caching.BackgroundChatCaching;
import com.callabex.world.chat.caching.BackgroundChatCaching.OnBackReceiveMessageDBChanged;
import com.callabex.world.chat.caching.BackgroundChatCaching.OnBackRemoveMessageDBChanged;
import com.callabex.world.chat.caching.BackgroundChatCaching.OnChatDBChanged;
import com.callabex.world.chat.caching.BackgroundChatCaching.OnDeliveredMessageDBChanged;
import com.callabex.world.chat.models.greendao.DaoSession;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;

public class BackgroundChatDataCacheSpice {

	

	/**
	 * Request for removing messages by id; the ids travel as one String whose format is left to
	 * BackgroundChatCaching.removedMessgaeFromServer.
	 */
	public static class RemovedMessgaeFromServer extends
			CustomSpiceRequest<Integer> {

		private DaoSession daoSession;
		private SpiceManager spiceManager;
		private String msgIds;
		private OnBackRemoveMessageDBChanged onDBChangeListener;
		private Activity activity;

		public RemovedMessgaeFromServer(DaoSession daoSession,
				SpiceManager spiceManager, String msgIds,
				OnBackRemoveMessageDBChanged onDBChange, Activity activity) {
			// Passes the result class to the request superclass, matching the Integer the caching
			// call returns.
			super(Integer.class);
			this.daoSession = daoSession;
			this.spiceManager = spiceManager;
			this.msgIds = msgIds;
			this.onDBChangeListener = onDBChange;
			this.activity = activity;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			return BackgroundChatCaching.removedMessgaeFromServer(daoSession,
					spiceManager, msgIds, onDBChangeListener, activity);

		}

	}

	
	/**
	 * Request for delivered messages in one chat; toRemove and onRemoveListener are forwarded
	 * alongside the delivery listener, leaving any removal behaviour to updateDeliveredMessages.
	 */
	public static class UpdateDeliveredMessages extends
			CustomSpiceRequest<Integer> {

		private DaoSession daoSession;
		private SpiceManager spiceManager;
		private String chatId;
		private String msgIds;
		private OnDeliveredMessageDBChanged onDBChangeListener;
		private Activity activity;
		private boolean toRemove;
		private OnBackRemoveMessageDBChanged onRemoveListener;

		public UpdateDeliveredMessages(DaoSession daoSession,
				SpiceManager spiceManager, String chatId, String msgIds,
				OnDeliveredMessageDBChanged onDBChange, Activity activity,
				boolean toRemove, OnBackRemoveMessageDBChanged onRemoveListener) {
			super(Integer.class);
			this.daoSession = daoSession;
			this.spiceManager = spiceManager;
			this.chatId = chatId;
			this.msgIds = msgIds;
			this.onDBChangeListener = onDBChange;
			this.activity = activity;
			this.toRemove = toRemove;
			this.onRemoveListener = onRemoveListener;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			// Arguments go out in the constructor's order, with toRemove and onRemoveListener
			// last, matching updateDeliveredMessages.
			return BackgroundChatCaching.updateDeliveredMessages(daoSession,
					spiceManager, chatId, msgIds, onDBChangeListener, activity,
					toRemove, onRemoveListener);

		}

	}

	
	/**
	 * Same shape as ReceiveMessage, but keyed by a broadcastId instead of a chatId and without the
	 * sent-ids string or the inChat flag.
	 */
	public static class ReceiveBroadcastMessage extends
	CustomSpiceRequest<Integer> {
		
		private DaoSession daoSession;
		private SpiceManager spiceManager;
		private String broadcastId;
		private String msgIds;
		private OnBackReceiveMessageDBChanged onDBChangeListener;
		private Activity activity;
		
		public ReceiveBroadcastMessage(DaoSession daoSession,
				SpiceManager spiceManager, String broadcastId, String msgIds,
				OnBackReceiveMessageDBChanged onDBChange, Activity activity) {
			super(Integer.class);
			this.daoSession = daoSession;
			this.spiceManager = spiceManager;
			this.broadcastId = broadcastId;
			this.msgIds = msgIds;
			this.onDBChangeListener = onDBChange;
			this.activity = activity;
			
		}
		
		@Override
		public Integer loadDataFromNetwork() throws Exception {
			
			return BackgroundChatCaching.receiveBroadcastMessage(daoSession,
					spiceManager, broadcastId, msgIds, onDBChangeListener,
					activity);
			
		}
		
	}
	

	/**
	 * Request for incoming chat messages; it passes two id strings, msgIds and msgIdsSent, then
	 * the inChat flag, to BackgroundChatCaching.receiveMessage in that order, which must match its
	 * parameters because swapping the two Strings would still compile.
	 */
	public static class ReceiveMessage extends CustomSpiceRequest<Integer> {

		private DaoSession daoSession;
		private SpiceManager spiceManager;
		private String chatId;
		private String msgIds;
		private String msgIdsSent;
		private boolean inChat;
		private OnBackReceiveMessageDBChanged onDBChangeListener;
		private Activity activity;

		public ReceiveMessage(DaoSession daoSession,
				SpiceManager spiceManager, String chatId, String msgIds,
				String msgIdsSent, boolean inChat,
				OnBackReceiveMessageDBChanged onDBChange, Activity activity) {
			super(Integer.class);
			this.daoSession = daoSession;
			this.spiceManager = spiceManager;
			this.chatId = chatId;
			this.msgIds = msgIds;
			this.msgIdsSent = msgIdsSent;
			this.inChat = inChat;
			this.onDBChangeListener = onDBChange;
			this.activity = activity;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			return BackgroundChatCaching.receiveMessage(daoSession,
					spiceManager, chatId, msgIds, msgIdsSent, inChat,
					onDBChangeListener, activity);

		}
	}

	/**
	 * Unlike the other requests this one holds no Activity and uses an OnChatDBChanged listener
	 * with a single msgId rather than a string of ids.
	 */
	public static class GetData extends CustomSpiceRequest<Integer> {

		private DaoSession daoSession;
		private SpiceManager spiceManager;
		private String chatId;
		private String msgId;
		private OnChatDBChanged onDBChangeListener;

		public GetData(DaoSession daoSession, SpiceManager spiceManager,
				String chatId, String msgId, OnChatDBChanged onDBChange) {
			super(Integer.class);
			this.daoSession = daoSession;
			this.spiceManager = spiceManager;
			this.chatId = chatId;
			this.msgId = msgId;
			this.onDBChangeListener = onDBChange;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			return BackgroundChatCaching.getData(daoSession, spiceManager,
					chatId, msgId, onDBChangeListener);

		}
	}

}
