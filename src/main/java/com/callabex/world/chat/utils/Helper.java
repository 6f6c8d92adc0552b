package com.callabex.world.chat.utils;

import android.content.Context;

import com.callabex.world.R;
import com.callabex.world.chat.extendables.SpikaEnterpriseApp;

/**
 * Reads and writes the signed-in user's values in the preferences, and turns server error codes
 * into messages.
 */
public class Helper {

    public static final String USER_ID = "user_id";
    public static final String USER_CODE = "user_code";
    public static final String USER_IMAGE = "user_image";
    public static final String ROOM_THUMB_ID = "room_thumb_id";

    /**
     * The user's id: the phone number the user signed in with.
     */
    public static String getUserId() {
        return SpikaEnterpriseApp.getSharedPreferences().getCustomString(USER_ID);
    }

    public static void setUserId(String userId) {
        SpikaEnterpriseApp.getSharedPreferences().setCustomString(USER_ID, userId);
    }

    /**
     * The user's own code, the one put into invitations.
     */
    public static String getMyId() {
        return SpikaEnterpriseApp.getSharedPreferences().getCustomString(USER_CODE);
    }

    /**
     * File id of the user's picture, "" when there is none.
     */
    public static String getUserImage() {
        return SpikaEnterpriseApp.getSharedPreferences().getCustomString(USER_IMAGE);
    }

    public static void setUserImage(String imageId) {
        SpikaEnterpriseApp.getSharedPreferences().setCustomString(USER_IMAGE, imageId);
    }

    /**
     * File id of the thumb of the broadcast whose profile is open, "" when unset.
     */
    public static String getRoomThumbId() {
        return SpikaEnterpriseApp.getSharedPreferences().getCustomString(ROOM_THUMB_ID);
    }

    public static void setRoomThumbId(String thumbId) {
        SpikaEnterpriseApp.getSharedPreferences().setCustomString(ROOM_THUMB_ID, thumbId);
    }

    /**
     * Message for a server reply code: 4000 bad request, 4001 unknown user, anything else the
     * generic error.
     */
    public static String errorDescriptions(Context context, int code) {
        switch (code) {
            case 4000:
                return context.getString(R.string.e_bad_request);
            case 4001:
                return context.getString(R.string.e_unknown_user);
            default:
                return context.getString(R.string.e_something_went_wrong);
        }
    }
}
