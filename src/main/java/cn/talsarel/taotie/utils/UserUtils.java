/*
 * Keeps the signed-in user's profile and a first-login flag in one private SharedPreferences file,
 * and ties the device's XGPush registration to that user. One instance, obtained through
 * getInstance, holds the application context in a static field that every method reads. add and
 * update write all profile fields together. query rebuilds a User from them, and delete wipes the
 * whole file, including the first-login flag. bindXGPush reads the stored user through query, so
 * it relies on a profile having been saved first.
 */
package cn.talsarel.taotie.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.talsarel.taotie.bean.User;

import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import org.apache.log4j.Logger;

public class UserUtils {

	/**
	 * 缓存用户信息
	 */
	private static final String PREF_USER = "pref_user";
	private static final int MODE = Context.MODE_PRIVATE;
	public static final String PREF_USER_ID = "pref_user_id";
	public static final String PREF_WEIXIN_ID = "pref_weixin_id";
	public static final String PREF_USER_NAME = "pref_user_name";
	public static final String PREF_WEIXIN_NAME = "pref_weixin_name";
	public static final String PREF_MOBILE = "pref_mobile";
	public static final String PREF_PASSWORD = "pref_password";
	public static final String PREF_BIRTHDAY = "pref_birthday";
	public static final String PREF_SEX = "pref_sex";
	public static final String PREF_JOB = "pref_job";
	public static final String PREF_AVATAR_URL = "pref_avatar_url";

	public static final String PREF_FIRST_LOGIN = "first_login";
	
	/**
	 * 信鸽推送账户(以用户ID区别)
	 */
	private static final String XG_ACCOUNT_HEADER = "taotieplus";

	/**
	 * Set once by the constructor from the application context that getInstance passes in, and
	 * shared by every method.
	 */
	private static Context mAppCtx;
	private static UserUtils sUserUtils;

	private UserUtils(Context appContext) {
		mAppCtx = appContext;
	}

	/**
	 * Creates the instance lazily on the first call. Later calls return that same instance and
	 * ignore the context they are given.
	 */
	public static UserUtils getInstance(Context context) {
		if (sUserUtils == null) {
			sUserUtils = new UserUtils(context.getApplicationContext());
		}
		return sUserUtils;
	}

	/**
	 * 查询用户ID
	 */
	public int queryUserId() {
		SharedPreferences preferences = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		// -1 means no user id is stored, either because none was ever saved or because delete
		// cleared the file.
		return preferences.getInt(PREF_USER_ID, -1);
	}

	/**
	 * 用户id不存在时添加,存在时更新
	 * 
	 * @param user
	 */
	public void add(User user) {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		// All fields go through one editor and a blocking commit. The keys are the same for every
		// user, so saving another user overwrites the previous one and only one profile is kept.
		sp.edit().putInt(PREF_USER_ID, user.getUserId())
				.putString(PREF_WEIXIN_ID, user.getWeixinId())
				.putString(PREF_USER_NAME, user.getName())
				.putString(PREF_WEIXIN_NAME, user.getWeixinName())
				.putString(PREF_MOBILE, user.getMobile())
				.putString(PREF_PASSWORD, user.getPassWord())
				.putString(PREF_BIRTHDAY, user.getBirthday())
				.putInt(PREF_SEX, user.getSex())
				.putString(PREF_JOB, user.getJob())
				.putString(PREF_AVATAR_URL, user.getImgUrl()).commit();
	}

	public void delete() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		// clear removes every key in this file, so isFirstLogin returns true again afterwards.
		sp.edit().clear().commit();
	}

	public void update(User user) {
		add(user);
	}

	public User query() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		User user = null;
		int userId = sp.getInt(PREF_USER_ID, -1);
		String weixinId = sp.getString(PREF_WEIXIN_ID, null);
		String userName = sp.getString(PREF_USER_NAME, null);
		String weixinName = sp.getString(PREF_WEIXIN_NAME, null);
		String mobile = sp.getString(PREF_MOBILE, null);
		String password = sp.getString(PREF_PASSWORD, null);
		String birthday = sp.getString(PREF_BIRTHDAY, null);
		int sex = sp.getInt(PREF_SEX, -1);
		String job = sp.getString(PREF_JOB, null);
		String avatarUrl = sp.getString(PREF_AVATAR_URL, null);
		// A user counts as present only when both the id and the mobile number were stored;
		// otherwise query returns null. Other fields that were never stored come back as null, or
		// -1 for sex.
		if (userId != -1 && mobile != null) {
			user = new User(userId, userName, weixinId, weixinName,
					mobile, birthday, sex, job, password, avatarUrl);
		}
		return user;
	}

	/**
	 * 查询是否第一次登录
	 */
	public boolean isFirstLogin() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		// Defaults to true when the flag has never been written or the file was cleared.
		return sp.getBoolean(PREF_FIRST_LOGIN, true);
	}

	public void setFirstLogin(boolean isFirstLogin) {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_USER,
				MODE);
		sp.edit().putBoolean(PREF_FIRST_LOGIN, isFirstLogin).commit();
	}

	public void bindXGPush() {
		// The push account is the fixed prefix plus the user id, so user id 42 gives taotieplus42.
		final String account = XG_ACCOUNT_HEADER + query().getUserId();
		XGPushManager.registerPush(mAppCtx, account,
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object msgToken, int flag) {
						Logger.getLogger("XGPush").info(
								String.format("用户:%s已被成功添加到信鸽推送组, token=%s",
										account, (String) msgToken));
					}

					@Override
					public void onFail(Object msgToken, int flag,
							String errMsg) {
						Logger.getLogger("XGPush").warn(
								String.format("用户:%s没有添加到信鸽推送组, %d: %s",
										account, flag, errMsg));
					}
				});
	}

	public void unBindXGPush() {
		// 用户解绑时使用通配符
		XGPushManager.registerPush(mAppCtx, "*",
				new XGIOperateCallback() {
					@Override
					public void onSuccess(Object data, int flag) {
						Logger.getLogger("XGPush").info(
								String.format("用户解绑信鸽推送成功"));
					}

					@Override
					public void onFail(Object data, int errCode, String msg) {
						Logger.getLogger("XGPush").warn(
								String.format("用户解绑信鸽推送失败"));
					}

				});
	}

	public void unRegisterXGPush() {
		// Unlike unBindXGPush, this passes no account at all; both success and failure are only
		// logged.
		XGPushManager.unregisterPush(mAppCtx,
				new XGIOperateCallback() {
					
					@Override
					public void onSuccess(Object data, int flag) {
						Logger.getLogger("XGPush").info(
								String.format("用户取消接收信鸽推送成功"));
					}
					
					@Override
					public void onFail(Object data, int errCode, String msg) {
						Logger.getLogger("XGPush").warn(
								String.format("用户取消接收信鸽推送失败"));
					}
				});
	}
}
