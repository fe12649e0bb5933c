package com.valneno.sdkoffer;

/**
 * 横幅广告是否允许刷新
 */
public class AdRefreshControl {
	public static boolean autoRefresh = false;
}
