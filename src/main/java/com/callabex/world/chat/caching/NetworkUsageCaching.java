package com.callabex.world.chat.caching;

import android.app.Activity;

import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.greendao.MessageDao;

import java.util.ArrayList;
import java.util.List;

/**
 * Message counts from the local database, for the network usage screen.
 */
public class NetworkUsageCaching {

    /**
     * Returns two numbers: the stored messages the current user sent (isMe), then those received.
     * Outside a BaseActivity both are 0.
     */
    public static List<Integer> getNumberOfSentAndReceivedMessages(Activity activity) {
        int sent = 0;
        int received = 0;
        if (activity instanceof BaseActivity) {
            MessageDao messageDao = ((BaseActivity) activity).getDaoSession().getMessageDao();
            sent = (int) messageDao.queryBuilder().where(MessageDao.Properties.IsMe.eq(true)).count();
            received = (int) messageDao.queryBuilder().where(MessageDao.Properties.IsMe.eq(false)).count();
        }
        List<Integer> result = new ArrayList<>();
        result.add(sent);
        result.add(received);
        return result;
    }

}
