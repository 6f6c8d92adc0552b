/*
 * Wraps StatusCaching.getData as a request. The constructor stores the activity, the spice manager
 * and the status change listener, and loadDataFromNetwork forwards them and returns the
 * StatusHolder it gets back.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.callabex.world.chat.caching.StatusCaching;
import com.callabex.world.chat.models.StatusHolder;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;

public class StatusCacheSpice
{
    /**
     * Unlike the list-based contact requests, the result type here is StatusHolder.class, so
     * callers get a typed result without a cast.
     */
    public static class GetData extends CustomSpiceRequest<StatusHolder>
    {
        private StatusCaching.OnStatusDBChanged onDBChangeListener;

        private SpiceManager spiceManager;
        private Activity activity;

        public GetData(Activity activity, SpiceManager spiceManager, StatusCaching.OnStatusDBChanged onDBChangeListener)
        {
            super(StatusHolder.class);
            this.activity = activity;
            this.spiceManager = spiceManager;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public StatusHolder loadDataFromNetwork() throws Exception
        {
            return StatusCaching.getData(activity, spiceManager, onDBChangeListener);
        }
    }
}
