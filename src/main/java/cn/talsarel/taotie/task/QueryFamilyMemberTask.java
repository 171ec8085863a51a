/*
 * Fetches from the server the users registered under a gateway MAC and returns them as User
 * objects. The constructor builds the endpoint URL and a signed, key-sorted query string.
 * doInBackground POSTs it off the main thread and maps each element of user_list through Gson.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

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

public class QueryFamilyMemberTask extends AsyncTask<Void, Void, ArrayList<User>> {

	private String mQuery;
	private String mRequestUrl;

	public QueryFamilyMemberTask(String mac) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("queryGatewayTheUser_v2").build();
		mRequestUrl = uri.toString();
		// getSigKey sees only mac. sigKey is inserted after it is computed and sorts after mac in
		// the TreeMap.
		Map<String, String> parameters = new TreeMap<String, String>();
		parameters.put("mac", mac);
		parameters.put("sigKey",
				AndroidUtils.getSigKey("queryGatewayTheUser_v2",
						parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected ArrayList<User> doInBackground(Void... params) {
		// Stays null unless the reply has code 200, so callers get null for a failed request and a
		// possibly empty list on success.
		ArrayList<User> remoteUserList = null;
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonParser jp = new JsonParser();
				JsonElement je = jp.parse(response);
				JsonObject jo = je.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				if (code == 200) {
					remoteUserList = new ArrayList<User>();
					JsonArray jsonArray = jo.get("user_list").getAsJsonArray();
					for (int i = 0; i < jsonArray.size(); i++) {
						JsonObject jsonObject = jsonArray.get(i)
								.getAsJsonObject();
						// A new Gson is created for each element. Each array entry must be a JSON
						// object, or getAsJsonObject throws IllegalStateException, which is not
						// caught here.
						User user = new Gson().fromJson(jsonObject, User.class);
						remoteUserList.add(user);
					}
					return remoteUserList;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return remoteUserList;
	}
}
