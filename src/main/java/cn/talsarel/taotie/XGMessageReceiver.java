/*
 * Receives push messages and acts on a JSON "type" field in the text content. An unbind message
 * unbinds the push registration and deletes the stored gateway. Batch add and batch delete
 * messages broadcast a food-refresh action, and the add case also records an analytics event. The
 * registration, tag and notification callbacks are required by the base receiver and do nothing.
 */
package cn.talsarel.taotie;

import android.content.Context;
import android.content.Intent;

import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

import com.google.gson.JsonParser;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;
import com.umeng.analytics.MobclickAgent;

import org.apache.log4j.Logger;

/**
 * 自定义消息接收类，继承于信鸽SDK广播抽象类：XGPushBaseReceiver。 需要实现onTextMessage、onRegisterResult、
 * onUnregisterResult 等回调函数。
 */
public class XGMessageReceiver extends XGPushBaseReceiver {
	/** 解除网关绑定关键字 */
	private static final String UNBIND_GATEWAY_MESSAGE = "unbind_gateway";
	/** 批次添加提醒关键字 */
	private static final String BATCH_ADD_MESSAGE = "batch_add";
	/** 批次删除提醒关键字 */
	private static final String BATCH_DELETE_MESSAGE = "batch_delete";
	private final Logger LOGGER = Logger.getLogger(XGMessageReceiver.class);

	@Override
	public void onRegisterResult(Context context, int errorCode,
			XGPushRegisterResult result) {

	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {

	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tagName) {

	}

	@Override
	public void onTextMessage(Context context, XGPushTextMessage message) {
		if (context == null || message == null)
			return;

		String str = message.getContent();

		JsonParser parser = new JsonParser();
		// The content must be a JSON object with a string "type" field; any other fields are
		// ignored.
		String type = parser.parse(str).getAsJsonObject().get("type")
				.getAsString();

		LOGGER.info("接受到服务器消息推送，type: " + type);

		Intent intent;
		switch (type) {
		case UNBIND_GATEWAY_MESSAGE:
			//解除绑定网关
			UserUtils.getInstance(context).unBindXGPush();
			// Push unbinding runs before the local gateway record is deleted.
			GatewayUtils.getInstance(context).delete();
			break;
		case BATCH_DELETE_MESSAGE:
			// 刷新贴
			intent = new Intent();
			// Both batch cases send the same action, so listeners refresh in the same way after an
			// add or a delete.
			intent.setAction("cn.talsarel.com.action.REFRESH_FOODS");
			context.sendBroadcast(intent);
			break;
		case BATCH_ADD_MESSAGE:
			// 友盟统计批次添加事件
			MobclickAgent.onEvent(context, "batch_add_event");
			// 刷新贴
			intent = new Intent();
			intent.setAction("cn.talsarel.com.action.REFRESH_FOODS");
			context.sendBroadcast(intent);
			break;
		default:
			// Unknown type values land here and are ignored.
			break;
		}

	}

	@Override
	public void onNotifactionClickedResult(Context context,
			XGPushClickedResult result) {

	}

	@Override
	public void onNotifactionShowedResult(Context context,
			XGPushShowedResult result) {

	}

}
