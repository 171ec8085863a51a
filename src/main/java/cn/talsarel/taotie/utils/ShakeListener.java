package cn.talsarel.taotie.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;

/**
 * 摇一摇监听(加速度传感器)
 */
public class ShakeListener implements SensorEventListener {

	/**
	 * 加速度超过重力加速度的倍数时视为摇动
	 */
	private static final float SHAKE_THRESHOLD_GRAVITY = 2.0f;
	/**
	 * 两次摇动之间的最短间隔(毫秒)
	 */
	private static final long SHAKE_INTERVAL = 1500;

	public interface OnShakeListener {
		void onShaked();
	}

	private SensorManager mSensorManager;
	private OnShakeListener mOnShakeListener;
	private Handler mHandler = new Handler(Looper.getMainLooper());
	private long mLastShakeTime;

	public ShakeListener(Context context) {
		mSensorManager = (SensorManager) context
				.getSystemService(Context.SENSOR_SERVICE);
	}

	public void setOnShakeListener(OnShakeListener listener) {
		mOnShakeListener = listener;
	}

	public void start() {
		Sensor sensor = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this, sensor,
				SensorManager.SENSOR_DELAY_GAME);
	}

	public void stop() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		if (gForce < SHAKE_THRESHOLD_GRAVITY) {
			return;
		}
		long now = System.currentTimeMillis();
		if (now - mLastShakeTime < SHAKE_INTERVAL) {
			return;
		}
		mLastShakeTime = now;
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				if (mOnShakeListener != null) {
					mOnShakeListener.onShaked();
				}
			}
		});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
