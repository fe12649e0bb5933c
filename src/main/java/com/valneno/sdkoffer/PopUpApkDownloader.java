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

public class PopUpApkDownloader extends Thread{
	private String filesavepath = "";		
	private String appIdDown;//广告id
	private String downFilePath;	
	private Context context;
	private int progress;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	private Notification notification;
	private String displayAdURLParams;
	private String trackId;
	private String apkUrl;
	private Timer installTimer;
	private String appName;
	
	private String packageName;
	
	
	/**
	 * @param appUrl   下载地址
	 * @param appId   应用的id
	 * @param appName 应用名
	 */
	public  PopUpApkDownloader(Context context,  String appUrl,int appId,String appName,String packageName,String trackId) {
		apkUrl=appUrl;
		appIdDown=""+appId;
		displayAdURLParams = ConnectParams.getURLParams();
		progress=0;
		this.appName=appName;
		this.packageName=packageName;		
		this.context=context;
		this.trackId=trackId;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){			                 
			 filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath(); 			
		 }else{
			filesavepath=context.getFilesDir().getPath();
		 }
		 notification = new Notification();  
		 notification.icon = android.R.drawable.stat_sys_download_done;
         notification.tickerText = "下载";  
         Intent intent = new Intent();  
         intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);  
         notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
         notification.setLatestEventInfo(context, "准备下载", "接收数据中,即将下载"+appName, pendingIntent);  
         notificationManager.notify(Integer.valueOf(appIdDown), notification);
	}
		
	public void run(){
		
		mainHandler.post(mMakeNotice);	
		timerDownLoadThread.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if(toggle){
					toggle = false;
					msg.obj = progress + "..";
				}else{
					toggle = true;
					msg.obj = progress + "...";
				}
				progressHandler.sendMessage(msg);
				
				switch (msg.what) {
				case 0:
					notification.setLatestEventInfo(context, "正在下载 "+appName+".apk", "下载已经完成:"+progress +"%", pendingIntent);  
					notificationManager.notify(Integer.valueOf(appIdDown), notification); 
					break;
				case 1:
					Toast.makeText(context,"下载完成,现在可以免费体验",Toast.LENGTH_LONG).show();
				default:
					break;
				}
				if(progress==100){
					timerDownLoadThread.cancel();
					progressHandler.sendEmptyMessage(1);
				}
			}
		}, 0,1000);
		PrefStore appstats = new PrefStore(context, "qumiAppStats");
		appstats.putInt("" + appName, 1);				
		appstats.putLong(appName+"dStart", System.currentTimeMillis() );
		HttpClient client = new DefaultHttpClient();  
        HttpGet get = new HttpGet(apkUrl);  
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
         try {  
            HttpResponse response = client.execute(get);  
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
            }
            HttpEntity entity = response.getEntity();  
            long length = entity.getContentLength();  
            is = entity.getContent(); 
            if (is != null) {  
            	File file = new File(filesavepath+File.separator+appName+".apk"); 
            	if(!file.exists()){
            		File file3 = new File(context.getFilesDir().getPath()); 
            		file3.mkdirs(); 
            	}
                String fileName = appName+".apk"; 
                context.openFileOutput(fileName, Context.MODE_WORLD_READABLE | Context.MODE_APPEND).close();
                fileOutputStream = new FileOutputStream(file);  
                byte[] buf = new byte[1024];  
                int ch = -1;  
                int count = 0;  
                while ((ch = is.read(buf)) != -1) {  
                    fileOutputStream.write(buf, 0, ch);  
                    count += ch;  
                    if (length > 0) {  
                        progress = (int) (100.0F * count / length);  
                    }  
                } 
            }  
            if (fileOutputStream != null) {  
                fileOutputStream.flush();  
                fileOutputStream.close();  
            }  
            progress=100;
			onDownSucc();
			down();
          } catch (ClientProtocolException e) {             
        	  
            } catch (IOException e) {  
                Log.i("IOException", "IOExceptiona upgrading");  
            } finally {
                if (progress != 100) {// 下载失败，停止刷新进度
                    timerDownLoadThread.cancel();
                    notification.setLatestEventInfo(context, "下载失败", appName + ".apk", pendingIntent);
                    notificationManager.notify(Integer.valueOf(appIdDown), notification);
                }
                AdUtils.closeStreams(is, fileOutputStream);
            }
       		
	}

	private void onDownSucc(){
		PrefStore popAdCache = new PrefStore(context,"qumipopid");
		popAdCache.putValue("pop"+packageName, appIdDown);
		try {
			String downloadedUrl="http://cut.adnet.example/api/sdk/intercut/stat/downloaded?";		
			UrlConnector.connectToURL(downloadedUrl, displayAdURLParams+"&ad_id="+appIdDown+"&track_id="+trackId+"&from=intercut");
		} catch (Exception e) {
			
		}
		
	}
	
	private void down()
	{	

		PrefStore appstats = new PrefStore(context, "qumiAppStats");
		appstats.putLong("po"+appName +"dFinishTime", System.currentTimeMillis() );
		appstats.putLong("po"+packageName +"dFinishTime", System.currentTimeMillis() );
		
			// 安装应用	     
		
		    openApk();
		    PrefStore actparams = new PrefStore(context, "qumiads");
		    actparams.putInt("in"+packageName, 1);
		    
	   
	}
	
	private void openApk() {
		String fileName = appName+".apk";
		Intent intent = new Intent(); 
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		String type = "application/vnd.android.package-archive"; 
		intent.setDataAndType(Uri.fromFile(new File(filesavepath+File.separator+fileName)), type); 
		
		context.startActivity(intent);
		if(AdUtils.checkWhetherExists(context,packageName)){			
			AdUtils.announceInstalledpop(appIdDown,trackId);
		}		
		else{
			installTimer  = new Timer();
			installTimer.schedule(new AppActivationTracker(context, appName, appIdDown, trackId,installTimer,packageName), 10000,20000);	
		}
	};
	
	
	//时间定时器  
	    private Timer timerDownLoadThread = new Timer();  
	    boolean toggle = true;
	  
	    Handler mainHandler = new Handler();  
	    
	    private Handler progressHandler = new Handler() {
	    	@Override
	    	public void handleMessage(Message msg) {
	    		if (msg.what == 1) {// 定时器线程不能直接弹Toast
	    			Toast.makeText(context, "下载完成,现在可以免费体验", Toast.LENGTH_LONG).show();
	    		}
	    	}
	    };
	      
	    //等待下载的通知(Toast)  
	    final Runnable mMakeNotice = new Runnable() {  
	        @Override  
	        public void run() {  
	        	Toast.makeText(context,"应用已经开始下载", Toast.LENGTH_LONG).show();
	        }  
	    };
	


}
