package com.valneno.sdkoffer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK入口：连接、横幅广告、插屏广告
 */
public class QuMiConnect {
	public static String myappkey = "";// 应用密钥，用于加密请求
	public static boolean popReady = false;// 插屏广告是否可以展示
	private static Context appContext;
	private static QuMiConnect instance;
	private static PopUpAdDialog popDialog;// 正在展示的插屏

	/**
	 * 连接，接入的应用调用一次
	 */
	public static QuMiConnect connectQuMi(Context context, String appCode, String appSecret) {
		appContext = context;
		myappkey = appSecret;
		ConnectParams.init(context, appCode);
		// 安装完成后启动横幅、插屏下载的应用
		IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
		packageFilter.addDataScheme("package");
		context.getApplicationContext().registerReceiver(new PackageAddedReceiver(context), packageFilter);
		instance = new QuMiConnect();
		new Thread(new Runnable() {
			public void run() {
				getPopUpAds();
			}
		}).start();
		return instance;
	}

	public static QuMiConnect getQumiConnectInstance() {
		return instance;
	}

	public static String getcookie(String prefsName, String key) {
		return new PrefStore(appContext, prefsName).getValue(key);
	}

	public static void savecookie(String prefsName, String key, String value) {
		new PrefStore(appContext, prefsName).putValue(key, value);
	}

	/**
	 * 获取插屏广告，先缓存图片，再保存广告列表
	 */
	private static void getPopUpAds() {
		String result = UrlConnector.connectToURL(SdkConstants.QM_POP_SERVICE_URL
				+ SdkConstants.QM_GET_INT_PATH, ConnectParams.getURLParams());
		if (result == null) {
			DebugLogger.i("qumi", "插屏广告获取失败");
			return;
		}
		try {
			JSONObject obj = new JSONObject(result);
			if (obj.getString("state").equalsIgnoreCase("success")) {
				JSONArray popArray = obj.getJSONArray("data");
				for (int i = 0; i < popArray.length(); i++) {
					AdUtils.downimg(appContext, popArray.getJSONObject(i).getString("picture_url"));
				}
				new PrefStore(appContext, "qupoptuarray").putValue("previousarr", popArray.toString());
			}
		} catch (JSONException e) {
			DebugLogger.i("qumi", "插屏广告json错误");
		}
	}

	/**
	 * 展示插屏广告
	 */
	public static void showPopUp(Context context) {
		popDialog = new PopUpAdDialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		if (popReady) {
			popDialog.show();
		}
	}

	public static void canceldialog() {
		if (popDialog != null) {
			popDialog.dismiss();
		}
	}

	/**
	 * 获取横幅广告，图片加载后交给DisplayAdNotifier，并发送展示通知
	 */
	public void getDisplayAd(final DisplayAdNotifier notifier) {
		new Thread(new Runnable() {
			public void run() {
				String params = ConnectParams.getURLParams();
				String result = UrlConnector.connectToURL(SdkConstants.QM_BANNER_SERVICE_URL
						+ SdkConstants.QM_GET_AD_URL_PATH, params);
				try {
					if (result == null) {
						notifier.getDisplayAdResponseFailed("连不上服务器");
						return;
					}
					JSONObject ad = new JSONObject(result).getJSONArray("data").getJSONObject(0);
					final String adId = ad.getString("ad_id");
					final String trackId = ad.getString("track_id");
					final String appName = ad.getString("app_name");
					final String packageName = ad.getString("package_name");
					final String targetUrl = ad.getString("target_url");
					final int clickEvent = ad.getInt("click_event");
					InputStream is = new URL(ad.getString("picture_url")).openStream();
					Bitmap bitmap = BitmapFactory.decodeStream(is);
					is.close();

					ImageView adImage = new ImageView(appContext);
					adImage.setImageBitmap(bitmap);
					adImage.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth(), bitmap.getHeight()));
					adImage.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							onBannerClicked(v.getContext(), adId, trackId, appName,
									packageName, targetUrl, clickEvent);
						}
					});
					notifier.getDisplayAdResponse(adImage);
					UrlConnector.connectToURL(SdkConstants.QM_BANNER_SERVICE_URL
							+ SdkConstants.QM_DISP_AD_ANNOUNCE_PATH, params + "&ad_id=" + adId
							+ "&track_id=" + trackId + "&from=banner" + "&");
				} catch (JSONException e) {
					notifier.getDisplayAdResponseFailed("没有广告");
				} catch (IOException e) {
					notifier.getDisplayAdResponseFailed("广告图片加载失败");
				}
			}
		}).start();
	}

	private void onBannerClicked(Context context, final String adId, final String trackId,
			String appName, String packageName, String targetUrl, int clickEvent) {
		// 下载类广告且应用未安装时需要下载
		final boolean download = clickEvent == 2 && !AdUtils.checkWhetherExists(context, packageName);
		new Thread(new Runnable() {
			public void run() {
				UrlConnector.connectToURL(SdkConstants.QM_BANNER_SERVICE_URL
						+ SdkConstants.QM_CLICK_AD_ANNOUNCE_PATH, ConnectParams.getURLParams()
						+ "&ad_id=" + adId + "&track_id=" + trackId + "&from=banner" + "&");
				if (download) {
					new AdUtils().announceDownStarted(adId, trackId);
				}
			}
		}).start();
		if (download) {
			new ApkDownloader(context, targetUrl, Integer.valueOf(adId), appName,
					packageName, trackId).start();
		} else if (clickEvent == 2) {
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(launchIntent);
		} else if (clickEvent == 1) {
			Intent intent = new Intent(context, QuMiActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(QumiApiConstants.INCLUDE_URL, targetUrl);
			context.startActivity(intent);
		}
	}
}
