/*
 * Packs byte payloads into frames and recovers them from a byte stream. frameMsg writes a 4-byte
 * header, a 2-byte checksum and the payload. nextMsg scans the stream for the header, takes a
 * length from the 6 bytes after the checksum, reads that many more bytes and verifies the
 * checksum. Both sides compute the checksum the same way: 0xBEAF plus the unsigned value of every
 * frame byte, keeping the low 16 bits, stored little-endian.
 */
package cn.talsarel.taotie.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.common.io.ByteStreams;

public class TaotieMsgFramer implements Framer{
	public static final int FRAME_HEADER = 0x5A5AA5A5;	//数据帧头
	/**
	 * Little-endian bytes of FRAME_HEADER (A5 A5 5A 5A), filled by the constructor; nextMsg
	 * matches against them, so it relies on an instance having been built.
	 */
	private final static byte[] FRAME_HEADER_BYTES = new byte[4];
	public TaotieMsgFramer(){
		ByteBuffer bb = ByteBuffer.wrap(FRAME_HEADER_BYTES);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(FRAME_HEADER);
	}
	@Override
	//消息帧组帧(装包)：数据帧头(4)   校验码(2)  数据内容(不定)
	public void frameMsg(byte[] dataBytes, OutputStream os)
			throws IOException {
		byte[] ba = new byte[4 + 2 + dataBytes.length];	//要发送的字节数组
		ByteBuffer bb = ByteBuffer.wrap(ba);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		//写入帧头
		bb.putInt(FRAME_HEADER);
		//校验码写一个空的
		bb.putShort((short) 0x0000);
		//写入数据帧内容
		bb.put(dataBytes);
		//计算校验码
		int checkCode = 0xBEAF;
		// The sum includes the header and the zeroed checksum slot. For an empty payload it is
		// 0xBEAF + 0x1FE = 0xC0AD.
		for (int i = 0; i < ba.length; i++) {
			checkCode += ba[i] & 0xFF;
		}
		bb.position(4);	//移到校验码位置
		bb.putShort((short) checkCode);
		
		//写出数据帧
		os.write(ba);
		os.flush();
	}
	@Override
	public byte[] nextMsg(InputStream ins) throws IOException {
		byte[] msgBytes = null;	//要返回的数据帧的数据内容

		if(ins != null){
			byte[] bytes = new byte[12];	//要读取的字节数组,读取将会阻塞
			
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			bb.order(ByteOrder.LITTLE_ENDIAN);

			//找出帧头
			if (ByteStreams.read(ins, bytes, 0, 12) < 12) {	//读取12个字节，流结束则没有完整数据帧
				return null;
			}
			int i;
			while(true){
				// If the header is found at i, it is shifted to index 0 and i fresh bytes refill
				// the tail. If it is not found (i reaches 9), the last 3 bytes are kept, since a
				// header may start there, and 9 new bytes are read before scanning again.
				for (i = 0; i < 12-3; i++) {
					if(FRAME_HEADER_BYTES[0] == bytes[i] && FRAME_HEADER_BYTES[1] == bytes[i+1]
							&& FRAME_HEADER_BYTES[2] == bytes[i+2] && FRAME_HEADER_BYTES[3] == bytes[i+3]){
						break;
					}
				}
				if (i == 0) {
					break;
				}
				for (int j = 0; j < 12-i; j++) {	//向左移动
					bytes[j] = bytes[j+i];
				}
				if (ByteStreams.read(ins, bytes, 12-i, i) < i) {
					return null;	//流已结束
				}
				if (i != 12-3) {	//索引位置等于循环上限表示未找到帧头，继续查找；否则已找到帧头
					break;
				}
			}
			// Frame bytes 8..11 are payload bytes 2..5 as frameMsg lays them out, and give the
			// count of payload bytes that follow.
			int len = bb.getInt(8);	//数据内容长度
			// The upper bound keeps len + 6 from overflowing when msgBytes is allocated.
			if (len < 0 || len > Integer.MAX_VALUE - 6) {
				return null;	//长度无效，数据不可信
			}
			byte[] data = ByteStreams.toByteArray(ByteStreams.limit(ins, len));	//读取指定字节，按实际到达的字节分配
			if (data.length < len) {
				return null;	//数据内容不完整
			}
			msgBytes = new byte[len + 6];	//包含校验码之后已读取的6个字节
			for (int j = 0; j < 6; j++) {
				msgBytes[j] = bytes[j+6];
			}
			System.arraycopy(data, 0, msgBytes, 6, len);	//填充数据帧内容
			
			//校验
			int checkCode = bb.getShort(4) & 0xFFFF;
			int computed = 0xBEAF;
			for (int j = 0; j < FRAME_HEADER_BYTES.length; j++) {
				computed += FRAME_HEADER_BYTES[j] & 0xFF;
			}
			for (int j = 0; j < msgBytes.length; j++) {
				computed += msgBytes[j] & 0xFF;
			}
			if(checkCode != (computed & 0xFFFF)){
				msgBytes = null;	//校验失败，数据不可信
			}
		}
		return msgBytes;
	}
}
