/*
 * Polls BLNetwork's probe_list until it reports at least one device or the task is cancelled, then
 * returns the parsed DeviceInfo list.
 */
package cn.talsarel.taotie.task;

import android.os.AsyncTask;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

public class ProbeListTask extends AsyncTask<Void, String, ArrayList<DeviceInfo>> {

	private BLNetwork mBlNetwork;
	
	public ProbeListTask(BLNetwork mBlNetwork) {
		this.mBlNetwork = mBlNetwork;
	}
	
	@Override
	protected ArrayList<DeviceInfo> doInBackground(Void... params) {
		ArrayList<DeviceInfo> devices = null;
		// The loop breaks only on a non-empty list, and parseDevices never returns an empty one,
		// so a cancelled task always returns null.
		while (!isCancelled()) {
			JsonObject json = new JsonObject();
			json.addProperty("api_id", 11);
			json.addProperty("command", "probe_list");
			String result = mBlNetwork.requestDispatch(json.toString());
			JsonObject outputJson = new JsonParser().parse(result).getAsJsonObject();
			int resultCode = outputJson.get("code").getAsInt();
			if(resultCode==0) {
				JsonArray deviceArr = outputJson.get("list").getAsJsonArray();
				devices = parseDevices(deviceArr);
				if(devices != null && devices.size() > 0) break;
			}
			try {
				// A nonzero code and an empty list both wait here; isCancelled() is checked only
				// after the sleep ends or is interrupted.
				Thread.sleep(5000); // 没发现就沉睡5秒再扫描
			} catch (InterruptedException e) {
			}
		}
		return devices;
	}
	
	private ArrayList<DeviceInfo> parseDevices(JsonArray jsonArr) {
		ArrayList<DeviceInfo> devices = null;
		int deviceNum = jsonArr.size();
		// Zero entries give null instead of an empty list, which the loop above relies on.
		if(deviceNum==0) {
			devices = null;
		} else {
			devices = new ArrayList<DeviceInfo>();
			Gson gson = new Gson();
			for (int i = 0; i < deviceNum; i++) {
				JsonObject gatewayJson = jsonArr.get(i)
						.getAsJsonObject();
				DeviceInfo gateway = gson.fromJson(gatewayJson,
						DeviceInfo.class);
				devices.add(gateway);
			}
		}
		return devices;
	}

}
