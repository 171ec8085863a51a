/*
 * Checks whether a gateway answers a passthrough query, up to three times, and reports the outcome
 * through the callback. queryTieList is shared with ConnectGatewayTask, which retries without a
 * limit.
 */
package cn.talsarel.taotie.task;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.tools.Utils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FixGatewayOfflineTask extends FixGatewayTask{

	public FixGatewayOfflineTask(BLNetwork blNetwork, DeviceInfo deviceInfo) {
		super(blNetwork, deviceInfo);
	}
	
	/**
	 * Must be set before run starts, because run calls the callback.
	 */
	public void setFixGatewayCallback(FixGatewayCallback fixGatewayCallback) {
		mCallback = fixGatewayCallback;
	}
	
	@Override
	public void run() {
		int i = 0;
		// The three attempts follow one another with no pause; the first code 0 reports true, and
		// after three misses the callback gets false.
		while (i < 3) {
			String result = queryTieList();//阻塞调用
			int code = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();
			if (code == 0) {
				mCallback.onFixGateway(true, null);
				return;
			}
			i++;
		}
		mCallback.onFixGateway(false, null);
	}
	
	protected String queryTieList(){
		// The query message bytes are hex-encoded because the passthrough command sends its data
		// as a string.
		String cmdString = Utils.bytesToHexString(TaotieMsg.getMsgQueryTieList().getBytes());

		JsonObject json = new JsonObject();
		json.addProperty("api_id", 9000);
		json.addProperty("command", "passthrough");
		json.addProperty("mac", mDeviceInfo.getMac());
		json.addProperty("format", "string");
		json.addProperty("data", cmdString);
		return mBlNetwork.requestDispatch(json.toString());	//阻塞调用
	}

}
