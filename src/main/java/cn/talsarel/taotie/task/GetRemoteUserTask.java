/*
 * Fetches a user profile by mobile number and weixin_id. The constructor signs the query, and
 * doInBackground posts it and deserializes the user object of a code-200 reply into a User.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class GetRemoteUserTask extends AsyncTask<Void, Void, User> {

	private String mRequestUrl, mQuery;
	private String OPERATION = "getuserinfo"; // 行为

	public GetRemoteUserTask(String mobile, String weixinId) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		Map<String, String> para = new TreeMap<String, String>();
		para.put("mobile", mobile);
		para.put("weixin_id", weixinId);
		// getSigKey sees only mobile and weixin_id, in key order.
		para.put("sigKey", AndroidUtils.getSigKey(OPERATION, para));
		mQuery = NetworkUtils.linkParams4Url(para);
	}

	@Override
	protected User doInBackground(Void... params) {
		User user = null;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
			String result = httpManager.executePost(url, mQuery);
			if (result == null) {
				return null;
			}
			JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
			int code = resultJson.get("code").getAsInt();
			// Any code other than 200 returns null, the same as an empty response or a caught
			// IOException or JsonParseException, so callers cannot tell these cases apart.
			if (code != 200) return null;
			JsonObject userJson = resultJson.get("user").getAsJsonObject();
			// Gson maps the user object's keys onto User's fields.
			user = new Gson().fromJson(userJson, User.class);
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		}
		return user;
	}
	
}
