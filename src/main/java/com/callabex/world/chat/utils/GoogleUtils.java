package com.callabex.world.chat.utils;

import android.content.Context;

/**
 * GCM helpers: keeps the registration id that GCM hands the app.
 */
public class GoogleUtils {

    /**
     * Preference key of the GCM registration id.
     */
    public static final String REGISTRATION_ID = "registration_id";

    public void storeRegistrationId(Context context, String registrationId) {
        new Preferences(context).setCustomString(REGISTRATION_ID, registrationId);
    }
}
