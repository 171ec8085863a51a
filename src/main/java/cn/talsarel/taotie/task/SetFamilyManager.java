/*
 * Makes a user the administrator of a gateway on the server by POSTing a signed query of mac and
 * user_id. Returns true only when the reply code is 200.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class SetFamilyManager extends AsyncTask<Void, Void, Boolean> {

	private String mQuery;
	private String mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer")
			.buildUpon().appendPath("addAdmin_v2")
			.build().toString();

	public SetFamilyManager(String mac, int userId) {
		Map<String, String> parameters = new TreeMap<String, String>();
		parameters.put("mac", mac);
		parameters.put("user_id", String.valueOf(userId));
		// The signature is computed while only mac and user_id are in the map. The sorted query
		// order is mac, sigKey, user_id.
		parameters.put("sigKey", AndroidUtils
				.getSigKey("addAdmin_v2", parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Starts false, so a null response or an IOException returns false. JSON parse errors are
		// not caught and propagate.
		boolean isSet = false;
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonElement item = new JsonParser().parse(response);
				JsonObject jo = item.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				if (code == 200) {
					isSet = true;
				} else {
					isSet = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isSet;
	}
}
