/*
 * Records a user's recipe selection for a gateway on the server. The constructor builds the signed
 * form query once. doInBackground posts it and reports success only when the JSON reply's code is
 * 200.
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

import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class AddCookOrderTask extends AsyncTask<Void, Void, Boolean>{
	private String mQuery;
	private String mRequestUrl = Uri.parse("http://www.server.example/TaoTieServer").buildUpon().appendPath("addUserCookbookSelect_v2").build().toString();

	
	public AddCookOrderTask(DeviceInfo deviceInfo, User user, Cookbook cookbook) {
		// A TreeMap keeps the keys sorted, so the signature and the joined query see the
		// parameters in a fixed order.
		Map<String, String> params = new TreeMap<String, String>();
		params.put("gateway_id", String.valueOf(deviceInfo.getGatewayId()));
		params.put("mac", deviceInfo.getMac());
		params.put("select_time", AndroidUtils.getCurrentFormatDate());
		params.put("caipu_id", String.valueOf(cookbook.getCaipuId()));
		params.put("user_id", String.valueOf(user.getUserId()));
		// sigKey is computed over the other five parameters before it is added, so it does not
		// sign itself.
		params.put("sigKey", AndroidUtils.getSigKey("addUserCookbookSelect_v2", params));
		mQuery = NetworkUtils.linkParams4Url(params);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// Stays false when there is no reply, when an IOException is caught, or when the code is
		// anything but 200.
		boolean addOrderSuccess = false;
		try {
			URL url = new URL(mRequestUrl);
			String result = new HttpManager().executePost(url, mQuery);
			if(result != null){
				int code = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();
				if(code == 200){
					addOrderSuccess = true;
				}else{
					addOrderSuccess = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return addOrderSuccess;
	}

}
