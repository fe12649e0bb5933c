package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import adserver.StandInAdServer;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** What the SDK tests share: the stand-in, a fresh host app connected to it, and waiting. */
class SdkTestSupport {
	static final String SECRET = "demo-secret-2026";
	private static int apps = 0;

	final Application app = RuntimeEnvironment.getApplication();
	final String appCode = "app" + (++apps);
	final String udid = "dev" + apps;
	final Notifier notifier = new Notifier();

	/** A host app that has connected, under its own app code and device id. */
	SdkTestSupport() throws Exception {
		StandInAdServer.start();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, udid);
		QuMiConnect.connectQuMi(app, appCode, SECRET);
	}

	static class Notifier implements QuMiNotifier {
		final BlockingQueue<Object> updates = new LinkedBlockingQueue<Object>();

		public void getUpdatePoints(int points) {
			updates.add(points);
		}

		public void getUpdatePointsFailed(String error) {
			updates.add(error);
		}

		Object next() throws InterruptedException {
			Object update = updates.poll(10, TimeUnit.SECONDS);
			assertTrue("no update", update != null);
			return update;
		}
	}

	/** The stand-in's line for a request of this path by this app that holds the given text, or null. */
	String sent(String path, String text) {
		synchronized (StandInAdServer.requests) {
			for (String line : StandInAdServer.requests) {
				if (line.startsWith(path + " ") && line.contains("app_code=" + appCode + ",")
						&& line.contains(text)) {
					return line;
				}
			}
		}
		return null;
	}

	void awaitSent(final String path, final String text) throws Exception {
		await(path + " " + text, new Callable<Boolean>() {
			public Boolean call() {
				return sent(path, text) != null;
			}
		});
	}

	/** The next activity started whose intent has this action, waiting for it. */
	Intent awaitStarted(final String action) throws Exception {
		final Intent[] found = new Intent[1];
		await("an activity for " + action, new Callable<Boolean>() {
			public Boolean call() {
				Intent intent;
				while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
					if (action.equals(intent.getAction())) {
						found[0] = intent;
						return true;
					}
				}
				return false;
			}
		});
		return found[0];
	}

	static void await(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Waits for a toast with this text. */
	static void awaitToast(final String text) throws Exception {
		await("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.showedToast(text);
			}
		});
	}

	/** Fails unless the download notification says the download failed, or when, once taken away, it comes back: its progress timer still runs. */
	static void assertNotificationStops(Context context, int id) throws Exception {
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("下载失败", String.valueOf(shadowOf(notifications).getNotification(id).extras.getCharSequence(Notification.EXTRA_TITLE)));
		notifications.cancel(id);
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(notifications).getNotification(id));
	}

	/** Installs a package with a launcher activity. */
	void install(String packageName) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
	}
}
