/*
 * Converts between TaotieMsg and its unframed bytes: a 2-byte little-endian command, a 4-byte
 * little-endian data length, then the data. For example, a command with 4 data bytes encodes to 10
 * bytes.
 */
package cn.talsarel.taotie.msg;

import com.google.common.io.LittleEndianDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class TaotieMsgCoder implements Coder {

	@Override
	public byte[] toStream(Msg msg) throws IOException {
		
		// A Msg that is not a TaotieMsg throws ClassCastException here.
		TaotieMsg devMsg = (TaotieMsg) msg;
		byte[] dataAreaBytes = devMsg.getDataAreaBytes();
		int msgLength = 6 + (dataAreaBytes == null ? 0 : dataAreaBytes.length);
		ByteArrayOutputStream bytestream = new ByteArrayOutputStream(msgLength);
		
		LittleEndianDataOutputStream out = new LittleEndianDataOutputStream(bytestream);
		out.writeShort(devMsg.getCmdType()); // 命令类型
		// Only the data length is written here, not the total, which matches the check in
		// TaotieMsg's parser.
		out.writeInt(msgLength - 6);
		if (dataAreaBytes != null && dataAreaBytes.length > 0) {
			out.write(dataAreaBytes);
		}
		out.close();
		
		return bytestream.toByteArray();
	}

	@Override
	public Msg fromStream(byte[] bytes) throws IOException {
		
		// Returns null for null input or input shorter than 6 bytes; a length mismatch throws
		// InvalidParameterException from the constructor.
		if (bytes != null && bytes.length >= 6) {
			return new TaotieMsg(bytes);
		}
		
		return null;
	}
}
