package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/**
 * 设备与应用的请求参数，连接时由Context生成
 */
public class ConnectParams {
	public static String dvid;// 设备id
	private static String clientPackage;// 接入应用的包名
	private static String urlParams;

	static void init(Context context, String appCode) {
		clientPackage = context.getPackageName();
		dvid = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		int versionCode = 0;
		try {
			versionCode = context.getPackageManager().getPackageInfo(
					clientPackage, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		urlParams = SdkConstants.QM_APP_ID_NAME + "=" + Uri.encode(appCode)
				+ "&" + SdkConstants.QM_ANDROID_ID + "=" + Uri.encode(dvid)
				+ "&" + SdkConstants.QM_DEVICE_ID_NAME + "=" + Uri.encode(dvid)
				+ "&" + SdkConstants.QM_BANNERAPP_PACKAGE_NAME + "=" + Uri.encode(clientPackage)
				+ "&" + SdkConstants.QM_APP_VERSION_NAME + "=" + versionCode
				+ "&" + SdkConstants.QM_CONNECT_LIBRARY_VERSION_NAME + "=" + SdkConstants.QM_LIBRARY_VERSION_NUMBER
				+ "&" + SdkConstants.QM_PLATFORM + "=" + SdkConstants.QM_DEVICE_PLATFORM_TYPE
				+ "&" + SdkConstants.QM_DEVICE_NAME + "=" + Uri.encode(Build.MODEL)
				+ "&" + SdkConstants.QM_DEVICE_OS_VERSION_NAME + "=" + Uri.encode(Build.VERSION.RELEASE)
				+ "&" + SdkConstants.QM_TIMESTAMP + "=" + System.currentTimeMillis() / 1000;
	}

	public static String getURLParams() {
		return urlParams;
	}

	public static String getClientPackage() {
		return clientPackage;
	}
}
