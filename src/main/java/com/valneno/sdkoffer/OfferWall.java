package com.valneno.sdkoffer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWall {
	private String pointsToSpend = null;
	static Context context;
	private String pointsToAward = null;
   private String oconnectURLParams;
	public static QuMiNotifier qumiNotifier;
	public static QuMiEarnPointsNotify quMiEarnPointsNotify;

	public OfferWall(Context ctx) { 
		this.context=ctx;
		
	    oconnectURLParams = ConnectParams.getURLParams();

	}
	
	private void setQuMiEarnPointsNotify(QuMiEarnPointsNotify oquMiEarnPointsNotify) {
		quMiEarnPointsNotify = oquMiEarnPointsNotify;
	}

	/**
	 * 打开积分墙页面
	 */
	public void showOffers(QuMiNotifier notifier) {		
		qumiNotifier = notifier;
		Intent activityIntent = new Intent(context, QuMiActivity.class);
		activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activityIntent.putExtra("URL_PARAMS", ConnectParams.getURLParams());
		context.startActivity(activityIntent);
	}

	
	public void showpoints(QuMiNotifier notifier) {
		qumiNotifier = notifier;
		new Thread(new Runnable() {
			public void run() {
				boolean returnValue = false;
				String connectURLParams = oconnectURLParams;
				
				String result = UrlConnector.connectToURL("http://exp.adnet.example/api/sdk/wallboard/point/get?", connectURLParams);
				if (result != null) {
					returnValue = handleGetPointsResponse(result);
				}

				if (returnValue == false) {
					SharedPreferences spAward =context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE);
					int cachedPoints = spAward.getInt("qumiOfferPoints", 0);
					qumiNotifier.getUpdatePoints(cachedPoints);	
				}
			}

		}).start();
	}

	private synchronized boolean handleGetPointsResponse(String result) {
		JSONObject objgetpoint;
		boolean returnValue = false;
		try {
			objgetpoint = new JSONObject(result);
			String status = objgetpoint.getString("state");
			JSONObject jdata  =new JSONObject(objgetpoint.getString("data"));

			if (status.equalsIgnoreCase("success")) {
				int ppoint=jdata.getInt("point");
				SharedPreferences spAward =context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = spAward.edit();
				editor.putInt("qumiOfferPoints",  ppoint);
				editor.commit();
				qumiNotifier.getUpdatePoints(ppoint);
				returnValue = true;
			} else if (status.equalsIgnoreCase("error")) {
				Log.i("adnet积分处理","积分处理失败，未被服务器接受");
			}

		} catch (JSONException e) {
			Log.i("qm积分处理","json错误老");
		}
		return returnValue;
	}

	
	public static int showpoints() {
		int returnPoints = new PrefStore(context, "qumiPointsPrefrences").getInt("qumiOfferPoints");

		return returnPoints;
	}
	
	public void awardQmMiPoints(QuMiNotifier notifier, int amount) {		
		qumiNotifier = notifier;
		if (amount <= 0) {

		} else {
			pointsToAward = "" + amount;

			new Thread(new Runnable() {
				public void run() {
					boolean returnValue = false;
					String connectURLParams = oconnectURLParams;
					
					String result = UrlConnector.connectToURL("http://exp.adnet.example/api/sdk/wallboard/point/award?", connectURLParams+"&point="+amount+"&");
					if (result != null) {
						returnValue = handleGetPointsResponse(result);
					}

					if (returnValue == false) {						
						qumiNotifier.getUpdatePointsFailed("Failed to retrieve points from server");				
					}
				}

			}).start();
		}
	}
	
	
	public void spendQmMiPoints(QuMiNotifier notifier, int amount) {
		qumiNotifier = notifier;
		if (amount <= 0) {

		} else {
			pointsToSpend = "" + amount;
			int toSpendEnd = Integer.parseInt(pointsToSpend);		
			SharedPreferences sp = context.getSharedPreferences(
					"qumiPointsPrefrences", Context.MODE_PRIVATE);
			final int balance = sp.getInt("qumiOfferPoints", 0);
			if (balance < toSpendEnd) {
				qumiNotifier.getUpdatePointsFailed("Failed to spend points");
			} else {
				new Thread(new Runnable() {
					public void run() {
						String connectURLParams = oconnectURLParams;
						
						String result = UrlConnector.connectToURL("http://exp.adnet.example/api/sdk/wallboard/point/spend?", connectURLParams+"&point="+toSpendEnd+"&");
						
						if (result != null) {
							if (!handleGetPointsResponse(result)) {
								qumiNotifier.getUpdatePointsFailed("Failed to spend points");
							}
						} else {
							SharedPreferences spAward = context
									.getSharedPreferences(
											"qumiPointsPrefrences",
											Context.MODE_PRIVATE);
							int total = spAward.getInt("qumiOfPNeedtoann", 0);
							SharedPreferences.Editor editor = spAward.edit();
							editor.putInt("qumiOfPNeedtoann",
									total + toSpendEnd);
							editor.commit();

							SharedPreferences.Editor editor2 = spAward.edit();
							editor2.putInt("qumiOfferPoints",
									balance - toSpendEnd);
							editor2.commit();
							qumiNotifier.getUpdatePoints(balance - toSpendEnd);
						}
					}
				}).start();

			}
		}
	}
	
	
	public void checkUpdate() {
		new Thread(new Runnable() {
			public void run() {
				String connectURLParams = oconnectURLParams;
				CookieUrlConnection connecturl = new CookieUrlConnection();
				String result = connecturl.connectToURL("http://exp.adnet.example/api/sdk/connect?", connectURLParams);

				if (result != null) {

		    		String url = "http://www.adnet.example/files/ads/human/sample-app-v1.5.2.apk";
		    		int mAppId=Integer.parseInt("123322");
		    		String appnamed="demo三国";
		    		String mPackagename="com.my.packagement.ads";
		    		updateApp(url,mAppId,appnamed,mPackagename);
				}else{
					Log.i("adnet update", "连接adnet更新服务器失败.");
				}

			}
		}).start();
	}
	
	
	protected void updateApp(String url,int mAppId,String appnamed,String mPackagename){
		Looper.prepare();
		// 创建文件下载对象
		ApkDownloader downloader = new ApkDownloader(context, url, mAppId, appnamed,mPackagename,"");
		downloader.start();
	}	

}
