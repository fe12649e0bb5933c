/*
 * Builds an interstitial ad dialog from an ad list kept in preferences, shows one ad picture with
 * a close button that appears later, and acts on taps. The theme constructor reads the stored JSON
 * array and the count of ads already shown, then picks the ad to show. It schedules downloads of
 * the next two pictures and loads the chosen picture from the local image folder. It sets
 * QuMiConnect.popReady to say whether the dialog has content. A tap either opens a web page in
 * QuMiActivity or launches, installs or downloads an app, and background threads send display,
 * click and activation reports to the stats server.
 */
package com.valneno.sdkoffer;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PopUpAdDialog extends Dialog {
	private Notification notification;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	/**
	 * Folder name added to the external storage root, or to the app files directory when no media
	 * is mounted; each image is stored under it, named by the last segment of its URL.
	 */
	private static String TEMP_STORAGE_PATH_DIR ="/qumi/";
	/**
	 * Path of the last image looked up, rewritten by getCachedBitmap and getbitmap on every call;
	 * for a URL ending in "/img/ad7.png" it becomes "/qumi/ad7.png".
	 */
	private String TEMP_STORAGE_PATH_FILE = null;
	private ImageView closeImage;
	private Context mcontext;
	/**
	 * Storage root chosen in the theme constructor; openApk looks for the downloaded package at
	 * this root plus the app name plus ".apk".
	 */
	private String filesavepath="";
	/**
	 * Shared query parameters from ConnectParams, refreshed by the theme constructor and put in
	 * front of every stats request; the field is static, so the value set by the most recent
	 * dialog is used by all of them.
	 */
	public static String popUpAdURLParams=null;

	/**
	 * Built without a Looper argument, so it posts to the thread that creates the dialog; no
	 * message codes are handled, and it is only used to bring showCloseRunnable back from the
	 * timer thread.
	 */
	private Handler popHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

			}

		}
	};
	/**
	 * Shows the close button; a timer posts it a second after the content is set, so at first the
	 * ad appears with no close control.
	 */
	final Runnable showCloseRunnable = new Runnable() {
		public void run() {
			if (closeImage != null) {
				closeImage.setVisibility(View.VISIBLE);
			}
		}

	};

	public PopUpAdDialog(Context context, boolean cancelable,
			OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

	}

	/**
	 * Builds a plain layout: the picture is centred and a star icon is pinned to its top-right
	 * corner by alignment rules that use the picture's id; popReady is not touched here.
	 */
	public PopUpAdDialog(Context context) {
		super(context);
		mcontext = context;
		String imgUrl = null;
		final ImageView adImage = new ImageView(getContext());

		Bitmap bitmapImage = getbitmap(imgUrl);
		adImage.setImageBitmap(bitmapImage);
		// The fixed id lets the close icon's ALIGN_TOP and ALIGN_RIGHT rules refer to the picture.
		adImage.setId(1789535533);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		RelativeLayout.LayoutParams closeImageParams = new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) params);
		RelativeLayout.LayoutParams adImageParams = new RelativeLayout.LayoutParams(
				(ViewGroup.MarginLayoutParams) params);
		adImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		closeImageParams.addRule(RelativeLayout.ALIGN_TOP, adImage.getId());
		closeImageParams.addRule(RelativeLayout.ALIGN_RIGHT, adImage.getId());
		ImageView closeImage = new ImageView(getContext());
		closeImage.setImageResource(android.R.drawable.btn_star_big_on);

		RelativeLayout dialogView = new RelativeLayout(getContext());
		dialogView.addView(adImage, adImageParams);
		dialogView.addView(closeImage, closeImageParams);
		setContentView(dialogView);

		getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Main constructor; popReady ends true only when the full layout is built, and it stays false
	 * when no array is stored, the JSON is bad, or the picture is not yet cached.
	 */
	public PopUpAdDialog(Context context, int theme) {
		super(context, theme);
		mcontext = context;

		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		pendingIntent = PendingIntent.getActivity(mcontext, 0, intent, 0);
		notificationManager = (NotificationManager) mcontext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		popUpAdURLParams= ConnectParams.getURLParams();

		final ImageView adImage;

		int toshownum = 0;
		final String nextImageUrl;
		final String thirdimgUrl;
		final String imageUrlCopy;
		
		String imgUrl = null;
		// "previousarr" holds the JSON array of ads; "previous" in the second store counts ads
		// shown so far and is moved forward after each display.
		String tempStr = new PrefStore(mcontext, "qupoptuarray")
				.getValue("previousarr");
		PrefStore prefStore1 = new PrefStore(mcontext, "qupoptu");
		int previousshowsum = prefStore1.getInt("previous");

		JSONObject jsonObjPos = null;
		// Same storage root rule as the image helpers: external storage when mounted, otherwise
		// internal files.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			filesavepath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			filesavepath = mcontext.getFilesDir().getPath();// 获取内部存储路径
		}
		if (tempStr != null) {
			try {
				final JSONArray jsonArray = new JSONArray(tempStr);// 初始化popuparray

				// Wraps the counter once: with 5 ads and a counter of 7, the start position
				// becomes 2.
				if (previousshowsum >= jsonArray.length()) {// 如果已展现条数比总条数还多
					previousshowsum = previousshowsum - jsonArray.length();
				}

				// getPopToShowNum picks the index from the start position; the next two indices
				// are searched from one past each earlier result, so a result of -1 makes the next
				// search start from 0.
				toshownum = AdUtils.getPopToShowNum(mcontext, jsonArray,
						previousshowsum);// 、取得要展示的条数
				// 预先下载后两条广告的图片
				int nexttoshownum = AdUtils.getPopToShowNum(mcontext, jsonArray,
						toshownum + 1);
				int thirdtoshownum = AdUtils.getPopToShowNum(mcontext, jsonArray,
						nexttoshownum + 1);
				// JSONArray.get throws JSONException on an index out of range, including -1, so
				// such an index lands in the catch below and construction stops.
				nextImageUrl=((JSONObject) (jsonArray.get(nexttoshownum)))
						.getString("picture_url");
				thirdimgUrl=((JSONObject) (jsonArray.get(thirdtoshownum)))
						.getString("picture_url");
				// Each Timer runs one task, fetching the next picture after 1000 ms and the third
				// after 2000 ms, so later dialogs can find them in the folder.
				Timer downnextimg=new Timer();
				downnextimg.schedule(new TimerTask() {
					
					@Override
					public void run() {
						AdUtils.downimg(mcontext, nextImageUrl);
					}
				}, 1000);
				Timer downthirdimg=new Timer();
				downthirdimg.schedule(new TimerTask() {
					
					@Override
					public void run() {
						AdUtils.downimg(mcontext, thirdimgUrl);
					}
				}, 2000);
				
				// When no index was found, the ad at the start position itself is shown.
				if (toshownum == -1) {
					toshownum = previousshowsum;
				}
				jsonObjPos = (JSONObject) jsonArray.get(toshownum);

				imgUrl = jsonObjPos.getString("picture_url");

			} catch (JSONException e) {

				e.printStackTrace();
				// Any missing key or bad index in the array ends construction here, with no
				// content view set.
				QuMiConnect.popReady = false;// 没有可展示的广告
				return;
			}

			adImage = new ImageView(getContext());
			// Reads only the local copy; on a miss popReady goes false and the picture is fetched
			// a second later, so a later dialog can show it while this one gets no layout.
			Bitmap bitmapImage = getCachedBitmap(imgUrl);
			imageUrlCopy=imgUrl;
			if (bitmapImage == null) {
				QuMiConnect.popReady = false;
				Timer downloadagainimg=new Timer();
				downloadagainimg.schedule(new TimerTask() {
					
					@Override
					public void run() {
						AdUtils.downimg(mcontext, imageUrlCopy);
						
					}
				}, 1000);
				
			}
			adImage.setImageBitmap(bitmapImage);
			// Same fixed id as in the plain constructor, used by the close button's alignment
			// rules.
			adImage.setId(1789535533);
			// 单击事件、
			String clickUrl = "";
			String appName = "";
			String adId = "";
			int clickEvent = 0;
			String trackIdValue = "";
			String packageName = "";
			
			// A missing key stops the reads at that point, leaving later fields as empty strings
			// or 0, and the per-package "pop" and "popt" ids are stored only when every key is
			// present; click_event 0 means a tap only logs.
			try {
				
				clickUrl = jsonObjPos.getString("target_url");
				appName = jsonObjPos.getString("app_name");
				adId = jsonObjPos.getString("ad_id");
				jsonObjPos.getInt("layout_format");
				clickEvent = jsonObjPos.getInt("click_event");
				trackIdValue = jsonObjPos.getString("track_id");
				packageName = jsonObjPos.getString("package_name");
				PrefStore popIds = new PrefStore(mcontext, "qmppid");
				popIds.putValue("pop" + packageName, adId);
				popIds.putValue("popt" + packageName, trackIdValue);
			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			// Final copies so the click listener and its helpers can capture them.
			final String advertiseId = adId;
			final String trackId = trackIdValue;
			final String adClickURLt = clickUrl;
			final String appNamet = appName;
			final int adType = clickEvent;
			final String mPackageName = packageName;
			
			adImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// click_event 2 handles an app ad and 1 a web page; any other value only
					// writes a log line.
					if (adType==2) {
						onAdClicked(advertiseId, trackId);
						 // If the app is installed, it is launched, activation is reported in the
						 // background, and when the server returns anything the time is saved
						 // under "acts" + package + "acttime"; then the dialog closes.
						 if (AdUtils.checkWhetherExists(mcontext,
									mPackageName)) {
								runApp(mPackageName);
								new Thread(new Runnable() {
									public void run() {
									String activeRet = UrlConnector.connectToURL(
											"http://ads.example/api/sdk/intercut/stat/actived?",
											popUpAdURLParams + "&ad_id="
													+ advertiseId + "&track_id="
													+ trackId + "&from=intercut" + "&");

									if (activeRet != null) {
										PrefStore bannerPrefs = new PrefStore(
												mcontext,"qumibanneractan");
										bannerPrefs.putLong("acts"+mPackageName+"acttime", System.currentTimeMillis());
									}}
								}).start();
								QuMiConnect.canceldialog();
							} else {// 如果没有安装过
								// The app is downloaded again unless both the app file exists and
								// a "pop" + package key is found in the "qumipopid" store;
								// otherwise the existing file goes to the installer.
								boolean httpDownLoadFlg = true;
								PrefStore mStore = new PrefStore(mcontext,
										"qumipAppStats");
								long aLong = mStore
										.getLong(mPackageName + "pdStart");
								// downFile writes "pdStart" when a download begins; a new one is
								// allowed only after more than 60 000 ms, so a tap 30 seconds
								// after a start shows the no-repeat toast.
								boolean downLoadTimeout = (System
								 .currentTimeMillis() - aLong) > 60 * 1000;
								if (AdUtils.fileexist(mcontext,
										appNamet)) {// 如果文件存在：
									PrefStore mBannerCache = new PrefStore(
											mcontext, "qumipopid");
									String apkidret = mBannerCache
											.getValue("pop" + mPackageName);
									if (apkidret != null) {// 如果KEY值存在
										httpDownLoadFlg = false;
									} else {// KEY值不存在
										httpDownLoadFlg = true;
									}

								} else {// 如果文件不存在
									httpDownLoadFlg = true;
								}

							if (httpDownLoadFlg) {// 如果需要重新下载
								if (downLoadTimeout) {// 下载超过1分钟可以重新下载
									AdUtils.showToast(mcontext, "应用开始下载");
									downFromUrl(adClickURLt, appNamet, advertiseId, trackId,mPackageName);
								QuMiConnect.canceldialog();
								} else {
									AdUtils.showToast(mcontext, "不需要重复下载");
								}

							} else {// 如果不需要重新下载
								openApk(appNamet, advertiseId, mPackageName,trackId);
							}
						}

					} else if (adType==1) {
						{
							onAdClicked(advertiseId, trackId);
								jumpToUrl(adClickURLt, appNamet, advertiseId, trackId);
							
						}

					} else {
						DebugLogger.i("广告类型", "非跳转非打开网页");
					}
				
				}

				
				// Opens the target URL in QuMiActivity under the extra "includeUrl"; the new-task
				// flag lets the start work from a context that is not an activity; a null URL does
				// nothing.
				private void jumpToUrl(String adClickURLt, String appNamet,
						String advertiseId, String trackId) {
					if (adClickURLt != null) {
						// 跳转
						Intent intent = new Intent(getContext(),
								QuMiActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("includeUrl", adClickURLt);
						getContext().startActivity(intent);
					}

					
				}

				// Sends the click report on its own thread and ignores the reply; the query is the
				// shared parameters plus ad_id, track_id and from=intercut, with a trailing "&".
				private void onAdClicked(final String advertiseId,
						final String trackId) {
					new Thread(new Runnable() {

					@Override
					public void run() {
						UrlConnector.connectToURL("http://ads.example/api/sdk/intercut/stat/clicked?",
								popUpAdURLParams + "&ad_id=" + advertiseId
										+ "&track_id=" + trackId + "&from=intercut"
										+ "&");

					}
				}).start();
					
				}
			});

			// 以下代码是设计对话框尺寸的：
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			// Takes the shorter screen side as the width so the size does not depend on
			// orientation; 1920x1080 gives a width of 1080.
			DisplayMetrics dm = mcontext.getResources().getDisplayMetrics();

			int width = dm.widthPixels;
			int height = dm.heightPixels;
			if (width > height) {
				int temp = height;
				height = width;
				width = temp;
			}
			RelativeLayout.LayoutParams closeImageParams;
			if (bitmapImage == null) {
				QuMiConnect.popReady = false;
			} else {

				// The picture gets 4/5 of the width, or 7/10 above 690 px, keeping its aspect
				// ratio; for width 720 and a 600x400 bitmap: 504 wide and 400*720/600*7/10 = 336
				// high.
				if (bitmapImage.getHeight() >= bitmapImage.getWidth()) {
					params = new RelativeLayout.LayoutParams(4 * width / 5,
							bitmapImage.getHeight() * width
									/ bitmapImage.getWidth() * 4 / 5);
					if (width > 690) {
						params = new RelativeLayout.LayoutParams(7 * width / 10,
								bitmapImage.getHeight() * width
										/ bitmapImage.getWidth() * 7 / 10);
					}

				} else {
					params = new RelativeLayout.LayoutParams(4 * width / 5,
							bitmapImage.getHeight() * width
									/ bitmapImage.getWidth() * 4 / 5);
					if (width > 690) {
						params = new RelativeLayout.LayoutParams(7 * width / 10,
								bitmapImage.getHeight() * width
										/ bitmapImage.getWidth() * 7 / 10);
					}
				}
				RelativeLayout.LayoutParams adImageParams = new RelativeLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) params);
				adImageParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				RelativeLayout.LayoutParams params0 = new RelativeLayout.LayoutParams(
						50, 50);
				closeImageParams = new RelativeLayout.LayoutParams(
						(ViewGroup.MarginLayoutParams) params0);
				// Close button size: 30 px below a width of 350, 45 px below 500, otherwise
				// width/12, so 1080 gives 90.
				if (width < 350) {
					closeImageParams = new RelativeLayout.LayoutParams(
							30, 30);
				} else {
					if (width < 500) {
						closeImageParams = new RelativeLayout.LayoutParams(
								45, 45);
					} else {
						int sizetemp = width / 12;
						closeImageParams = new RelativeLayout.LayoutParams(
								sizetemp, sizetemp);
					}
				}

				closeImageParams.addRule(RelativeLayout.ALIGN_TOP, adImage.getId());
				closeImageParams.addRule(RelativeLayout.ALIGN_RIGHT, adImage.getId());
				// Sets the field that showCloseRunnable reads; the default offline icon is
				// replaced when the cookie names an image found in the "/qumi/" folder.
				closeImage = new ImageView(getContext());
				closeImage.setImageResource(android.R.drawable.presence_offline);
				// getlocalbitmap returns null when no such file exists, so the default icon stays.
				String mypicname = QuMiConnect.getcookie("qumicook",
						"cpqmnamecook");
				String mfilepath = "";
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					mfilepath = Environment.getExternalStorageDirectory()
							.getAbsolutePath()+"/qumi/" + mypicname;

				} else {
					String filepath = context.getFilesDir().getPath();// 获取内部存储路径
					mfilepath = filepath + "/qumi/" +mypicname;
				}
				Bitmap mybitmap = getlocalbitmap(mfilepath);
				if (mybitmap != null) {
					closeImage.setImageBitmap(mybitmap);
				}

				closeImage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						QuMiConnect.canceldialog();

					}
				});

				RelativeLayout dialogView = new RelativeLayout(getContext());
				dialogView.addView(adImage, adImageParams);
				dialogView.addView(closeImage, closeImageParams);
				// Hidden until the timer below posts showCloseRunnable.
				closeImage.setVisibility(View.GONE);

				// 关闭按钮延迟一秒显示
				Timer submittimer = new Timer();
				TimerTask task = new TimerTask() {
					public void run() {

						popHandler.post(showCloseRunnable);

					}
				};
				submittimer.schedule(task, 1000);

				setContentView(dialogView);
				// The display is counted only once the content is set; the counter is saved as
				// index + 1, so after showing index 3 the next dialog starts from 4.
				reportDisplayed(advertiseId,trackId);
				prefStore1.putInt("previous", toshownum + 1);

				getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				// The only place the main constructor sets popReady to true.
				QuMiConnect.popReady = true;
			}
		

		} else {
			QuMiConnect.popReady = false;
		}
	}

	/**
	 * Starts the package's launch activity in a new task; the click handler checks that the
	 * package is installed before calling this.
	 */
	protected void runApp(String target_package_name) {
		Intent launchIntent=mcontext.getPackageManager().getLaunchIntentForPackage(target_package_name);
		launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mcontext.startActivity(launchIntent);
		
	}

	/**
	 * Opens the system installer on filesavepath/appName.apk; if the package is already installed
	 * right after, the install is reported at once, otherwise AppActivationTracker runs after 10 s
	 * and then every 20 s and is given its own Timer.
	 */
	protected void openApk(String appNamet, final String advertiseId,
			final String mPackageNamet, final String trackIdt) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(new File(filesavepath
				+ File.separator + appNamet + ".apk")), type);

		mcontext.startActivity(intent);
		if (AdUtils.checkWhetherExists(mcontext,
				mPackageNamet)) {
			AdUtils.announceInstalledpop(advertiseId,trackIdt);
		} else {// 如果没有安装过：
			Timer trackerTimer = new Timer();
			trackerTimer.schedule(new AppActivationTracker(mcontext,
					appNamet, advertiseId, trackIdt, trackerTimer,mPackageNamet), 10000,
					20 * 1000);
		}

	}

    /**
     * Looks only at local storage: turns the URL's last segment into a "/qumi/" path, creates the
     * folder if the file is missing, and decodes an existing file; any exception, including a bad
     * or null URL, returns null.
     */
    private Bitmap getCachedBitmap(String imgUrl) {
		Bitmap bitmap = null;
		try {
			URL m_url = new URL(imgUrl);

			String[] strarr = m_url.toString().split("/");
			TEMP_STORAGE_PATH_FILE = TEMP_STORAGE_PATH_DIR
					+ strarr[strarr.length - 1];
			String mfilepath;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 判断是否挂载：
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ TEMP_STORAGE_PATH_FILE;

			} else {
				String filepath = mcontext.getFilesDir().getPath();// 获取内部存储路径
				mfilepath = filepath + TEMP_STORAGE_PATH_FILE;
			}
			File photos = new File(mfilepath);

			if (photos.exists()) {
				FileInputStream fips = new FileInputStream(photos);
				fips.available();
				fips.close();
			} else {
				File folder;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					folder = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ TEMP_STORAGE_PATH_DIR);
				} else {
					folder = new File(mcontext.getFilesDir().getPath(), "/qumi");
				}
				folder.mkdirs();
			}
			if (photos.exists()) {
				FileInputStream fips = new FileInputStream(photos);
				bitmap = BitmapFactory.decodeStream(fips);
				fips.close();

			} else {
				
			}

		} catch (Exception e) {
		}
		return bitmap;
	}
	/**
	 * Sends the display report on its own thread; a null or empty reply ends the thread, and the
	 * reply's "state" field is read while JSON errors are ignored.
	 */
	private void reportDisplayed(final String advertiseId,final String trackId) {

		new Thread(new Runnable() {

			@Override
			public void run() {
				String pubHttpResult = UrlConnector.connectToURL(
						"http://ads.example/api/sdk/intercut/stat/displayed?", popUpAdURLParams + "&ad_id=" + advertiseId
								+"&track_id="+trackId+"&from=intercut"
								+ "&");

				if (pubHttpResult == null || pubHttpResult.length() == 0) {
					return;
				}
				try {
					JSONObject returnObj = new JSONObject(pubHttpResult);
					String state = returnObj.getString("state");
					if (state.equalsIgnoreCase("success")) {
						

					}
				} catch (JSONException e) {
				}
			}
		}).start();

	}

	/**
	 * Passes on only a non-null URL; downFile takes its arguments in a different order: URL,
	 * package, ad id, app name, track id.
	 */
	protected void downFromUrl(String adClickURLt, String app_name,
			 String advertiseId, final String trackId, String targetPackageNamet) {
		
		if (adClickURLt != null) {

			downFile(adClickURLt, targetPackageNamet, advertiseId, app_name,trackId);
			

		}
	}
	/**
	 * The ad id must be a numeric string: it is used as the notification id and passed to
	 * PopUpApkDownloader, and Integer.valueOf throws NumberFormatException before anything starts
	 * when it is not a number.
	 */
	private void downFile(final String url, final String mPackageName,
			final String madvertiseId, final String appNamedd,
			final String mtrackId) {
		PrefStore aStore = new PrefStore(mcontext, "qumipAppStats");
		// Start time read by the click handler's 60-second rule for repeat downloads.
		aStore.putLong(mPackageName + "pdStart", System.currentTimeMillis());
		notification.setLatestEventInfo(mcontext, "准备下载",
				 "接收数据中,即将下载" + appNamedd, pendingIntent);
		notificationManager.notify(Integer.valueOf(madvertiseId), notification);

		PopUpApkDownloader downloader = new PopUpApkDownloader(mcontext, url, Integer
				.valueOf(madvertiseId), appNamedd, mPackageName,mtrackId);

		downloader.start();
	
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Decodes a picture from a file path; a missing file returns null, and AdUtils.closeStreams
	 * gets the stream even when it was never opened.
	 */
	private Bitmap getlocalbitmap(String mfilepath) {
		Bitmap bitmap = null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(mfilepath);
			bitmap = BitmapFactory.decodeStream(fis);

		} catch (FileNotFoundException e) {
		} finally {
			AdUtils.closeStreams(fis, null);
		}
		return bitmap;
	}

	/**
	 * Fetches a picture with a local cache: connects, derives the "/qumi/" path, downloads and
	 * saves it as PNG only when no file exists, then decodes from the file; on any exception it
	 * returns whatever bitmap was set so far, possibly null.
	 */
	private Bitmap getbitmap(String imgUrl) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(imgUrl)
					.openConnection();
			// Connect timeout of 3 * 2000 = 6000 ms; no read timeout is set.
			conn.setConnectTimeout(3 * 2000);
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			URL m_url = new URL(imgUrl);

			String[] strarr = m_url.toString().split("/");
			TEMP_STORAGE_PATH_FILE = TEMP_STORAGE_PATH_DIR
					+ strarr[strarr.length - 1];

			long size = conn.getContentLength();

			String mfilepath;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {// 判断是否挂载：
				mfilepath = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ TEMP_STORAGE_PATH_FILE;

			} else {
				String filepath = mcontext.getFilesDir().getPath();// 获取内部存储路径
				mfilepath = filepath + TEMP_STORAGE_PATH_FILE;
			}
			File photos = new File(mfilepath);
			boolean isneeddown = true;

			// An existing file is kept whether or not its size matches Content-Length.
			if (photos.exists()) {
				FileInputStream fips = new FileInputStream(photos);
				long tvsize = fips.available();
				fips.close();
				if (tvsize == size) {
					isneeddown = false;
				} else {
					isneeddown = false;
				}
			} else {
				File folder;
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					folder = new File(Environment.getExternalStorageDirectory()
							.getAbsolutePath()
							+ TEMP_STORAGE_PATH_DIR);
				} else {
					folder = new File(mcontext.getFilesDir().getPath(), "/qumi");
				}
				folder.mkdirs();
			}
			if (isneeddown) {

				// The decoded picture is encoded as PNG at quality 100 into memory and then copied
				// to the file.
				bitmap = BitmapFactory.decodeStream(is);
				photos.createNewFile();
				FileOutputStream fileOut = new FileOutputStream(photos);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
				byte[] ysArrCompress = baos.toByteArray();
				ByteArrayInputStream bs = new ByteArrayInputStream(
						ysArrCompress);
				// The buffer is sized to the whole PNG, so the loop usually writes it in one pass.
				byte[] ysArr = new byte[bs.available()];
				int len = 0;
				while ((len = bs.read(ysArr)) != -1) {
					fileOut.write(ysArr, 0, len);
				}
				if (bs != null) {
					bs.close();
				}
				if (fileOut != null) {
					fileOut.close();
				}
			}
			// Reads from disk again, so cached and newly saved pictures are both decoded from the
			// same file.
			if (photos.exists()) {
				FileInputStream fips = new FileInputStream(photos);
				bitmap = BitmapFactory.decodeStream(fips);
				fips.close();
			} else {
				bitmap = BitmapFactory.decodeStream(is);
			}
			conn.disconnect();
			is.close();
		} catch (Exception e) {
		} finally {
			AdUtils.closeStreams(is, null);
		}
		return bitmap;
	}
}
