/*
 * Background thread that downloads an advertised APK over HTTP to external storage, or to the app
 * files directory when no card is mounted, showing a notification whose progress text a one-second
 * timer refreshes. After a complete download it records stats in preferences, reports the
 * download, opens the package installer, and then either reports the install at once or schedules
 * an ActivationChecker to wait for it. The progress field is written by the download loop and read
 * by the timer thread; reaching 100 stops the timer and triggers a completion toast through
 * progressHandler.
 */
package com.valneno.sdkoffer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class ApkDownloader extends Thread {

	private String apkUrl;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Flips on every timer tick to choose between two and three trailing dots in the progress
	 * message object.
	 */
	boolean toggle = true;
	private String downFilePath;
	private int progress;
	private Context context;
	/**
	 * Handler() binds to the Looper of the constructing thread, so the start toast posted from
	 * run() shows on that thread rather than on this worker thread.
	 */
	Handler mainHandler = new Handler();
	final Runnable mMakeNotice = new Runnable() {
	       @Override
	       public void run() {
	               Toast.makeText(context, "应用已经开始下载", Toast.LENGTH_LONG).show();
	       }
	};
	private AdUtils adUtils;
	private PendingIntent pendingIntent;
	private String trackId;
	private String appName;
	private String packageName;
	private String appIdDown;
	
	private String displayAdURLParams;
	
	/**
	 * Sets the apk download URL 
	 * @param appUrl
	 */
	public ApkDownloader(Context context, String appUrl, int appId, String appName, String packageName, String trackid)
	{
		apkUrl = appUrl;
		// Kept as a string for the report queries; Integer.valueOf turns it back into the
		// notification id, so each ad has one notification slot.
		appIdDown = appId + "";
		displayAdURLParams = ConnectParams.getURLParams();
		progress = 0;
		adUtils = new AdUtils();
		this.appName = appName;
		this.packageName = packageName;
		this.context = context;
		this.trackId = trackid;
		// The same filesavepath is used for writing the file and for the installer Uri in openApk,
		// so both must agree.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath();//SD卡路径 
        } else {
            filesavepath = context.getFilesDir().getPath();//当前应用路径 
        }
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download_done;
		notification.tickerText = "下载";
		Intent intent = new Intent();
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
	
    	notificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    	notification.setLatestEventInfo(context, "准备下载", "接收数据中,即将下载"+appName, pendingIntent);
    	// Initial "preparing" notification, later replaced in place by progress, failure or
    	// nothing, because every update reuses this id.
    	notificationManager.notify(Integer.valueOf(appIdDown), notification);
	}
	
	private Timer timerDownLoadThread = new Timer();
	/**
	 * Also bound to the constructing thread's Looper; it handles only what=1, the completion
	 * message sent by the timer.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {// 定时器线程不能直接弹Toast
				Toast.makeText(context, "下载完成,现在可以免费体验", Toast.LENGTH_LONG).show();
			}
		}
	};
	private String filesavepath = "";
	
	@Override
	public void run() {
		// 开始下载提示
		mainHandler.post(mMakeNotice);
		// 每秒刷新一次下载进度通知
		timerDownLoadThread.schedule(new TimerTask() {	
			@Override
			public void run() {
				// The message sent to progressHandler carries what=0, which its handleMessage
				// ignores; the notification itself is updated directly from this timer thread by
				// case 0 below.
				Message msg = new Message();
				msg.what = 0;
				if (toggle) {//窗口标题进度闪烁显示
					toggle = false;
					msg.obj = progress + "..";
				} else {
					toggle = true;
					msg.obj = progress + "...";
				}
				progressHandler.sendMessage(msg);
				switch (msg.what) {
					case 0:
						notification.setLatestEventInfo(context, "正在下载 " + appName + ".apk", "下载已经完成:" + progress + "%", pendingIntent);
						notificationManager.notify(Integer.valueOf(appIdDown), notification);
						break;
					case 1:
						Toast.makeText(context, "下载完成,现在可以免费体验", Toast.LENGTH_LONG).show();
					default:
						break;
				}
				// Progress reaches 100 only after the download loop finishes, so this tick stops
				// the timer and the what=1 message shows the completion toast.
				if (progress == 100) {
					timerDownLoadThread.cancel();
					progressHandler.sendEmptyMessage(1);
				}
			}
		}, 0, 1000);
		
		// Marks the app as downloading (value 1 under its name) and stores the start time.
		PrefStore appstats = new PrefStore(context, "qumiAppStats");
		appstats.putInt(appName+"", 1);	
		
		appstats.putLong(appName+"dStart", System.currentTimeMillis());
		
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(apkUrl);
		HttpResponse response;
		InputStream is = null;
		FileOutputStream fileOutputStream = null;
		try {
			response = client.execute(get);
			// A non-200 status becomes HttpResponseException, an IOException subclass, so it lands
			// in the IOException catch and the finally block reports failure.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
			HttpEntity entity = response.getEntity();
			long length = entity.getContentLength();
			is = entity.getContent();
			if (is != null) {
				File file = new File(filesavepath + File.separator + appName + ".apk");//新建一个文件
				if (!file.exists()) {
					new File(context.getFilesDir().getPath()).mkdirs();
				}
				context.openFileOutput(appName+".apk", Context.MODE_APPEND | Context.MODE_WORLD_READABLE).close();
				fileOutputStream = new FileOutputStream(file);//文件输出流
				byte[] buf = new byte[1024];//1K数据缓冲
				int ch = -1;//开始下载
				int count = 0;
				while ((ch = is.read(buf)) != -1) {
					fileOutputStream.write(buf, 0, ch);
					count += ch;
					// Progress is computed only when the server sends Content-Length; e.g. 512000
					// of 1024000 bytes gives 50. Without a length it stays 0 until set to 100
					// after the loop.
					if (length > 0) {
						progress = (int) (100.0f * count / length);//计算进度
						if (progress < 0) {
							progress = 0;
						}
					}
				}
			}
			if (fileOutputStream != null) {
				fileOutputStream.flush();//下载完成
				fileOutputStream.close();
			}
			// Setting 100 here is what the finally block and the timer use to tell success from
			// failure.
			progress = 100;
			this.onDownSucc();
			down();
		} catch (ClientProtocolException e)
		{
			
		}
		catch (IOException e)
		{
			Log.i("IOException", "IOExceptiona upgrading");
		}
		finally
		{
			// Any exception before progress was set to 100 lands here: the timer is stopped and
			// the notification switches to failure text.
			if (progress != 100) {//下载失败，停止刷新进度
				timerDownLoadThread.cancel();
				notification.setLatestEventInfo(context, "下载失败", appName + ".apk", pendingIntent);
				notificationManager.notify(Integer.valueOf(appIdDown), notification);
			}
			AdUtils.closeStreams(is, fileOutputStream);
		}
	}
	
	/**
	 * Stores the ad id under "ban"+package and sends the downloaded report synchronously on this
	 * thread; the response is ignored and exceptions are only printed.
	 */
	private void onDownSucc() {
		PrefStore banAdCache = new PrefStore(context, "qumibannerid");
		banAdCache.putValue("ban"+packageName, appIdDown);
		
		//下载成功提交结果.
		String url = SdkConstants.QM_BANNER_SERVICE_URL + SdkConstants.QM_DOWNSUCCESS_ANNOUNCE_PATH;
		String params = displayAdURLParams + "&ad_id=" + appIdDown
				+ "&track_id=" + trackId + "&from=banner"
				+ "&";

		try
		{
			UrlConnector.connectToURL(url, params);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Records the finish time, launches the installer, then sets the "in"+package flag to 1 that
	 * ActivationChecker requires before reporting activation.
	 */
	private void down() {
		
		PrefStore appstats = new PrefStore(context, "qumiAppStats");
		appstats.putLong(packageName+"dFinishTime", System.currentTimeMillis());
		
		openApk();
		
		PrefStore actparams = new PrefStore(context, "qumiads");
		actparams.putInt("in"+packageName, 1);	
	}

	/**
	 * Opens the installer through ACTION_VIEW with the APK MIME type; NEW_TASK is required because
	 * the context may not be an Activity. If the package is already present the install is
	 * reported at once; otherwise ActivationChecker first runs after 10 s and then every 20 s.
	 */
	private void openApk() {
		Intent intent = new Intent();  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);  
        intent.setAction(android.content.Intent.ACTION_VIEW);  
        String type = "application/vnd.android.package-archive"; 
        intent.setDataAndType(Uri.fromFile(new File(filesavepath + File.separator + appName + ".apk")),type);  
        context.startActivity(intent);

        if(AdUtils.checkWhetherExists(context, packageName))
		{
			adUtils.announceInstalledT(appIdDown, trackId);
		}
		else
		{
			//----------------------判断应用是否安装-----------------
			installTimer = new Timer();
			installTimer.schedule(new ActivationChecker(context, appName, appIdDown, trackId, installTimer, packageName), (10*1000), (20*1000));
		}
	}
	private Timer installTimer;
}
