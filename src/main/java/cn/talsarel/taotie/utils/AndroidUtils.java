/*
 * Static, stateless helpers shared across screens: request signing and MD5 hashing, mobile
 * validation, toasts that tolerate a null context, dialogs, and app-level flags kept in pref_app.
 * Also bitmap decoding with less memory, dp conversion and current-date strings. Each flag getter
 * and setter opens the same preferences file and reads or writes one key.
 */
package cn.talsarel.taotie.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.widget.Toast;

import cn.talsarel.taotie.view.TTDialog;
import cn.talsarel.tools.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AndroidUtils {

	/**
	 * 应用状态(首次使用、开饭提醒), 不放在pref_user中, 因为注销用户时会清空该文件
	 */
	private static final String PREF_APP = "pref_app";
	private static final int MODE = Context.MODE_PRIVATE;
	public static final String PREF_FIRST_USED = "first_used";
	public static final String PREF_DINNER_TAG = "dinner_tag";

	/**
	 * 接口签名: 方法名与按键名排序的参数(空值记为空串)的MD5
	 */
	public static String getSigKey(String method, Map<String, String> params) {
		// E.g. method m with params {b=2, a=1} signs the text m&a=1&b=2; TreeMap's String order
		// puts uppercase before lowercase, so passWord sorts after mobile but before password.
		StringBuilder sb = new StringBuilder(method);
		// Copied into a TreeMap so the order does not depend on the caller's map type; a null key
		// makes this copy throw.
		Map<String, String> sorted = new TreeMap<String, String>(params);
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append('&').append(entry.getKey()).append('=').append(value);
		}
		return getMD5(sb.toString());
	}

	/**
	 * 小写十六进制MD5(UTF-8)
	 */
	public static String getMD5(String text) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return Utils.bytesToHexString(md.digest(text.getBytes("UTF-8")));
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 must exist on every Java platform, so both checked exceptions are
			// rethrown unchecked.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 手机号: 1开头的11位数字
	 */
	public static boolean isMobile(String mobile) {
		// matches needs the whole string to fit, so 13800000000 passes while 12 digits, a leading
		// space or a first digit 2 fail.
		return mobile != null && mobile.matches("1\\d{10}");
	}

	public static void showToast(Context context, String msg) {
		// A null context, such as getActivity() after a fragment has detached, is skipped instead
		// of throwing.
		if (context == null) {
			return;
		}
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(Context context, int resId) {
		if (context == null) {
			return;
		}
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showDialog(Context context, int titleResId, int msgResId) {
		new TTDialog(context, titleResId, msgResId).create().show();
	}

	public static void showDialog(Context context, String title, String msg) {
		new TTDialog(context, title, msg).create().show();
	}

	/**
	 * 是否第一次使用(默认是)
	 */
	public static boolean isFirstUsed(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_APP, MODE);
		return sp.getBoolean(PREF_FIRST_USED, true);
	}

	public static void setFirstUsed(Context context, boolean isFirstUsed) {
		SharedPreferences sp = context.getSharedPreferences(PREF_APP, MODE);
		// commit writes synchronously before returning.
		sp.edit().putBoolean(PREF_FIRST_USED, isFirstUsed).commit();
	}

	/**
	 * 开饭提醒标记(默认否)
	 */
	public static boolean getDinnerTag(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREF_APP, MODE);
		return sp.getBoolean(PREF_DINNER_TAG, false);
	}

	public static void setDinnerTag(Context context, boolean dinnerTag) {
		SharedPreferences sp = context.getSharedPreferences(PREF_APP, MODE);
		sp.edit().putBoolean(PREF_DINNER_TAG, dinnerTag).commit();
	}

	/**
	 * 以省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 uses 2 bytes per pixel instead of 4 and drops the alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				// Runs in finally, so the stream is closed even when decoding throws.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 按目标尺寸采样解码图片文件
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth,
			int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the size into outWidth and outHeight; no pixels are decoded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			int halfHeight = height / 2;
			int halfWidth = width / 2;
			// Doubles inSampleSize while both halved sides stay at or above the request. E.g.
			// 4000x3000 to 1000x750: halves are 2000x1500; 1 passes, giving 2; 1000x750 passes,
			// giving 4; 500x375 fails, so inSampleSize 4 decodes 1000x750.
			while ((halfHeight / inSampleSize) >= reqHeight
					&& (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// DENSITY_DEFAULT is 160, so 10 dp on a 480 dpi screen gives 30 px.
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycled only after compressing, because a recycled bitmap can no longer be drawn or
		// compressed.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}

	/**
	 * 值在数组中的位置, 找不到时为0
	 */
	public static int getPositionByValue(String[] arr, String value) {
		// Compares with equals, so a null value matches nothing and the result is 0.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(value)) {
				return i;
			}
		}
		return 0;
	}

	public static String getCurrentFormatDate() {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
	}

	public static String getCurrentFormatDateTime() {
		// HH is the 24-hour clock, in the device's default time zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
				.format(new Date());
	}
}
