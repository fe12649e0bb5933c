package com.valneno.sdkoffer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告活动的工具类
 *
 */
public class AdUtils {
	
	public AdUtils(){
		
	}
	
	/**
	 * 检查应用是否已经存在
	 * @param context 上下文
	 * @param packageName 包名
	 * @return 是否已安装
	 */
	public static boolean checkWhetherExists(Context context,String packageName){
		PackageInfo info = null;
		try {
			info = context.getPackageManager().getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return !(info == null);

	}
	
	public void announceInstalledT(String adId,String trackId){
		String displayAdURLParams = ConnectParams.getURLParams();
		try {
			String installedURL="http://apt.adnet.example/api/sdk"+SdkConstants.QM_INSTALLED_ANNOUNCE_PATH;
			String params=displayAdURLParams+"&ad_id="+adId+"&track_id="+trackId+"&from=banner"+"&";
			String result=UrlConnector.connectToURL(installedURL, params);
		    if(result!=null){
			      JSONObject obj;				
			      obj = new JSONObject(result);					
			      String state = obj.getString("state");
		     }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

			public void announceDownStarted(String advertiseId,String trackId){
				String displayAdURLParams = ConnectParams.getURLParams();
				try {
					String bannerurl = "http://cfg.adnet.example/api/sdk";
					bannerurl += "/stat/downstarted?";
					String params=displayAdURLParams+"&ad_id="+advertiseId+"&track_id="+trackId+"&from=banner"+"&";
					UrlConnector.connectToURL(bannerurl, params);
				} catch (Exception e) {
				}
			}
			
			public static void announceInstalledpop(String adId,String trackId){
				String displayAdURLParams = ConnectParams.getURLParams();
				try {
					String installedUrl="http://cut.adnet.example/api/sdk/intercut/stat/installed?";		
					UrlConnector.connectToURL(installedUrl, displayAdURLParams+"&ad_id="+adId+"&track_id="+trackId+"&from=intercut");
				} catch (Exception e) {
				}
			}
				
				public static void showToast(Context mcontext,String text){
					Toast.makeText(mcontext,text, Toast.LENGTH_LONG).show();
				}
				
				/**
				 * 关闭下载用的输入流和输出流
				 */
				public static void closeStreams(InputStream is,OutputStream os){
					try{
						if(is!=null){
							is.close();
						}
						if(os!=null){
							os.close();
						}
					}catch(IOException e){
					}
				}
				
				/**
				 * 判断文件是否存在
				 * @param mcontext
				 * @param appNamet
				 * @return
				 */
				public static boolean fileexist(Context mcontext,String appNamet){
					File file;					
					if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  
						file  = new File(Environment.getExternalStorageDirectory(), "/"+appNamet+".apk");   
				     }else{
						 file = new File(mcontext.getFilesDir().getPath(), File.separator+appNamet+".apk");
				     }
					return file.exists();
				}
				
				public static int getPopToShowNum(Context mcontext,JSONArray popArray,int start) throws JSONException{
					
					for(int m=0;m<popArray.length();m++){
						int retnum=m+start;
						if(retnum>=popArray.length()){
							retnum=retnum-popArray.length();
						}	
						        JSONObject popAd = (JSONObject) popArray.get(retnum);
						        String packageName = popAd.getString("package_name");
								PrefStore appactc = new PrefStore(mcontext, "qumibanneractan");
						        long actTime=appactc.getLong("acts"+packageName+"acttime");
						        boolean installed=checkWhetherExists(mcontext,packageName);
						       if(actTime==1111111111&&installed==false){
						        	return retnum;
						       }
					}
					return -1;
				}
				
public static void downimg(Context mcontext,String image_url){
		  
		  String TEMP_STORAGE_PATH_DIR = "/qumi/"; 
		String TEMP_STORAGE_PATH_FILE ="";
		String mfilepath="";
		boolean downStatus=true;
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fops = null;
		  try{
		   conn = (HttpURLConnection)new URL(image_url).openConnection();
	       conn.setConnectTimeout(6*1000);
	       conn.setDoInput(true);
	       conn.connect();
		   is = conn.getInputStream();
		   String[] urlArr = new URL(image_url).toString().split("/");
		   TEMP_STORAGE_PATH_FILE = TEMP_STORAGE_PATH_DIR + urlArr[urlArr.length-1];
		   int size = conn.getContentLength();
		   if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){                  			   
			   mfilepath = Environment.getExternalStorageDirectory().getAbsolutePath()+TEMP_STORAGE_PATH_FILE;		
			 }else{
				mfilepath=mcontext.getFilesDir().getPath()+TEMP_STORAGE_PATH_FILE;
			 }
		   
		   File tmpFile = new File(mfilepath);
		   long tmpSize = 0;
		   if(tmpFile.exists()){	//如果文件存在,进一步验证大小  
		    FileInputStream fips = new FileInputStream(tmpFile);
		    tmpSize = fips.available();
		    fips.close();
		    if(tmpSize == size){	//已存在的文件不论大小是否一致都不再重新下载  
		     downStatus=false;
		    }
		    downStatus=false;
		   }else{//创建文件所需要的目录结构  
		        File folder;
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){                  			   
					folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+TEMP_STORAGE_PATH_DIR);		
				 }else{
					 folder = new File(mcontext.getFilesDir().getPath(),"/qumi");
				 }				  
		        folder.mkdirs();
		       }
		   
		   if(downStatus){
		   Bitmap bitmap = BitmapFactory.decodeStream(is);
		   ByteArrayOutputStream baos = new ByteArrayOutputStream();
		   bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);//不是图片时在建文件之前出错
		   tmpFile.createNewFile();
		   fops = new FileOutputStream(tmpFile);
		   byte[] bitmapByte = baos.toByteArray();
		   ByteArrayInputStream bis = new ByteArrayInputStream(bitmapByte);
		   
		    byte[] b = new byte[bis.available()];  
		      
		    int len = -1;  
		    while((len = bis.read(b)) != -1 ){  
		     fops.write(b, 0, len);  
		    }
		       
		    if(null != bis){  
		    	bis.close(); 
		     }    
		       
		     if(null != fops){   
		     fops.close();
		     }
		  }
		   
		   Bitmap loadedImage = null;  
		   
		   if(tmpFile.exists()){//是否已经下载完该文件  
		     loadedImage = BitmapFactory.decodeFile(tmpFile.getPath()); 
		    }else{//否则直接读取返回的文件流		     
		     loadedImage = BitmapFactory.decodeStream(is);
		    }  
		   conn.disconnect();
		   is.close();
		  }catch (Exception e){
			  Log.i("adnet", "1001");
		  }finally{
			  closeStreams(is, fops);
			  if(conn != null){
				  conn.disconnect();
			  }
		  }
		 
		 }
}
