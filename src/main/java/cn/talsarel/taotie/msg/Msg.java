/*
 * Common view of a message: command type, data area and full bytes.
 */
package cn.talsarel.taotie.msg;

public interface Msg {

	public short getCmdType();
	
	public byte[] getDataAreaBytes();
	
	public byte[] getBytes();
}
