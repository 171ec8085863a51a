/*
 * Sets up process-wide services at app start: the SMS utility, the daily dinner alarm, logging or
 * a crash handler, the BroadLink network and cloud SDK singletons, and the image loader. onCreate
 * runs these steps in a fixed order. The network SDK instance is stored in the static sBlNetwork
 * before initNetwork sends its network_init request through it. sBlNetwork and sBlCloudAC stay
 * null until onCreate has assigned them.
 */
package cn.talsarel.taotie;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import cn.com.broadlink.blnetwork.BLNetwork;
import cn.talsarel.taotie.utils.SmsUtils;

import com.broadlink.blcloudac.BLCloudAC;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import de.mindpipe.android.logging.log4j.LogConfigurator;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TaoTieApplication extends Application {
	public static final String BL_API_ID = "api_id";
	public static final String BL_COMMAND = "command";
	public static final String BL_CODE = "code";
	public static final String BL_MSG = "msg";
	public static final String BL_LICENSE = "license";
	public static final String BL_TYPE_LICENSE = "type_license";
	public static final String BL_USER_LICENSE_VALUE = "YOUR_BROADLINK_USER_LICENSE";
	public static final String BL_TYPE_LICENSE_VALUE = "YOUR_BROADLINK_TYPE_LICENSE";

	private final Logger LOGGER = Logger.getLogger(TaoTieApplication.class);
	public static final boolean DEVELOPER_MODE = false;

	public static BLNetwork sBlNetwork = null;
	public static BLCloudAC sBlCloudAC = null;

	@Override
	public void onCreate() {
		super.onCreate();

		// 初始化短信接口
		SmsUtils.getInstance().init(this);

		// 启动各种服务
		startAlarmService();

		// With DEVELOPER_MODE false, configLogging runs and no default uncaught exception handler
		// is installed; the two branches are exclusive.
		if (DEVELOPER_MODE)
			Thread.setDefaultUncaughtExceptionHandler(mHandler);
		else
			configLogging();

		// 初始化博联网络
		sBlNetwork = BLNetwork.getInstanceBLNetwork(this);
		sBlCloudAC = BLCloudAC.getInstance();
		// Must come after the assignment of sBlNetwork above, since initNetwork dispatches its
		// request through it.
		initNetwork();

		// 初始化图片加载组件
		initImageLoader(getApplicationContext());
	}

	/**
	 * Checking first means a later app start does not register the alarm again and reset the
	 * existing daily schedule.
	 */
	private void startAlarmService() {
		if (!AlarmService.isServiceAlarmOn(this))
			AlarmService.setServiceAlarm(this, true);
	}

	/**
	 * Builds the network_init request as a JSON object with api id 1, the licenses, and the main
	 * and backup server hosts and ports. It dispatches the request synchronously and logs the code
	 * and msg fields of the JSON reply; a null reply is skipped without logging.
	 */
	private void initNetwork() {
		JsonObject jsonObjectSend = new JsonObject();
		jsonObjectSend.addProperty(BL_API_ID, 1); // 指定接口ID为：网络初始化接口
		jsonObjectSend.addProperty(BL_COMMAND, "network_init"); // 指定命令为：网络初始化
		jsonObjectSend.addProperty(BL_LICENSE, BL_USER_LICENSE_VALUE); // 设置用户开发秘钥
		jsonObjectSend.addProperty(BL_TYPE_LICENSE, BL_TYPE_LICENSE_VALUE); // 设置厂商开发秘钥
		jsonObjectSend.addProperty("main_udp_ser", "174main.broadlink.com.cn"); // 设置主要udp地址串
		jsonObjectSend.addProperty("backup_udp_ser",
				"174backup.broadlink.com.cn"); // 设置备用udp地址串
		jsonObjectSend.addProperty("main_tcp_ser", "174tcp.broadlink.com.cn"); // 设置主要tcp地址串
		jsonObjectSend.addProperty("main_udp_port", 16384); // 设置主要udp端口
		jsonObjectSend.addProperty("backup_udp_port", 1812); // 设置备用udp端口
		jsonObjectSend.addProperty("main_tcp_port", 80); // 设置主要tcp端口
		String result = sBlNetwork.requestDispatch(jsonObjectSend.toString());
		if (null != result) {
			JsonObject jsonObjectRes = new JsonParser().parse(result)
					.getAsJsonObject();
			int code = jsonObjectRes.get(BL_CODE).getAsInt();
			String msg = jsonObjectRes.get(BL_MSG).getAsString();
			LOGGER.info("初始化博联网络线程，code=" + code + "  msg=" + msg);
		}
	}

	/**
	 * Configures the global ImageLoader singleton; being static, it can be called with any
	 * Context.
	 */
	public static void initImageLoader(Context context) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheOnDisk(true).cacheInMemory(true)
				.bitmapConfig(Bitmap.Config.RGB_565) // 设置图片的解码类型
				.build();

		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);

		// NORM_PRIORITY is 5, so loader threads run at priority 3.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		// Keeps only one decoded size per image in the memory cache.
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		// 10 × 1024 × 1024 = 10,485,760 bytes.
		config.memoryCacheSize(10 * 1024 * 1024); // 10 Mb 内存缓存
		// 50 × 1024 × 1024 = 52,428,800 bytes.
		config.diskCacheSize(50 * 1024 * 1024); // 50 Mb sd卡(本地)缓存的最大值
		// LIFO makes the most recently requested images load first.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.defaultDisplayImageOptions(options);
		ImageLoader.getInstance().init(config.build());

	}

	/**
	 * Routes log4j output both to logcat and to a taotie.log file at the external storage root.
	 * With the root level at WARN, INFO messages such as the one written by initNetwork are
	 * dropped.
	 */
	private void configLogging() {
		final LogConfigurator lcfg = new LogConfigurator();

		lcfg.setFileName(Environment.getExternalStorageDirectory()
				+ File.separator + "taotie.log");
		lcfg.setUseLogCatAppender(true);
		lcfg.setLogCatPattern("%m%n");
		lcfg.setUseFileAppender(true);
		// Each file line gets a timestamp, the level padded to five characters, the simple class
		// name and the message.
		lcfg.setFilePattern("%d{yyyy-MM-dd HH:mm:ss} %-5p %C{1} - %m%n");
		lcfg.setRootLevel(Level.WARN);

		lcfg.configure();
	}

	/**
	 * Logs the throwable and kills the process; it is installed only in the DEVELOPER_MODE branch
	 * of onCreate.
	 */
	Thread.UncaughtExceptionHandler mHandler = new Thread.UncaughtExceptionHandler() {

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			LOGGER.error(ex);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	};

}
