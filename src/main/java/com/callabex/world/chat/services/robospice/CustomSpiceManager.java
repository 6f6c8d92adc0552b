package com.callabex.world.chat.services.robospice;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.SpiceService;

/**
 * SpiceManager of the app, bound to the given spice service (OkHttpService for the network,
 * OfflineSpiceService for the local database work).
 */
public class CustomSpiceManager extends SpiceManager {

	public CustomSpiceManager(Class<? extends SpiceService> spiceServiceClass) {
		super(spiceServiceClass);
	}

}
