// Stand-in for the device SDK's BLCloudAC entry point: the app only fetches the instance.
package com.broadlink.blcloudac;

public class BLCloudAC {

	private static BLCloudAC sInstance;

	private BLCloudAC() {
	}

	public static synchronized BLCloudAC getInstance() {
		if (sInstance == null) {
			sInstance = new BLCloudAC();
		}
		return sInstance;
	}
}
