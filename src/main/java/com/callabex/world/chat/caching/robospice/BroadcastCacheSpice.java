/*
 * Wraps BroadcastCaching operations as RoboSpice requests: each nested class keeps its constructor
 * arguments in fields and passes them to one static BroadcastCaching method when
 * loadDataFromNetwork runs. Lookups return what the caching call gives back, either a raw List or
 * a Broadcast. The three mutating requests, which delete a broadcast or add or remove members,
 * discard any outcome and return the constant 1. Exceptions from the caching calls are not caught,
 * so they surface as the request's failure.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.caching.BroadcastCaching;
import com.callabex.world.chat.caching.BroadcastCaching.OnBroadcastDBChanged;
import com.callabex.world.chat.caching.BroadcastCaching.OnBroadcastMessageDBChanged;
import com.callabex.world.chat.models.Broadcast;
import com.callabex.world.chat.models.BroadcastMember;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;

import java.util.List;

public class BroadcastCacheSpice {

	/**
	 * The result type is the raw List because a class literal cannot carry a type argument, so
	 * List.class is the only token available for a list result; callers must cast the elements
	 * themselves.
	 */
	public static class GetData extends CustomSpiceRequest<List> {

		private Activity activity;
		private SpiceManager spiceManager;
		private OnBroadcastDBChanged onDBChangeListener;

		public GetData(Activity activity, SpiceManager spiceManager,
				OnBroadcastDBChanged onDBChange) {
			super(List.class);
			this.activity = activity;
			this.spiceManager = spiceManager;
			this.onDBChangeListener = onDBChange;
		}

		@Override
		public List loadDataFromNetwork() throws Exception {

			return BroadcastCaching.getData(activity, spiceManager,
					onDBChangeListener);

		}

	}

	/**
	 * The given Broadcast is handed to getRefreshedBroadcast, and the Broadcast that call returns
	 * becomes the request's result.
	 */
	public static class GetBroadcastFromId extends
			CustomSpiceRequest<Broadcast> {

		private Activity activity;
		private Broadcast broadcast;

		public GetBroadcastFromId(Activity activity, Broadcast broadcast) {
			super(Broadcast.class);
			this.activity = activity;
			this.broadcast = broadcast;
		}

		@Override
		public Broadcast loadDataFromNetwork() throws Exception {

			return BroadcastCaching.getRefreshedBroadcast(activity, broadcast);

		}

	}

	/**
	 * Both the supplied member list and the broadcast are forwarded; what getMembers does with the
	 * existing list is decided there.
	 */
	public static class GetMembers extends CustomSpiceRequest<List> {

		private List<BroadcastMember> members;
		private Broadcast broadcast;
		private Activity activity;

		public GetMembers(Activity activity, List<BroadcastMember> members,
				Broadcast broadcast) {
			super(List.class);
			this.activity = activity;
			this.members = members;
			this.broadcast = broadcast;
		}

		@Override
		public List loadDataFromNetwork() throws Exception {

			return BroadcastCaching
					.getMembers(activity, members, broadcast);

		}

	}

	public static class GetNonMembers extends CustomSpiceRequest<List> {

		private Broadcast broadcast;
		private Activity activity;
		/**
		 * Forwarded as-is to getNonMembers, which alone interprets it.
		 */
		private boolean refreshBroadcast;

		public GetNonMembers(Activity activity, Broadcast broadcast,
				boolean refreshBroadcast) {
			super(List.class);
			this.activity = activity;
			this.broadcast = broadcast;
			this.refreshBroadcast = refreshBroadcast;
		}

		@Override
		public List loadDataFromNetwork() throws Exception {

			return BroadcastCaching.getNonMembers(activity, broadcast,
					refreshBroadcast);

		}

	}

	public static class DeleteBroadcast extends CustomSpiceRequest<Integer> {

		private Broadcast broadcast;
		private Activity activity;

		public DeleteBroadcast(Activity activity, Broadcast broadcast) {
			super(Integer.class);
			this.activity = activity;
			this.broadcast = broadcast;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			// The 1 is returned whatever deleteBroadcast does; a failure is seen only if it
			// throws, since the exception then leaves this method before the return.
			BroadcastCaching.deleteBroadcast(activity, broadcast);
			return 1;

		}

	}

	public static class RemoveMembers extends CustomSpiceRequest<Integer> {

		private Broadcast broadcast;
		private List<String> ids;
		private Activity activity;

		public RemoveMembers(Activity activity, Broadcast broadcast,
				List<String> ids) {
			super(Integer.class);
			this.activity = activity;
			this.broadcast = broadcast;
			this.ids = ids;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			// As with DeleteBroadcast, the result is always 1, and the String ids are passed
			// straight through.
			BroadcastCaching.removeMembers(activity, broadcast, ids);
			return 1;

		}

	}

	public static class AddMembers extends CustomSpiceRequest<Integer> {

		private Broadcast broadcast;
		private List<String> ids;
		private Activity activity;

		public AddMembers(Activity activity, Broadcast broadcast,
				List<String> ids) {
			super(Integer.class);
			this.activity = activity;
			this.broadcast = broadcast;
			this.ids = ids;
		}

		@Override
		public Integer loadDataFromNetwork() throws Exception {

			BroadcastCaching.addMembers(activity, broadcast, ids);
			return 1;

		}

	}

	/**
	 * Unlike the other broadcast requests it also carries a SpiceManager and a message listener,
	 * both handed to getMessageForBroadcast, and its result is the Broadcast that call returns.
	 */
	public static class GetMessageForBroadcast extends
			CustomSpiceRequest<Broadcast> {

		private Activity activity;
		private Broadcast broadcast;
		private OnBroadcastMessageDBChanged onDbChanged;
		private SpiceManager spiceManager;

		public GetMessageForBroadcast(Activity activity,
				Broadcast broadcast, SpiceManager spiceManager,
				OnBroadcastMessageDBChanged onDbChanged) {
			super(Broadcast.class);
			this.activity = activity;
			this.broadcast = broadcast;
			this.onDbChanged = onDbChanged;
			this.spiceManager = spiceManager;
		}

		@Override
		public Broadcast loadDataFromNetwork() throws Exception {

			return BroadcastCaching
					.getMessageForBroadcast(activity, broadcast, 
							spiceManager, onDbChanged);

		}

	}

}
