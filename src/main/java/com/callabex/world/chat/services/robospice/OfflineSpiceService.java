package com.callabex.world.chat.services.robospice;

import android.app.Application;
import android.content.Context;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.networkstate.NetworkStateChecker;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * Spice service that runs the local database work off the UI thread. Nothing is cached: the cache
 * manager has no persisters. The work needs no network, so requests run offline too.
 */
public class OfflineSpiceService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		return new CacheManager();
	}

	@Override
	protected NetworkStateChecker getNetworkStateChecker() {
		return new NetworkStateChecker() {
			@Override
			public boolean isNetworkAvailable(Context context) {
				return true;
			}

			@Override
			public void checkPermissions(Context context) {
			}
		};
	}

}
