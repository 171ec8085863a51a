/*
 * Checks that TaotieMsgFramer.nextMsg gives the same bytes TaotieMsgCoder.toStream gives for a
 * long tie list reply, both when the reply arrives whole and when it arrives in packets after
 * noise. It must give null for a frame with one byte changed and for a stream that ends too soon.
 * Each read uses a fresh framer and stream.
 */
package cn.talsarel.taotie.msg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class TaotieMsgFramerTest {

	/** A tie list reply of 20 ties with two batches each: its bytes add up far past 0xFFFF. */
	private static TaotieMsg longTieList() {
		// The data area is a 5-byte head (gateway id 4097, tie count 20) plus 27 bytes per tie: 5
		// + 27 * 20 = 545 bytes.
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

		// Raising byte 4 changes one byte inside the frame, so nextMsg must refuse the frame with
		// null rather than return a message.
		frame[4]++;
		assertNull(new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(frame)));
	}

	/** The reply arrives in packets, after two bytes of noise: the first packet is shorter than a header. */
	@Test(timeout = 10000)
	public void frameArrivingInPacketsIsTaken() throws IOException {
		TaotieMsg reply = longTieList();
		byte[] frame = reply.getBytes();
		byte[] noisy = new byte[frame.length + 2];
		System.arraycopy(frame, 0, noisy, 2, frame.length);
		// The packets hold 7, 6, 9, 278 and then the remaining bytes. SequenceInputStream stops
		// each array read at the end of the current packet, so the framer must keep reading across
		// short reads.
		int[] cuts = { 0, 7, 13, 22, 300, noisy.length };
		InputStream[] packets = new InputStream[cuts.length - 1];
		for (int p = 0; p < packets.length; p++)
			packets[p] = new ByteArrayInputStream(Arrays.copyOfRange(noisy, cuts[p], cuts[p + 1]));
		InputStream in = new SequenceInputStream(Collections.enumeration(Arrays.asList(packets)));
		assertArrayEquals(new TaotieMsgCoder().toStream(reply), new TaotieMsgFramer().nextMsg(in));
	}

	/** Data that ends before a whole frame gives no message. */
	@Test(timeout = 10000)
	public void dataEndingBeforeAFrameGivesNull() throws IOException {
		// Both streams end before a whole frame. The timeout fails the test if nextMsg keeps
		// waiting for more bytes instead of giving null at end of stream.
		assertNull(new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(new byte[4])));
		assertNull(new TaotieMsgFramer().nextMsg(new ByteArrayInputStream(new byte[20])));
	}
}
