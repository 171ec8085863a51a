package cn.talsarel.taotie.msg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 数据帧的定界框架接口
 * 
 */
public interface Framer {
	/**
	 * 创建数据帧。
	 */
	public void frameMsg(byte[] message, OutputStream out) throws IOException;

	/**
	 * 在输入流上当前位置寻找下一个数据帧。
	 */
	public byte[] nextMsg(InputStream in) throws IOException;
}
