/*
 * Hosts an offer-wall page in a WebView and carries out the download, install and activation steps
 * that the page asks for. Page script calls dispatch through the "wallboard" interface.
 * DownLoadThread fetches APKs, and InstallApkCheck polling or PackageReceiver on PACKAGE_ADDED
 * notices installs. A scan of recent tasks decides whether the new app has run. Each step is
 * reported to a stat endpoint, and awarded points go to qumiNotifier and to the page. Progress is
 * kept in PrefStore files keyed by app name, package name or ad id, and timer and network threads
 * reach the UI only through handlers.
 */
package com.valneno.sdkoffer;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuMiActivity extends Activity {

	private String pageUrl = null;
	private ProgressBar progressBar;

	/**
	 * Back-key state read by onKeyDown. With 1 the next back press finishes the activity. The
	 * value 2 is set when a page finishes loading, and 0 (the start value) or 2 step the WebView
	 * back.
	 */
	private int backMode = 0;

	private String clientPackage = "";

	/**
	 * Static so the inner tasks and the receiver can reach the live page. It is null before
	 * onCreate builds it, in the failed-connect layout and after onDestroy, so every page update
	 * checks it for null first.
	 */
	static WebView sharedWebView = null;

	/**
	 * Query string from the URL_PARAMS extra, appended to the wallboard address when no includeUrl
	 * is given.
	 */
	private String urlParams = "";

	final String TAPJOY_OFFERS = "QMOffers";

	/**
	 * True when the activity was opened with an includeUrl; then following an outside link also
	 * finishes the activity.
	 */
	private boolean includeMode;
	final String LUYI = "devqmofferswebview";

	/**
	 * 消息通知
	 */
	private NotificationManager notificationManager;
	private Notification notification;
	private PendingIntent pendingIntent;
	private PackageReceiver packageReceiver;

	/**
	 * Polls with ActiveCheckTask after an install broadcast when the new app is not yet running.
	 * Each activation sender cancels it after its request returns.
	 */
	Timer activationTimer;
	/**
	 * Timer created in DownLoadThread.down that drives InstallApkCheck until the install report is
	 * settled.
	 */
	Timer installTimer;
	
	/**
	 * Created during construction on the main thread, so runnables posted to it (update prompt,
	 * toasts) run on the UI thread.
	 */
	Handler mainHandler = new Handler();

	Handler auxHandler = new Handler();

	private QuMiNotifier qumiNotifier;
	
	/**
	 * Base folder for APK files: the external storage root when mounted, else the app's files
	 * directory. It is used to open or delete the private copy of an APK.
	 */
	private String fspath = "";

	/**
	 * Connect query string from ConnectParams. Every stat request starts from it and appends
	 * ad_id, track_id and other pairs.
	 */
	private String oconnectURLParams;
	
	/**
	 * False for includeUrl pages, which then get neither the JavaScript bridge nor the update
	 * check.
	 */
	private boolean useUrlParams = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate, and includeUrl takes priority over URL_PARAMS
		// when both are present.
		Bundle extras = getIntent().getExtras();

		String self = "http://offerwall.example/api/sdk/wallboard?";

		if (extras != null) {

			if (extras.getString("includeUrl") != null) {
				includeMode = true;
				pageUrl = extras.getString("includeUrl");
				useUrlParams = false;
			} else {
				includeMode = false;
				useUrlParams = true;
				urlParams = extras.getString("URL_PARAMS");
				pageUrl = self + urlParams;
			}
		} else {
			DebugLogger.e(TAPJOY_OFFERS,
					"qumi offers data initialization fail.");
		}

		// Spaces become %20 so loadUrl gets a valid address; for example "a b" becomes "a%20b".
		// pageUrl must have been set by one of the branches above before this line.
		pageUrl = pageUrl.replaceAll(" ", "%20");

		clientPackage = ConnectParams.getClientPackage();

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, which both branches below call.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// 接消息
		packageReceiver = new PackageReceiver();
		// Listens for newly added packages for as long as the activity lives. The package scheme
		// is needed because the broadcast carries a package: URI as its data.
		IntentFilter packageFilter = new IntentFilter(
				"android.intent.action.PACKAGE_ADDED");
		packageFilter.addDataScheme("package");

		registerReceiver(packageReceiver, packageFilter);

		oconnectURLParams = ConnectParams.getURLParams();

		// Same mounted / not-mounted rule that DownLoadThread applies when it chooses where to
		// write the file.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			fspath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
		} else {
			fspath = this.getFilesDir().getPath();
		}

		// CONNECT_FLAG picks between the live page and a static failure message. The failure
		// layout sets backMode 1 so that a single back press leaves.
		if (QumiApiConstants.CONNECT_FLAG) {

			RelativeLayout container = new RelativeLayout(this);

			// A fresh WebView replaces the static reference each time the activity is created.
			sharedWebView = new WebView(this);
			sharedWebView.setWebViewClient(new QMWebViewClient());

			sharedWebView.setWebChromeClient(new WebChromeClient());
			sharedWebView.setVerticalScrollBarEnabled(false);
			WebSettings webSettings = sharedWebView.getSettings();
			// The page drives the whole flow through script, so JavaScript must be on for both the
			// bridge and the javascript: URLs loaded by updateWebViewHandler.
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NORMAL);

			// Large spinner centred over the page; onPageStarted shows it and brings it to the
			// front, and onPageFinished hides it.
			progressBar = new ProgressBar(this, null,
					android.R.attr.progressBarStyleLarge);
			progressBar.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			progressBarParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			progressBar.setLayoutParams(progressBarParams);

			container.addView(sharedWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			container.addView(progressBar);
			setContentView(container);

			// Only wallboard pages get the bridge and the notifier. qumiNotifier is read once here
			// from OfferWall and stays null otherwise, which makes every point callback skip.
			if (useUrlParams) {
				qumiNotifier = OfferWall.qumiNotifier;
				sharedWebView.addJavascriptInterface(
						new WallBoardJavaScriptInterface(),
						"wallboard");

				if (UpdateConfig.versionUpdate) { // 此处为true才检查升级
					PrefStore spversioncheck = new PrefStore(this,
							"qumiVerCheck");
					long updateAppCheckTime = spversioncheck
							.getLong("" + UpdateConfig.updateAppName);
					// 1000*60*60*24 is 86,400,000 ms. The prompt for updateAppName appears only
					// when more than a day has passed since the time stored under that name, which
					// the "remind later" button writes.
					if (System.currentTimeMillis() - updateAppCheckTime > 1000 * 60 * 60 * 24) {
						// The 5 s wait runs on its own thread, and the dialog is then built on the
						// main thread through mainHandler. Dialogs need the UI thread and this
						// activity's window.
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(5000);
									mainHandler.post(mUpdateApp);
								} catch (InterruptedException e) {
									// Restore the interrupted status
									Thread.currentThread().interrupt();
								}
							};
						}).start();
					}

				} else {
					DebugLogger.i("adview", "versionUpdate=false");
				}
			}

			sharedWebView.loadUrl(pageUrl);
		} else {
			// Without a connection only a message is shown; backMode 1 makes back close the
			// activity directly.
			backMode = 1;

			RelativeLayout layout = new RelativeLayout(this);
			TextView mTextView = new TextView(this);
			mTextView.setText("连接失败,请检查网络或返回重试");

			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textViewParams);
			layout.setBackgroundColor(Color.WHITE);

			setContentView(layout);
		}

		// One Notification object is shared by all downloads. Each update rewrites its text and
		// posts it again, using the download's ad id as the notification id.
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// Wraps an empty Intent with REORDER_TO_FRONT; this PendingIntent is attached to every
		// download notification.
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	// 检查更新线程
	final Runnable mUpdateApp = new Runnable() {
		// Posted by the daily update check. It reads the app name and URL from UpdateConfig when
		// it runs, not when it is posted.
		public void run() {
			downFromUrl(UpdateConfig.updateAppName, UpdateConfig.updateUrl);
		}
	};

	/**
	 * 检查更新
	 * 
	 * @param updateAppName
	 * @param updateUrl
	 */
	private void downFromUrl(final String updateAppName, final String updateUrl) {
		// Nothing is shown when no update URL is configured. The positive button downloads and
		// installs the APK. The negative button stores the current time, so the daily check in
		// onCreate waits another full day.
		if (updateUrl != null) {
			// 创建AlertDialog.Builder对象
			Dialog dialog = new AlertDialog.Builder(this)
					.setTitle("应用" + updateAppName + "有新版本")
					.setMessage("点确定更新:" + updateAppName + "!")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								private ProgressDialog pBar;

								public void onClick(DialogInterface dialog,
										int which) {
									pBar = new ProgressDialog(QuMiActivity.this);
									pBar.setTitle("正在下载");
									pBar.setMessage("请稍候...");
									pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
									// A button with a null Message only dismisses the dialog; the
									// download thread keeps running after the dialog is hidden.
									pBar.setButton("点击隐藏下载窗口", (Message) null);
									downFile(updateUrl);
								}

								private void downFile(final String url) {
									// show() runs on the UI thread inside the click handler, and
									// the worker thread below only cancels the dialog when it is
									// done.
									pBar.show();
									new Thread() {
										public void run() {
											HttpClient client = new DefaultHttpClient();
											HttpGet get = new HttpGet(url);
											HttpResponse response;
											InputStream is = null;
											FileOutputStream fileOutputStream = null;
											try {
												response = client.execute(get);
												// A status other than 200 throws
												// HttpResponseException, a subclass of
												// ClientProtocolException. It lands in the empty
												// catch below, so nothing is logged and installApk
												// is skipped.
												if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
													throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
												}
												HttpEntity entity = response
														.getEntity();
												entity.getContentLength();
												is = entity
														.getContent();
												if (is != null) {
													// Saves to the qumi folder on external storage. The
													// folder is created only when the target file is
													// missing.
													File file = new File(
															Environment
																	.getExternalStorageDirectory(),
															"/qumi/"
																	+ updateAppName
																	+ ".apk");
													if (!file.exists()) {
														File file_x = new File(
																Environment
																		.getExternalStorageDirectory(),
																"/qumi");
														file_x.mkdirs();
													}
													fileOutputStream = new FileOutputStream(
															file);
													byte[] buf = new byte[1024];
													int ch = -1;
													int count = 0;
													while ((ch = is.read(buf)) != -1) {
														fileOutputStream.write(
																buf, 0, ch);
														count += ch;
													}
												}
												// Closing before installApk makes sure the whole
												// file is on disk when the installer opens it.
												if (fileOutputStream != null) {
													fileOutputStream.flush();
													fileOutputStream.close();
												}
												// Reached only when the request and the copy
												// finished without an exception.
												installApk();
											} catch (ClientProtocolException e) {
											} catch (IOException e) {
												Log.e("下载出错", "下载出错");
											} finally {
												// The finally block closes the spinner on both
												// success and failure. closeStreams covers the case
												// where an exception skipped the close above.
												pBar.cancel(); // 关闭进度条
												AdUtils.closeStreams(is, fileOutputStream);
											}

										}
									}.start();
								}

								private void installApk() {
									// ACTION_VIEW with the package-archive MIME type hands the
									// file at the sdcard qumi path to the system installer.
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									intent.setDataAndType(
											Uri.fromFile(new File(
													"/sdcard/qumi/"
															+ updateAppName
															+ ".apk")),
											"application/vnd.android.package-archive");
									startActivity(intent);
								}

							}).setNegativeButton("稍后提醒",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Remind later: stores the current time under the app name in
									// qumiVerCheck, which resets the one-day gate.
									writeTimeCache(updateAppName);
								}

								private void writeTimeCache(String updateAppName) {
									PrefStore spversioncheck = new PrefStore(
											QuMiActivity.this, "qumiVerCheck");
									spversioncheck.putLong("" + updateAppName,
											System.currentTimeMillis());
								}
							}).create();
			dialog.show();
		}
	}

	/**
	 * Reports an install to the installed stat endpoint on the calling thread; down calls it from
	 * DownLoadThread. On a success state it stores adId+"anins" = "1" in qumiinsan so that later
	 * checks skip the report. If return_point is "true", it also passes point to qumiNotifier.
	 */
	private void announceInstalledT(int installPoint, String adId,
			String appName, String trackId) {
		try {
			String connectURLParams = oconnectURLParams;
			connectURLParams += "&";
			connectURLParams += "ad_id=";
			connectURLParams = connectURLParams + adId;
			// With a base of "k=v", adId 7 and trackId t, the query becomes
			// "k=v&ad_id=7&track_id=t&".
			connectURLParams = connectURLParams + "&" + "track_id="
					+ trackId;
			connectURLParams += "&";

			String result = UrlConnector
					.connectToURL("http://offerwall.example/api/sdk/wallboard/stat/installed?",
							connectURLParams);

			if (result == null) {
				DebugLogger.i("qumi发送安装通知", "通知失败或者无返回");
			} else {

				// A JSON error, a missing key or any other exception ends in the outer catch,
				// which only logs. The anins flag then stays unset, so another path may send the
				// report again.
				JSONObject objAnnounceInstalled = new JSONObject(result);
				String status = objAnnounceInstalled.getString("state");
				// 更新积分数值
				JSONObject jdata = new JSONObject(
						objAnnounceInstalled.getString("data"));
				String whethergiveins = jdata.getString("return_point");
				int givepoint = jdata.getInt("point");
				if (status.equalsIgnoreCase("success")) {

					PrefStore appins = new PrefStore(QuMiActivity.this, "qumiinsan");
					appins.putValue(adId + "anins", "1");

					if (whethergiveins.equalsIgnoreCase("true")) {
						if (qumiNotifier != null) {
							qumiNotifier.getUpdatePoints(givepoint);
						} else {
							DebugLogger.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
						}
					}
				}
			}

		} catch (Exception e) {
			Log.i("qumi", "通知安装时出现错误");
		}
	}

	/**
	 * Returns whether packageName is installed by asking PackageManager. As a side effect, an
	 * installed app also has its tile set to state 1 on the page through updateWebViewHandler.
	 */
	private boolean checkExists(String packageName, String adId) {
		boolean boolTemp = false;
		// 如果该包名存在，则说明已经安装
		PackageInfo packageInfo = null;

		try {
			packageInfo = getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		if (packageInfo != null) {
			if (sharedWebView != null) {
				// what 0 makes the handler load obj as a URL, and a javascript: URL runs
				// updateState(adId, 1) inside the page.
				Message stateMsg = new Message();
				stateMsg.what = 0;
				stateMsg.obj = "javascript:updateState(" + adId + ", "
						+ 1 + ")";
				updateWebViewHandler.sendMessage(stateMsg);
			}
			boolTemp = true;
		}
		return boolTemp;
	}

	/**
	 * Created on the main thread with the activity, so messages from the bridge, timer threads or
	 * download threads are handled on the UI thread, where the WebView and toasts may be touched.
	 * what 0 loads obj as a URL, 1 steps back and 3 shows a styled tip toast; other codes are
	 * ignored.
	 */
	Handler updateWebViewHandler = new Handler() {

		public void handleMessage(Message msg) {

			super.handleMessage(msg);
			// 接收消息并且去刷新UI线程
			switch (msg.what) {
			case 0:

				if (sharedWebView != null) {
					sharedWebView.loadUrl("" + msg.obj);
				}
				break;
			case 1:
				if (sharedWebView != null) {
					sharedWebView.goBack();
				}
				break;
			case 3:
				// Builds a custom toast: a text view inside a coloured LinearLayout, using the tip
				// text from obj.
				String tipsText = "" + msg.obj;

				final Toast toast = new Toast(getApplicationContext());
				toast.setDuration(Toast.LENGTH_LONG);
				LinearLayout view = new LinearLayout(getApplicationContext());
				TextView mtext = new TextView(getApplicationContext());

				mtext.setText(tipsText);
				mtext.setTextSize(20.0f);

				mtext.setTextColor(0xffffbf00);

				ViewGroup.LayoutParams mparams = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				view.addView(mtext, mparams);

				view.setBackgroundColor(0xff1d1104);

				toast.setView(view);

				toast.show();

				// The same toast is shown again after 3 s and after 6 s, so one tip stays up for
				// about three long durations.
				Timer toastTimer = new Timer();

				class ShowToastTask extends TimerTask {
					public void run() {
						toast.show();
					};
				}
				toastTimer.schedule(new ShowToastTask(), 1000 * 3);
				toastTimer.schedule(new ShowToastTask(), 1000 * 6); // 设置延迟发送

				break;
			default:
				break;
			}
		}
	};

	private class QMWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			progressBar.setVisibility(View.VISIBLE);
			progressBar.bringToFront();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Any load error replaces the whole content view with a failure message. backMode is
			// left unchanged.
			RelativeLayout layout = new RelativeLayout(QuMiActivity.this);
			TextView mTextView = new TextView(QuMiActivity.this);
			mTextView.setText("***连接失败,请检查网络或返回重试***");

			RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			layout.addView(mTextView, textViewParams);
			layout.setBackgroundColor(Color.WHITE);

			setContentView(layout);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// A finished load sets backMode 2, so the next back press steps back in history
			// instead of closing.
			backMode = 2;
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String uri) {
			// Links that contain EXP_HOST stay in this WebView. Any other link opens in an outside
			// app through ACTION_VIEW, and in include mode the activity then closes. Returning
			// true in both cases tells WebView that the load has been handled here.
			if (uri.contains(QumiApiConstants.EXP_HOST)) {
				view.loadUrl(uri);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				if (includeMode) {
					finish();
				}
			}

			return true;
		}
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops install broadcasts. Clearing the static page makes the null checks
		// in pending timers and threads skip page updates.
		super.onDestroy();

		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
		}
		sharedWebView = null;// 不再持有已销毁的页面
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every back press is consumed by returning true, so only backMode 1 finishes the
		// activity; other keys go to the default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK) {// 只处理返回键
			return super.onKeyDown(keyCode, event);
		}
		if (this.backMode == 1) {
			this.finish();
		} else if (backMode == 2) {
			this.backMode = 1;
			// From the loaded state, the first back press steps back and sets mode 1.
			sharedWebView.goBack();
		} else {
			sharedWebView.goBack();
		}
		return true;
	}

	/**
	 * Object exposed to page script as "wallboard". Its fields hold the last ad passed to dispatch
	 * with the download action, and later steps such as announceAppActived and openApk read them.
	 * Page calls arrive on a WebView background thread, which is why page and UI work goes through
	 * handlers.
	 */
	protected class WallBoardJavaScriptInterface {

		final String yiInterface = "WallBoardJavaScriptInterface";

		ProgressDialog pBar = null;
		private String appName = "";

		private String mAppId = "";

		private int mPoint = 0;
		
		private String packageName = "";

		private int installPoint = 0;
		private int activePoint = 0;

		private String announcetext = "";

		private String trackId;

		protected WallBoardJavaScriptInterface() {

		}

		/**
		 * Single entry point for page script: adActionString picks the action and adinfo carries
		 * JSON. String.valueOf turns a null action into "null", which matches no branch and
		 * returns null. Only checkstate returns a value.
		 */
		public final String dispatch(String adActionString, String adinfo) {

			if (String.valueOf(adActionString).equalsIgnoreCase("download")) {
				try {
					JSONObject paramsObject;
					// Each getString or getInt below throws JSONException when its key is missing,
					// and the catch then logs and skips the whole action. steps_point is itself a
					// JSON string holding install and an active array, and only the array's first
					// entry is used.
					paramsObject = new JSONObject(adinfo);

					int installState = 0;
					JSONObject stepsPoint = new JSONObject(
							paramsObject.getString("steps_point"));

					String downUrl = paramsObject.getString("download_url");
					appName = paramsObject.getString("app_name");
					packageName = paramsObject.getString("package_name");
					trackId = paramsObject.getString("track_id");

					mAppId = paramsObject.getString("ad_id");

					mPoint = paramsObject.getInt("point");
					installPoint = stepsPoint.getInt("install");

					JSONArray activeArray = stepsPoint.getJSONArray("active");

					activePoint = activeArray.getInt(0);
					announcetext = "" + paramsObject.getString("tips_text");

					PrefStore adcache = new PrefStore(QuMiActivity.this, "qumiads");

					
					// Caches the raw ad JSON under the package name. PackageReceiver reads it back
					// to recover ad_id, track_id, tips and points when that package is installed
					// later.
					adcache.putValue(packageName, adinfo);

					// 已安装为 3，未安装为 1
					installState = checkExists(packageName, mAppId) ? 3 : 1;

					// installState is 3 for an installed package and 1 otherwise. That value
					// chooses between the download / installer path and the launch path.
					if (installState == 0) {

						downFile(downUrl, mAppId, appName, mPoint,
								packageName, installPoint, activePoint,
								trackId);

					} else if (installState == 1) { // 未安装

						// A saved APK exists, so the stats file decides whether its download is
						// still running or has finished.
						if (this.fileexist(appName)) {

							PrefStore apptime = new PrefStore(QuMiActivity.this, "qumiAppStats");
							long lastdfTime = apptime.getLong(appName
									+ "dFinishTime");
							long lastdsTime = apptime.getLong(appName
									+ "dStart");

							// A finish time equal to the sentinel 1111111111 is treated as a
							// download in progress. If it started more than 50 s ago (for example
							// at t, with now being t+60 s), the download restarts; otherwise the
							// user gets a duplicate-download toast.
							if (lastdfTime == 1111111111l) {// 说明正在下载中

								if (System.currentTimeMillis() - lastdsTime > (50 * 1000)) {
									// 判断时间如果已经超过50秒
									downFile(downUrl, mAppId, appName, mPoint,
											packageName, installPoint,
											activePoint, trackId);
								} else {

									mainHandler.post(mDuplicateDownload);
								}

							} else {
								// 说明 已经下载过 lastdfTime，接下来 要么在安装 要么未运行

								Timer checkTimer = new Timer();

								// The download has finished but the app is not installed: the
								// installer is opened again, and then the install is either
								// reported now or polled for.
								openApk();

								if (checkExists(packageName, mAppId)) {// 已安装
					
									if (sharedWebView != null) {
										Message stateMsg = new Message();
										stateMsg.what = 0;
										stateMsg.obj = "javascript:updateState("
												+ mAppId + ", " + 1 + ")";
										updateWebViewHandler.sendMessage(stateMsg);
									}

									PrefStore appinscb = new PrefStore(QuMiActivity.this, "qumiinsan");
									String tempStrInsAn = appinscb
											.getValue(mAppId + "anins");
									// The report is sent only while qumiinsan has no anins entry
									// for this ad, so an ad whose report succeeded is not reported
									// again.
									if (tempStrInsAn == null) {
										announceInstalledT(installPoint,
												trackId);
									}

									if (checkTimer != null) {
										checkTimer.cancel();
									}

								} else { // 尚未安装，定时检查
									// First check after 5 s, then every 20 s. InstallApkCheck
									// cancels checkTimer itself once the install report is
									// settled.
									checkTimer.schedule(
											new InstallApkCheck(
													appName,
													packageName, mAppId,
													installPoint, checkTimer,
													trackId), 1000 * 5,
											1000 * 20);
								}

							}

						} else {
							// 文件不存在

							downFile(downUrl, mAppId, appName, mPoint,
									packageName, installPoint, activePoint,
									trackId);

						}
					} else {

						// Installed app: launch it, show tips_text, mark the tile as installed and
						// report an activation.
						runApp(packageName);
						// 提示语
						Message tipsMsg = new Message();
						tipsMsg.what = 3;
						tipsMsg.obj = "" + announcetext;
						updateWebViewHandler.sendMessage(tipsMsg);

						// 激活
						int actcount = 0;

						PrefStore appactc = new PrefStore(QuMiActivity.this, "qumiactan");
						actcount = appactc.getInt(mAppId + "actcount");
						long acttime = appactc.getLong(mAppId + "acttime");

						if (sharedWebView != null) {
							Message stateMsg = new Message();
							stateMsg.what = 0;
							stateMsg.obj = "javascript:updateState(" + mAppId + ", "
									+ 1 + ")";
							updateWebViewHandler.sendMessage(stateMsg);
						}

						// Activations are limited to one per 20 s per ad, using acttime in
						// qumiactan; a second tap 12 s after the first sends nothing. acttime is
						// stored before the request, so a failed request still blocks the next 20
						// s.
						if (System.currentTimeMillis() - acttime >= (1000 * 20)) {

							appactc.putLong(mAppId + "acttime",
									System.currentTimeMillis());
							announceAppActived(actcount, trackId);
						}

					}

				} catch (JSONException e) {
					Log.i("download解析", "json错误");
				}

			} else if (String.valueOf(adActionString)
					.equalsIgnoreCase("backPage1")) {
				// backPage1 closes the activity without looking at adinfo.
				QuMiActivity.this.finish();
			} else if (String.valueOf(adActionString).equalsIgnoreCase(
					"checkstate")) { // 返回 1 已安装，3 下载中，2 下载过了但是未安装，0 啥都没进行
				// Returns a JSON object keyed by ad_id; each value is the input ad with a state
				// added. "1" means installed, "3" means the APK is present and its download
				// started under 50 s ago, "2" means the APK is present and finished, and "0"
				// covers everything else, including a stale sentinel. A bad entry stops the loop,
				// and the entries added so far are still returned.
				JSONObject returnjsonObject = new JSONObject();
				try {
					JSONObject mjsonObject = new JSONObject(adinfo);
					Iterator<String> iter = mjsonObject.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONObject jsonTemp = new JSONObject(
								mjsonObject.getString(key));
						String checkPackageName = (String) jsonTemp
								.get("package_name");
						// ad_id may be a number or a string in the input; concatenation turns
						// either one into the key.
						String adIdTemp = "" + jsonTemp.get("ad_id")
								+ "";
						String tempAppName = (String) jsonTemp
								.get("app_name");

						PackageInfo packageInfo = null;
						try {

							packageInfo = QuMiActivity.this.getPackageManager()
									.getPackageInfo(checkPackageName, 0);
						} catch (PackageManager.NameNotFoundException e) {
						}

						if (packageInfo != null) { // 1 已经安装

							jsonTemp.put("state", "1");
							returnjsonObject.put("" + adIdTemp, jsonTemp);

						} else {

							if (fileexist(tempAppName)) {

								PrefStore apptime = new PrefStore(QuMiActivity.this, "qumiAppStats");
								long lastdfTime = apptime
										.getLong(tempAppName + "dFinishTime");
								long lastdsTime = apptime.getLong(tempAppName
										+ "dStart");
								if (lastdfTime == 1111111111l) { // 下载中

									if (System.currentTimeMillis() - lastdsTime > (50 * 1000)) {
										// 判断时间如果已经超过50秒

										jsonTemp.put("state", "0");
										returnjsonObject.put("" + adIdTemp,
												jsonTemp);
									} else {
										jsonTemp.put("state", "3");
										returnjsonObject.put("" + adIdTemp,
												jsonTemp);
									}

								} else {
									// 2 下载过了但 未安装

									jsonTemp.put("state", "2");
									returnjsonObject.put("" + adIdTemp, jsonTemp);
								}

							} else { // 0啥都没进行
								jsonTemp.put("state", "0");
								returnjsonObject.put("" + adIdTemp, jsonTemp);
							}
						}

					}

				} catch (JSONException e) {
					Log.i("checkstate解析", "json错误");
				}
				return returnjsonObject.toString();

			} else if (String.valueOf(adActionString).equalsIgnoreCase(
					"backPage")) {

				try {
					// page_level "list" closes the activity. Any other level sets backMode 1 and
					// sends what 1, so the WebView steps back on the UI thread.
					JSONObject pageJson = new JSONObject(adinfo);
					if (String.valueOf(pageJson.getString("page_level"))
							.equalsIgnoreCase("list")) {
						backMode = 0;
						QuMiActivity.this.finish();
					} else {
						backMode = 1;
						Message backMsg = new Message();
						backMsg.what = 1;
						backMsg.obj = "nothing";
						updateWebViewHandler.sendMessage(backMsg);
					}
				} catch (JSONException e) {

				}

			}

			// Every action except checkstate returns null to the page.
			return null;

		}

		/**
		 * Opens the installer for the APK of the last dispatched ad, always at the sdcard qumi
		 * path.
		 */
		private void openApk() {

			Intent intent = new Intent(
					Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(
					Uri.fromFile(new File("/sdcard/qumi/" + appName + ".apk")),
					"application/vnd.android.package-archive");
			startActivity(intent);

		}

		/**
		 * Same check as the activity-level checkExists, including the updateState(adId, 1) push
		 * for an installed package.
		 */
		private boolean checkExists(String packageName, String adId) {
			boolean boolTemp = false;
			// 如果该包名存在，则说明已经安装
			PackageInfo packageInfo = null;

			try {
				packageInfo = QuMiActivity.this.getPackageManager()
						.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			if (packageInfo != null) {
				if (sharedWebView != null) {
					Message stateMsg = new Message();
					stateMsg.what = 0;
					stateMsg.obj = "javascript:updateState(" + adId + ", "
							+ 1 + ")";
					updateWebViewHandler.sendMessage(stateMsg);
				}
				boolTemp = true;
			}
			return boolTemp;
		}

		/**
		 * Runs the activation report on a new thread, sending mAppId, active_count and track_id.
		 * On success the stored count becomes actcount + 1, so the next report sends the next
		 * number (0, then 1). When return_point is "true" and a notifier exists, balance_point
		 * goes both to the page through updatePoint and to qumiNotifier.
		 */
		private void announceAppActived(final int actcount, final String trackId) {

			new Thread(new Runnable() {
				public void run() {

					String connectURLParams = oconnectURLParams;
					connectURLParams += "&";
					connectURLParams += "ad_id=";
					connectURLParams = connectURLParams + mAppId;
					connectURLParams += "&";
					connectURLParams += "active_count=";
					connectURLParams = connectURLParams + actcount;
					connectURLParams += "&";
					connectURLParams = connectURLParams + "&track_id="
							+ trackId;
					connectURLParams += "&";

					String result = UrlConnector
							.connectToURL("http://offerwall.example/api/sdk/wallboard/stat/actived?",
									connectURLParams);
					if (result == null) {
						DebugLogger.i("qumi直接打开发送激活通知", "通知失败或者无返回");
					} else {

						JSONObject objAnnounceactived;
						try {
							objAnnounceactived = new JSONObject(result);
							String status = objAnnounceactived.getString("state");
							// 更新积分数值
							JSONObject jdata = new JSONObject(
									objAnnounceactived.getString("data"));
							String whethergive = jdata.getString("return_point");
							int mgivepoint = jdata.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {

								PrefStore appactcd = new PrefStore(QuMiActivity.this, "qumiactan");
								appactcd.putInt(mAppId + "actcount",
										actcount + 1);
								if (whethergive.equalsIgnoreCase("true")) {
									if (qumiNotifier != null) {
										if (sharedWebView != null) {
											Message pointMsg = new Message();
											pointMsg.what = 0;
											pointMsg.obj = "javascript:updatePoint("
													+ mgivepoint + ")";
											updateWebViewHandler
													.sendMessage(pointMsg);
										}
										qumiNotifier.getUpdatePoints(mgivepoint);
									}
								} else {
									Log.i("激积分奖励", "重复的奖励，无需奖励积分");
								}
							} else if (status.equalsIgnoreCase("error")) {
								Log.i("qumi激活通知", "激活通知 失败 ");
							}

						} catch (JSONException e) {
							Log.i("qm激活通知", "json错误的");
						}
					}
				}
			}).start();
		}

		/**
		 * Looks only in the external qumi folder, whatever the current mount state.
		 */
		private boolean fileexist(String appName) {
			// 判断文件是不是存在
			File file = new File(Environment.getExternalStorageDirectory(),
					"/qumi/" + appName + ".apk");
			return file.exists();
		}

		/**
		 * getLaunchIntentForPackage returns null for a package with no launcher activity, and the
		 * next line needs a non-null intent.
		 */
		private void runApp(String packageName) {
			Intent launchIntent = QuMiActivity.this.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(launchIntent);

		}

		/**
		 * Shows a "preparing" notification under the ad id and then starts DownLoadThread. adId
		 * must parse as an int, because both the notification id and the thread's id come from
		 * Integer.valueOf.
		 */
		private void downFile(String url, String adId, String appName,
				int point, String packageName, int installPoint,
				int activePoint, String trackId) {
			notification.setLatestEventInfo(QuMiActivity.this, "准备下载",
					"接收数据中,即将下载" + appName, pendingIntent);
			notificationManager.notify(Integer.valueOf(adId), notification);
			new DownLoadThread(url, Integer.valueOf(adId), appName,
					packageName, installPoint, trackId).start();
		}

		/**
		 * Same install report as the activity's version, but it uses the current mAppId and runs
		 * on the caller's thread, which is the bridge thread here. It also logs when no points are
		 * due or when the state is error.
		 */
		private void announceInstalledT(final int installPoint, final String trackId) {
			try {
				String connectURLParams = oconnectURLParams;
				connectURLParams += "&";
				connectURLParams += "ad_id=";
				connectURLParams = connectURLParams + mAppId;
				connectURLParams = connectURLParams + "&" + "&track_id="
						+ trackId;
				connectURLParams += "&";

				String result = UrlConnector
						.connectToURL("http://offerwall.example/api/sdk/wallboard/stat/installed?",
								connectURLParams);

				if (result == null) {
					DebugLogger.i("qumi发送安装通知", "通知失败或者无返回");
				} else {

					JSONObject objAnnounceInstalled = new JSONObject(result);
					String status = objAnnounceInstalled.getString("state");
					// 更新积分数值
					JSONObject jdata = new JSONObject(
							objAnnounceInstalled.getString("data"));
					String whethergiveins = jdata.getString("return_point");
					int givepoint = jdata.getInt("point");
					if (status.equalsIgnoreCase("success")) {

						PrefStore appins = new PrefStore(QuMiActivity.this, "qumiinsan");
						appins.putValue(mAppId + "anins", "1");

						if (whethergiveins.equalsIgnoreCase("true")) {
							if (qumiNotifier != null) {
								qumiNotifier.getUpdatePoints(givepoint);
							} else {
								DebugLogger.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
							}
						} else {
							Log.i("安装积分奖励", "无需奖励 ");
						}
					} else if (status.equalsIgnoreCase("error")) {
						DebugLogger.i("qumi发送安装通知", "安装通知 失败 ");
					}
				}

			} catch (Exception e) {
				Log.i("qumi", "通知安装时出现错误");
			}

		}
	}

	/**
	 * Downloads one APK, shows its progress in the shared notification and, on success, hands over
	 * to down(). The constructor copies dispatch's arguments into fields, so a later dispatch call
	 * does not alter a download already running.
	 */
	private class DownLoadThread extends Thread {

		private String downFilePath;
		private String apkUrl;
		private String appIdDown;
		private String appName;
		private String packageName;
		private String trackId;
		/**
		 * Percent from 0 to 100, written by the copy loop and read by the timer task and
		 * progressHandler; 100 marks a finished download.
		 */
		private int progress;
		private int installPoint;

		public DownLoadThread(String apkUrl, int appid, String appName,
				String packageName, int installPoint, String trackId) {
			this.apkUrl = apkUrl;
			this.appIdDown = appid + "";
			this.progress = 0;
			this.appName = appName;
			this.packageName = packageName;
			this.installPoint = installPoint;
			this.trackId = trackId;

			try {
				// Creates an app-private file named after the APK with world-readable mode.
				// MODE_APPEND keeps an existing file from being truncated. An IOException is only
				// printed.
				QuMiActivity.this.openFileOutput(
						appName + ".apk", Context.MODE_WORLD_READABLE
								| Context.MODE_APPEND).close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void run() {

			// Toast that the download has started, posted to the main thread.
			mainHandler.post(mMakeNotice);

			Timer timerDownLoadThread = new Timer();

			/**
			 * 非阻塞计时器，每秒更新一次下载进度通知
			 */
			class ProgressNoticeTask extends TimerTask {
				/**
				 * Task that runs every second: it sends what 0 so progressHandler posts the
				 * current percent again, and it cancels its own timer once it sees 100.
				 */
				boolean toggle = true;

				public void run() {

					Message msg = new Message();
					msg.what = 0;
					if (toggle) {
						toggle = false;
						msg.obj = progress + "..";
					} else {
						toggle = true;
						msg.obj = progress + "...";
					}
					progressHandler.sendMessage(msg);

					if (progress == 100) {
						timerDownLoadThread.cancel();
					}
				};
			}
			timerDownLoadThread.schedule(new ProgressNoticeTask(), 0, 1000);

			// Stats are written before the request: appName maps to 1 and dStart is set to now.
			// checkstate and dispatch use these to judge whether a download is still running.
			PrefStore appstats = new PrefStore(QuMiActivity.this, "qumiAppStats");
			appstats.putInt(appName + "", 1);
			appstats.putLong(appName + "dStart",
					System.currentTimeMillis());

			HttpClient client = new DefaultHttpClient();
			HttpGet get = new HttpGet(apkUrl);
			HttpResponse response;
			InputStream is = null;
			FileOutputStream fileOutputStream = null;
			try {
				response = client.execute(get);
				// A status other than 200 throws a ClientProtocolException subclass. progress then
				// stays below 100, so finally reports the failure.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
				}
				HttpEntity entity = response.getEntity();
				// getContentLength is -1 when the server sends no length; progress then stays at 0
				// until the end sets 100.
				long length = entity.getContentLength();
				is = entity.getContent();

				try {
					QuMiActivity.this.openFileOutput(
							appName + ".apk", Context.MODE_WORLD_READABLE
									| Context.MODE_APPEND).close();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (is != null) {
					File file = null;
					// Mounted storage gets the qumi folder; otherwise the file goes under the
					// app's files directory, the same place as the openFileOutput file.
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {

						file = new File(Environment
								.getExternalStorageDirectory(), "/qumi/"
								+ appName + ".apk");
					} else {

						file = new File(QuMiActivity.this.getFilesDir()
								.getPath(), File.separator + appName
								+ ".apk");

					}
					// The folder is created only when the target file is missing.
					if (!file.exists()) {
						File folder = null;
						if (Environment.getExternalStorageState().equals(
								Environment.MEDIA_MOUNTED)) {

							folder = new File(Environment
									.getExternalStorageDirectory(), "/qumi");
						} else {
							folder = new File(QuMiActivity.this.getFilesDir()
									.getPath(), File.separator);
						}
						folder.mkdirs();
					}

					try {
						QuMiActivity.this
								.openFileOutput(appName + ".apk",
										Context.MODE_WORLD_READABLE
												| Context.MODE_APPEND).close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					fileOutputStream = new FileOutputStream(file);
					byte[] buf = new byte[1024];
					int ch = -1;
					int count = 0;
					while ((ch = is.read(buf)) != -1) {
						fileOutputStream.write(buf, 0, ch);
						count += ch;
						if (length > 0) {
							// Percent from bytes read so far, computed in float so count*100
							// cannot overflow an int; 512,000 of 1,024,000 bytes gives 50.
							progress = (int) ((count * 100f) / length);
						}
					}
				}
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
				}

				// Reached only when the request and copy finished without an exception, including
				// the case where the body stream was null.
				progress = 100;

				down();
			} catch (ClientProtocolException e) {

			} catch (IOException e) {
				Log.i("IOException", "IOExceptiona");
			} finally {
				// On failure (progress below 100) the timer stops and what 1 turns the
				// notification into "download failed". On success the timer stops itself when its
				// task next sees 100.
				if (progress != 100) {// 下载失败，停止刷新进度
					timerDownLoadThread.cancel();
					progressHandler.sendEmptyMessage(1);
				}
				AdUtils.closeStreams(is, fileOutputStream);
			}
		}

		/**
		 * Runs on the download thread once the file is complete. It records dFinishTime, marks the
		 * app downloaded and reports that, opens the installer, and sets the "in"+package flag.
		 * PackageReceiver and InstallApkCheck both require that flag before they report an
		 * activation.
		 */
		private void down() {
			PrefStore appstats = new PrefStore(QuMiActivity.this, "qumiAppStats");
			appstats.putLong(appName + "dFinishTime",
					System.currentTimeMillis());

			onDownSucc();
			openApk();

			PrefStore actparams = new PrefStore(QuMiActivity.this, "qumiads");
			actparams.putInt("in" + packageName, 1);

			// Also pushes state 1 to the page when true. Right after the installer opens it is
			// usually false, and then polling starts.
			boolean installed = checkExists(packageName, appIdDown);
			// Used below either to schedule InstallApkCheck (first check after 5 s, then every 20
			// s) or, if the package is already present, to be cancelled at once.
			installTimer = new Timer();

			if (installed) {
				PrefStore appinsc = new PrefStore(QuMiActivity.this, "qumiinsan");
				String tempStrInsAn = appinsc.getValue(appIdDown + "anins");

				// A copy kept in app-private storage is deleted once the package is installed.
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File file3 = new File(fspath + File.separator
							+ appName + ".apk");
					// 安装完成以后删除安装包
					file3.delete();
				}

				if (sharedWebView != null) {
					Message stateMsg = new Message();
					stateMsg.what = 0;
					stateMsg.obj = "javascript:updateState(" + appIdDown + ", "
							+ 1 + ")";
					updateWebViewHandler.sendMessage(stateMsg);
				}
				if (tempStrInsAn == null) {

					announceInstalledT(installPoint, appIdDown, appName, trackId);
				} else {
					if (tempStrInsAn.equalsIgnoreCase("1")) {
						// 已经发送过
						DebugLogger.i("equal","equal 安装检查字符串检查 通知已经发送过");

					}
				}
				if (installTimer != null) {
					installTimer.cancel();
				}

			} else {
				// 延迟五秒检测是否安装
				installTimer.schedule(new InstallApkCheck(appName,
						packageName, appIdDown, installPoint,
						installTimer, trackId), 1000 * 5, 1000 * 20);

			}
		}

		/**
		 * With mounted storage the sdcard qumi path is used; otherwise the private copy under
		 * fspath is used, with NO_HISTORY so the installer does not stay in the back stack.
		 */
		private void openApk() {
            //先检测 SD卡 是不是存在，如不存在就在安装文件在应用本身上
			
			
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {

				Intent intent = new Intent(
						Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setDataAndType(
						Uri.fromFile(new File("/sdcard/qumi/" + appName
								+ ".apk")),
						"application/vnd.android.package-archive");

				startActivity(intent);

			} else {

				File filea = new File(fspath + File.separator + appName
						+ ".apk");

				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

				intent.setAction(Intent.ACTION_VIEW);
				String type = "application/vnd.android.package-archive";
				intent.setDataAndType(Uri.fromFile(filea), type);
				startActivity(intent);
			}

		}

		/**
		 * Stores 2 (downloaded) for appName in stats, shows state 2 on the page, and reports to
		 * the downloaded stat endpoint on a new thread without reading the reply.
		 */
		private void onDownSucc() {

			PrefStore appstats = new PrefStore(QuMiActivity.this, "qumiAppStats");
			appstats.putInt("" + appName, 2);

			if (sharedWebView != null) {
				Message stateMsg = new Message();
				stateMsg.what = 0;
				stateMsg.obj = "javascript:updateState(" + appIdDown + ", "
						+ 2 + ")";
				updateWebViewHandler.sendMessage(stateMsg);
			}

			new Thread(new Runnable() {
				public void run() {
					String connectURLParams = oconnectURLParams;
					connectURLParams += "&";
					connectURLParams += "ad_id=";
					connectURLParams = connectURLParams + appIdDown;
					connectURLParams = connectURLParams + "&" + "track_id="
							+ trackId;
					connectURLParams += "&";

					String result = UrlConnector
							.connectToURL("http://offerwall.example/api/sdk/wallboard/stat/downloaded?",
									connectURLParams);
				}
			}).start();
		}

		/**
		 * 非阻塞回调函数,应用于改变主界面消息通知
		 */
		private Handler progressHandler = new Handler() {
			// what 0 posts the notification again with the current percent under the ad id; what 1
			// replaces it with a failure notice.
			public void handleMessage(Message msg) {

				super.handleMessage(msg);

				switch (msg.what) {
				case 0:
					notification.setLatestEventInfo(QuMiActivity.this,
							"正在下载 " + appName + ".apk", "下载已经完成:"
									+ progress + "%", pendingIntent);
					notificationManager.notify(
							Integer.valueOf(appIdDown), notification);
					break;
				case 1:// 下载失败
					notification.setLatestEventInfo(QuMiActivity.this,
							"下载失败", appName + ".apk", pendingIntent);
					notificationManager.notify(
							Integer.valueOf(appIdDown), notification);
					break;
				default:
					break;
				}

			};
		};

	}

	/**
	 * 定时检查应用是否已安装，安装后检查运行并发送通知
	 */
	public class InstallApkCheck extends TimerTask {

		private String packageName;
		private String adId;
		private int point;
		/**
		 * Starts false and is tested at the start of each run before the install check.
		 */
		private boolean exFlg;
		private Timer ownerTimer;
		private String trackId;
		private String appName;

		public InstallApkCheck(String appName, String packageName,
				String adId, int installPoint, Timer timer,
				String trackId) {
			this.packageName = packageName;
			this.adId = adId;
			this.point = installPoint;
			this.exFlg = false;
			this.ownerTimer = timer;
			this.trackId = trackId;
			this.appName = appName;
		}

		/**
		 * Runs on the owner timer. Once the package is installed, a second timer checks whether
		 * the app has run (first after 3 s, then every 10 s), the tile is marked installed, a
		 * private APK copy is deleted, and the install report is settled. finalcheckannounce
		 * cancels the owner timer on every outcome, so after the install a single tick normally
		 * does this work.
		 */
		public void run() {

			if (!exFlg && checkExists(packageName)) {

				final Timer runCheckTimer = new Timer();
				runCheckTimer.schedule(new TimerTask() {
					public void run() {
						boolean runflg = checkRun(packageName);
						if (runflg) {
							PrefStore appactc = new PrefStore(QuMiActivity.this, "qumiactan");
							int actcount = appactc.getInt(adId + "actcount");
							long acttime = appactc.getLong(adId + "acttime");

							if (sharedWebView != null) {
								Message stateMsg = new Message();
								stateMsg.what = 0;
								stateMsg.obj = "javascript:updateState(" + adId
										+ ", " + 1 + ")";
								updateWebViewHandler.sendMessage(stateMsg);
							}

							PrefStore actparams = new PrefStore(QuMiActivity.this, "qumiads");
							// An activation is reported only for packages this activity downloaded
							// (in flag 1), and at most once per 20 s per ad.
							if (actparams.getInt("in" + packageName) == 1
									&& System.currentTimeMillis() - acttime >= (1000 * 20)) {
								appactc.putLong(adId + "acttime",
										System.currentTimeMillis());
								announceact(Integer.valueOf(adId), appName,
										packageName, point, actcount, trackId);
							}

							if (activationTimer != null) {
								activationTimer.cancel();
							}
							// The run check stops itself as soon as the app has been seen in
							// recent tasks.
							runCheckTimer.cancel();
						}
					}
				}, 1000 * 3, 1000 * 10);

				if (sharedWebView != null) {
					Message stateMsg = new Message();
					stateMsg.what = 0;
					stateMsg.obj = "javascript:updateState(" + adId + ", "
							+ 1 + ")";
					updateWebViewHandler.sendMessage(stateMsg);
				}

				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					File apkFile = new File(fspath + File.separator
							+ appName + ".apk");
					// 安装完成以后删除安装包
					apkFile.delete();
				}

				PrefStore appinscb = new PrefStore(QuMiActivity.this, "qumiinsan");
				String tempStrInsAn = appinscb.getValue(adId + "anins");
				if (tempStrInsAn == null) {
					finalcheckannounce();
				} else if (tempStrInsAn.equalsIgnoreCase("1")
						&& ownerTimer != null) {
					ownerTimer.cancel();
				}
			}
		}

		/**
		 * Activation report with from=offer added. Success is handled the same way as in
		 * announceAppActived, and it cancels activationTimer after the request returns, whatever
		 * the reply.
		 */
		protected void announceact(final int adId,
				final String adName, final String packageName,
				final int activePoint, final int actcount, final String trackId) {
			new Thread(new Runnable() {
				public void run() {

					String connectURLParams = oconnectURLParams;
					connectURLParams += "&";
					connectURLParams += "ad_id=";
					connectURLParams = connectURLParams + adId;
					connectURLParams += "&";
					connectURLParams += "active_count=";
					connectURLParams = connectURLParams + actcount;
					connectURLParams = connectURLParams + "&track_id="
							+ trackId;
					connectURLParams += "&from=offer";
					connectURLParams += "&";

					String result = UrlConnector.connectToURL(
							"http://offerwall.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);

					if (result == null) {
						Log.i("qumi激活通知", "通知失败或者无返回");
					} else {

						try {
							JSONObject actJson = new JSONObject(result);
							String status = actJson.getString("state");
							// 更新积分数值
							JSONObject dataJson = new JSONObject(actJson
									.getString("data"));
							String returnPoint = dataJson
									.getString("return_point");
							int balancePoint = dataJson
									.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {

								PrefStore appactcd = new PrefStore(
										QuMiActivity.this, "qumiactan");
								appactcd.putInt(adId + "actcount",
										actcount + 1);

								if (returnPoint.equalsIgnoreCase("true")) {

									if (qumiNotifier != null) {
										if (sharedWebView != null) {
											Message pointMsg = new Message();
											pointMsg.what = 0;
											pointMsg.obj = "javascript:updatePoint("
													+ balancePoint + ")";
											updateWebViewHandler
													.sendMessage(pointMsg);
										}
										qumiNotifier
												.getUpdatePoints(balancePoint);
									} else {
										DebugLogger.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
									}

								} else {
									Log.i("激活积分奖励", "无需奖励积分 ");
								}

							} else if (status.equalsIgnoreCase("error")) {
								Log.i("qumi激活通知", "激活通知 失败 ");
							}

						} catch (JSONException e) {
							Log.i("激活通知时", "json错误");
						}
					}

					if (activationTimer != null) {
						activationTimer.cancel();
					}

				}
			}).start();
		}

		/**
		 * Treats an app as run when any of the latest 64 recent tasks resolves to an activity in
		 * targetPackage. Without GET_TASKS, getRecentTasks throws SecurityException; a toast is
		 * then posted to the main thread and false is returned.
		 */
		protected boolean checkRun(String targetPackage) {

			boolean isAppRunning = false;

			ActivityManager am = (ActivityManager) QuMiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = QuMiActivity.this.getPackageManager();
			try {
				List<ActivityManager.RecentTaskInfo> tasks = am
						.getRecentTasks(64, 0);
				for (ActivityManager.RecentTaskInfo ti : tasks) {

					Intent baseIntent = ti.baseIntent;
					ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
					if (resolveInfo != null) {
						String packageName = resolveInfo.activityInfo.packageName;

						if (packageName.equalsIgnoreCase(targetPackage)) {
							isAppRunning = true;
							break;
						} else {
							DebugLogger.i("检查不等", "not equal");
						}
					}
				}
			} catch (SecurityException e) {
				mainHandler.post(new Runnable() {// 定时器线程不能直接弹Toast
					public void run() {
						Toast.makeText(QuMiActivity.this.getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("qumi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			}
			return isAppRunning;
		}

		private boolean checkExists(String packageName) {
			PackageInfo packageInfo = null;
			try {
				packageInfo = QuMiActivity.this.getPackageManager()
						.getPackageInfo(packageName, 0);
			} catch (PackageManager.NameNotFoundException e) {
			}
			return packageInfo != null;
		}

		/**
		 * Install report sent from the timer thread. On success it stores anins so later paths
		 * skip the report. The owner timer is cancelled at the end on every outcome, including a
		 * null reply and exceptions.
		 */
		private void finalcheckannounce() {
			try {
				String connectURLParams = oconnectURLParams;
				connectURLParams += "&";
				connectURLParams += "ad_id=";
				connectURLParams = connectURLParams + adId;
				connectURLParams = connectURLParams + "&" + "track_id="
						+ trackId;
				connectURLParams += "&";

				String result = UrlConnector
						.connectToURL("http://offerwall.example/api/sdk/wallboard/stat/installed?",
								connectURLParams);

				if (result == null) {
					DebugLogger.i("qumi发送安装通知", "fffff通知失败或者无返回");
				} else {

					JSONObject objAnnounceInstalled = new JSONObject(result);
					String status = objAnnounceInstalled.getString("state");
					// 更新积分数值
					JSONObject jdataa = new JSONObject(
							objAnnounceInstalled.getString("data"));
					String whethergiveins = jdataa.getString("return_point");
					int givepoint = jdataa.getInt("point");
					if (status.equalsIgnoreCase("success")) {

						PrefStore appins = new PrefStore(QuMiActivity.this, "qumiinsan");
						appins.putValue(adId + "anins", "1");

						if (whethergiveins.equalsIgnoreCase("true")) {
							if (qumiNotifier != null) {
								qumiNotifier.getUpdatePoints(givepoint);
							} else {
								DebugLogger.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++++++++++++");
							}
						}
					} else if (status.equalsIgnoreCase("error")) {
						DebugLogger.i("qumi发送安装通知", "ffffff安装通知 失败2 ");
					}
				}

			} catch (Exception e) {
				DebugLogger.i("qumi发送安装通知", "ffffff安装通知 发送 失败3 ");
			}

			if (ownerTimer != null) {
				ownerTimer.cancel();
			}
		}
	}

	/**
	 * Toast runnables meant for mainHandler, because a Toast has to be created on a thread with a
	 * looper.
	 */
	final Runnable mnewtoast = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "使用三分钟即可获得积分",
					Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mMakeNotice = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "应用已经开始下载",
					Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mDuplicateDownload = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "该应用已经在下载中，不需重复下载",
					Toast.LENGTH_LONG).show();
		}
	};

	final Runnable mInstalledApp = new Runnable() {
		public void run() {
			Toast.makeText(getApplicationContext(), "该应用已经安装过",
					Toast.LENGTH_SHORT).show();
		}
	};

	/**
	 * 广播 接受安装信息来进行激活通知
	 * 
	 * 
	 */
	public class PackageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread for each PACKAGE_ADDED broadcast. getDataString is
			// "package:<name>", and substring(8) removes the eight characters of "package:"; for
			// example "package:com.example.game" becomes "com.example.game".
			if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {

				String packageName = (intent.getDataString())
						.substring(8);

				Intent i = context.getPackageManager()
						.getLaunchIntentForPackage(packageName);

				// Any newly added package that has a launcher activity is started right away,
				// whether or not it came from the offer wall.
				if (i != null) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i); // 安装完成直接启动应用。
				}

				PrefStore actparams = new PrefStore(QuMiActivity.this, "qumiads");
				String paramsStr = actparams.getValue("" + packageName);
				int installFlag = actparams.getInt("in"
						+ packageName);

				int mactivePoint = 0;

				String adNameActive = null;
				int adidActive = 0;
				String trackId = "";
				// Only packages that have cached ad JSON and an "in" flag from a finished download
				// go further; other installs stop after the launch above.
				if (installFlag == 1 && paramsStr != null) {

					JSONObject mParamsObject;
					try {
						mParamsObject = new JSONObject(paramsStr);

						adidActive = mParamsObject.getInt("ad_id");

						adNameActive = mParamsObject.getString("app_name");
						trackId = mParamsObject.getString("track_id");

						String mtext = mParamsObject.getString("tips_text");
						// 提示语
						Message tipsMsg = new Message();
						tipsMsg.what = 3;
						tipsMsg.obj = "" + mtext;
						updateWebViewHandler.sendMessage(tipsMsg);

						JSONObject jbpoint = new JSONObject(
								mParamsObject.getString("steps_point"));

						JSONArray jarra = jbpoint.getJSONArray("active");

						mactivePoint = jarra.getInt(0);

					} catch (JSONException e) {
						Log.i("qmofsactivity", "1002");
					}

					// The app was just launched above, so it may already be in recent tasks.
					// Otherwise polling starts 5 s later and repeats every 20 s.
					if (this.checkRun(packageName)) {
						int actcount = 0;
						PrefStore appactc = new PrefStore(QuMiActivity.this,
								"qumiactan");
						actcount = appactc.getInt(adidActive + "actcount");
						long acttime = appactc.getLong(adidActive + "acttime");

						if (sharedWebView != null) {
							Message stateMsg = new Message();
							stateMsg.what = 0;
							stateMsg.obj = "javascript:updateState(" + adidActive
									+ ", " + 1 + ")";
							updateWebViewHandler.sendMessage(stateMsg);
						}

						if (System.currentTimeMillis() - acttime >= (1000 * 20)) {

							appactc.putLong(adidActive + "acttime", System
									.currentTimeMillis());
							announceact(adidActive, adNameActive, packageName,
									mactivePoint, actcount, trackId);

						}

						if (activationTimer != null) {
							activationTimer.cancel();
						}

					} else {

						// A new Timer is stored in activationTimer, which every activation sender
						// cancels after its request.
						activationTimer = new Timer();
						activationTimer
								.schedule(
										new ActiveCheckTask(packageName, ""
												+ adidActive, mactivePoint,
												adNameActive, trackId),
										1000 * 5, 1000 * 20);
					}
				} else {
					DebugLogger.i("读不到参数", "安装的不是我们平台的应用");
				}

			}
		}

		/**
		 * Timer task that polls until the package shows up in recent tasks. Each hit reports at
		 * most once per 20 s per ad, and the report thread cancels activationTimer, which ends the
		 * polling.
		 */
		public class ActiveCheckTask extends TimerTask {

			private String packageName;
			private String adId;
			private boolean cancelled;
			private int activePoint = 0;
			private String adName;

			private String trackId;

			public ActiveCheckTask(String packageName, String adId,
					int activePoint, String adName, String trackId) {
				this.packageName = packageName;
				this.adId = adId;
				this.cancelled = false;
				this.activePoint = activePoint;
				this.adName = adName;

				this.trackId = trackId;
			}

			public void run() {

				if (cancelled) {

				} else {

					if (checkRun(packageName)) {

						PrefStore appactc = new PrefStore(QuMiActivity.this, "qumiactan");

						if (sharedWebView != null) {
							Message stateMsg = new Message();
							stateMsg.what = 0;
							stateMsg.obj = "javascript:updateState(" + adId
									+ ", " + 1 + ")";
							updateWebViewHandler.sendMessage(stateMsg);
						}

						int actcount = 0;

						// 获得激活数值和激活时间
						actcount = appactc.getInt(adId + "actcount");
						long acttime = appactc.getLong(adId + "acttime");
						if (System.currentTimeMillis() - acttime >= (1000 * 20)) {
							appactc.putLong(adId + "acttime", System
									.currentTimeMillis());

							// 向后台发送激活通知
							announceactintimertask(actcount);

						}

					} else {
						DebugLogger.i("激活检查", "扫描线程激活检查结果:尚未激活");
					}

				}
			}

			/**
			 * Sends the report on a new thread. This sender names the count actived_count, and on
			 * success it stores actcount + 1 in qumiactan.
			 */
			private void announceactintimertask(int actcount) {

				class AnnounceActivedTask implements Runnable {
					int actcount = 0;

					public AnnounceActivedTask(int actcount) {
						this.actcount = actcount;
					}

					public void run() {

						String connectURLParams = oconnectURLParams;
						connectURLParams += "&";
						connectURLParams += "ad_id=";
						connectURLParams = connectURLParams + adId;
						connectURLParams += "&";
						connectURLParams += "actived_count=";
						connectURLParams = connectURLParams + actcount;
						connectURLParams = connectURLParams + "&track_id="
								+ trackId;
						connectURLParams += "&";

						String result = UrlConnector
								.connectToURL(
										"http://offerwall.example/api/sdk/wallboard/stat/actived?",
										connectURLParams);

						if (result == null) {

						} else {
							JSONObject objAnnounceactived;
							try {
								objAnnounceactived = new JSONObject(result);
								String status = objAnnounceactived
										.getString("state");
								// 更新积分数值
								JSONObject jdatac = new JSONObject(
										objAnnounceactived.getString("data"));
								String whethergiveins = jdatac
										.getString("return_point");
								int givepoint = jdatac.getInt("balance_point");
								if (status.equalsIgnoreCase("success")) {

									PrefStore appactcd = new PrefStore(
											QuMiActivity.this, "qumiactan");
									appactcd.putInt(adId + "actcount",
											actcount + 1);
									if (whethergiveins.equalsIgnoreCase("true")) {
										if (qumiNotifier != null) {
											if (sharedWebView != null) {
												Message pointMsg = new Message();
												pointMsg.what = 0;
												pointMsg.obj = "javascript:updatePoint("
														+ givepoint + ")";
												updateWebViewHandler
														.sendMessage(pointMsg);
											}
											qumiNotifier.getUpdatePoints(givepoint);
										} else {
											Log.i("Notify","e请联系技术客服+");
										}
									} else {
										Log.i("激活积分奖励c", "无需奖励c ");
									}
								} else if (status.equalsIgnoreCase("error")) {
									Log.i("qm激活通知", "激活通知 失败 ");
								}

							} catch (JSONException e) {

							}
						}

						if (activationTimer != null) {
							activationTimer.cancel();
						}

					}
				}
				new Thread(new AnnounceActivedTask(actcount)).start();

			}

		}

		/**
		 * Same recent-task scan as InstallApkCheck.checkRun: true when one of the latest 64 tasks
		 * resolves to targetPackage, false with a toast when the permission is missing.
		 */
		private boolean checkRun(String targetPackage) {

			boolean isAppRunning = false;

			ActivityManager am = (ActivityManager) QuMiActivity.this
					.getSystemService(Context.ACTIVITY_SERVICE);
			PackageManager pm = QuMiActivity.this.getPackageManager();
			try {
				List<ActivityManager.RecentTaskInfo> tasks = am
						.getRecentTasks(64, 0);
				for (ActivityManager.RecentTaskInfo ti : tasks) {

					Intent baseIntent = ti.baseIntent;// 某一个桌面程序的主task 的baseintent
					ResolveInfo resolveInfo = pm.resolveActivity(baseIntent, 0);
					if (resolveInfo != null) {
						String packageName = resolveInfo.activityInfo.packageName; // activinfo
																					// 包名

						if (packageName.equalsIgnoreCase(targetPackage)) {
							isAppRunning = true;
							break;
						} else {
							DebugLogger.i("检查不等", "not equal");
						}
					}
				}
			} catch (SecurityException e) {
				mainHandler.post(new Runnable() {// 定时器线程不能直接弹Toast
					public void run() {
						Toast.makeText(QuMiActivity.this.getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加",
								Toast.LENGTH_LONG).show();
					}
				});
				Log.e("qumi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
			}
			return isAppRunning;
		}

		/**
		 * Same activation report as InstallApkCheck.announceact, but without from=offer or a
		 * trailing "&", and nothing is logged on a null reply.
		 */
		private void announceact(final int adId,
				final String adName, final String packageName, 
				final int activePoint, final int actcount, final String trackId) {
			new Thread(new Runnable() {
				public void run() {

					String connectURLParams = oconnectURLParams;
					connectURLParams += "&";
					connectURLParams += "ad_id=";
					connectURLParams = connectURLParams + adId;
					connectURLParams += "&";
					connectURLParams += "active_count=";
					connectURLParams = connectURLParams + actcount;
					connectURLParams = connectURLParams + "&track_id="
							+ trackId;

					String result = UrlConnector.connectToURL(
							"http://offerwall.example/api/sdk/wallboard/stat/actived?",
							connectURLParams);

					if (result != null) {

						try {
							JSONObject actJson = new JSONObject(result);
							String status = actJson.getString("state");
							// 更新积分数值
							JSONObject dataJson = new JSONObject(actJson
									.getString("data"));
							String returnPoint = dataJson
									.getString("return_point");
							int balancePoint = dataJson
									.getInt("balance_point");
							if (status.equalsIgnoreCase("success")) {

								PrefStore appactcd = new PrefStore(
										QuMiActivity.this, "qumiactan");
								appactcd.putInt(adId + "actcount",
										actcount + 1);

								if (returnPoint.equalsIgnoreCase("true")) {

									if (qumiNotifier != null) {
										if (sharedWebView != null) {
											Message pointMsg = new Message();
											pointMsg.what = 0;
											pointMsg.obj = "javascript:updatePoint("
													+ balancePoint + ")";
											updateWebViewHandler
													.sendMessage(pointMsg);
										}
										qumiNotifier
												.getUpdatePoints(balancePoint);
									} else {
										DebugLogger.i("QuMiEarnPointsNotify","++++++++++++++++QuMiEarnPointsNotify is null++++++announceInstalledT++++++++++");
									}

								} else {
									Log.i("激活积分奖励", "无需奖励积分 ");
								}

							} else if (status.equalsIgnoreCase("error")) {
								Log.i("qumi激活通知", "激活通知 失败 ");
							}

						} catch (JSONException e) {
							Log.i("激活通知时", "json错误");
						}
					}

					if (activationTimer != null) {
						activationTimer.cancel();
					}

				}
			}).start();
		}

	}

}
