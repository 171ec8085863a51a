/*
 * Registers a device with the BLNetwork library by sending a device_add command (api_id 12) built
 * from the DeviceInfo fields. It returns true when the library's JSON reply has code 0, and false
 * otherwise or when the reply is null.
 */
package cn.talsarel.taotie.task;

import android.os.AsyncTask;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class AddDeviceTask extends AsyncTask<Void, Void, Boolean>{
	private BLNetwork mBlNetwork;
	private boolean hasDelay;
	private DeviceInfo mDevice;

	/**
	 * 构造方法
	 * @param device 要添加的设备
	 * @param blNetwork 
	 * @param hasDelay 是否需要延时
	 */
	public AddDeviceTask(DeviceInfo device, BLNetwork blNetwork, boolean hasDelay) {
		mDevice = device;
		mBlNetwork = blNetwork;
		this.hasDelay = hasDelay;
	}


	@Override
	protected Boolean doInBackground(Void... params) {
		boolean deviceAddSuccess = false;
		
		JsonObject jsonIn = new JsonObject();
		jsonIn.addProperty("api_id", 12);
		jsonIn.addProperty("command", "device_add");
		jsonIn.addProperty("mac", mDevice.getMac());
		jsonIn.addProperty("type", mDevice.getType());
		jsonIn.addProperty("name", mDevice.getName());
		jsonIn.addProperty("lock", mDevice.getLock());
		jsonIn.addProperty("password", mDevice.getPassword());
		jsonIn.addProperty("id", mDevice.getId());
		jsonIn.addProperty("subdevice", mDevice.getSubdevice());
		jsonIn.addProperty("key", mDevice.getKey());

		String result = mBlNetwork.requestDispatch(jsonIn.toString());

		// The optional 2000 ms pause comes after the dispatch, so it delays only the result, not
		// the request. An interruption is printed and the task goes on.
		if(hasDelay){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if(result != null){
			int code = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();

			if(code == 0){
				deviceAddSuccess = true;
			}else{
				deviceAddSuccess = false;
			}
		}
		return deviceAddSuccess;
	}

}
