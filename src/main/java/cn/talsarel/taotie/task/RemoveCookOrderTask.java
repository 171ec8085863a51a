/*
 * Asks the server to remove one cookbook selection for a user on a given gateway and reports
 * whether it worked. Parameters are gathered in the constructor, signed and joined into mQuery.
 * doInBackground posts them and reduces the reply to a boolean.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.Cookbook;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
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

public class RemoveCookOrderTask extends AsyncTask<Void, Void, Boolean> {

	private String mQuery;
	private String mRequestUrl;

	public RemoveCookOrderTask(DeviceInfo device, User user, Cookbook cookbook) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("delSelectCookbook_v2").build();
		mRequestUrl = uri.toString();
		// The TreeMap sorts the keys, giving caipu_id, mac, sigKey, user_id in the final query.
		// getSigKey runs before sigKey is present.
		Map<String, String> parameters = new TreeMap<String, String>();
		parameters.put("user_id",
				String.valueOf(user.getUserId()));
		parameters.put("caipu_id",
				String.valueOf(cookbook.getCaipuId()));
		parameters.put("mac", device.getMac());
		parameters.put("sigKey",
				AndroidUtils.getSigKey(
						"delSelectCookbook_v2", parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonElement item = new JsonParser().parse(response);
				JsonObject jo = item.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				// Only code 200 counts as success. A null response or an IOException also ends on
				// false at the bottom.
				if (code == 200) {
					return true;
				} else {
					return false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

}
