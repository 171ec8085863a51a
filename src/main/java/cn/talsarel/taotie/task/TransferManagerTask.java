/*
 * Moves gateway administration on the server from one user to another. The constructor signs mac
 * plus the current and new manager ids into mQuery. doInBackground posts it and returns whether
 * the reply code was 200.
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

public class TransferManagerTask extends AsyncTask<Void, Void, Boolean> {

	private String mQuery;
	private String mRequestUrl;

	public TransferManagerTask(String mac, int managerUserId, int newManagerUserId) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("updateAdmin_v2").build();
		mRequestUrl = uri.toString();
		Map<String, String> parameters = new TreeMap<String, String>();
		// m_userid carries managerUserId and y_userid carries newManagerUserId. The TreeMap orders
		// them m_userid, mac, sigKey, y_userid, because '_' sorts before 'a'.
		parameters.put("m_userid",
				String.valueOf(managerUserId));
		parameters.put("y_userid",
				String.valueOf(newManagerUserId));
		parameters.put("mac", mac);
		parameters.put("sigKey",
				AndroidUtils.getSigKey("updateAdmin_v2",
						parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Remains false for a null response or an IOException. JSON errors are not caught.
		boolean transferred = false;
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonElement item = new JsonParser().parse(response);
				JsonObject jo = item.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				if (code == 200) {
					transferred = true;
				} else {
					transferred = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return transferred;
	}
}
