/*
 * Shared base for signed server requests: subclasses receive a ready query string and URL and
 * implement doInBackground themselves.
 */
package cn.talsarel.taotie.task;

import android.os.AsyncTask;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.NetworkUtils;

import java.util.Map;

public abstract class BaseTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>{

	private static final boolean DEBUG = false;
	protected String mQuery;
	protected String mRequestUrl;
	
	public BaseTask(String url, String method, Map<String, String> params) {
		// Adds sigKey to the caller's own map, so the map is changed after this call. The key is
		// computed before it is inserted.
		params.put("sigKey", AndroidUtils.getSigKey(method, params));
		mQuery = NetworkUtils.linkParams4Url(params);
		mRequestUrl = url;
	}
	
	/**
	 * validate the resultCode
	 * @param resultCode
	 * @return
	 */
	protected boolean validateResultCode(int resultCode){
		// Only 200 counts as valid; every other code gives false.
		boolean valid = false;
		switch (resultCode) {
		case 200:
			valid = true;
			break;

		default:
			break;
		}
		return valid;
	}
}
