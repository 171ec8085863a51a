package cn.talsarel.taotie;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.bean.User;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.HttpManager;
import cn.talsarel.taotie.utils.NetworkUtils;
import cn.talsarel.taotie.utils.UserUtils;
import stubserver.BackendServer;

/**
 * Base of the job tests: the backend stand-in on the proxy port, reset before each test, and the
 * states a user leaves behind (a registered, logged-in user; the device stand-in's gateway joined
 * as the gateway setup leaves it).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {

	public static final String PASSWORD = "abc123";

	protected static BackendServer server;

	@BeforeClass
	public static void startServer() throws IOException {
		server = new BackendServer();
		server.start(Integer.getInteger("http.proxyPort", 18808));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetServer() {
		server.reset();
	}

	/** Each test starts on a fresh phone: the app's stores are process-wide singletons. */
	@Before
	public void freshPhone() {
		UserUtils.getInstance(context()).delete();
		GatewayUtils.getInstance(context()).delete();
		GatewayUtils.getInstance(context()).setReseted(false);
	}

	@After
	public void defaultGatewayFile() {
		System.clearProperty("taotie.gateway.file");
	}

	@After
	public void endActivities() {
		AppDriver.destroyAll();
	}

	protected static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Posts to the backend as the app does and returns its JSON answer. */
	protected static JsonObject post(String endpoint, String... keyValues) throws IOException {
		Map<String, String> params = new TreeMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		String body = new HttpManager().executePost(
				new URL("http://www.server.example/TaoTieServer/" + endpoint),
				NetworkUtils.linkParams4Url(params));
		return JsonParser.parseString(body).getAsJsonObject();
	}

	/** Registers a user on the backend. */
	protected static User register(String mobile) throws IOException {
		JsonObject answer = post("register", "mobile", mobile, "passWord", AndroidUtils.getMD5(PASSWORD));
		User user = new Gson().fromJson(answer.get("user"), User.class);
		user.setPassWord(AndroidUtils.getMD5(PASSWORD));
		return user;
	}

	/** A registered user, stored on the phone as after logging in, past the intro. */
	protected static User loggedIn(String mobile) throws IOException {
		User user = register(mobile);
		UserUtils.getInstance(context()).add(user);
		UserUtils.getInstance(context()).setFirstLogin(false);
		AndroidUtils.setFirstUsed(context(), false);
		return user;
	}

	/** The device stand-in's gateway, on the backend with the user as its manager and stored. */
	protected static DeviceInfo withGateway(User user) throws IOException {
		String probe = TaoTieApplication.sBlNetwork.requestDispatch("{\"api_id\":11,\"command\":\"probe_list\"}");
		JsonArray list = JsonParser.parseString(probe).getAsJsonObject().getAsJsonArray("list");
		DeviceInfo device = new Gson().fromJson(list.get(0), DeviceInfo.class);
		device.setGatewayId(gatewayId());
		String gatewayId = String.valueOf(device.getGatewayId());
		String userId = String.valueOf(user.getUserId());
		post("addGateway_v2", "gateway_id", gatewayId, "mac_addr", device.getMac(), "type", device.getType(),
				"name", device.getName(), "lock", String.valueOf(device.getLock()), "password",
				String.valueOf(device.getPassword()), "g_id", String.valueOf(device.getId()), "subdevice",
				String.valueOf(device.getSubdevice()), "g_key", device.getKey(), "user_id", userId);
		post("setGateway_v2", "mac", device.getMac(), "gateway_id", gatewayId, "user_id", userId, "adminFlag", "0");
		post("addAdmin_v2", "mac", device.getMac(), "user_id", userId);
		GatewayUtils.getInstance(context()).add(device);
		return device;
	}

	private static int gatewayId() throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(gatewayFile().toPath()),
				StandardCharsets.UTF_8)).getAsJsonObject().get("gateway_id").getAsInt();
	}

	private static File gatewayFile() {
		return new File(System.getProperty("taotie.gateway.file", "stubs/gateway.json"));
	}

	/** Loads another simulated gateway into the device stand-in, as a fresh start would. */
	protected static void useGateway(String json) throws IOException {
		File file = File.createTempFile("gateway", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
		System.setProperty("taotie.gateway.file", file.getPath());
		TaoTieApplication.sBlNetwork.requestDispatch("{\"api_id\":1,\"command\":\"network_init\"}");
	}

	/** The default gateway data file with some of its values replaced. */
	protected static String defaultGateway(String key, Object value) throws IOException {
		JsonObject json = JsonParser.parseString(new String(
				Files.readAllBytes(new File("stubs/gateway.json").toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject();
		json.add(key, new Gson().toJsonTree(value));
		return json.toString();
	}
}
