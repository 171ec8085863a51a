/*
 * Holds one message as a short command type plus a raw data area. The byte constructor parses a
 * 2-byte little-endian command, a 4-byte little-endian data length and exactly that many data
 * bytes; the other constructor takes both parts as given. getBytes encodes through TaotieMsgCoder
 * and then wraps the result with TaotieMsgFramer. Static factories build each request's data area
 * in little-endian order, and sCmdNameMap gives readable names to the command types listed in it.
 */
package cn.talsarel.taotie.msg;

import cn.talsarel.tools.Utils;

import com.google.common.io.LittleEndianDataInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;
import java.util.HashMap;

public class TaotieMsg implements Msg, Serializable {

	private static final long serialVersionUID = -2670181727374699285L;

	// Msg type
	public final static short CMD_WIFI_RESET_REQ = (short) 0x03E8;
	public final static short CMD_WIFI_RESET_RESP = (short) 0x03E9;
	public final static short CMD_TIE_STATUS = (short) 0x03F8;
	public final static short CMD_WIFI_STATUS = (short) 0x03EC;
	public final static short CMD_WIFI_TIME_REQ = (short) 0x03ED;
	public final static short CMD_WIFI_TIME_RESP = (short) 0x03EE;

	// 查询冰箱贴列表
	public final static short CMD_TIE_LIST_REQ = (short) 0x0501;
	public final static short CMD_TIE_LIST_RESP = (short) 0x0502;

	// 查询冰箱贴状态
	public final static short CMD_TIE_STATUS_REQ = (short) 0x0503;
	public final static short CMD_TIE_STATUS_RESP = (short) 0x0504;

	// 更新批次保鲜天数
	public final static short CMD_UPDATE_DAYS_REQ = (short) 0x0505;
	public final static short CMD_UPDATE_DAYS_RESP = (short) 0x0506;

	// 删除食材批次
	public final static short CMD_DEL_BATCH_REQ = (short) 0x0507;
	public final static short CMD_DEL_BATCH_RESP = (short) 0x0508;

	// 设置多批次开关
	public final static short CMD_SET_MULTI_BATCH_REQ = (short) 0x0511;
	public final static short CMD_SET_MULTI_BATCH_RESP = (short) 0x0512;

	// 设置贴类型
	public final static short CMD_SET_TIE_TYPE_REQ = (short) 0x0513;
	public final static short CMD_SET_TIE_TYPE_RESP = (short) 0x0514;

	// 解绑冰箱贴
	public final static short CMD_UNBIND_TIE_REQ = (short) 0x0515;
	public final static short CMD_UNBIND_TIE_RESP = (short) 0x0516;

	// 设置测试模式
	public final static short CMD_SET_TEST_MODE_REQ = (short) 0x0517;
	public final static short CMD_SET_TEST_MODE_RESP = (short) 0x0518;

	// 回家就餐数量
	public final static short CMD_SEND_HOME_EAT_COUNT_REQ = (short) 0x0519;
	public final static short CMD_SEND_HOME_EAT_COUNT_RESP = (short) 0x051A;

	// 切换购物帖功能
	public static final short CMD_SET_TIE_SHOPPING_REQ = (short) 0x051B;
	public static final short CMD_SET_TIE_SHOPPING_RESP = (short) 0x051C;

	private short mCmdType;
	/**
	 * May be null, which encodes as an empty data area.
	 */
	private byte[] mDataArea;

	/**
	 * Only the tie commands are named; any other command type, including the WIFI ones, gets the
	 * fallback name.
	 */
	private static HashMap<Short, String> sCmdNameMap = new HashMap<Short, String>();
	static {
		sCmdNameMap.put(CMD_TIE_LIST_REQ, "查询冰箱贴列表");
		sCmdNameMap.put(CMD_TIE_LIST_RESP, "查询冰箱贴列表应答");

		sCmdNameMap.put(CMD_TIE_STATUS_REQ, "查询冰箱贴状态");
		sCmdNameMap.put(CMD_TIE_STATUS_RESP, "查询冰箱贴状态应答");

		sCmdNameMap.put(CMD_UPDATE_DAYS_REQ, "更新食材批次保鲜天数");
		sCmdNameMap.put(CMD_UPDATE_DAYS_RESP, "更新食材批次保鲜天数应答");

		sCmdNameMap.put(CMD_DEL_BATCH_REQ, "删除食材批次");
		sCmdNameMap.put(CMD_DEL_BATCH_RESP, "删除食材批次应答");

		sCmdNameMap.put(CMD_TIE_STATUS, "上报冰箱贴状态");

		sCmdNameMap.put(CMD_SET_MULTI_BATCH_REQ, "设置多批次开关");
		sCmdNameMap.put(CMD_SET_MULTI_BATCH_RESP, "设置多批次开关应答");

		sCmdNameMap.put(CMD_SET_TIE_TYPE_REQ, "设置贴类型");
		sCmdNameMap.put(CMD_SET_TIE_TYPE_RESP, "设置贴类型应答");

		sCmdNameMap.put(CMD_UNBIND_TIE_REQ, "解绑冰箱贴请求");
		sCmdNameMap.put(CMD_UNBIND_TIE_RESP, "解绑冰箱贴应答");

		sCmdNameMap.put(CMD_SET_TEST_MODE_REQ, "设置测试模式请求");
		sCmdNameMap.put(CMD_SET_TEST_MODE_RESP, "设置测试模式应答");

		sCmdNameMap.put(CMD_SET_TIE_SHOPPING_REQ, "切换购物贴长按功能");
		sCmdNameMap.put(CMD_SET_TIE_SHOPPING_RESP, "切换购物贴长按功能应答");
	}

	public TaotieMsg(byte[] bytes) {
		// Six bytes are the minimum: 2 for the command type and 4 for the data length.
		if (bytes == null || bytes.length < 6) {
			throw new InvalidParameterException("TAOTIE消息最少有6个字节");
		}

		try {
			LittleEndianDataInputStream in = new LittleEndianDataInputStream(
					new ByteArrayInputStream(bytes));
			mCmdType = in.readShort();
			int dataLen = in.readInt();

			// The length field must match the bytes left over. Example: 8 input bytes need a
			// length of 2, and a length of 3 is rejected.
			if (dataLen < 0 || dataLen != bytes.length - 6) {
				in.close();
				throw new InvalidParameterException("TAOTIE消息字节长度错误");
			}

			mDataArea = new byte[dataLen];
			in.readFully(mDataArea);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The array is stored as given, not copied.
	 */
	public TaotieMsg(short cmdType, byte[] dataAreaBytes) {
		mCmdType = cmdType;
		mDataArea = dataAreaBytes;
	}

	@Override
	public short getCmdType() {
		return mCmdType;
	}

	@Override
	public byte[] getDataAreaBytes() {
		// Returns the internal array, so writing to it changes the message.
		return mDataArea;
	}

	@Override
	public byte[] getBytes() {
		// Yields null if encoding or framing throws an IOException; the stream capacity is only an
		// initial size hint.
		byte[] message = null;

		try {
			int dataAreaLen = mDataArea == null ? 0 : mDataArea.length;
			int totalLen = 6 + dataAreaLen;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(totalLen + 6);

			TaotieMsgFramer framer = new TaotieMsgFramer();
			TaotieMsgCoder coder = new TaotieMsgCoder();

			framer.frameMsg(coder.toStream(this), baos);

			message = baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return message;
	}

	@Override
	public String toString() {
		String name = sCmdNameMap.get(mCmdType);
		// The hex part is the framed output of getBytes, not just the data area.
		return String.format("<%s-0x%04X>: [%s]", name == null ? "未知消息"
				: name, mCmdType, Utils.bytesToHexString(getBytes()));
	}

	public String getCommandName() {
		String name = sCmdNameMap.get(mCmdType);
		return name == null ? "<未知消息>" : name;
	}

	/**
	 * Prints sample requests built by the factories.
	 */
	public static void main(String[] args) {
		System.out.println(getMsgQueryTieList());
		System.out.println(getMsgQueryTieStatus(0x12345678));
		System.out.println(getMsgUpdateBatchDays(0x12345678, 1, 7));
		System.out.println(getMsgDeleteBatch(0x12345678, 1));
		System.out.println(getMsgSetMultiBatch(true));
		System.out.println(getMsgSetMultiBatch(false));
		System.out.println(getMsgSetTieType(0x12345678, 1));
	}

	// 查询冰箱贴列表 0x0501
	public static TaotieMsg getMsgQueryTieList() {
		// A null data area encodes with a data length of 0.
		return new TaotieMsg(CMD_TIE_LIST_REQ, null);
	}

	// 查询指定贴状态 0x0503
	public static TaotieMsg getMsgQueryTieStatus(int tieId) {
		byte[] ba = new byte[4];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// Example: tieId 0x12345678 becomes the bytes 78 56 34 12.
		b.putInt(tieId);

		return new TaotieMsg(CMD_TIE_STATUS_REQ, ba);
	}

	// 切换冰箱贴购物功能 0x051B
	public static TaotieMsg getMsgSetTieShopping(int tieId, boolean shopping) {
		byte[] ba = new byte[5];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(tieId);
		b.put((byte) (shopping ? 0x01 : 0x00));

		return new TaotieMsg(CMD_SET_TIE_SHOPPING_REQ, ba);
	}

	// 更新批次保鲜天数 0x0505
	public static TaotieMsg getMsgUpdateBatchDays(int tieId, int batchNo, int days) {
		// Layout: 4-byte tie id, then one byte for the batch, then one byte for the days.
		// (0x12345678, 1, 7) gives 78 56 34 12 01 07.
		byte[] ba = new byte[6];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(tieId);
		// The cast keeps only the low 8 bits, so days of 300 would be sent as 44.
		b.put((byte) batchNo);
		b.put((byte) days);

		return new TaotieMsg(CMD_UPDATE_DAYS_REQ, ba);
	}

	// 删除批次请求 0x0507
	public static TaotieMsg getMsgDeleteBatch(int tieId, int batchNo) {
		byte[] ba = new byte[5];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(tieId);
		b.put((byte) batchNo);

		return new TaotieMsg(CMD_DEL_BATCH_REQ, ba);
	}

	// 设置多批次开关 0x0511
	public static TaotieMsg getMsgSetMultiBatch(boolean isMultiOn) {
		// One flag byte, 0x01 for on and 0x00 for off; the byte order has no effect on a single
		// byte.
		byte[] ba = new byte[1];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) (isMultiOn ? 0x01 : 0x00));

		return new TaotieMsg(CMD_SET_MULTI_BATCH_REQ, ba);
	}

	// 设置贴类型 0x0513
	public static TaotieMsg getMsgSetTieType(int tieId, int tieType) {
		byte[] ba = new byte[5];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(tieId);
		b.put((byte) tieType);

		return new TaotieMsg(CMD_SET_TIE_TYPE_REQ, ba);
	}

	// 解绑冰箱贴 0x0515
	public static TaotieMsg getMsgUnbindTie(int tieId) {
		byte[] ba = new byte[4];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(tieId);

		return new TaotieMsg(CMD_UNBIND_TIE_REQ, ba);
	}

	// 设置测试模式 0x0517
	public static TaotieMsg getMsgSetTestMode(boolean isTestMode) {
		byte[] ba = new byte[1];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.put((byte) (isTestMode ? 0x01 : 0x00));

		return new TaotieMsg(CMD_SET_TEST_MODE_REQ, ba);
	}

	// 发送就餐数量 0x0519
	public static TaotieMsg getMsgSendHomeEatCount(int count) {
		byte[] ba = new byte[1];
		ByteBuffer b = ByteBuffer.wrap(ba);
		b.order(ByteOrder.LITTLE_ENDIAN);
		// The count is cut to its low 8 bits, so 256 is sent as 0.
		b.put((byte) count);

		return new TaotieMsg(CMD_SEND_HOME_EAT_COUNT_REQ, ba);
	}
}
