package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OfferWallTest {
	private SdkTestSupport host;
	private OfferWall offerWall;

	@Before
	public void connect() throws Exception {
		host = new SdkTestSupport();
		offerWall = new OfferWall(host.app);
	}

	@After
	public void restore() throws Exception {
		StandInAdServer.start();
		UpdateConfig.versionUpdate = false;
	}

	/** The offer wall the host app opens with showOffers. */
	private QuMiActivity openWall() {
		offerWall.showOffers(host.notifier);
		Intent started = shadowOf(host.app).getNextStartedActivity();
		return Robolectric.buildActivity(QuMiActivity.class, started).setup().get();
	}

	private JSONArray offersOnThePage(String pageUrl) throws Exception {
		String page = new CookieUrlConnection().connectToURL(pageUrl);
		return new JSONArray(page.substring(page.indexOf("var offers = ") + 13, page.indexOf(";</script>")));
	}

	@Test
	public void connectEncryptsRequestsWithTheAppSecretAndAWrongSecretIsRefused() throws Exception {
		offerWall.awardQmMiPoints(host.notifier, 7);
		assertEquals(7, host.notifier.next());
		assertNotNull(host.sent("/wallboard/point/award", "udid=" + host.udid + ","));

		QuMiConnect.connectQuMi(host.app, host.appCode, "not-the-secret");
		offerWall.awardQmMiPoints(host.notifier, 7);
		assertEquals("Failed to retrieve points from server", host.notifier.next());
	}

	@Test
	public void cookiesAreKeptAndMergedAndAnErrorStatusAnswersNull() throws Exception {
		HttpServer cookieServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		cookieServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				ex.getResponseHeaders().add("Set-Cookie", "sid" + path.replace('/', '='));
				ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, -1);
				ex.close();
			}
		});
		cookieServer.start();
		String server = "http://localhost:" + cookieServer.getAddress().getPort();
		UrlConnector.connectToURL(server + "/banner?", "");
		new CookieUrlConnection().connectToURL(server + "/wall?", "");
		assertEquals("sid=banner;", QuMiConnect.getcookie("qumicook", "banqumicook"));
		assertEquals("sid=wall;", QuMiConnect.getcookie("qumicook", "offqumicook"));

		UrlConnector.connectToURL(server + "/?", "");// 值为空的cookie换掉旧的
		new CookieUrlConnection().connectToURL(server + "/?", "");
		assertEquals("sid=;", QuMiConnect.getcookie("qumicook", "banqumicook"));
		assertEquals("sid=;", QuMiConnect.getcookie("qumicook", "offqumicook"));

		assertNull(UrlConnector.connectToURL(server + "/missing?", ""));
		assertNull(new CookieUrlConnection().connectToURL(server + "/missing?", ""));
		cookieServer.stop(0);
	}

	@Test
	public void showOffersLoadsTheWallPageWithTheWallboardInterface() throws Exception {
		offerWall.showOffers(host.notifier);
		ActivityController<QuMiActivity> controller = Robolectric.buildActivity(QuMiActivity.class,
				shadowOf(host.app).getNextStartedActivity()).setup();
		QuMiActivity wall = controller.get();
		ShadowWebView web = shadowOf(QuMiActivity.sharedWebView);
		String pageUrl = "http://offerwall.example/api/sdk/wallboard?" + ConnectParams.getURLParams();
		assertEquals(pageUrl, web.getLastLoadedUrl());
		assertNotNull(web.getJavascriptInterface("wallboard"));
		assertEquals(2, offersOnThePage(pageUrl).length());
		assertFalse(wall.isFinishing());
		controller.destroy();
		assertNull(QuMiActivity.sharedWebView);// 销毁后不再持有页面
	}

	@Test
	public void downloadingAnOfferInstallsItAndTheInstallEarnsItsPoints() throws Exception {
		QuMiActivity wall = openWall();
		JSONObject offer = offersOnThePage(shadowOf(QuMiActivity.sharedWebView).getLastLoadedUrl()).getJSONObject(0);
		QuMiActivity.WallBoardJavaScriptInterface wallboard = (QuMiActivity.WallBoardJavaScriptInterface)
				shadowOf(QuMiActivity.sharedWebView).getJavascriptInterface("wallboard");

		assertNull(wallboard.dispatch("download", offer.toString()));
		Intent install = host.awaitStarted(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Uri.parse(install.getDataString()).getPath());
		assertEquals(4096, apk.length());
		host.awaitSent("/wallboard/stat/downloaded", "ad_id=101,");
		NotificationManager notifications = (NotificationManager) wall.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(notifications).getNotification(101));

		host.install(offer.getString("package_name"));
		assertEquals(offer.getJSONObject("steps_point").getInt("install"), host.notifier.next());
		assertNotNull(host.sent("/wallboard/stat/installed", "ad_id=101,"));
	}

	@Test
	public void aFailedDownloadSaysSoAndStopsUpdatingItsNotification() throws Exception {
		QuMiActivity wall = openWall();
		JSONObject offer = offersOnThePage(shadowOf(QuMiActivity.sharedWebView).getLastLoadedUrl()).getJSONObject(0);
		StandInAdServer.stop();
		((QuMiActivity.WallBoardJavaScriptInterface) shadowOf(QuMiActivity.sharedWebView)
				.getJavascriptInterface("wallboard")).dispatch("download", offer.toString());
		SdkTestSupport.assertNotificationStops(wall, 101);
	}

	@Test
	public void anInstalledOfferIsLaunchedWithItsTipsAndItsActivationEarnsPoints() throws Exception {
		openWall();
		JSONObject offer = offersOnThePage(shadowOf(QuMiActivity.sharedWebView).getLastLoadedUrl()).getJSONObject(1);
		host.install(offer.getString("package_name"));
		QuMiActivity.WallBoardJavaScriptInterface wallboard = (QuMiActivity.WallBoardJavaScriptInterface)
				shadowOf(QuMiActivity.sharedWebView).getJavascriptInterface("wallboard");

		wallboard.dispatch("download", offer.toString());
		Intent launch = host.awaitStarted(Intent.ACTION_MAIN);
		assertEquals(offer.getString("package_name"), launch.getComponent().getPackageName());
		shadowOf(Looper.getMainLooper()).idle();
		Toast tips = ShadowToast.getLatestToast();
		TextView tipsText = (TextView) ((android.view.ViewGroup) tips.getView()).getChildAt(0);
		assertEquals(offer.getString("tips_text"), tipsText.getText().toString());
		assertEquals(offer.getJSONObject("steps_point").getJSONArray("active").getInt(0), host.notifier.next());
		assertNotNull(host.sent("/wallboard/stat/actived", "ad_id=102,"));
	}

	@Test
	public void checkstateAnswersEachAdsStateAndBackPagesLeaveTheWall() throws Exception {
		QuMiActivity wall = openWall();
		QuMiActivity.WallBoardJavaScriptInterface wallboard = (QuMiActivity.WallBoardJavaScriptInterface)
				shadowOf(QuMiActivity.sharedWebView).getJavascriptInterface("wallboard");
		host.install("com.example.installed");
		File qumi = new File(Environment.getExternalStorageDirectory(), "qumi");
		qumi.mkdirs();
		PrefStore stats = new PrefStore(host.app, "qumiAppStats");
		for (String name : new String[] {"Downloaded", "Downloading", "Stale"}) {
			new File(qumi, name + ".apk").createNewFile();
		}
		stats.putLong("DownloadeddFinishTime", System.currentTimeMillis());
		stats.putLong("DownloadingdStart", System.currentTimeMillis());
		stats.putLong("StaledStart", System.currentTimeMillis() - 60 * 1000);
		JSONObject ads = new JSONObject();
		String[][] rows = {{"1", "Installed", "com.example.installed"}, {"2", "Downloaded", "p2"},
				{"3", "Downloading", "p3"}, {"4", "Stale", "p4"}, {"5", "Nothing", "p5"}};
		for (String[] row : rows) {
			ads.put(row[0], new JSONObject().put("ad_id", row[0]).put("app_name", row[1]).put("package_name", row[2]).toString());
		}
		ads.put("6", new JSONObject().put("ad_id", "6").toString());// 缺字段的一条

		JSONObject states = new JSONObject(wallboard.dispatch("checkstate", ads.toString()));
		String[] expected = {"1", "2", "3", "0", "0"};
		for (int i = 0; i < expected.length; i++) {
			assertEquals(rows[i][1], expected[i], states.getJSONObject(rows[i][0]).getString("state"));
		}

		wall.onKeyDown(KeyEvent.KEYCODE_BACK, null);// 首次返回：网页后退
		assertFalse(wall.isFinishing());
		wallboard.dispatch("backPage", "{\"page_level\":\"detail\"}");
		assertFalse(wall.isFinishing());
		wall.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(wall.isFinishing());// 只有返回键离开
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, null);
		assertTrue(wall.isFinishing());
		QuMiActivity list = openWall();
		((QuMiActivity.WallBoardJavaScriptInterface) shadowOf(QuMiActivity.sharedWebView)
				.getJavascriptInterface("wallboard")).dispatch("backPage", "{\"page_level\":\"list\"}");
		assertTrue(list.isFinishing());
		QuMiActivity other = openWall();
		((QuMiActivity.WallBoardJavaScriptInterface) shadowOf(QuMiActivity.sharedWebView)
				.getJavascriptInterface("wallboard")).dispatch("backPage1", "");
		assertTrue(other.isFinishing());
	}

	@Test
	public void includeUrlModeLoadsTheUrlAndOpensOtherLinksOutside() throws Exception {
		Intent intent = new Intent(host.app, QuMiActivity.class).putExtra("includeUrl", "http://exp.adsdk.example/page/shop");
		QuMiActivity page = Robolectric.buildActivity(QuMiActivity.class, intent).setup().get();
		WebView web = QuMiActivity.sharedWebView;
		assertEquals("http://exp.adsdk.example/page/shop", shadowOf(web).getLastLoadedUrl());
		assertNull(shadowOf(web).getJavascriptInterface("wallboard"));

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://exp.adsdk.example/page/more");
		assertEquals("http://exp.adsdk.example/page/more", shadowOf(web).getLastLoadedUrl());
		assertFalse(page.isFinishing());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/item");
		assertEquals("http://shop.example/item", shadowOf(host.app).getNextStartedActivity().getDataString());
		assertTrue(page.isFinishing());
	}

	private AlertDialog awaitUpdateDialog() throws Exception {
		UpdateConfig.versionUpdate = true;
		UpdateConfig.updateAppName = "demoapp";
		UpdateConfig.updateUrl = "http://www.adnet.example/files/demoapp.apk";
		openWall();
		Thread.sleep(5000);// 五秒后检查升级
		long end = System.currentTimeMillis() + 3000;
		while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void theWallOffersTheUpdateAndDownloadsIt() throws Exception {
		AlertDialog dialog = awaitUpdateDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent install = host.awaitStarted(Intent.ACTION_VIEW);
		assertEquals("file:///sdcard/qumi/demoapp.apk", install.getDataString());
		assertEquals(4096, new File(Environment.getExternalStorageDirectory(), "qumi/demoapp.apk").length());
	}

	@Test
	public void aFailedUpdateDownloadClosesItsProgressDialog() throws Exception {
		AlertDialog dialog = awaitUpdateDialog();
		StandInAdServer.stop();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		SdkTestSupport.await("the progress dialog to close", new Callable<Boolean>() {
			public Boolean call() {
				return !progress.isShowing();
			}
		});
	}

	@Test
	public void remindLaterIsNotOfferedAgainWithinADay() throws Exception {
		AlertDialog dialog = awaitUpdateDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(System.currentTimeMillis() - new PrefStore(host.app, "qumiVerCheck").getLong("demoapp") < 60 * 1000);
		ShadowAlertDialog.reset();
		assertNull(awaitUpdateDialog());
	}

	@Test
	public void showpointsReportsTheServerBalanceAndWithNoAnswerTheCachedOne() throws Exception {
		offerWall.awardQmMiPoints(host.notifier, 12);
		assertEquals(12, host.notifier.next());
		offerWall.showpoints(host.notifier);
		assertEquals(12, host.notifier.next());
		assertEquals(12, OfferWall.showpoints());

		StandInAdServer.stop();
		new PrefStore(host.app, "qumiPointsPrefrences").putInt("qumiOfferPoints", 3);
		offerWall.showpoints(host.notifier);
		assertEquals(3, host.notifier.next());
	}

	@Test
	public void spendingChangesTheBalanceAndFailsPastTheCachedOrTheServerPoints() throws Exception {
		offerWall.awardQmMiPoints(host.notifier, 10);
		assertEquals(10, host.notifier.next());
		offerWall.spendQmMiPoints(host.notifier, 4);
		assertEquals(6, host.notifier.next());

		offerWall.spendQmMiPoints(host.notifier, 7);// 超过缓存的积分：不发送
		assertEquals("Failed to spend points", host.notifier.next());
		Thread.sleep(500);
		assertNull(host.sent("/wallboard/point/spend", "point=7,"));

		new PrefStore(host.app, "qumiPointsPrefrences").putInt("qumiOfferPoints", 50);// 服务器上只有6
		offerWall.spendQmMiPoints(host.notifier, 20);
		assertEquals("Failed to spend points", host.notifier.next());
	}

	@Test
	public void awardsAndSpendsInQuickSuccessionEachSendTheirOwnAmount() throws Exception {
		offerWall.awardQmMiPoints(host.notifier, 3);
		offerWall.awardQmMiPoints(host.notifier, 5);
		assertEquals(8, Math.max((Integer) host.notifier.next(), (Integer) host.notifier.next()));
		offerWall.spendQmMiPoints(host.notifier, 1);
		offerWall.spendQmMiPoints(host.notifier, 2);
		assertEquals(5, Math.min((Integer) host.notifier.next(), (Integer) host.notifier.next()));
	}

	@Test
	public void withNoAnswerSpendingDeductsLocallyAndAwardingFails() throws Exception {
		offerWall.awardQmMiPoints(host.notifier, 10);
		assertEquals(10, host.notifier.next());
		StandInAdServer.stop();
		offerWall.spendQmMiPoints(host.notifier, 4);
		assertEquals(6, host.notifier.next());
		assertEquals(4, new PrefStore(host.app, "qumiPointsPrefrences").getInt("qumiOfPNeedtoann"));
		assertEquals(6, OfferWall.showpoints());
		offerWall.awardQmMiPoints(host.notifier, 5);
		assertEquals("Failed to retrieve points from server", host.notifier.next());
	}

	@Test
	public void checkUpdateDownloadsTheSampleApp() throws Exception {
		offerWall.checkUpdate();
		Intent install = host.awaitStarted(Intent.ACTION_VIEW);
		assertTrue(install.getDataString().endsWith(".apk"));
		assertNotNull(host.sent("/connect", ""));
		host.awaitSent("/stat/downloaded", "ad_id=123322,");
	}

	@Test
	public void pricLaunchesAnAppThatABannerDownloadBrought() throws Exception {
		host.install("com.example.puzzle");
		host.install("com.example.other");
		Intent added = new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example.other"));
		host.app.sendBroadcast(added);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(host.app).getNextStartedActivity());// 不是广告下载的应用

		new PrefStore(host.app, "qumiAppStats").putLong("com.example.puzzledFinishTime", System.currentTimeMillis());
		host.app.sendBroadcast(new Intent("android.intent.action.PACKAGE_ADDED", Uri.parse("package:com.example.puzzle")));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("com.example.puzzle", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
	}
}
