package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BannerPopUpTest {
	private SdkTestSupport host;
	private Activity activity;

	@Before
	public void connect() throws Exception {
		host = new SdkTestSupport();
		activity = Robolectric.setupActivity(Activity.class);
	}

	@After
	public void restore() throws Exception {
		StandInAdServer.start();
	}

	private View awaitBanner(final AdView adView) throws Exception {
		adView.onWindowFocusChanged(true);
		SdkTestSupport.await("the banner", new Callable<Boolean>() {
			public Boolean call() {
				return adView.getChildCount() > 0;
			}
		});
		return adView.getChildAt(0);
	}

	@Test
	public void theBannerShowsSizedForTheScreenAndItsClicksDownloadOrOpenThePage() throws Exception {
		AdView adView = new AdView(activity);
		activity.setContentView(adView);
		View banner = awaitBanner(adView);
		assertEquals(320, banner.getLayoutParams().width);
		assertEquals(50, banner.getLayoutParams().height);
		host.awaitSent("/stat/displayed", "ad_id=201,");

		banner.performClick();
		Intent install = host.awaitStarted(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		SdkTestSupport.awaitToast("下载完成,现在可以免费体验");
		assertNotNull(host.sent("/stat/clicked", "ad_id=201,"));
		assertNotNull(host.sent("/stat/downstarted", "ad_id=201,"));
		assertNotNull(host.sent("/stat/downloaded", "ad_id=201,"));
		host.install("com.example.puzzle");// 安装检查在下载十秒后
		host.awaitSent("/stat/installed", "ad_id=201,");

		adView.removeAllViews();
		awaitBanner(adView).performClick();// 下一条是网页广告
		Intent page = shadowOf(host.app).getNextStartedActivity();
		assertEquals(QuMiActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://exp.adsdk.example/page/news", page.getStringExtra("includeUrl"));
		host.awaitSent("/stat/clicked", "ad_id=202,");
		assertNull(host.sent("/stat/downstarted", "ad_id=202,"));
	}

	@Test
	@Config(qualifiers = "w1000dp-h1600dp")
	public void onAWideScreenTheBannerFillsTheWidth() throws Exception {
		AdView adView = new AdView(activity);
		activity.setContentView(adView);
		View banner = awaitBanner(adView);
		assertEquals(1000, banner.getLayoutParams().width);
		assertEquals(1000 * 50 / 320, banner.getLayoutParams().height);
	}

	@Test
	public void withNoAnswerThereIsNoBanner() throws Exception {
		StandInAdServer.stop();
		AdView adView = new AdView(activity);
		activity.setContentView(adView);
		adView.onWindowFocusChanged(true);
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, adView.getChildCount());
	}

	private void awaitPopUpAds() throws Exception {
		SdkTestSupport.await("the pop-up ads", new Callable<Boolean>() {
			public Boolean call() {
				return new PrefStore(host.app, "qupoptuarray").getValue("previousarr") != null;
			}
		});
	}

	private PopUpAdDialog awaitPopUp() throws Exception {
		awaitPopUpAds();
		QuMiConnect.showPopUp(activity);
		PopUpAdDialog popUp = (PopUpAdDialog) ShadowDialog.getLatestDialog();
		assertTrue(popUp.isShowing());
		return popUp;
	}

	private ViewGroup dialogView(PopUpAdDialog popUp) {
		return (ViewGroup) ((ViewGroup) popUp.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void thePopUpShowsTheCachedPictureAndItsCloseButtonAfterASecond() throws Exception {
		PopUpAdDialog popUp = awaitPopUp();
		ImageView picture = (ImageView) dialogView(popUp).getChildAt(0);
		assertEquals(400, ((BitmapDrawable) picture.getDrawable()).getBitmap().getHeight());
		View close = dialogView(popUp).getChildAt(1);
		assertEquals(View.GONE, close.getVisibility());
		host.awaitSent("/intercut/stat/displayed", "ad_id=301,");
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		assertFalse(popUp.isShowing());

		PopUpAdDialog next = awaitPopUp();// 下一次展示下一条广告
		host.awaitSent("/intercut/stat/displayed", "ad_id=302,");
		dialogView(next).getChildAt(0).performClick();
		Intent page = shadowOf(host.app).getNextStartedActivity();
		assertEquals("http://exp.adsdk.example/page/shop", page.getStringExtra("includeUrl"));
		host.awaitSent("/intercut/stat/clicked", "ad_id=302,");
	}

	@Test
	public void aPopUpClickDownloadsOnceAndLaunchesTheAppOnceInstalled() throws Exception {
		PopUpAdDialog popUp = awaitPopUp();
		View picture = dialogView(popUp).getChildAt(0);
		picture.performClick();
		assertFalse(popUp.isShowing());
		picture.performClick();// 一分钟内再次点击
		assertTrue(ShadowToast.showedToast("不需要重复下载"));
		Intent install = host.awaitStarted(Intent.ACTION_VIEW);
		assertEquals("application/vnd.android.package-archive", install.getType());
		host.awaitSent("/intercut/stat/clicked", "ad_id=301,");
		host.awaitSent("/intercut/stat/downloaded", "ad_id=301,");
		SdkTestSupport.awaitToast("下载完成,现在可以免费体验");

		host.install("com.example.racing");
		host.awaitSent("/intercut/stat/installed", "ad_id=301,");
		picture.performClick();
		Intent launch = host.awaitStarted(Intent.ACTION_MAIN);
		assertEquals("com.example.racing", launch.getComponent().getPackageName());
		host.awaitSent("/intercut/stat/actived", "ad_id=301,");
	}

	@Test
	public void withEveryPopUpAppInstalledThereIsNoPopUp() throws Exception {
		host.install("com.example.racing");
		host.install("com.example.shop");
		awaitPopUpAds();
		QuMiConnect.showPopUp(activity);
		assertFalse(QuMiConnect.popReady);
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void aFailedDownloadSaysSoAndStopsUpdatingItsNotification() throws Exception {
		new ApkDownloader(host.app, "http://www.adnet.example/gone/puzzle.apk", 201, "Puzzle",
				"com.example.puzzle", "b201").run();// 服务器答404
		SdkTestSupport.assertNotificationStops(host.app, 201);
		assertNull(host.sent("/stat/downloaded", "ad_id=201,"));
		StandInAdServer.stop();
		new PopUpApkDownloader(host.app, "http://www.adnet.example/files/racing.apk", 301, "Racing",
				"com.example.racing", "p301").run();
		SdkTestSupport.assertNotificationStops(host.app, 301);
	}
}
