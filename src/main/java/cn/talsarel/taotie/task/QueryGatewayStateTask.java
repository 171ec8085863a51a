/*
 * Reads a device's state through the BroadLink SDK instead of the HTTP server, returning the SDK's
 * status text or "UNKNOWN".
 */
package cn.talsarel.taotie.task;

import android.os.AsyncTask;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class QueryGatewayStateTask extends AsyncTask<Void, Void, String> {

	private DeviceInfo mDevice;
	private BLNetwork mBlNetwork;

	public QueryGatewayStateTask(BLNetwork blNetwork, DeviceInfo device) {
		mBlNetwork = blNetwork;
		mDevice = device;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The request is a JSON command string for requestDispatch, built from api_id, command and
		// the device MAC. Its JSON reply is read straight back on this worker thread.
		JsonObject json = new JsonObject();
		json.addProperty("api_id",
				16);
		json.addProperty("command",
				"device_state");
		json.addProperty("mac", mDevice.getMac());
		String response = mBlNetwork.requestDispatch(json.toString());
		JsonElement je = new JsonParser().parse(response);
		JsonObject jo = je.getAsJsonObject();
		int code = jo.get("code").getAsInt();
		// Every nonzero code maps to the same UNKNOWN string, so callers cannot tell the failure
		// codes apart.
		if (code == 0) {
			return jo.get("status").getAsString();
		} else {
			return "UNKNOWN";
		}
	}

}
