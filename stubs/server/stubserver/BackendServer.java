// Stand-in for the app's HTTP backend (the TaoTieServer and TaoTieWX services on the app's hosts):
// a small in-memory server reached through the JVM proxy setting, routing on the last path segment.
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

	private static final String IMAGE_BASE = "http://www.server.example/TaoTieServer/images/";
	private static final String QRCODE_BASE = "http://www.server.example/TaoTieWX/images/";
	private static final String INVITE_URL = "http://www.server.example/TaoTieWX/invite";
	private static final int[] COLOURS = { 0xE57373, 0x64B5F6, 0x81C784, 0xFFB74D, 0xBA68C8, 0x4DB6AC, 0xF06292, 0xA1887F };

	private static class TieType {
		int type;
		String name;
		List<FoodType> foods = new ArrayList<>();
	}

	private static class FoodType {
		int typeId, parentId, storageDays, freezingDays;
		String typeName, unit;
		double protein, fat, carbohydrate, heat;
	}

	private static class Recipe {
		int id, typeId;
		JsonObject fields;
	}

	private static class UserRec {
		int id, sex = 1;
		String mobile, passWord, imgUrl, name = "", weixinId = "", weixinName = "", birthday = "", job = "", email = "";
	}

	private static class Gateway {
		String mac, type, name, key;
		int gatewayId, gId, lock, subdevice, manager;
		long password;
		List<Integer> members = new ArrayList<>();
	}

	private static class FoodRec {
		String mac, tieName, typeName;
		int logId, tieId, batchId, typeId, amount, goodDays, frameDays, storageWay;
		long logTime;
		boolean gone;
	}

	private static class Order {
		int userId;
		String selectTime;
	}

	private final Map<Integer, TieType> tieTypes = new TreeMap<>();
	private final Map<Integer, FoodType> foodTypes = new HashMap<>();
	private final Map<Integer, Recipe> recipes = new LinkedHashMap<>();

	private final Map<Integer, UserRec> users = new LinkedHashMap<>();
	private final Map<String, Gateway> gateways = new LinkedHashMap<>();
	private final Map<String, FoodRec> foodsByKey = new HashMap<>();
	private final Map<Integer, FoodRec> foods = new LinkedHashMap<>();
	private final Map<Integer, Map<Integer, String>> favourites = new HashMap<>();
	private final Map<String, Map<Integer, Order>> orders = new HashMap<>();
	private final Map<String, Map<Integer, LocalDate>> dinners = new HashMap<>();
	private final Map<String, byte[]> images = new HashMap<>();
	private int nextUserId, nextLogId, avatarVersion;

	private HttpServer server;

	public BackendServer() {
		reset();
	}

	/** Starts listening on the loopback address; port 0 picks a free port. Returns the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/** Drops all state and reloads the seed data file. */
	public synchronized void reset() {
		tieTypes.clear();
		foodTypes.clear();
		recipes.clear();
		users.clear();
		gateways.clear();
		foodsByKey.clear();
		foods.clear();
		favourites.clear();
		orders.clear();
		dinners.clear();
		images.clear();
		nextUserId = 1;
		nextLogId = 1;
		avatarVersion = 0;
		loadSeed();
	}

	public static void main(String[] args) throws IOException {
		int port = new BackendServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 18808);
		System.out.println("Backend stand-in listening on 127.0.0.1:" + port);
	}

	private void loadSeed() {
		JsonObject seed;
		try (Reader reader = new InputStreamReader(Files.newInputStream(
				Paths.get(System.getProperty("taotie.server.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8)) {
			seed = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the seed data", e);
		}
		for (JsonElement e : seed.getAsJsonArray("tie_types")) {
			JsonObject t = e.getAsJsonObject();
			TieType tie = new TieType();
			tie.type = t.get("type").getAsInt();
			tie.name = t.get("name").getAsString();
			for (JsonElement fe : t.getAsJsonArray("foods")) {
				JsonObject f = fe.getAsJsonObject();
				FoodType ft = new FoodType();
				ft.typeId = f.get("type_id").getAsInt();
				ft.parentId = tie.type;
				ft.typeName = f.get("type_name").getAsString();
				ft.unit = f.get("unit").getAsString();
				ft.storageDays = f.get("storage_days").getAsInt();
				ft.freezingDays = f.get("freezing_days").getAsInt();
				ft.protein = f.get("protein").getAsDouble();
				ft.fat = f.get("fat").getAsDouble();
				ft.carbohydrate = f.get("carbohydrate").getAsDouble();
				ft.heat = f.get("heat").getAsDouble();
				tie.foods.add(ft);
				foodTypes.put(ft.typeId, ft);
			}
			tieTypes.put(tie.type, tie);
		}
		for (JsonElement e : seed.getAsJsonArray("recipes")) {
			JsonObject fields = e.getAsJsonObject().deepCopy();
			Recipe r = new Recipe();
			r.id = fields.get("caipu_id").getAsInt();
			r.typeId = fields.remove("type_id").getAsInt();
			r.fields = fields;
			recipes.put(r.id, r);
		}
	}

	// ---------------------------------------------------------------- transport

	private synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path == null ? "" : path.substring(path.lastIndexOf('/') + 1);
			byte[] image = name.contains(".") ? image(name) : null;
			if (image != null) {
				send(ex, contentType(image), image);
				return;
			}
			Map<String, String> p = new HashMap<>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
			JsonObject answer;
			try {
				answer = dispatch(name, p);
			} catch (RuntimeException e) {
				e.printStackTrace();
				answer = code(500);
			}
			send(ex, "application/json;charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.put(key, value);
		}
	}

	private JsonObject dispatch(String name, Map<String, String> p) {
		switch (name) {
		case "register": return register(p);
		case "bind": return bind(p);
		case "getuserinfo": return getUserInfo(p);
		case "isBind": return code(userByMobile(s(p, "mobile")) != null ? 200 : 404);
		case "updateUserInfo": return updateUserInfo(p);
		case "updatePwd": return updatePwd(p);
		case "uploadAvatar": return uploadAvatar(p);
		case "addGateway_v2": return addGateway(p);
		case "setGateway_v2": return setGateway(p);
		case "addAdmin_v2": return addAdmin(p);
		case "queryAdmin_v2": return queryAdmin(p);
		case "queryGatewayTheUser_v2": return queryMembers(p);
		case "updateAdmin_v2": return updateAdmin(p);
		case "delGateway_v2": return delGateway(p);
		case "getQrcode": return getQrcode(p);
		case "queryFridgeMagnetData_v2": return queryFridgeMagnetData(p);
		case "getFoodType_v2": return foodHistory(p);
		case "queryIndividualFood_v2": return queryIndividualFood(p);
		case "updateFoodInfo": return updateFoodInfo(p);
		case "queryFoodMaterialType": return queryFoodMaterialType(p);
		case "queryMaterialNutrient": return queryMaterialNutrient(p);
		case "nutrientEquilibrium_v2": return nutrientEquilibrium(p);
		case "reCommendCookbooks": return recommendCookbooks(p);
		case "tuijianCaipu": return tuijianCaipu(p);
		case "userCookbook": return userCookbook(p);
		case "addUserCookbookFav": return addFavourite(p);
		case "queryUserCookbookFav": return queryFavourite(p);
		case "delUserCookbook": return delFavourite(p);
		case "addUserCookbookSelect_v2": return addOrder(p);
		case "isCookbookSelect_v2": return code(ordersOf(s(p, "mac")).containsKey(i(p, "caipu_id")) ? 2 : 400);
		case "delSelectCookbook_v2": return delOrder(p);
		case "queryUserCookbookSelect_v2": return queryOrders(p);
		case "updateEat_v2": return updateEat(p);
		case "queryEat_v2": return queryEat(p);
		default: return code(404);
		}
	}

	/** Absent, "" and "null" all count as null. */
	private static String s(Map<String, String> p, String key) {
		String v = p.get(key);
		return v == null || v.isEmpty() || v.equals("null") ? null : v;
	}

	private static Integer i(Map<String, String> p, String key) {
		try {
			String v = s(p, key);
			return v == null ? null : Integer.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Long l(Map<String, String> p, String key) {
		try {
			String v = s(p, key);
			return v == null ? null : Long.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static String orEmpty(String v) {
		return v == null ? "" : v;
	}

	private static int orZero(Integer v) {
		return v == null ? 0 : v;
	}

	private static JsonObject code(int code) {
		JsonObject o = new JsonObject();
		o.addProperty("code", code);
		return o;
	}

	// ---------------------------------------------------------------- users

	private UserRec userByMobile(String mobile) {
		if (mobile != null) {
			for (UserRec u : users.values()) {
				if (mobile.equals(u.mobile)) {
					return u;
				}
			}
		}
		return null;
	}

	private Gateway gatewayOf(int userId) {
		for (Gateway g : gateways.values()) {
			if (g.members.contains(userId)) {
				return g;
			}
		}
		return null;
	}

	private JsonObject userJson(UserRec u) {
		Gateway g = gatewayOf(u.id);
		JsonObject o = new JsonObject();
		o.addProperty("user_id", u.id);
		o.addProperty("name", u.name);
		o.addProperty("weixin_id", u.weixinId);
		o.addProperty("weixin_name", u.weixinName);
		o.addProperty("mobile", u.mobile);
		o.addProperty("birthday", u.birthday);
		o.addProperty("sex", u.sex);
		o.addProperty("job", u.job);
		o.addProperty("email", u.email);
		o.addProperty("img_url", u.imgUrl);
		o.addProperty("adminFlag", g != null && g.manager == u.id ? 1 : 0);
		return o;
	}

	private JsonObject register(Map<String, String> p) {
		String mobile = s(p, "mobile");
		String password = s(p, "passWord");
		if (mobile == null || password == null) {
			return code(400);
		}
		if (userByMobile(mobile) != null) {
			return code(2);
		}
		UserRec u = new UserRec();
		u.id = nextUserId++;
		u.mobile = mobile;
		u.passWord = password;
		u.imgUrl = IMAGE_BASE + "avatar_" + u.id + ".png";
		users.put(u.id, u);
		JsonObject o = code(200);
		o.add("user", userJson(u));
		return o;
	}

	private JsonObject bind(Map<String, String> p) {
		UserRec u = userByMobile(s(p, "mobile"));
		if (u == null) {
			return code(404);
		}
		String password = s(p, "passWord");
		if (password == null || !password.equalsIgnoreCase(u.passWord)) {
			return code(400);
		}
		JsonObject o = code(200);
		o.add("user", userJson(u));
		Gateway g = gatewayOf(u.id);
		if (g != null) {
			JsonObject gw = new JsonObject();
			gw.addProperty("gateway_id", g.gatewayId);
			gw.addProperty("g_id", g.gId);
			gw.addProperty("mac_addr", g.mac);
			gw.addProperty("name", g.name);
			gw.addProperty("type", g.type);
			gw.addProperty("gateway_lock", g.lock);
			gw.addProperty("password", g.password);
			gw.addProperty("subdevice", g.subdevice);
			gw.addProperty("g_key", g.key);
			o.add("gateway", gw);
		}
		return o;
	}

	private JsonObject getUserInfo(Map<String, String> p) {
		UserRec u = userByMobile(s(p, "mobile"));
		if (u == null) {
			return code(404);
		}
		JsonObject o = code(200);
		o.add("user", userJson(u));
		return o;
	}

	private JsonObject updateUserInfo(Map<String, String> p) {
		UserRec u = users.get(i(p, "user_id"));
		if (u == null) {
			return code(404);
		}
		String mobile = s(p, "mobile");
		if (mobile != null && !mobile.equals(u.mobile)) {
			if (userByMobile(mobile) != null) {
				return code(2);
			}
			u.mobile = mobile;
		}
		u.name = orEmpty(s(p, "name"));
		u.weixinId = orEmpty(s(p, "weixin_id"));
		u.weixinName = orEmpty(s(p, "weixin_name"));
		u.email = orEmpty(s(p, "email"));
		u.birthday = orEmpty(s(p, "birthday"));
		u.job = orEmpty(s(p, "job"));
		Integer sex = i(p, "sex");
		if (sex != null) {
			u.sex = sex;
		}
		JsonObject o = code(200);
		o.add("userinfo", userJson(u));
		return o;
	}

	private JsonObject updatePwd(Map<String, String> p) {
		UserRec u = users.get(i(p, "user_id"));
		if (u == null) {
			return code(404);
		}
		String password = s(p, "password");
		if (password == null) {
			return code(400);
		}
		u.passWord = password;
		return code(200);
	}

	private JsonObject uploadAvatar(Map<String, String> p) {
		UserRec u = users.get(i(p, "user_id"));
		if (u == null) {
			return code(404);
		}
		byte[] bytes;
		try {
			String avatar = s(p, "avatar");
			bytes = avatar == null ? new byte[0] : Base64.getMimeDecoder().decode(avatar);
		} catch (IllegalArgumentException e) {
			bytes = new byte[0];
		}
		if (bytes.length == 0) {
			return code(400);
		}
		String name = "avatar_" + u.id + "_" + (++avatarVersion) + (contentType(bytes).equals("image/png") ? ".png" : ".jpg");
		images.put(name, bytes);
		u.imgUrl = IMAGE_BASE + name;
		JsonObject o = code(200);
		o.addProperty("img_url", u.imgUrl);
		return o;
	}

	// ---------------------------------------------------------------- gateways and family

	private JsonObject addGateway(Map<String, String> p) {
		String mac = s(p, "mac_addr");
		if (mac == null) {
			return code(400);
		}
		int gatewayId = orZero(i(p, "gateway_id"));
		int gId = orZero(i(p, "g_id"));
		int lock = orZero(i(p, "lock"));
		int subdevice = orZero(i(p, "subdevice"));
		Long password = l(p, "password");
		long pw = password == null ? 0 : password;
		String type = orEmpty(s(p, "type"));
		String name = orEmpty(s(p, "name"));
		String key = orEmpty(s(p, "g_key"));
		Gateway g = gateways.get(mac);
		if (g == null) {
			g = new Gateway();
			g.mac = mac;
			// A hub's gateway id is fixed: a known MAC keeps the id it was first added with, and
			// setGateway_v2 refuses (5) a device that reports another one.
			g.gatewayId = gatewayId;
			gateways.put(mac, g);
		} else if (g.gatewayId == gatewayId && g.gId == gId && g.lock == lock && g.subdevice == subdevice
				&& g.password == pw && g.type.equals(type) && g.name.equals(name) && g.key.equals(key)) {
			return code(2);
		}
		g.gId = gId;
		g.lock = lock;
		g.subdevice = subdevice;
		g.password = pw;
		g.type = type;
		g.name = name;
		g.key = key;
		return code(200);
	}

	private static void leave(Gateway g, int userId) {
		g.members.remove(Integer.valueOf(userId));
		if (g.manager == userId) {
			g.manager = 0;
		}
	}

	private JsonObject setGateway(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		UserRec u = users.get(i(p, "user_id"));
		if (g == null || u == null) {
			return code(404);
		}
		Integer gatewayId = i(p, "gateway_id");
		if (gatewayId == null || gatewayId != g.gatewayId) {
			return code(5);
		}
		if (g.members.contains(u.id)) {
			return code(2);
		}
		// A user belongs to one family: joining this one leaves the previous one.
		Gateway previous = gatewayOf(u.id);
		if (previous != null) {
			leave(previous, u.id);
		}
		g.members.add(u.id);
		return code(200);
	}

	private JsonObject addAdmin(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		Integer userId = i(p, "user_id");
		if (g == null || !users.containsKey(userId)) {
			return code(404);
		}
		if (!g.members.contains(userId)) {
			return code(400);
		}
		if (g.manager != 0 && g.manager != userId) {
			return code(2);
		}
		g.manager = userId;
		return code(200);
	}

	private JsonObject queryAdmin(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		if (g == null) {
			return code(404);
		}
		Integer userId = i(p, "user_id");
		return code(userId != null && g.manager == userId ? 200 : 400);
	}

	private JsonObject queryMembers(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		if (g == null) {
			return code(404);
		}
		JsonArray list = new JsonArray();
		for (int userId : g.members) {
			list.add(userJson(users.get(userId)));
		}
		JsonObject o = code(200);
		o.add("user_list", list);
		return o;
	}

	private JsonObject updateAdmin(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		if (g == null) {
			return code(404);
		}
		Integer from = i(p, "m_userid");
		Integer to = i(p, "y_userid");
		if (from == null || g.manager != from || to == null || !g.members.contains(to)) {
			return code(400);
		}
		g.manager = to;
		return code(200);
	}

	private JsonObject delGateway(Map<String, String> p) {
		Gateway g = gateways.get(s(p, "mac"));
		Integer userId = i(p, "user_id");
		if (g == null || userId == null || !g.members.contains(userId)) {
			return code(404);
		}
		leave(g, userId);
		return code(200);
	}

	private JsonObject getQrcode(Map<String, String> p) {
		Integer gatewayId = i(p, "gateway_id");
		Gateway g = null;
		for (Gateway candidate : gateways.values()) {
			if (gatewayId != null && candidate.gatewayId == gatewayId) {
				g = candidate;
			}
		}
		if (g == null) {
			return code(404);
		}
		String link = INVITE_URL + "?gateway_id=" + g.gatewayId + "&mac=" + URLEncoder.encode(g.mac, StandardCharsets.UTF_8)
				+ "&name=" + URLEncoder.encode(g.name, StandardCharsets.UTF_8);
		String name = "qrcode_" + g.gatewayId + ".png";
		images.put(name, qrPng(link));
		JsonObject o = code(200);
		o.addProperty("imgUrl", QRCODE_BASE + name);
		return o;
	}

	// ---------------------------------------------------------------- foods

	/** One present batch of a tie-list frame: tie id, tie type, batch number, time, days. */
	private static class FrameBatch {
		int tieId, type, batch, days;
		long time;
	}

	/**
	 * Decodes the hex of a framed 0x0502 tie-list reply (header A5A55A5A, checksum, cmd, data
	 * length, data area) into its present batches; null when it is not such a frame.
	 */
	private static List<FrameBatch> decodeTieList(String hex) {
		if (hex.length() % 2 != 0) {
			return null;
		}
		byte[] b = new byte[hex.length() / 2];
		for (int k = 0; k < b.length; k++) {
			int hi = Character.digit(hex.charAt(2 * k), 16);
			int lo = Character.digit(hex.charAt(2 * k + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			b[k] = (byte) (hi << 4 | lo);
		}
		int start = -1;
		for (int k = 0; k + 4 <= b.length && start < 0; k++) {
			if (b[k] == (byte) 0xA5 && b[k + 1] == (byte) 0xA5 && b[k + 2] == 0x5A && b[k + 3] == 0x5A) {
				start = k;
			}
		}
		if (start < 0 || start + 12 > b.length) {
			return null;
		}
		ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		int cmd = buf.getShort(start + 6) & 0xFFFF;
		long dataLen = buf.getInt(start + 8) & 0xFFFFFFFFL;
		int data = start + 12;
		if (cmd != 0x0502 || dataLen < 5 || data + dataLen > b.length) {
			return null;
		}
		int count = b[data + 4] & 0xFF;
		if (dataLen != 5 + 27L * count) {
			return null;
		}
		List<FrameBatch> batches = new ArrayList<>();
		for (int k = 0; k < count; k++) {
			int tie = data + 5 + 27 * k;
			int status = b[tie + 5] & 0xFF;
			for (int n = 0; n < 4; n++) {
				if ((status & (1 << (4 + n))) != 0) {
					FrameBatch fb = new FrameBatch();
					fb.tieId = buf.getInt(tie);
					fb.type = b[tie + 4] & 0xFF;
					fb.batch = n + 1;
					fb.time = buf.getInt(tie + 7 + 5 * n) & 0xFFFFFFFFL;
					fb.days = b[tie + 11 + 5 * n] & 0xFF;
					batches.add(fb);
				}
			}
		}
		return batches;
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}

	private static int status(FoodRec f, long now) {
		if (f.gone) {
			return 3;
		}
		return now > f.logTime + f.goodDays * 86400L ? 2 : 1;
	}

	private JsonObject foodJson(FoodRec f, long now) {
		FoodType ft = foodTypes.get(f.typeId);
		JsonObject o = new JsonObject();
		o.addProperty("log_id", f.logId);
		o.addProperty("tie_id", f.tieId);
		o.addProperty("tie_name", f.tieName);
		o.addProperty("parent_id", ft.parentId);
		o.addProperty("type_id", f.typeId);
		o.addProperty("type_name", f.typeName);
		o.addProperty("amount", f.amount);
		o.addProperty("freezing_days", ft.freezingDays);
		o.addProperty("good_days", f.goodDays);
		o.addProperty("storage_days", ft.storageDays);
		o.addProperty("notify_days", Math.max(0, (now - f.logTime) / 86400));
		o.addProperty("log_time", f.logTime);
		o.addProperty("status", status(f, now));
		o.addProperty("batch_id", f.batchId);
		o.addProperty("storage_way", f.storageWay);
		o.addProperty("unit", ft.unit);
		return o;
	}

	private List<FoodRec> foodsOf(String mac, boolean presentOnly) {
		List<FoodRec> list = new ArrayList<>();
		for (FoodRec f : foods.values()) {
			if (f.mac.equals(mac) && !(presentOnly && f.gone)) {
				list.add(f);
			}
		}
		return list;
	}

	private JsonObject queryFridgeMagnetData(Map<String, String> p) {
		String mac = s(p, "mac");
		String hex = s(p, "qr_code");
		List<FrameBatch> batches = mac == null || hex == null ? null : decodeTieList(hex.trim());
		if (batches == null) {
			return code(400);
		}
		long now = now();
		List<FoodRec> seen = new ArrayList<>();
		JsonArray list = new JsonArray();
		for (FrameBatch fb : batches) {
			TieType tie = tieTypes.get(fb.type);
			if (tie == null) {
				continue; // a tie whose type is not set holds no known food
			}
			String key = mac + "|" + fb.tieId + "|" + fb.batch + "|" + fb.time;
			FoodRec f = foodsByKey.get(key);
			if (f == null) {
				FoodType ft = tie.foods.get(0);
				f = new FoodRec();
				f.logId = nextLogId++;
				f.mac = mac;
				f.tieId = fb.tieId;
				f.batchId = fb.batch;
				f.logTime = fb.time;
				f.tieName = tie.name;
				f.typeId = ft.typeId;
				f.typeName = ft.typeName;
				f.amount = ft.unit.equals("g") || ft.unit.equals("ml") ? 500 : 1;
				f.frameDays = fb.days;
				f.goodDays = fb.days > 0 ? fb.days : ft.storageDays;
				f.storageWay = 0;
				foodsByKey.put(key, f);
				foods.put(f.logId, f);
			} else if (fb.days != f.frameDays) {
				// the batch's days were changed on the gateway
				f.frameDays = fb.days;
				if (fb.days > 0) {
					f.goodDays = fb.days;
				}
			}
			f.gone = false;
			seen.add(f);
			list.add(foodJson(f, now));
		}
		for (FoodRec f : foodsOf(mac, true)) {
			if (!seen.contains(f)) {
				f.gone = true;
			}
		}
		JsonObject o = code(200);
		o.add("fd_list", list);
		return o;
	}

	private JsonObject foodHistory(Map<String, String> p) {
		List<FoodRec> list = foodsOf(s(p, "mac"), false);
		list.sort((a, b) -> Long.compare(b.logTime, a.logTime));
		long now = now();
		JsonArray arr = new JsonArray();
		for (FoodRec f : list) {
			arr.add(foodJson(f, now));
		}
		JsonObject o = code(200);
		o.add("FoodList", arr);
		return o;
	}

	private JsonObject queryIndividualFood(Map<String, String> p) {
		FoodRec f = foods.get(i(p, "log_id"));
		if (f == null || !f.mac.equals(s(p, "mac"))) {
			return code(404);
		}
		JsonObject o = code(200);
		o.add("mn_list", foodJson(f, now()));
		return o;
	}

	private JsonObject updateFoodInfo(Map<String, String> p) {
		FoodRec f = foods.get(i(p, "log_id"));
		if (f == null) {
			return code(404);
		}
		Integer typeId = i(p, "type_id");
		if (typeId != null && !foodTypes.containsKey(typeId)) {
			return code(400);
		}
		if (typeId != null && typeId != f.typeId) {
			f.typeId = typeId;
			f.typeName = foodTypes.get(typeId).typeName;
		}
		if (s(p, "type_name") != null) {
			f.typeName = s(p, "type_name");
		}
		if (s(p, "tie_name") != null) {
			f.tieName = s(p, "tie_name");
		}
		if (i(p, "amount") != null) {
			f.amount = i(p, "amount");
		}
		if (i(p, "good_days") != null) {
			f.goodDays = i(p, "good_days");
		}
		if (i(p, "storage_way") != null) {
			f.storageWay = i(p, "storage_way");
		}
		return code(200);
	}

	private JsonObject queryFoodMaterialType(Map<String, String> p) {
		TieType tie = tieTypes.get(i(p, "type_id"));
		if (tie == null) {
			return code(404);
		}
		JsonArray list = new JsonArray();
		for (FoodType ft : tie.foods) {
			JsonObject o = new JsonObject();
			o.addProperty("type_name", ft.typeName);
			o.addProperty("type_id", ft.typeId);
			list.add(o);
		}
		JsonObject o = code(200);
		o.add("fm_list", list);
		return o;
	}

	private JsonObject queryMaterialNutrient(Map<String, String> p) {
		FoodType ft = foodTypes.get(i(p, "type_id"));
		if (ft == null) {
			return code(404);
		}
		JsonArray list = new JsonArray();
		for (double amount : new double[] { ft.protein, ft.fat, ft.carbohydrate, ft.heat }) {
			JsonObject o = new JsonObject();
			o.addProperty("amount_per_unit", amount);
			list.add(o);
		}
		JsonObject o = code(200);
		o.add("mn_list", list);
		return o;
	}

	private JsonArray foodNames(int tieType) {
		JsonArray names = new JsonArray();
		for (FoodType ft : tieTypes.get(tieType).foods) {
			names.add(ft.typeName);
		}
		return names;
	}

	private static double round3(double v) {
		return Math.round(v * 1000) / 1000.0;
	}

	/**
	 * Protein, fat and carbohydrate of the present foods (nutrients per 100 g/ml, or per piece,
	 * times the amount), as shares of their energy (4, 9, 4 kcal per gram). The score starts from
	 * 100, loses the distance of the shares from 15/25/60 % and 10 each when no vegetables or no
	 * fruit are kept.
	 */
	private JsonObject nutrientEquilibrium(Map<String, String> p) {
		double protein = 0, fat = 0, carbohydrate = 0;
		boolean vegetables = false, fruit = false;
		for (FoodRec f : foodsOf(s(p, "mac"), true)) {
			FoodType ft = foodTypes.get(f.typeId);
			double factor = ft.unit.equals("g") || ft.unit.equals("ml") ? f.amount / 100.0 : f.amount;
			protein += ft.protein * factor;
			fat += ft.fat * factor;
			carbohydrate += ft.carbohydrate * factor;
			vegetables |= ft.parentId == 4;
			fruit |= ft.parentId == 8;
		}
		double energy = 4 * protein + 9 * fat + 4 * carbohydrate;
		if (energy <= 0) {
			return code(404);
		}
		double danbai = 4 * protein / energy, zhifang = 9 * fat / energy, tanshui = 4 * carbohydrate / energy;
		double score = 100 - 100 * (Math.abs(danbai - 0.15) + Math.abs(zhifang - 0.25) + Math.abs(tanshui - 0.60))
				- (vegetables ? 0 : 10) - (fruit ? 0 : 10);
		int finalScore = (int) Math.round(Math.max(0, Math.min(100, score)));
		String title = finalScore >= 90 ? "营养达人" : finalScore >= 75 ? "健康吃货" : finalScore >= 60 ? "均衡学徒"
				: finalScore >= 30 ? "偏食宝宝" : "营养告急";
		JsonObject mn = new JsonObject();
		mn.addProperty("score", finalScore);
		mn.addProperty("danbai", round3(danbai));
		mn.addProperty("zhifang", round3(zhifang));
		mn.addProperty("tanshui", round3(tanshui));
		JsonObject o = code(200);
		o.add("mn_list", mn);
		o.addProperty("title", title);
		if (!vegetables || !fruit) {
			o.add("shucai", vegetables ? new JsonArray() : foodNames(4));
			o.add("shuiguo", fruit ? new JsonArray() : foodNames(8));
		}
		return o;
	}

	// ---------------------------------------------------------------- recipes and favourites

	private JsonObject cookbookJson(Recipe r) {
		JsonObject o = r.fields.deepCopy();
		o.addProperty("pic_url", IMAGE_BASE + "caipu_" + r.id + ".png");
		return o;
	}

	private int parentOf(int typeId) {
		FoodType ft = foodTypes.get(typeId);
		return ft == null ? typeId : ft.parentId;
	}

	private JsonObject recommendCookbooks(Map<String, String> p) {
		Integer typeId = i(p, "type_id");
		if (typeId == null) {
			return code(400);
		}
		// recipes of this food type first, then those of its tie type
		JsonArray list = new JsonArray();
		for (Recipe r : recipes.values()) {
			if (r.typeId == typeId) {
				list.add(cookbookJson(r));
			}
		}
		for (Recipe r : recipes.values()) {
			if (r.typeId != typeId && parentOf(r.typeId) == parentOf(typeId)) {
				list.add(cookbookJson(r));
			}
		}
		JsonObject o = code(200);
		o.add("cb_list", list);
		return o;
	}

	/** Recipes for the foods present on the mac (type_name = that food), else all (""), shuffled. */
	private JsonObject tuijianCaipu(Map<String, String> p) {
		String mac = s(p, "mac");
		List<FoodRec> present = foodsOf(mac, true);
		Map<Recipe, String> chosen = new LinkedHashMap<>();
		for (Recipe r : recipes.values()) {
			for (FoodRec f : present) {
				if (r.typeId == f.typeId || parentOf(r.typeId) == parentOf(f.typeId)) {
					chosen.put(r, f.typeName);
					break;
				}
			}
		}
		if (chosen.isEmpty()) {
			for (Recipe r : recipes.values()) {
				chosen.put(r, "");
			}
		}
		List<Recipe> order = new ArrayList<>(chosen.keySet());
		Collections.shuffle(order);
		Map<Integer, Order> ordered = ordersOf(mac);
		JsonArray list = new JsonArray();
		for (Recipe r : order) {
			JsonObject o = cookbookJson(r);
			o.addProperty("type_name", chosen.get(r));
			o.addProperty("user_selected", ordered.containsKey(r.id) ? 1 : 0);
			list.add(o);
		}
		JsonObject o = code(200);
		o.add("cb_list", list);
		return o;
	}

	private Map<Integer, String> favouritesOf(int userId) {
		return favourites.computeIfAbsent(userId, k -> new LinkedHashMap<>());
	}

	private JsonObject userCookbook(Map<String, String> p) {
		UserRec u = userByMobile(s(p, "mobile"));
		if (u == null) {
			return code(404);
		}
		JsonArray list = new JsonArray();
		for (Map.Entry<Integer, String> fav : favouritesOf(u.id).entrySet()) {
			JsonObject o = cookbookJson(recipes.get(fav.getKey()));
			o.addProperty("fav_time", fav.getValue());
			list.add(o);
		}
		JsonObject o = code(200);
		o.add("favList", list);
		return o;
	}

	private JsonObject addFavourite(Map<String, String> p) {
		UserRec u = users.get(i(p, "user_id"));
		Recipe r = recipes.get(i(p, "caipu_id"));
		if (u == null || r == null) {
			return code(404);
		}
		Map<Integer, String> favs = favouritesOf(u.id);
		if (favs.containsKey(r.id)) {
			return code(2);
		}
		String time = s(p, "fav_time");
		favs.put(r.id, time != null ? time
				: new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date()));
		return code(200);
	}

	private JsonObject queryFavourite(Map<String, String> p) {
		Integer userId = i(p, "user_id");
		return code(userId != null && favouritesOf(userId).containsKey(i(p, "caipu_id")) ? 200 : 400);
	}

	private JsonObject delFavourite(Map<String, String> p) {
		Integer userId = i(p, "user_id");
		if (userId == null || favouritesOf(userId).remove(i(p, "caipu_id")) == null) {
			return code(404);
		}
		return code(200);
	}

	// ---------------------------------------------------------------- cook orders and dinner

	private Map<Integer, Order> ordersOf(String mac) {
		return mac == null ? new LinkedHashMap<>() : orders.computeIfAbsent(mac, k -> new LinkedHashMap<>());
	}

	private JsonObject addOrder(Map<String, String> p) {
		String mac = s(p, "mac");
		UserRec u = users.get(i(p, "user_id"));
		Recipe r = recipes.get(i(p, "caipu_id"));
		if (mac == null) {
			return code(400);
		}
		if (u == null || r == null) {
			return code(404);
		}
		Map<Integer, Order> ordered = ordersOf(mac);
		if (ordered.containsKey(r.id)) {
			return code(2);
		}
		Order order = new Order();
		order.userId = u.id;
		order.selectTime = s(p, "select_time") != null ? s(p, "select_time") : LocalDate.now().toString();
		ordered.put(r.id, order);
		return code(200);
	}

	private JsonObject delOrder(Map<String, String> p) {
		if (ordersOf(s(p, "mac")).remove(i(p, "caipu_id")) == null) {
			return code(404);
		}
		return code(200);
	}

	private JsonObject queryOrders(Map<String, String> p) {
		JsonArray list = new JsonArray();
		for (Map.Entry<Integer, Order> e : ordersOf(s(p, "mac")).entrySet()) {
			JsonObject o = cookbookJson(recipes.get(e.getKey()));
			o.addProperty("select_time", e.getValue().selectTime);
			o.addProperty("user_icon_url", users.get(e.getValue().userId).imgUrl);
			o.addProperty("user_id", e.getValue().userId);
			list.add(o);
		}
		JsonObject o = code(200);
		o.add("usList", list);
		return o;
	}

	private JsonObject updateEat(Map<String, String> p) {
		String mac = s(p, "mac");
		UserRec u = users.get(i(p, "user_id"));
		if (mac == null) {
			return code(400);
		}
		if (u == null) {
			return code(404);
		}
		Map<Integer, LocalDate> signUps = dinners.computeIfAbsent(mac, k -> new LinkedHashMap<>());
		LocalDate today = LocalDate.now();
		if (today.equals(signUps.get(u.id))) {
			return code(2);
		}
		signUps.remove(u.id);
		signUps.put(u.id, today);
		return code(200);
	}

	private JsonObject queryEat(Map<String, String> p) {
		LocalDate today = LocalDate.now();
		JsonArray list = new JsonArray();
		String mac = s(p, "mac");
		for (Map.Entry<Integer, LocalDate> e : dinners.getOrDefault(mac == null ? "" : mac, Map.of()).entrySet()) {
			if (today.equals(e.getValue())) {
				list.add(userJson(users.get(e.getKey())));
			}
		}
		JsonObject o = code(200);
		o.add("user_list", list);
		return o;
	}

	// ---------------------------------------------------------------- images

	/** The image named by the last path segment: stored, or a placeholder made on first request. */
	private byte[] image(String name) {
		byte[] bytes = images.get(name);
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(avatar|caipu)_(\\d+)\\.png").matcher(name);
		if (bytes == null && m.matches()) {
			int id = Integer.parseInt(m.group(2));
			boolean known = m.group(1).equals("avatar") ? users.containsKey(id) : recipes.containsKey(id);
			if (known) {
				bytes = solidPng(new Color(COLOURS[(id + (m.group(1).equals("avatar") ? 0 : 3)) % COLOURS.length]));
				images.put(name, bytes);
			}
		}
		return bytes;
	}

	private static String contentType(byte[] b) {
		if (b.length > 3 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
			return "image/png";
		}
		if (b.length > 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) {
			return "image/jpeg";
		}
		return "application/octet-stream";
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] solidPng(Color colour) {
		BufferedImage image = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 120; y++) {
			for (int x = 0; x < 120; x++) {
				image.setRGB(x, y, colour.getRGB());
			}
		}
		return png(image);
	}

	private static byte[] qrPng(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
			BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < matrix.getHeight(); y++) {
				for (int x = 0; x < matrix.getWidth(); x++) {
					image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
				}
			}
			return png(image);
		} catch (WriterException e) {
			throw new IllegalStateException(e);
		}
	}
}
