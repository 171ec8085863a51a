/*
 * Keeps querying the gateway once per second until it answers with code 0, then reports success
 * through the callback. Interrupting the thread ends the loop with no callback.
 */
package cn.talsarel.taotie.task;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;

import com.google.gson.JsonParser;

public class ConnectGatewayTask extends FixGatewayOfflineTask{

	public ConnectGatewayTask(BLNetwork blNetwork, DeviceInfo deviceInfo) {
		super(blNetwork, deviceInfo);
	}
	
	@Override
	public void run() {
		// 每隔一秒查询，直到网关返回成功或线程被中断（界面销毁）
		while (true) {
			String result = queryTieList();//阻塞调用
			int code = new JsonParser().parse(result).getAsJsonObject().get("code").getAsInt();
			if (code == 0) {
				mCallback.onFixGateway(true, null);
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// The sleep clears the interrupt flag on throwing, so returning here is what stops
				// the loop.
				return;
			}
		}
	}

}
