/*
 * Registers a gateway device with the server under a user. The constructor collects the gateway's
 * identifiers, lock state, password, key and subdevice data plus the user id, then signs them and
 * joins them into mQuery. doInBackground posts that query and reports success as a boolean.
 */
package cn.talsarel.taotie.task;

import android.net.Uri;
import android.os.AsyncTask;

import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.TreeMap;

public class UploadDeviceInfo extends AsyncTask<Void, Void, Boolean> {

	private String mQuery;
	private String mRequestUrl;

	public UploadDeviceInfo(DeviceInfo device, User user) {
		Uri uri = Uri.parse("http://www.server.example/TaoTieServer").buildUpon()
				.appendPath("addGateway_v2").build();
		mRequestUrl = uri.toString();

		Map<String, String> parameters = new TreeMap<String, String>();
		// Numeric device fields are converted with String.valueOf. mac_addr, type and g_key are
		// passed as given.
		parameters.put("gateway_id",
				String.valueOf(device.getGatewayId()));
		parameters.put("mac_addr", device.getMac());
		parameters.put("type", device.getType());
		// 设置网关名称默认为: 跨界饕餮中控
		parameters
				.put("name", "\u8de8\u754c\u9955\u992e\u4e2d\u63a7");
		parameters.put("lock",
				String.valueOf(device.getLock()));
		parameters.put("password",
				String.valueOf(device.getPassword()));
		parameters.put("g_id",
				String.valueOf(device.getId()));
		parameters.put("subdevice",
				String.valueOf(device.getSubdevice()));
		parameters.put("g_key", device.getKey());
		parameters.put("user_id",
				String.valueOf(user.getUserId()));
		// getSigKey runs once all ten other fields are in the map. The sorted query then lists
		// g_id, g_key, gateway_id, lock, mac_addr, name, password, sigKey, subdevice, type,
		// user_id.
		parameters.put("sigKey", AndroidUtils
				.getSigKey("addGateway_v2", parameters));
		mQuery = NetworkUtils.linkParams4Url(parameters);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean uploadSuccess = false;
		try {
			URL url = new URL(mRequestUrl);
			String response = new HttpManager().executePost(url, mQuery);
			if (response != null) {
				JsonParser jp = new JsonParser();
				JsonElement je = jp.parse(response);
				JsonObject jo = je.getAsJsonObject();
				int code = jo.get("code").getAsInt();
				// Both 200 and 2 count as success. Any other code, a null response, an IOException
				// or a JsonParseException gives false.
				if (code == 200 || code == 2) {
					uploadSuccess = true;
				} else {
					uploadSuccess = false;
				}
			}
		} catch (IOException | JsonParseException e) {
			e.printStackTrace();
		}
		return uploadSuccess;
	}
}
