/*
 * Recovers a gateway whose stored credentials no longer match. run() asks the BLNetwork for the
 * probed device list, finds the entry whose MAC equals mDeviceInfo's, and copies that entry's key
 * and password into mDeviceInfo. An UploadDeviceInfo task then sends the updated DeviceInfo for
 * mUser, and if that upload succeeds its background step re-adds the device with device_add. Every
 * exit reports through mCallback, so setFixGatewayCallback must be called before run(); only a
 * zero code from device_add yields onFixGateway(true, mDeviceInfo).
 */
package cn.talsarel.taotie.task;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.logging.Logger;

public class FixGatewayResetTask extends FixGatewayTask {

	private final Logger LOGGER = Logger.getLogger("FixGatewayResetTask");

	/**
	 * User passed to UploadDeviceInfo along with the updated device.
	 */
	private User mUser;

	public FixGatewayResetTask(BLNetwork blNetwork, DeviceInfo deviceInfo,
			User user) {
		super(blNetwork, deviceInfo);
		mUser = user;
	}
	
	public void setFixGatewayCallback(FixGatewayCallback callback) {
		mCallback = callback;
	}

	@Override
	public void run() {
		LOGGER.info("【修复网关复位问题】------------开始修复------------");
		// 先调用probeList,检查该用户的网关设备存不存在
		String devicesJson = probeList();
		// probeList() blocks on requestDispatch in whatever thread calls run(), and its reply is
		// read as a JSON object with a code field.
		JsonObject devicesJsonObj = new JsonParser().parse(devicesJson)
				.getAsJsonObject();
		int resultCode = devicesJsonObj.get("code").getAsInt();
		if (resultCode != 0) {
			LOGGER.info("【修复网关复位问题】修复失败，在probeList时发生错误，code="
					+ resultCode);
			mCallback.onFixGateway(false, null);
			return;
		}
		JsonArray deviceArr = devicesJsonObj.get("list").getAsJsonArray();
		ArrayList<DeviceInfo> devices = parseList(deviceArr);
		// parseList returns null rather than an empty list when the array has no entries, so an
		// empty scan ends here.
		if (devices == null) {
			LOGGER.info("【修复网关复位问题】修复失败，没有发现设备");
			mCallback.onFixGateway(false, null);
			return;
		}
		// 比对mac地址，存在说明存在该用户的网关设备，不存在则说明没有
		boolean isContinue = false;
		// The loop does not break, so if several entries share the MAC, the last one's key and
		// password are kept. They are written into the DeviceInfo given to the constructor, so the
		// caller's object changes too.
		for (DeviceInfo device : devices) {
			if (device.getMac().equals(mDeviceInfo.getMac())) {
				LOGGER.info("【修复网关复位问题】发现用户的网关设备");
				isContinue = true;
				mDeviceInfo.setKey(device.getKey());
				mDeviceInfo.setPassword(device.getPassword());
			}
		}
		if (!isContinue) {
			LOGGER.info("【修复网关复位问题】修复失败，没有发现用户的网关设备");
			mCallback.onFixGateway(false, null);
			return;
		}
		
		// 将新的key/password上传至服务器
		new UploadDeviceInfo(mDeviceInfo, mUser){

			// Set only when the upload succeeded, and onPostExecute returns before reading it
			// otherwise, so it is never parsed as null.
			private String addDeviceResult;

			@Override
			protected Boolean doInBackground(Void... params) {
				boolean uploadSuccess = super.doInBackground(params);
				if (uploadSuccess) {
					addDeviceResult = addDevice();	// 阻塞调用，在后台线程重新添加设备
				}
				return uploadSuccess;
			}

			@Override
			protected void onPostExecute(Boolean uploadSuccess) {
				LOGGER.info("【修复网关复位问题】上传新的key和password"
						+ (uploadSuccess ? "成功" : "失败"));
				if(!uploadSuccess) {
					mCallback.onFixGateway(false, null);
					return;
				}
				
				// 重新添加设备的结果
				JsonObject addDeviceJson = new JsonParser().parse(
						addDeviceResult).getAsJsonObject();
				int resultCode = addDeviceJson.get("code").getAsInt();
				if (resultCode != 0) {
					LOGGER.info("【修复网关复位问题】修复失败，在addDevice时发生错误，code="
							+ resultCode);
					mCallback.onFixGateway(false, null);
					return;
				} else {
					LOGGER.info("【修复网关复位问题】修复成功");
					mCallback.onFixGateway(true, mDeviceInfo);
				}
			}
			
		}.execute();
		// execute() does not wait for the upload, so this is logged before the outcome is known;
		// the result arrives only through the callback.
		LOGGER.info("【修复网关复位问题】------------修复结束------------");
	}

	private String probeList() {
		JsonObject json = new JsonObject();
		json.addProperty("api_id", 11);
		json.addProperty("command", "probe_list");
		return mBlNetwork.requestDispatch(json.toString());
	}

	private ArrayList<DeviceInfo> parseList(JsonArray devicesJsonArr) {
		ArrayList<DeviceInfo> devices = null;
		int deviceNum = devicesJsonArr.size();
		if (deviceNum > 0) {
			devices = new ArrayList<DeviceInfo>();
			Gson gson = new Gson();
			for (int i = 0; i < deviceNum; i++) {
				JsonObject deviceJson = devicesJsonArr.get(i)
						.getAsJsonObject();
				DeviceInfo device = gson.fromJson(deviceJson, DeviceInfo.class);
				devices.add(device);
			}
		}
		return devices;
	}

	/**
	 * Sends device_add with every field of mDeviceInfo, including the key and password copied in
	 * run(), and returns the raw JSON reply.
	 */
	private String addDevice() {
		JsonObject jsonIn = new JsonObject();
		jsonIn.addProperty("api_id", 12);
		jsonIn.addProperty("command", "device_add");
		jsonIn.addProperty("mac", mDeviceInfo.getMac());
		jsonIn.addProperty("type", mDeviceInfo.getType());
		jsonIn.addProperty("name", mDeviceInfo.getName());
		jsonIn.addProperty("lock", mDeviceInfo.getLock());
		jsonIn.addProperty("password", mDeviceInfo.getPassword());
		jsonIn.addProperty("id", mDeviceInfo.getId());
		jsonIn.addProperty("subdevice", mDeviceInfo.getSubdevice());
		jsonIn.addProperty("key", mDeviceInfo.getKey());
		return mBlNetwork.requestDispatch(jsonIn.toString());
	}

}
