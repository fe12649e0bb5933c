/*
 * Listens for package-added broadcasts and builds a launch intent for the new package. It starts
 * that intent unless both finish times stored for the package under the qumiAppStats preferences
 * equal 1111111111.
 */
package com.valneno.sdkoffer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageAddedReceiver extends BroadcastReceiver {
	Context appContext;
	private String displayAdURLParams;

	public PackageAddedReceiver(Context cxt) {
		this.appContext = cxt;
		this.displayAdURLParams = ConnectParams.getURLParams();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			// The data string has the form package:<name>; substring(8) drops the eight-character
			// prefix.
			String packageName = intent.getDataString().substring(8);
			
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
			if (launchIntent != null) {
			// NEW_TASK is needed because the receiver's context is not an activity.
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			
			PrefStore appstats = new PrefStore(appContext, "qumiAppStats");
			
			long popFinishTime =  appstats.getLong("po"+packageName+"dFinishTime");
			
			long bannerFinishTime = appstats.getLong(packageName+"dFinishTime");
			
			if(popFinishTime == 1111111111 && bannerFinishTime ==1111111111){
			}else{
				// Both branches start the same launch intent, so the comparison does not change
				// the outcome.
				if(popFinishTime <bannerFinishTime){
					if (launchIntent != null) {
					context.startActivity(launchIntent);
					}
				}else {
					if (launchIntent != null) {
					context.startActivity(launchIntent);
					}
				}
			
			}
	
		}
	}

}
