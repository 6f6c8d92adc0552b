package com.callabex.world.chat.services.robospice;

import com.callabex.world.chat.utils.Logger;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

/**
 * Listener of the app's requests. Both callbacks only log, so it can be used bare when the result
 * does not matter; callers override what they need and call super.
 */
public class CustomSpiceListener<T> implements RequestListener<T> {

	@Override
	public void onRequestFailure(SpiceException exception) {
		Logger.custom("e", "LOG", "Request failed: " + (exception == null ? "" : String.valueOf(exception.getMessage())));
	}

	@Override
	public void onRequestSuccess(T result) {
	}

}
