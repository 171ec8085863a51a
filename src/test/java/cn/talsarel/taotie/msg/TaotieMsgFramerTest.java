package cn.talsarel.taotie.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class TaotieMsgFramerTest {

	/** A tie list reply of 20 ties with two batches each: its bytes add up far past 0xFFFF. */
	private static TaotieMsg longTieList() {
		ByteBuffer data = ByteBuffer.allocate(5 + 27 * 20).order(ByteOrder.LITTLE_ENDIAN);
		data.putInt(4097).put((byte) 20);
		for (int i = 0; i < 20; i++) {
			data.putInt(0x0A0B0C00 + i).put((byte) (i + 1)).put((byte) 0x33).put((byte) 0);
			for (int batch = 1; batch <= 4; batch++)
				data.putInt(batch <= 2 ? 1700000000 + i * 3600 : 0).put((byte) (batch <= 2 ? 7 : 0));
		}
		return new TaotieMsg(TaotieMsg.CMD_TIE_LIST_RESP, data.array());
	}

	@Test
	public void longFrameIsTakenAndAWrongChecksumStillRefused() throws IOException {
		TaotieMsg reply = longTieList();
		byte[] frame = reply.getBytes();
		assertArrayEquals(new TaotieMsgCoder().toStream(reply),
				new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(frame)));

		frame[4]++;
		assertNull(new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(frame)));
	}
}
