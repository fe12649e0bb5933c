/*
 * Polls on a timer task whether an advertised package is installed. Once it is, it reports the
 * install, cancels the polling timer and starts a second timer that looks for the package among
 * recent tasks. When it finds the package, the "in"+package flag is 1 and the last stored
 * activation time is at least ten seconds old, it reports activation on a background thread. A
 * non-null activation reply stores the time that this ten-second check reads, so repeat reports
 * within that window are skipped.
 */
package com.valneno.sdkoffer;

import android.app.ActivityManager;
import android.app.ActivityManager.RecentTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

class AppActivationTracker extends TimerTask {
	private Context ctx;
	private String appName;
	private String advertiseId;
	private String trackId;
	Timer timer;
	private String displayAdURLParams;
	private String packageName;

	public AppActivationTracker(Context context, String appname, String appid, String trackid, Timer timer, String packagename) {
		ctx = context;
		this.appName = appname;
		this.advertiseId = appid;
		this.trackId = trackid;
		this.timer = timer;
		// Query string captured once at construction and put in front of every stats request this
		// tracker sends.
		this.displayAdURLParams = ConnectParams.getURLParams();
		this.packageName = packagename;
	}

	@Override
	public void run() {
		// Runs on the timer thread; while the package is absent nothing happens on this tick and
		// the next tick checks again.
		boolean installed = checkWhetherExists(packageName);
		if (installed) {
			// 安装确认通知
			finalcheckannounce();
			// Cancelling this timer stops further install polls, so the install report goes out
			// once per tracker.
			timer.cancel();

			final Timer activeTimer = new Timer();
			// First check 3000 ms after the install is seen, then every 10000 ms until the package
			// appears in recent tasks.
			activeTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					boolean isRun = checkRun(packageName);
					if (isRun) {
						PrefStore bannerConf = new PrefStore(ctx, "qumibanneractan");
						long actTime = bannerConf.getLong("acts"+ packageName +"acttime");
						PrefStore actparams = new PrefStore(ctx, "qumiads");
						int installFlag = actparams.getInt("in"+packageName);
						// Example: last activation stored at 100000 ms and now 105000 ms gives
						// 5000, under 10000, so nothing is reported.
						if (installFlag == 1 &&System.currentTimeMillis() - actTime>=10000) {
							PrefStore actStore = new PrefStore(ctx, "qumiactan");
							actStore.putLong(advertiseId + "acttime",System.currentTimeMillis());
							// advertiseId must parse as an integer here.
							announceact(Integer.valueOf(advertiseId), appName, packageName, trackId);
						}
						// The timer stops after the first time the package is seen running,
						// whether or not an activation was reported.
						activeTimer.cancel();
					}
				}}, 3000, 10*1000);

		}
	}
	/**
	 * 激活通知
	 * 
	 */
    protected void announceact( final int advertiseID, final String appname, final String packagename,final String trackid) {

        Thread announceactT = new Thread(new Runnable() {
            @Override
            public void run() {
            	String url = "http://cut.adsdk.example/api/sdk/intercut/stat/actived?";
                // Only a non-null reply counts as delivered; then the time is saved under the key
                // that run reads for its ten-second check.
                String result = UrlConnector.connectToURL(url, displayAdURLParams+"&ad_id=" + advertiseID + "&track_id="+trackid+"&from=intercut" + "&");

                if (result !=null) {
                	PrefStore bannerConf = new PrefStore(ctx, "qumibanneractan");
                	bannerConf.putLong("acts"+ packagename +"acttime", System.currentTimeMillis());
				}
            }
        });
        announceactT.start();
    }
	/**
	 * 判断应用程序中的task进程是否运行 有则为true
	 * 
	 * @param packagename
	 * @return
	 */
	protected boolean checkRun(String packagename) {
		ActivityManager am = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager pm = ctx.getPackageManager();
        
        boolean isAppRunning = false;
        try {
			// Scans up to 64 recent tasks; without the GET_TASKS permission this throws
			// SecurityException, handled below with the result left false.
			List<RecentTaskInfo> list = am.getRecentTasks(64, 0);
			
			for (RecentTaskInfo ti : list) {
				Intent i = ti.baseIntent;
				
				// Each task's base intent is resolved to an activity so its package can be
				// compared.
				ResolveInfo resolveInfo = pm.resolveActivity(i,0);
				if (resolveInfo != null) {
					// / get the name of the Task in the Back Stack
					String packageName = resolveInfo.activityInfo.packageName;
					
					// Case-insensitive match; returns true on the first task whose package
					// matches.
					if (packageName.equalsIgnoreCase(packagename)) {
						isAppRunning = true;
						return isAppRunning;
					} else {
						DebugLogger.i("检查不等","not equal");
					}
				}
			}
		} catch (SecurityException e) {
			// Toast must be posted to the main looper because this code runs on a timer thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {// 定时器线程不能直接弹Toast
				public void run() {
					Toast.makeText(ctx.getApplicationContext(), "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
				}
			});
			Log.e("adsdk","权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
		}
		return isAppRunning;
	}

	private void finalcheckannounce(){
		try {
			String url = "http://cut.adsdk.example/api/sdk/intercut/stat/installed?";

			String result = UrlConnector.connectToURL(url, displayAdURLParams+"&ad_id=" + advertiseId + "&track_id="+trackId+"&from=intercut");
			
			// Null means the request failed; otherwise only the JSON state field is read and
			// logged, so neither outcome changes control flow.
			if (result == null) {
	              Log.i("adsdk", "pinst 1003");
	        } else {
	      //success or error
				String status = (new JSONObject(result)).getString("state");
				if (status.equalsIgnoreCase("success")) {
					DebugLogger.i("installapkcheck", "0安装通知 成功0 ");
				} else if (status.equalsIgnoreCase("error")) {
					DebugLogger.i("installapkcheck", "0安装通知 失败0 ");
				}
			}
		} catch (Exception e) {
			// Parse errors, including a reply with no state field, are caught here and only
			// printed.
			e.printStackTrace();
		}

	}
	/*
	 * return true-exists;false-not exists
	 */
	private boolean checkWhetherExists(String packageName) {
		PackageInfo packageInfo;
		try {
			// Flags 0 because only existence matters; NameNotFoundException is mapped to not
			// installed.
			packageInfo = ctx.getPackageManager().getPackageInfo(
					packageName, 0);
		} catch (NameNotFoundException e) {
			packageInfo = null;
		}
		boolean appInstalled = packageInfo != null;
		if (appInstalled) {
			DebugLogger.i("existcheck", "exists");
		} else {
			DebugLogger.i("existcheck", "not exists");
		}
		return appInstalled;
	}
	
}
