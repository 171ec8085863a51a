// Stand-in for the BroadLink network SDK (BLNetwork.requestDispatch, a JSON command API): it plays one
// simulated gateway on the LAN, read from the JSON file named by the system property taotie.gateway.file
// (default stubs/gateway.json, relative to the working directory), (re)loaded on every network_init and
// lazily before. passthrough de-frames the request itself and acts on the gateway's ties.
package cn.com.broadlink.blnetwork;

import android.content.Context;
import android.util.Log;

import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * requestDispatch sends each command to one handler; all but easyConfig and cancel_easyconfig lock
 * the instance and use mGateway, which gateway() loads on first use and networkInit reloads, which
 * throws away any changes made in memory. passthrough checks the frame at the first header in the
 * hex data by its length and checksum, and handleMessage then edits the ties in memory and answers
 * with a framed reply. While the gateway's passthroughCode is not 0, passthrough returns that code
 * instead, after a 300 ms wait unless the code is -7. A gateway loaded with -7 gets a random key
 * on each load and answers again only after device_add with the key that probe_list reports. If
 * the file cannot be read, mGateway stays null: probe_list lists nothing, the other lookups give
 * -1, and each call tries the load again. cancel_easyconfig bumps a generation counter that a
 * running easyConfig checks every 50 ms, so it cancels only calls that have already started.
 */
public class BLNetwork {

	private static final String TAG = "BLNetwork";
	private static final String GATEWAY_FILE_PROPERTY = "taotie.gateway.file";
	private static final String DEFAULT_GATEWAY_FILE = "stubs/gateway.json";

	private static final int CODE_OK = 0;
	/** No gateway with that mac on the LAN. */
	private static final int CODE_NO_DEVICE = -1;
	/** Malformed request: bad JSON, unknown command, a data string that is no valid frame, an unknown message. */
	private static final int CODE_BAD_REQUEST = -2;
	/** easyConfig stopped by cancel_easyconfig. */
	private static final int CODE_CANCELLED = -4;
	/** The gateway was reset: it has a new key and must be found (probe_list) and added again. */
	private static final int CODE_RESET = -7;

	/** How long easyConfig takes to get the gateway onto the Wi-Fi. */
	private static final long EASY_CONFIG_MS = 1500;
	/** How long a passthrough waits for an unreachable gateway before giving up. */
	private static final long UNREACHABLE_WAIT_MS = 300;

	// Frame: header 0x5A5AA5A5 (bytes A5 A5 5A 5A), u16 checksum, then cmd u16, len u32, data; little-endian.
	private static final byte[] FRAME_HEADER = { (byte) 0xA5, (byte) 0xA5, 0x5A, 0x5A };
	private static final int CHECKSUM_BASE = 0xBEAF;
	private static final int TIE_RECORD_LEN = 27;

	private static final int CMD_TIE_LIST_REQ = 0x0501;
	private static final int CMD_TIE_LIST_RESP = 0x0502;
	private static final int CMD_UPDATE_DAYS_REQ = 0x0505;
	private static final int CMD_DEL_BATCH_REQ = 0x0507;
	private static final int CMD_SET_TIE_TYPE_REQ = 0x0513;

	private static BLNetwork sInstance;

	private final AtomicInteger mEasyConfigGeneration = new AtomicInteger();
	private Gateway mGateway;

	private BLNetwork() {
	}

	public static synchronized BLNetwork getInstanceBLNetwork(Context context) {
		if (sInstance == null) {
			sInstance = new BLNetwork();
		}
		return sInstance;
	}

	/** Runs one command; always answers a JSON object with "code" (0 = success) and "msg". */
	public String requestDispatch(String jsonIn) {
		JsonObject in;
		String command;
		try {
			in = JsonParser.parseString(jsonIn).getAsJsonObject();
			command = in.get("command").getAsString();
		} catch (RuntimeException e) {
			return result(CODE_BAD_REQUEST, "bad request").toString();
		}
		switch (command) {
		case "network_init":
			return networkInit();
		case "probe_list":
			return probeList();
		case "device_add":
			return deviceAdd(in);
		case "device_state":
			return deviceState(in);
		case "passthrough":
			return passthrough(in);
		case "easyConfig":
			return easyConfig(in);
		case "cancel_easyconfig":
			return cancelEasyConfig();
		default:
			return result(CODE_BAD_REQUEST, "unknown command: " + command).toString();
		}
	}

	private synchronized String networkInit() {
		load();
		return result(CODE_OK, "ok").toString();
	}

	private synchronized String probeList() {
		JsonArray list = new JsonArray();
		Gateway gw = gateway();
		if (gw != null) {
			JsonObject device = new JsonObject();
			device.addProperty("mac", gw.mac);
			device.addProperty("type", gw.type);
			device.addProperty("name", gw.name);
			device.addProperty("lock", gw.lock);
			device.addProperty("password", gw.password);
			device.addProperty("id", gw.id);
			device.addProperty("subdevice", gw.subdevice);
			device.addProperty("key", gw.key);
			list.add(device);
		}
		JsonObject out = result(CODE_OK, "ok");
		out.add("list", list);
		return out.toString();
	}

	private synchronized String deviceAdd(JsonObject in) {
		Gateway gw = gateway(optString(in, "mac", null));
		if (gw == null) {
			return result(CODE_NO_DEVICE, "device not found").toString();
		}
		// A reset gateway answers again once it is added with its new key (only probe_list tells it).
		if (gw.passthroughCode == CODE_RESET && gw.key.equals(optString(in, "key", null))) {
			gw.passthroughCode = CODE_OK;
			Log.i(TAG, "gateway " + gw.mac + " added again after its reset");
		}
		return result(CODE_OK, "ok").toString();
	}

	private synchronized String deviceState(JsonObject in) {
		Gateway gw = gateway(optString(in, "mac", null));
		if (gw == null) {
			return result(CODE_NO_DEVICE, "device not found").toString();
		}
		JsonObject out = result(CODE_OK, "ok");
		out.addProperty("status", gw.state);
		return out.toString();
	}

	private String passthrough(JsonObject in) {
		int code;
		synchronized (this) {
			Gateway gw = gateway(optString(in, "mac", null));
			if (gw == null) {
				return result(CODE_NO_DEVICE, "device not found").toString();
			}
			code = gw.passthroughCode;
			if (code == CODE_OK) {
				byte[] message = deframe(hexToBytes(optString(in, "data", "")));
				byte[] reply = message == null ? null : handleMessage(gw, message);
				if (reply == null) {
					return result(CODE_BAD_REQUEST, "invalid passthrough data").toString();
				}
				JsonObject out = result(CODE_OK, "ok");
				out.addProperty("data", bytesToHex(reply));
				return out.toString();
			}
		}
		if (code != CODE_RESET) {
			// a blocking device call: an interrupt does not cut the wait short (the flag is kept)
			Uninterruptibles.sleepUninterruptibly(UNREACHABLE_WAIT_MS, TimeUnit.MILLISECONDS);
		}
		return result(code, code == CODE_RESET ? "device reset" : "device unreachable").toString();
	}

	private String easyConfig(JsonObject in) {
		int generation = mEasyConfigGeneration.get();
		// Only ssid is read, and only for this log; the stub sends nothing and just waits, unlike
		// the real SDK, which transmits the Wi-Fi credentials so the device can join.
		Log.i(TAG, "easyConfig: gateway joins Wi-Fi " + optString(in, "ssid", ""));
		long end = System.currentTimeMillis() + EASY_CONFIG_MS;
		while (System.currentTimeMillis() < end) {
			if (mEasyConfigGeneration.get() != generation) {
				return result(CODE_CANCELLED, "easyconfig cancelled").toString();
			}
			if (!pause(50)) {
				break;
			}
		}
		if (mEasyConfigGeneration.get() != generation) {
			return result(CODE_CANCELLED, "easyconfig cancelled").toString();
		}
		return result(CODE_OK, "ok").toString();
	}

	private String cancelEasyConfig() {
		mEasyConfigGeneration.incrementAndGet();
		return result(CODE_OK, "ok").toString();
	}

	// ---------------------------------------------------------------- messages

	/** Acts on one unframed message (cmd u16, len u32, data) and returns the framed reply, or null. */
	private byte[] handleMessage(Gateway gw, byte[] message) {
		ByteBuffer bb = ByteBuffer.wrap(message).order(ByteOrder.LITTLE_ENDIAN);
		int cmd = bb.getShort() & 0xFFFF;
		int len = bb.getInt();
		if (len < 0 || len != message.length - 6) {
			return null;
		}
		byte[] data = Arrays.copyOfRange(message, 6, message.length);
		switch (cmd) {
		case CMD_TIE_LIST_REQ:
			return frame(CMD_TIE_LIST_RESP, tieList(gw));
		case CMD_UPDATE_DAYS_REQ:
			if (data.length < 6) {
				return null;
			}
			Batch updated = findBatch(gw, bb.getInt(), bb.get() & 0xFF);
			int days = bb.get() & 0xFF;
			if (updated != null) {
				updated.days = days;
			}
			break;
		case CMD_DEL_BATCH_REQ:
			if (data.length < 5) {
				return null;
			}
			Tie tie = findTie(gw, bb.getInt());
			int batchNo = bb.get() & 0xFF;
			if (tie != null && batchNo >= 1 && batchNo <= 4) {
				tie.batches[batchNo - 1] = null;
			}
			break;
		case CMD_SET_TIE_TYPE_REQ:
			if (data.length < 5) {
				return null;
			}
			Tie typed = findTie(gw, bb.getInt());
			int type = bb.get() & 0xFF;
			if (typed != null) {
				typed.type = type;
			}
			break;
		default:
			return null;
		}
		// A handled request is acknowledged by its response type (request + 1) echoing the data.
		return frame(cmd + 1, data);
	}

	/** The 0x0502 data area: gateway id i32, tie count u8, then 27 bytes per tie. */
	private static byte[] tieList(Gateway gw) {
		ByteBuffer bb = ByteBuffer.allocate(5 + TIE_RECORD_LEN * gw.ties.size())
				.order(ByteOrder.LITTLE_ENDIAN);
		bb.putInt(gw.gatewayId);
		bb.put((byte) gw.ties.size());
		for (Tie tie : gw.ties) {
			int status = 0;
			for (int i = 0; i < 4; i++) {
				Batch batch = tie.batches[i];
				if (batch != null) {
					status |= 1 << (4 + i);
					if (batch.fresh) {
						status |= 1 << i;
					}
				}
			}
			int otherStatus = (tie.lowPower ? 0x80 : 0) | (tie.offline ? 0x40 : 0);
			bb.putInt(tie.id);
			bb.put((byte) tie.type);
			bb.put((byte) status);
			bb.put((byte) otherStatus);
			for (Batch batch : tie.batches) {
				bb.putInt(batch == null ? 0 : (int) batch.time);
				bb.put((byte) (batch == null ? 0 : batch.days));
			}
		}
		return bb.array();
	}

	private static Tie findTie(Gateway gw, int tieId) {
		for (Tie tie : gw.ties) {
			if (tie.id == tieId) {
				return tie;
			}
		}
		return null;
	}

	private static Batch findBatch(Gateway gw, int tieId, int batchNo) {
		Tie tie = findTie(gw, tieId);
		if (tie == null || batchNo < 1 || batchNo > 4) {
			return null;
		}
		return tie.batches[batchNo - 1];
	}

	// ---------------------------------------------------------------- framing

	private static byte[] frame(int cmd, byte[] data) {
		ByteBuffer bb = ByteBuffer.allocate(12 + data.length).order(ByteOrder.LITTLE_ENDIAN);
		bb.put(FRAME_HEADER);
		bb.putShort((short) 0);
		bb.putShort((short) cmd);
		bb.putInt(data.length);
		bb.put(data);
		byte[] frame = bb.array();
		bb.putShort(4, (short) checksum(frame, 0, frame.length));
		return frame;
	}

	/** Finds the first frame in bytes and returns its message (cmd, len, data), or null. */
	private static byte[] deframe(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		for (int start = 0; start + 12 <= bytes.length; start++) {
			if (!headerAt(bytes, start)) {
				continue;
			}
			ByteBuffer bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
			int stored = bb.getShort(start + 4) & 0xFFFF;
			long len = bb.getInt(start + 8) & 0xFFFFFFFFL;
			if (start + 12 + len > bytes.length) {
				return null;
			}
			int end = (int) (start + 12 + len);
			if ((checksum(bytes, start, end) & 0xFFFF) != stored) {
				return null;
			}
			return Arrays.copyOfRange(bytes, start + 6, end);
		}
		return null;
	}

	private static boolean headerAt(byte[] bytes, int pos) {
		for (int i = 0; i < FRAME_HEADER.length; i++) {
			if (bytes[pos + i] != FRAME_HEADER[i]) {
				return false;
			}
		}
		return true;
	}

	/** 0xBEAF plus every frame byte, the checksum field counted as 0. */
	private static int checksum(byte[] frame, int start, int end) {
		int sum = CHECKSUM_BASE;
		for (int i = start; i < end; i++) {
			if (i == start + 4 || i == start + 5) {
				continue;
			}
			sum += frame[i] & 0xFF;
		}
		return sum & 0xFFFF;
	}

	private static byte[] hexToBytes(String hex) {
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			bytes[i] = (byte) ((hi << 4) | lo);
		}
		return bytes;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format(Locale.US, "%02x", b & 0xFF));
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- the simulated gateway

	private Gateway gateway() {
		if (mGateway == null) {
			load();
		}
		return mGateway;
	}

	private Gateway gateway(String mac) {
		Gateway gw = gateway();
		return gw != null && gw.mac.equalsIgnoreCase(mac) ? gw : null;
	}

	private void load() {
		File file = new File(System.getProperty(GATEWAY_FILE_PROPERTY, DEFAULT_GATEWAY_FILE));
		try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			mGateway = parseGateway(JsonParser.parseReader(reader).getAsJsonObject());
			Log.i(TAG, "gateway " + mGateway.mac + " with " + mGateway.ties.size() + " ties from "
					+ file.getPath());
		} catch (IOException | RuntimeException e) {
			mGateway = null;
			Log.w(TAG, "no gateway on the LAN: cannot read " + file.getAbsolutePath() + ": " + e);
		}
	}

	private static Gateway parseGateway(JsonObject o) {
		Gateway gw = new Gateway();
		gw.mac = o.get("mac").getAsString();
		gw.key = optString(o, "key", "");
		gw.password = o.has("password") ? o.get("password").getAsLong() : 0;
		gw.type = optString(o, "type", "");
		gw.name = optString(o, "name", "");
		gw.lock = optInt(o, "lock", 0);
		gw.id = optInt(o, "id", 0);
		gw.subdevice = optInt(o, "subdevice", 0);
		gw.gatewayId = optInt(o, "gateway_id", 0);
		gw.state = optString(o, "state", "LOCAL");
		gw.passthroughCode = optInt(o, "passthrough_code", CODE_OK);
		if (gw.passthroughCode == CODE_RESET) {
			// A reset gives the gateway a new key and password.
			SecureRandom random = new SecureRandom();
			byte[] key = new byte[16];
			random.nextBytes(key);
			gw.key = bytesToHex(key);
			gw.password = random.nextInt(Integer.MAX_VALUE);
		}
		long now = System.currentTimeMillis() / 1000;
		if (o.has("ties")) {
			for (JsonElement te : o.get("ties").getAsJsonArray()) {
				JsonObject t = te.getAsJsonObject();
				Tie tie = new Tie();
				tie.id = t.get("id").getAsInt();
				tie.type = optInt(t, "type", 0);
				tie.lowPower = optBoolean(t, "low_power");
				tie.offline = optBoolean(t, "offline");
				if (t.has("batches")) {
					JsonArray batches = t.get("batches").getAsJsonArray();
					for (int i = 0; i < batches.size(); i++) {
						JsonObject b = batches.get(i).getAsJsonObject();
						int no = optInt(b, "no", i + 1);
						Batch batch = new Batch();
						batch.days = optInt(b, "days", 0);
						batch.time = b.has("time") ? b.get("time").getAsLong()
								: now - Math.round(b.has("days_ago") ? b.get("days_ago").getAsDouble() * 86400 : 0);
						batch.fresh = optBoolean(b, "fresh");
						tie.batches[no - 1] = batch;
					}
				}
				gw.ties.add(tie);
			}
		}
		return gw;
	}

	private static String optString(JsonObject o, String key, String def) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsString();
	}

	private static int optInt(JsonObject o, String key, int def) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsInt();
	}

	private static boolean optBoolean(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && !e.isJsonNull() && e.getAsBoolean();
	}

	private static JsonObject result(int code, String msg) {
		JsonObject out = new JsonObject();
		out.addProperty("code", code);
		out.addProperty("msg", msg);
		return out;
	}

	/** Sleeps; false if the thread was interrupted (the flag is kept). */
	private static boolean pause(long ms) {
		try {
			Thread.sleep(ms);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	private static class Gateway {
		String mac;
		String key;
		long password;
		String type;
		String name;
		int lock;
		int id;
		int subdevice;
		int gatewayId;
		String state;
		int passthroughCode;
		final List<Tie> ties = new ArrayList<Tie>();
	}

	private static class Tie {
		int id;
		int type;
		boolean lowPower;
		boolean offline;
		/** Batches 1..4; null = not present. */
		final Batch[] batches = new Batch[4];
	}

	private static class Batch {
		/** Epoch seconds. */
		long time;
		int days;
		boolean fresh;
	}
}
