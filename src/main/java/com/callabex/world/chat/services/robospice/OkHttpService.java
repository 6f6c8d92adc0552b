package com.callabex.world.chat.services.robospice;

import android.app.Application;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.exception.CacheCreationException;

/**
 * Spice service that runs the network requests (OkHttp). Nothing is cached: the cache manager has
 * no persisters.
 */
public class OkHttpService extends SpiceService {

	@Override
	public CacheManager createCacheManager(Application application) throws CacheCreationException {
		return new CacheManager();
	}

}
