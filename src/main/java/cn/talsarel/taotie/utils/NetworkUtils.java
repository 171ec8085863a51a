package cn.talsarel.taotie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

public class NetworkUtils {

	/**
	 * 记录配置过的WiFi
	 */
	private static final String PREF_WIFI = "pref_wifi";
	private static final int MODE = Context.MODE_PRIVATE;
	public static final String PREF_WIFI_SSID = "pref_wifi_ssid";

	private Context mAppCtx;
	private WifiManager mWifiManager;

	public NetworkUtils(Context context) {
		mAppCtx = context.getApplicationContext();
		mWifiManager = (WifiManager) mAppCtx
				.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected();
	}

	/**
	 * 当前网络是否为WiFi
	 */
	public static boolean isWifi(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info != null && info.isConnected()
				&& info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	/**
	 * 拼接请求参数: k1=v1&k2=v2..., 值按UTF-8编码, null值为空
	 */
	public static String linkParams4Url(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(entry.getKey()).append('=')
						.append(URLEncoder.encode(value, "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	/**
	 * 当前连接的WiFi名称(去掉引号), 没有时为空串
	 */
	public String getWiFiSSID() {
		WifiInfo info = mWifiManager.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * 路由器(网关)的IPv4地址, 点分十进制
	 */
	public String getGatewayAddress() {
		DhcpInfo dhcpInfo = mWifiManager.getDhcpInfo();
		int address = dhcpInfo == null ? 0 : dhcpInfo.gateway;
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "."
				+ ((address >> 16) & 0xFF) + "." + ((address >> 24) & 0xFF);
	}

	/**
	 * 记住配置成功的WiFi
	 */
	public void addWifiSSid(String ssid) {
		SharedPreferences sp = mAppCtx.getSharedPreferences(PREF_WIFI, MODE);
		sp.edit().putString(PREF_WIFI_SSID, ssid).commit();
	}
}
