/*
 * Asks the server to attach a user to a gateway as a non-admin member (adminFlag "0"). The
 * constructor builds the signed query. doInBackground returns the server's code unchanged.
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

public class AddUserIntoFamilyTask extends AsyncTask<Void, Void, Integer>{

	private String mQuery;
	private String mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon().appendPath("setGateway_v2").build().toString();
	
	
	public AddUserIntoFamilyTask(int gatewayId, String mac, int userId) {
		Map<String, String> params = new TreeMap<String, String>();
		params.put("mac", mac);
		params.put("gateway_id", String.valueOf(gatewayId));
		params.put("user_id", String.valueOf(userId));
		params.put("adminFlag", "0");
		// The signature covers mac, gateway_id, user_id and adminFlag in the TreeMap's sorted key
		// order.
		params.put("sigKey", AndroidUtils.getSigKey("setGateway_v2", params));
		mQuery = NetworkUtils.linkParams4Url(params);
	}


	@Override
	protected Integer doInBackground(Void... params) {
		// 0 is returned when there is no reply or an IOException is caught, so callers cannot tell
		// that case apart from a server code of 0.
		int resultCode = 0;
		try {
			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, mQuery);
			if(result != null){
				JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
				resultCode = jsonObject.get("code").getAsInt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return resultCode;
	}

}
