/*
 * Sends the updateEat_v2 request for a user on a device and hands the reply's code to the caller.
 * The query is signed and built once in the constructor.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class DinnerAtHomeTask extends AsyncTask<Void, Void, Integer>{

	private String mQuery;
	private String mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon().appendPath("updateEat_v2").build().toString();
	
	public DinnerAtHomeTask(DeviceInfo device, User user){
		Map<String, String> params = new TreeMap<String, String>();
		params.put("user_id", String.valueOf(user.getUserId()));
		params.put("mac", device.getMac());
		// The signature covers only user_id and mac, taken in the TreeMap's sorted key order.
		params.put("sigKey", AndroidUtils.getSigKey("updateEat_v2", params));
		mQuery = NetworkUtils.linkParams4Url(params);
	}
	@Override
	protected Integer doInBackground(Void... params) {
		try {
			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, mQuery);
			if(result != null){
				JsonObject jsonObject = new JsonParser().parse(result).getAsJsonObject();
				return jsonObject.get("code").getAsInt();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// -1 marks both a null reply and a caught IOException, as distinct from any code the
		// server returns.
		return -1;
	}

}
