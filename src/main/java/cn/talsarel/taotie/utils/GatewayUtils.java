/*
 * Keeps the single gateway the app knows in the pref_gateway preferences and a reset flag in the
 * separate pref_gateway_state file. Both sit behind a lazily created singleton bound to the
 * application context. add writes each DeviceInfo field under its own key, and query rebuilds a
 * DeviceInfo from those keys. A stored mac is what marks a gateway as present, and delete clears
 * only the gateway file, leaving the reset flag. Static helpers map device SDK return codes to an
 * offline check and user messages.
 */
package cn.talsarel.taotie.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.talsarel.taotie.bean.DeviceInfo;

public class GatewayUtils {

	/**
	 * 缓存网关信息(只保存一个网关)
	 */
	private static final String PREF_GATEWAY = "pref_gateway";
	/**
	 * 网关复位标记, 与网关信息分开保存
	 */
	private static final String PREF_GATEWAY_STATE = "pref_gateway_state";
	private static final int MODE = Context.MODE_PRIVATE;
	public static final String PREF_GATEWAY_ID = "pref_gateway_id";
	public static final String PREF_MAC = "pref_mac";
	public static final String PREF_TYPE = "pref_type";
	public static final String PREF_NAME = "pref_name";
	public static final String PREF_LOCK = "pref_lock";
	public static final String PREF_PASSWORD = "pref_password";
	public static final String PREF_ID = "pref_id";
	public static final String PREF_SUBDEVICE = "pref_subdevice";
	public static final String PREF_KEY = "pref_key";

	public static final String PREF_RESETED = "reseted";

	/**
	 * Holds the application context, so the singleton keeps no activity alive.
	 */
	private static Context mAppCtx;
	private static GatewayUtils sGatewayUtils;

	private GatewayUtils(Context appContext) {
		mAppCtx = appContext;
	}

	public static GatewayUtils getInstance(Context context) {
		// Created on the first call with that caller's application context; later contexts are
		// ignored.
		if (sGatewayUtils == null) {
			sGatewayUtils = new GatewayUtils(context.getApplicationContext());
		}
		return sGatewayUtils;
	}

	/**
	 * 保存网关, 已有网关时覆盖
	 */
	public void add(DeviceInfo device) {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_GATEWAY,
				MODE);
		// One commit writes every key; putString with a null mac removes that key, so query would
		// then report no gateway.
		sp.edit().putInt(PREF_GATEWAY_ID, device.getGatewayId())
				.putString(PREF_MAC, device.getMac())
				.putString(PREF_TYPE, device.getType())
				.putString(PREF_NAME, device.getName())
				.putInt(PREF_LOCK, device.getLock())
				.putLong(PREF_PASSWORD, device.getPassword())
				.putInt(PREF_ID, device.getId())
				.putInt(PREF_SUBDEVICE, device.getSubdevice())
				.putString(PREF_KEY, device.getKey()).commit();
	}

	public void update(DeviceInfo device) {
		// Same as add, since only one gateway is ever stored.
		add(device);
	}

	public void delete() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_GATEWAY,
				MODE);
		sp.edit().clear().commit();
	}

	/**
	 * 查询网关, 未配置时返回null
	 */
	public DeviceInfo query() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_GATEWAY,
				MODE);
		DeviceInfo device = null;
		String mac = sp.getString(PREF_MAC, null);
		// mac alone decides presence; the other keys fall back to 0 or null.
		if (mac != null) {
			device = new DeviceInfo(sp.getInt(PREF_GATEWAY_ID, 0),
					sp.getInt(PREF_ID, 0), mac, sp.getString(PREF_NAME, null),
					sp.getString(PREF_TYPE, null), sp.getInt(PREF_LOCK, 0),
					sp.getLong(PREF_PASSWORD, 0L),
					sp.getInt(PREF_SUBDEVICE, 0), sp.getString(PREF_KEY, null));
		}
		return device;
	}

	public int queryGatewayId() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_GATEWAY,
				MODE);
		// Gives 0 when no gateway is stored.
		return sp.getInt(PREF_GATEWAY_ID, 0);
	}

	/**
	 * 网关是否被重置过(待修复)
	 */
	public boolean isReseted() {
		SharedPreferences sp = mAppCtx.getSharedPreferences(
				PREF_GATEWAY_STATE, MODE);
		return sp.getBoolean(PREF_RESETED, false);
	}

	public void setReseted(boolean isReseted) {
		SharedPreferences sp = mAppCtx.getSharedPreferences(
				PREF_GATEWAY_STATE, MODE);
		sp.edit().putBoolean(PREF_RESETED, isReseted).commit();
	}

	/**
	 * 离线: -3, -100
	 */
	public static boolean isOffLine(int code) {
		// The same two codes share the offline text in getExceptionMsgByCode.
		return code == -3 || code == -100;
	}

	/**
	 * 设备SDK返回码对应的提示
	 */
	public static String getExceptionMsgByCode(int code) {
		String msg;
		switch (code) {
		case -7:
			msg = "中控已被重置, 请重新连接中控";
			break;
		case -3:
		case -100:
			msg = "中控处于离线状态, 请检查中控的网络连接";
			break;
		default:
			// Any other code, 0 included, gets the generic text with the code appended, e.g. -5
			// ends in 错误码: -5.
			msg = "中控操作失败, 错误码: " + code;
			break;
		}
		return msg;
	}
}
