/*
 * Checks whether a user administers the device with a given MAC by posting a signed query and
 * mapping the reply to a boolean.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class QueryAdminTask extends AsyncTask<Void, Void, Boolean> {
	
	private String mRequestUrl, mQuery;
	
	private String OPERATION = "queryAdmin_v2";
	
	public QueryAdminTask(String mac, int userId) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath(OPERATION).build();
		mRequestUrl = uri.toString();
		Map<String, String> param = new TreeMap<String, String>();
		param.put("mac", mac);
		param.put("user_id", String.valueOf(userId));
		// sigKey is computed over mac and user_id; user_id is sent as its decimal string, so 42
		// becomes "42".
		param.put("sigKey", AndroidUtils.getSigKey(OPERATION, param));
		mQuery = NetworkUtils.linkParams4Url(param);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isManager = false;
		try {
			URL url = new URL(mRequestUrl);
            HttpManager httpManager = new HttpManager();
            String result = httpManager.executePost(url, mQuery);
            if(result==null) return false;
            JsonObject resultJson = new JsonParser().parse(result).getAsJsonObject();
            int code = resultJson.get("code").getAsInt();
            // Only a code of 200 means true; no body, any other code, or a caught IOException all
            // yield false.
            if(code == 200) {
            	isManager = true;
            } else {
            	isManager = false;
            }
		} catch (IOException e) {
			e.printStackTrace();
		}
		return isManager;
	}

}
