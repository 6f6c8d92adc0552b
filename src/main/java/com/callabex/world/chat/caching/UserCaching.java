/*
 * Changes cached user rows in the greenDAO database that is reached through a BaseActivity's
 * DaoSession. Each method fetches at most one row whose Id matches, alters it and writes it back
 * with update; the change either copies fields from the User model or sets the blocked flag.
 * Nothing is written when the activity is not a BaseActivity or no row matches, yet every method
 * returns 1, so the result never shows whether a row changed.
 */
package com.callabex.world.chat.caching;

import android.app.Activity;

import com.callabex.world.chat.caching.utils.DaoUtils;
import com.callabex.world.chat.extendables.BaseActivity;
import com.callabex.world.chat.models.User;
import com.callabex.world.chat.models.greendao.UserDao;

public class UserCaching {

	public static Integer updateUser(Activity activity, User user) {
		if (activity instanceof BaseActivity) {
			UserDao dbDAO = ((BaseActivity) activity).getDaoSession().getUserDao();
			com.callabex.world.chat.models.greendao.User userDAO = dbDAO
					.queryBuilder().where(UserDao.Properties.Id.eq(user.getId()))
					.limit(1).unique();
			
			// This path only updates, so a user missing from the cache is not added here.
			if (userDAO != null) {
				userDAO = DaoUtils.convertUserModelToUserDao(userDAO, user);
				dbDAO.update(userDAO);
			}
		}
		return 1;
	}
	public static Integer blockUser(Activity activity, long userId) {
		if (activity instanceof BaseActivity) {
			UserDao dbDAO = ((BaseActivity) activity).getDaoSession().getUserDao();
			com.callabex.world.chat.models.greendao.User userDAO = dbDAO
					.queryBuilder().where(UserDao.Properties.Id.eq(userId))
					.limit(1).unique();
			
			if (userDAO != null) {
				userDAO.setIsBlocked(true);
				dbDAO.update(userDAO);
			}
		}
		return 1;
	}
	public static Integer unBlockUser(Activity activity, long userId) {
		if (activity instanceof BaseActivity) {
			UserDao dbDAO = ((BaseActivity) activity).getDaoSession().getUserDao();
			com.callabex.world.chat.models.greendao.User userDAO = dbDAO
					.queryBuilder().where(UserDao.Properties.Id.eq(userId))
					.limit(1).unique();
			
			if (userDAO != null) {
				userDAO.setIsBlocked(false);
				dbDAO.update(userDAO);
			}
		}
		return 1;
	}

}
