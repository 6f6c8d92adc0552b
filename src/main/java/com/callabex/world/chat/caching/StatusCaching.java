package com.callabex.world.chat.caching;

import android.app.Activity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.callabex.world.R;
import com.callabex.world.chat.api.robospice.StatusSpice;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.StatusHolder;
import com.callabex.world.chat.models.greendao.User;
import com.callabex.world.chat.models.greendao.UserDao;
import com.callabex.world.chat.services.robospice.CustomSpiceListener;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;
import com.callabex.world.chat.utils.Helper;
import com.callabex.world.chat.utils.Utils;

/**
 * The current user's status: kept in the User row of the current user (Helper.getUserId()).
 */
public class StatusCaching {

    public interface OnStatusDBChanged {
        public void onStatusDBChanged(StatusHolder result);
    }

    /**
     * Returns the stored status at once (code 2000, status null when nothing is stored). The
     * server's status is then written on a background request, and onDbChanged receives the
     * server reply on the UI thread. A code other than 2000 leaves the stored status untouched.
     */
    public static StatusHolder getData(final Activity activity, final SpiceManager spiceManager, final OnStatusDBChanged onDbChanged) {
        StatusHolder stored = getDBData(activity);
        StatusSpice.GetStatus spice = new StatusSpice.GetStatus();
        spiceManager.execute(spice, new CustomSpiceListener<StatusHolder>() {
            @Override
            public void onRequestFailure(SpiceException arg0) {
                super.onRequestFailure(arg0);
                Utils.onFailedUniversal(null, activity);
            }

            @Override
            public void onRequestSuccess(StatusHolder arg0) {
                super.onRequestSuccess(arg0);
                if (arg0.getCode() == 2000) {
                    HandleNewData handleNewData = new HandleNewData(activity, arg0, onDbChanged);
                    spiceManager.execute(handleNewData, null);
                } else {
                    String message = activity.getString(R.string.e_something_went_wrong);
                    Utils.onFailedUniversal(message, activity, arg0.getCode(), false);
                }
            }
        });
        return stored;
    }

    private static StatusHolder getDBData(Activity activity) {
        StatusHolder holder = new StatusHolder();
        holder.code = 2000;
        User me = getMe(activity);
        if (me != null) {
            holder.status = me.getStatus();
        }
        return holder;
    }

    private static User getMe(Activity activity) {
        Long myId = getMyId();
        if (!(activity instanceof BaseActivity) || myId == null) {
            return null;
        }
        UserDao userDao = ((BaseActivity) activity).getDaoSession().getUserDao();
        return userDao.queryBuilder().where(UserDao.Properties.Id.eq(myId)).limit(1).unique();
    }

    private static Long getMyId() {
        try {
            return Long.valueOf(Helper.getUserId());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The current user's row is updated, or created with only the id and status when missing.
     */
    private static void handleNewData(Activity activity, StatusHolder result) {
        Long myId = getMyId();
        if (activity instanceof BaseActivity && myId != null) {
            UserDao userDao = ((BaseActivity) activity).getDaoSession().getUserDao();
            User me = getMe(activity);
            if (me != null) {
                me.setStatus(result.status);
                userDao.update(me);
            } else {
                me = new User(myId);
                me.setStatus(result.status);
                userDao.insert(me);
            }
        }
    }

    /**
     * Runs on the spice service thread: stores the status, then hands the reply to the listener
     * on the UI thread.
     */
    public static class HandleNewData extends CustomSpiceRequest<Void> {

        private Activity activity;
        private StatusHolder result;
        private OnStatusDBChanged onDBChangeListener;

        public HandleNewData(Activity activity, StatusHolder result, OnStatusDBChanged onDBChangeListener) {
            super(Void.class);
            this.activity = activity;
            this.result = result;
            this.onDBChangeListener = onDBChangeListener;
        }

        @Override
        public Void loadDataFromNetwork() throws Exception {
            handleNewData(activity, result);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (onDBChangeListener != null) {
                        onDBChangeListener.onStatusDBChanged(result);
                    }
                }
            });
            return null;
        }
    }

}
