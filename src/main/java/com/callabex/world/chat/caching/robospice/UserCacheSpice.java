/*
 * Wraps three UserCaching operations as separate requests: updating a user, blocking by id and
 * unblocking by id. Each constructor stores its arguments, and each loadDataFromNetwork forwards
 * them and returns the Integer that UserCaching gives back. Each instance serves a single call and
 * shares no state with the others.
 */
package com.callabex.world.chat.caching.robospice;

import android.app.Activity;

import com.callabex.world.chat.caching.UserCaching;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.services.robospice.CustomSpiceRequest;

public class UserCacheSpice
{
    public static class UpdateUser extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        /**
         * Held by reference, so edits to this User object made before the request runs reach
         * UserCaching.updateUser.
         */
        private User user;

        public UpdateUser(Activity activity, User user)
        {
            super(Integer.class);
            this.activity = activity;
            this.user = user;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return UserCaching.updateUser(activity, user);
        }
    }

    public static class BlockUser extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        private long userId;


        public BlockUser(Activity activity, long userId)
        {
            super(Integer.class);
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return UserCaching.blockUser(activity, userId);
        }
    }

    /**
     * Mirror of BlockUser with the same primitive id, forwarding to UserCaching.unBlockUser.
     */
    public static class UnBlockUser extends CustomSpiceRequest<Integer>
    {
        private Activity activity;
        private long userId;

        public UnBlockUser(Activity activity, long userId)
        {
            super(Integer.class);
            this.activity = activity;
            this.userId = userId;
        }

        @Override
        public Integer loadDataFromNetwork() throws Exception
        {
            return UserCaching.unBlockUser(activity, userId);
        }
    }
}
