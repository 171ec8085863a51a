/*
 * Asks the server for the users tied to one gateway device, identified by its MAC, and turns the
 * reply into User objects. The constructor prepares the request on the caller's thread: it signs
 * the parameters and flattens them into the query string kept in mQuery. doInBackground then POSTs
 * that string to the fixed endpoint URL on the worker thread and parses the JSON.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class QueryDinnerAtHomeTask extends AsyncTask<Void, Void, ArrayList<User>> {

	private String mQuery;
	private String mRequestUrl = Uri
			.parse("http://www.server.example/TaoTieServer")
			.buildUpon()
			.appendPath("queryEat_v2")
			.build().toString();

	public QueryDinnerAtHomeTask(DeviceInfo device) {
		// getSigKey is called while the map holds only mac. sigKey is added afterwards, and the
		// TreeMap then orders the keys as mac, sigKey.
		Map<String, String> parameters = new TreeMap<String, String>();
		parameters.put("mac", device.getMac());
		parameters
				.put("sigKey", AndroidUtils.getSigKey(
						"queryEat_v2",
						parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected ArrayList<User> doInBackground(Void... params) {
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonElement item = new JsonParser().parse(response);
				JsonObject jo = item.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				// Any code other than 200, a null response or an IOException yields null, not an
				// empty list, while an empty user_list gives an empty list. Only IOException is
				// caught, so malformed JSON or a missing code field leaves as an unchecked
				// exception.
				if (code == 200) {
					ArrayList<User> members = new ArrayList<User>();
					Gson gson = new Gson();
					JsonArray jsonArr = jo.get("user_list").getAsJsonArray();
					for (int i = 0; i < jsonArr.size(); i++) {
						JsonObject obj = jsonArr.get(i)
								.getAsJsonObject();
						User user = gson.fromJson(obj, User.class);
						members.add(user);
					}
					return members;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
}
