package cn.talsarel.taotie.msg;

import java.io.IOException;

/**
 * 提供对象流化/实例化方法的接口。
 * 
 */
public interface Coder {
	
	/**
	 * 根据字节流生成相应的消息对象或记录对象。
	 * 
	 * @param bytesRec
	 *            接受到的字节数组
	 * @return Msg
	 * @throws IOException
	 */
	public Msg fromStream(byte[] bytesRec) throws IOException;

	/**
	 * 将对象变为用于传输的完成字节流。
	 * 
	 * @param obj
	 *            需要传输的对象
	 * @return 传送字节流
	 * @throws IOException
	 */
	public byte[] toStream(Msg obj) throws IOException;
}
