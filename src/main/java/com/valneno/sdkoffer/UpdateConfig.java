package com.valneno.sdkoffer;

/**
 * 应用升级设置，由接入的应用设置
 */
public class UpdateConfig {
	public static boolean versionUpdate = false;
	public static String updateAppName = null;
	public static String updateUrl = null;
}
