/*
 * Hosts a display ad inside a RelativeLayout and receives it through DisplayAdNotifier callbacks.
 * Both constructors record the screen size with the shorter side as width, fetch URL parameters
 * and read a stored advertiser id. Regaining window focus enables auto refresh and requests a new
 * ad, with this view as the notifier. Callbacks post mUpdateResults to a shared Handler, and the
 * view is swapped in there.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements DisplayAdNotifier {

   /**
    * Static, so every instance shares it and the most recently constructed view overwrites it.
    */
   static Context ctx;
   /**
    * A Handler created with no Looper binds to the thread that loads the class, so ad callbacks
    * update the UI on that thread, not their own.
    */
   static final Handler mHandler=new Handler();
   private View adView;
   private int screenWidth;
   private int screenHeight;
   /**
    * Set only by a successful response and cleared once the ad is added, so a failure post finds
    * it false and changes nothing.
    */
   boolean update_display_ad=false;
   public String displayAdURLParams;

   public AdView(Context context) {
      super(context);
      ctx = context;

      DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		// Normalises to portrait, e.g. 1920×1080 becomes width 1080, height 1920, so later size
		// checks use the short side.
		if (screenWidth > screenHeight){
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;}

		displayAdURLParams = ConnectParams.getURLParams();

		PrefStore sp = new PrefStore(ctx,"qumiAdsInstall");
		String advertiseIda = sp.getValue("advertiseidFrom");

		announcetoserver(advertiseIda);

   }

   /**
    * Constructor used for XML inflation, with the same setup as the one above.
    */
   public AdView(Context context, AttributeSet attrs) {
   super(context, attrs);
   ctx = context;

   DisplayMetrics dm = context.getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		if (screenWidth > screenHeight){
			int tempsize = screenWidth;
			screenWidth = screenHeight;
			screenHeight = tempsize;}

		displayAdURLParams = ConnectParams.getURLParams();

		PrefStore sp = new PrefStore(ctx,"qumiAdsInstall");
		String advertiseIda = sp.getValue("advertiseidFrom");

		announcetoserver(advertiseIda);

   }

   private void announcetoserver(String advertiseIda) {
   }

   @Override
public void onWindowFocusChanged(boolean hasFocus){
      super.onWindowFocusChanged(hasFocus);
      // Losing focus pauses ad pulling through the shared AdRefreshControl flag.
      if(!hasFocus){
         AdRefreshControl.autoRefresh = false;
      } else {
         AdRefreshControl.autoRefresh = true; /* allow ads pulling again */
         QuMiConnect.getQumiConnectInstance().getDisplayAd(this); /* get a new ad every time the window comes in focus */
      }
   }

   @Override
   public void getDisplayAdResponse(View view){
   	    this.adView = view;
   	    // Scales the ad to this view's measured width, keeping its aspect ratio, e.g. a 320×50 ad
   	    // in a 720-wide view gives 720×112 (integer division).
   	    int ad_width=adView.getLayoutParams().width;
		int ad_height=adView.getLayoutParams().height;
		int desired_width=getMeasuredWidth();
		LayoutParams layout = new LayoutParams(desired_width, desired_width*ad_height/ad_width);
   	    this.adView.setLayoutParams(layout);
        update_display_ad=true;
        mHandler.post(mUpdateResults); /* inform the handler that there is a display ad to be shown */
   }

   @Override
   public void getDisplayAdResponseFailed(String error){
		mHandler.post(mUpdateResults);
   }

   final Runnable mUpdateResults = new Runnable() {
      @Override
	public void run() {
         updateResultsInUi(); /* update UI to show ads */
      }
   };

   /*
    * Show the display ad based on the screen size
    * */
   private void updateResultsInUi() {
	   if(update_display_ad){
		  removeAllViews(); /* remove whatever is being displayed before ads are displayed. */
		  if (screenWidth > screenHeight){
				int tempsize = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tempsize;}
		  // Every branch below replaces this 480×75 default: below 480 the banner is fixed at
		  // 320×50, otherwise it is full width at a 320:50 ratio, e.g. 720 → 720×112.
		  LayoutParams layout = new LayoutParams(480, 75);
        /* show banner ads */
         if (screenWidth < 480) {
			  layout =new LayoutParams(320, 50);
		  }
		  else if(screenWidth<640){
			  layout = new LayoutParams(screenWidth, screenWidth*50 /320);
		  }
		  else if(screenWidth<980){
			  layout = new LayoutParams(screenWidth, screenWidth*50 /320);
		  }
		  else{
			  layout= new LayoutParams(screenWidth, screenWidth*50/320);
		  }
		  // These params replace the ones set in getDisplayAdResponse.
		  addView(adView,layout);
		  update_display_ad=false;

	   }
      }
}
