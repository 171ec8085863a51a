/*
 * Asks the server to remove a user from the gateway identified by mac. The constructor builds the
 * signed query. doInBackground reports true only when the JSON reply's code is 200.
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

public class DeleteUserFromGateway extends AsyncTask<Void, Void, Boolean>{

	private String mQuery;
	private String mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon().appendPath("delGateway_v2").build().toString();

	
	public DeleteUserFromGateway(String mac, int userId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(userId));
		params.put("mac", mac);
		// The signature covers user_id and mac in sorted key order and is computed before sigKey
		// itself is added.
		params.put("sigKey", AndroidUtils.getSigKey("delGateway_v2", params));
		mQuery = NetworkUtils.linkParams4Url(params);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false when the reply is null, when an IOException is caught, or when the code
		// differs from 200.
		boolean deleteSuccess = false;
		try {
			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, mQuery);
			if(result != null){
				JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
				int code = jsonObject.get("code").getAsInt();
				if(code == 200){
					deleteSuccess = true;
				}else{
					deleteSuccess = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} 
		return deleteSuccess;
	}

}
