/*
 * Schedules and handles a daily dinner reminder at 16:30. setServiceAlarm registers or cancels a
 * repeating RTC_WAKEUP alarm whose PendingIntent starts this service with ACTION_DINNER, and
 * isServiceAlarmOn looks for that same PendingIntent. When the alarm fires, onHandleIntent checks
 * the time window, that a gateway device is present and that this is not the first login. It then
 * broadcasts ACTION_DINNER, sets the dinner tag and posts a notification that opens
 * TaotieActivity.
 */
package cn.talsarel.taotie;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.app.NotificationCompat;

import cn.talsarel.taotie.activity.TaotieActivity;
import cn.talsarel.taotie.bean.DeviceInfo;
import cn.talsarel.taotie.utils.AndroidUtils;
import cn.talsarel.taotie.utils.GatewayUtils;
import cn.talsarel.taotie.utils.UserUtils;

import java.util.Calendar;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * </p>
 */
public class AlarmService extends IntentService {
	public static final String ACTION_DINNER = "cn.talsarel.taotie.action.DINNER";
	public static final String TAG = "AlarmService";

	/**
	 * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int.
	 */
	private static final int INTERVAL = 24 * 60 * 60 * 1000;
	private static final int DINNER_HOUR = 16;
	private static final int DINNER_MINUTE = 30;
	private static final int DINNER_SECOND = 0;

	/**
	 * Key of the extra on the notification's activity intent; its value is ACTION_DINNER, so the
	 * activity can tell it was opened from the reminder.
	 */
	public static final String EXTRA_ACTION = "extra_action";

	public AlarmService() {
		super("AlarmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String action = intent.getAction();
		if (action == null)
			return;
		if (action.equals(ACTION_DINNER)) {
			int curHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			int curMinute = Calendar.getInstance().get(Calendar.MINUTE);
			// A null device from the gateway query suppresses the reminder.
			DeviceInfo device = GatewayUtils.getInstance(this).query();

			boolean isFirstLogin = UserUtils.getInstance(this).isFirstLogin();

			// Repeating alarms are inexact and may come late: 16:30 to the end of the hour counts.
			if (curHour == DINNER_HOUR && curMinute >= DINNER_MINUTE
					&& null != device && !isFirstLogin) {
				sendBroadcast(new Intent(ACTION_DINNER));
				AndroidUtils.setDinnerTag(getApplicationContext(), true);
				
				Resources res = getResources();
				Intent resultIntent = new Intent(this, TaotieActivity.class);
				resultIntent.putExtra(EXTRA_ACTION, ACTION_DINNER);
				// FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with the
				// same request code 0.
				PendingIntent pendingResultIntent = PendingIntent.getActivity(
						this, 0, resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.app_logo)
						.setContentTitle(res.getString(R.string.dinner_title))
						.setContentText(
								res.getString(R.string.dinner_content_label))
						.setContentIntent(pendingResultIntent)
						.setAutoCancel(true).build();
				NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// A fixed id of 0 means each day's reminder replaces an earlier one that is still
				// shown.
				mNM.notify(0, notification);
			}
		}
	}
	
	

	public static void setServiceAlarm(Context context, boolean isOn) {
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(ACTION_DINNER);
		// Request code 0 and the ACTION_DINNER action must match isServiceAlarmOn, which finds the
		// alarm only through an equal intent.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent, 0);

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);

		// Set the alarm to start at 16:30
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, DINNER_HOUR);
		calendar.set(Calendar.MINUTE, DINNER_MINUTE);
		calendar.set(Calendar.SECOND, DINNER_SECOND);

		if (isOn) {
			// If 16:30 has already passed today, this time lies in the past and AlarmManager
			// delivers it at once. The 16:30–16:59 check in onHandleIntent then decides whether
			// that run notifies.
			long firstTime = calendar.getTimeInMillis();

			// Repeat once a day
			am.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, INTERVAL,
					pIntent);
		} else {
			am.cancel(pIntent);
			// Cancelling the PendingIntent itself is what makes isServiceAlarmOn return false
			// afterwards. Cancelling only the alarm would leave the PendingIntent registered.
			pIntent.cancel();
		}
	}

	public static boolean isServiceAlarmOn(Context context) {
		Intent intent = new Intent(context, AlarmService.class);
		intent.setAction(ACTION_DINNER);
		// FLAG_NO_CREATE returns null instead of creating a PendingIntent, so a non-null result
		// means one made by setServiceAlarm still exists.
		PendingIntent pIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_NO_CREATE);

		return pIntent != null;
	}
}
