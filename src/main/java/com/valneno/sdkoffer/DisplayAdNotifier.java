package com.valneno.sdkoffer;

import android.view.View;

/**
 * 横幅广告的回调
 */
public interface DisplayAdNotifier {

	public void getDisplayAdResponse(View view);

	public void getDisplayAdResponseFailed(String error);
}
