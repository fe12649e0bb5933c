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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PopUpApkDownloader extends Thread{
	private String filesavepath = "";		
	private String appIdDown;//广告id
	private String downFilePath;	
	private Context mydownc;
	private int lent;
	private PendingIntent pendingIntent;
	private NotificationManager notificationManager;
	private Notification notification;
	private String displayAdURLParams;
	private String downthreadtr;
	private String apkUrl;
	private Timer timer1;
	private String mnappNamed;
	
	private String mPackagenamed;
	private AdUtils qumethod;
	
	
	/**
	 * @param mUrl   下载地址
	 * @param appId   应用的id
	 * @param mappnamed 应用名
	 */
	public  PopUpApkDownloader(Context mycont,  String mUrl,int appId,String mappnamed,String mPackagenameda,String mtrackId) {
		apkUrl=mUrl;
		appIdDown=""+appId;
		displayAdURLParams = ConnectParams.getURLParams();
		lent=0;
		qumethod=new AdUtils();
		mnappNamed=mappnamed;
		mPackagenamed=mPackagenameda;		
		mydownc=mycont;
		downthreadtr=mtrackId;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){			                 
			 filesavepath = Environment.getExternalStorageDirectory().getAbsolutePath(); 			
		 }else{
			 String path=mydownc.getFilesDir().getPath();	
			 String pathtoUse=path;			
			filesavepath=pathtoUse;
		 }
		 notification = new Notification();  
		 notification.icon = android.R.drawable.stat_sys_download_done;
         notification.tickerText = "下载";  
         Intent intent = new Intent();  
         intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
         pendingIntent = PendingIntent.getActivity(mydownc, 0, intent, 0);  
         notificationManager = (NotificationManager)mydownc.getSystemService(Context.NOTIFICATION_SERVICE); 
         notification.setLatestEventInfo(mydownc, "准备下载", "接收数据中,即将下载"+mnappNamed, pendingIntent);  
         notificationManager.notify(Integer.valueOf(appIdDown), notification);
	}
		
	public void run(){
		
		mainHandler.post(mMakeNotice);	
		timerDownLoadThread.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = 0;
				if(tmpCount){
					tmpCount = false;
					msg.obj = lent + "..";
				}else{
					tmpCount = true;
					msg.obj = lent + "...";
				}
				DAhandler.sendMessage(msg);
				
				switch (msg.what) {
				case 0:
					notification.setLatestEventInfo(mydownc, "正在下载 "+mnappNamed+".apk", "下载已经完成:"+lent +"%", pendingIntent);  
					notificationManager.notify(Integer.valueOf(appIdDown), notification); 
					break;
				case 1:
					Toast.makeText(mydownc,"下载完成,现在可以免费体验",Toast.LENGTH_LONG).show();
				default:
					break;
				}
				if(lent==100){
					timerDownLoadThread.cancel();
					DAhandler.sendEmptyMessage(1);
				}
			}
		}, 0,1000);
		PrefStore appstats = new PrefStore(mydownc, "qumiAppStats");
		appstats.putInt("" + mnappNamed, 1);				
		appstats.putLong(mnappNamed+"dStart", System.currentTimeMillis() );
		HttpClient client = new DefaultHttpClient();  
        HttpGet get = new HttpGet(apkUrl);  
        InputStream is = null;
        FileOutputStream fileOutputStream = null;
         try {  
            HttpResponse response = client.execute(get);  
            HttpEntity entity = response.getEntity();  
            long length = entity.getContentLength();  
            is = entity.getContent(); 
            if (is != null) {  
            	File file = new File(filesavepath+File.separator+mnappNamed+".apk"); 
            	if(!file.exists()){
            		File file3 = new File(mydownc.getFilesDir().getPath()); 
            		file3.mkdirs(); 
            	}
                String fileName = mnappNamed+".apk"; 
                mydownc.openFileOutput(fileName, Context.MODE_WORLD_READABLE | Context.MODE_APPEND).close();
                fileOutputStream = new FileOutputStream(file);  
                byte[] buf = new byte[1024];  
                int ch = -1;  
                int count = 0;  
                while ((ch = is.read(buf)) != -1) {  
                    fileOutputStream.write(buf, 0, ch);  
                    count += ch;  
                    if (length > 0) {  
                        lent = (int) (100.0F * count / length);  
                        // 更新进度  
                        if (lent < 0)
                        {
                            
                        }
                        else
                        {
                        }
                    }  
                } 
            }  
            fileOutputStream.flush();  
            if (fileOutputStream != null) {  
                fileOutputStream.close();  
            }  
            lent=100;
			onDownSucc();
			down();
          } catch (ClientProtocolException e) {             
        	  
            } catch (IOException e) {  
                Log.i("IOException", "IOExceptiona upgrading");  
            } finally {
                if (lent != 100) {// 下载失败，停止刷新进度
                    timerDownLoadThread.cancel();
                }
                AdUtils.closeStreams(is, fileOutputStream);
            }
       		
	}

	private void onDownSucc(){
		PrefStore banAdCache = new PrefStore(mydownc,"qumipopid");
		banAdCache.putValue("pop"+mPackagenamed, appIdDown);
		try {
			String bbuytrakUrl="http://cut.adnet.example/api/sdk/intercut/stat/downloaded?";		
			UrlConnector.connectToURL(bbuytrakUrl, displayAdURLParams+"&ad_id="+appIdDown+"&track_id="+downthreadtr+"&from=intercut");
		} catch (Exception e) {
			
		}
		
	}
	
	private void down()
	{	

		PrefStore appstats = new PrefStore(mydownc, "qumiAppStats");
		appstats.putLong("po"+mnappNamed +"dFinishTime", System.currentTimeMillis() );
		appstats.putLong("po"+mPackagenamed +"dFinishTime", System.currentTimeMillis() );
		
			// 安装应用	     
		
		    openApk();
		    PrefStore actparams = new PrefStore(mydownc, "qumiads");
		    actparams.putInt("in"+mPackagenamed, 1);
		    
	   
	}
	
	private void openApk() {
		String fileName = mnappNamed+".apk";
		File file = new File(filesavepath+File.separator+fileName); 
		Intent intent = new Intent(); 
    	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		intent.setAction(android.content.Intent.ACTION_VIEW); 
		String type = "application/vnd.android.package-archive"; 
		intent.setDataAndType(Uri.fromFile(new File(filesavepath+File.separator+fileName)), type); 
		
		mydownc.startActivity(intent);
		boolean toupdate=AdUtils.checkWhetherExists(mydownc,mPackagenamed);
		if(toupdate==true){			
			qumethod.announceInstalledpop(appIdDown,downthreadtr);
		}		
		else{
			timer1  = new Timer();
			timer1.schedule(new AppActivationTracker(mydownc, mnappNamed, appIdDown, downthreadtr,timer1,mPackagenamed), 10000,20000);	
		}
	};
	
	
	//时间定时器  
	    private Timer timerDownLoadThread = new Timer();  
	    boolean tmpCount = true;
	  
	    Handler mainHandler = new Handler();  
	    
	    private Handler DAhandler = new Handler();
	      
	    //等待下载的通知(Toast)  
	    final Runnable mMakeNotice = new Runnable() {  
	        @Override  
	        public void run() {  
	        	Toast.makeText(mydownc,"应用已经开始下载", Toast.LENGTH_LONG).show();
	        }  
	    };
	


}
