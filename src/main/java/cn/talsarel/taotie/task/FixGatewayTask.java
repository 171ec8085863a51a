/*
 * Abstract Runnable base for gateway repair tasks, holding the BLNetwork, device and result
 * callback that subclasses use in run().
 */
package cn.talsarel.taotie.task;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;

public abstract class FixGatewayTask implements Runnable {

	public BLNetwork mBlNetwork;
	public FixGatewayCallback mCallback;
	public DeviceInfo mDeviceInfo;

	public FixGatewayTask(BLNetwork blNetwork, DeviceInfo deviceInfo) {
		mBlNetwork = blNetwork;
		mDeviceInfo = deviceInfo;
	}

	public interface FixGatewayCallback {
		public void onFixGateway(boolean succeeded, DeviceInfo deviceInfo);
	}

}
