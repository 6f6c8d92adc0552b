/*
 * Wraps NetworkUsageCaching.getNumberOfSentAndReceivedMessages as a request whose only input is
 * the Activity, returning the counts as a list.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.callabex.world.chat.caching.NetworkUsageCaching;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;

import java.util.List;

public class NetworkUsageCacheSpice
{
    public static class GetNumberOfSentAndReceivedMessages extends CustomSpiceRequest<List>
    {
        private Activity activity;

        public GetNumberOfSentAndReceivedMessages(Activity activity)
        {
            super(List.class);
            this.activity = activity;
        }

        /**
         * Declared as List<Integer> while the superclass type is the raw List, which Java allows
         * as an override, because List<Integer> is a subtype of raw List.
         */
        @Override
        public List<Integer> loadDataFromNetwork() throws Exception
        {
            return NetworkUsageCaching.getNumberOfSentAndReceivedMessages(activity);
        }
    }
}
