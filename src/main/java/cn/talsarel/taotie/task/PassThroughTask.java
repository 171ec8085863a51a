/*
 * Sends a command string to one device through BLNetwork's passthrough command and returns the
 * JSON reply. The command comes either from a Msg's bytes, converted by Utils.bytesToHexString, or
 * as a ready-made string.
 */
package cn.talsarel.taotie.task;

import android.os.AsyncTask;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.msg.Msg;
import cn.talsarel.tools.Utils;

import com.google.gson.JsonObject;

import org.apache.log4j.Logger;

/**
 * 透传指令任务
 */
public class PassThroughTask extends AsyncTask<String, Void, String> {

	private final Logger LOGGER = Logger.getLogger(PassThroughTask.class);
	
	private BLNetwork bln;
	private DeviceInfo device;
	private String cmdString;
	
	public PassThroughTask(BLNetwork bln, DeviceInfo device, Msg msg) {
		this.bln = bln;
		this.device = device;
		this.cmdString = Utils.bytesToHexString(msg.getBytes());
	}
	
	public PassThroughTask(BLNetwork bln, DeviceInfo device, String cmdString) {
		this.bln = bln;
		this.device = device;
		this.cmdString = cmdString;
	}
	
	@Override
	protected String doInBackground(String... params) {
		JsonObject json = new JsonObject();
		json.addProperty("api_id", 9000);
		json.addProperty("command", "passthrough");
		json.addProperty("mac", device.getMac());
		json.addProperty("format", "string");
		json.addProperty("data", cmdString);
		LOGGER.info("透传指令：" + cmdString);
		return bln.requestDispatch(json.toString());
	}

}
