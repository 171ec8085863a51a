/*
 * Sends Wi-Fi credentials to a gateway through the BLNetwork easyConfig command (api_id 10000).
 * The call blocks until the library answers. On code 0 it passes the SSID to
 * NetworkUtils.addWifiSSid and reports true.
 */
package cn.talsarel.taotie.task;

import android.content.Context;
import android.os.AsyncTask;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.utils.NetworkUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class EasyConfigTask extends AsyncTask<Void, Void, Boolean>{

	private String mGatewayAddress;
	private String mPassword;
	private String mSsid;
	private BLNetwork mBlNetwork;
	private Context mCtx;

	public EasyConfigTask(Context context, BLNetwork blNetwork, String ssid, String gatewayAddress, String password) {
		mCtx = context;
		mSsid = ssid;
		mGatewayAddress = gatewayAddress;
		mPassword = password;
		mBlNetwork = blNetwork;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean easyConfigSuccess = false;
		JsonObject json = new JsonObject();
		json.addProperty("api_id", 10000);
		json.addProperty("command", "easyConfig");
		json.addProperty("ssid", mSsid);
		json.addProperty("password", mPassword);
		// dst carries the gateway address given to the constructor.
		json.addProperty("dst", mGatewayAddress);
		String result = mBlNetwork.requestDispatch(json.toString());
		if(result != null){
			int resultCode = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();
			if(resultCode == 0){
				// configure success
				new NetworkUtils(mCtx).addWifiSSid(mSsid);
				easyConfigSuccess = true;
			}
		}
		return easyConfigSuccess;
	}

}
