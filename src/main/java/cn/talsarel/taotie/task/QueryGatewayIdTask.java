/*
 * Asks a gateway over the BroadLink pass-through channel for its tie list and extracts the gateway
 * id from the reply. The query message from TaotieMsg is handed to PassThroughTask, whose
 * doInBackground does the exchange. This subclass waits first, then parses the JSON envelope; on
 * code 0 it decodes the hex data field into a framed message and reads its first four bytes. The
 * id is returned as a decimal string, with "0" for every failure path.
 */
package cn.talsarel.taotie.task;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.msg.TaotieMsg;
import cn.talsarel.taotie.msg.TaotieMsgCoder;
import cn.talsarel.taotie.msg.TaotieMsgFramer;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.tools.Utils;

import com.google.common.io.LittleEndianDataInputStream;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.logging.Logger;

public class QueryGatewayIdTask extends PassThroughTask {

	public QueryGatewayIdTask(BLNetwork bln, DeviceInfo device) {
		super(bln, device, TaotieMsg.getMsgQueryTieList());
	}

	@Override
	protected String doInBackground(String... params) {
		// 查询前先等待4秒
		try {
			Thread.sleep(4000L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String response = super.doInBackground(params);
		JsonParser jp = new JsonParser();
		JsonElement je = jp.parse(response);
		JsonObject jo = je.getAsJsonObject();
		int code = jo.get("code").getAsInt();
		int gatewayId = 0;
		// Code 0 is the success value on this channel, unlike the 200 checked by the HTTP tasks.
		// Other codes are logged with the text from GatewayUtils and leave gatewayId at 0.
		if (code == 0) {
			String dataString = jo.get("data").getAsString();
			gatewayId = getGatewayIdByDataString(dataString);
		} else {
			String errMsg = GatewayUtils.getExceptionMsgByCode(code);
			errMsg = "获取网关ID失败, code=" + code + " 原因:" + errMsg;
			Logger.getLogger("QueryGatewayIdTask").info(errMsg);
		}
		return gatewayId + "";
	}

	/**
	 * Decodes the hex text to bytes, pulls one frame from them with TaotieMsgFramer and decodes
	 * it. Only a CMD_TIE_LIST_RESP message has its data area read. Any missing step or an
	 * IOException leaves 0.
	 */
	private int getGatewayIdByDataString(String dataString) {
		int gatewayId = 0;
		TaotieMsgFramer deframer = new TaotieMsgFramer();
		TaotieMsgCoder decoder = new TaotieMsgCoder();
		try {
			byte[] msgFrame = deframer.nextMsg(new ByteArrayInputStream(Utils
					.hexStringToBytes(dataString)));
			if (msgFrame != null) {
				TaotieMsg msg = (TaotieMsg) decoder.fromStream(msgFrame);
				if (msg != null) {
					if (msg.getCmdType() == TaotieMsg.CMD_TIE_LIST_RESP) {
						byte[] responseDataArea = msg.getDataAreaBytes();
						if (responseDataArea != null) {
							LittleEndianDataInputStream dis = new LittleEndianDataInputStream(
									new ByteArrayInputStream(responseDataArea));
							try {
								// The int is read little-endian, so a data area starting 0x2A 00
								// 00 00 yields 42. Fewer than four bytes throws an IOException,
								// which is caught, so the result stays 0.
								gatewayId = dis.readInt();
								dis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return gatewayId;
	}

}
