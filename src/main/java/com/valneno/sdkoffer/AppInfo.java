package com.valneno.sdkoffer;

import android.graphics.drawable.Drawable;

public class AppInfo {

	public String appName="";//应用名称

	public String packageName="";// 应用包名

	public String versionName="";// 应用当前版本

	public String newVersionName="";// 应用最新版本

	public int versionCode=0;// 版本序列号

	public int newVersionCode=0;// 最新版本序列号

	public Drawable appIcon=null;//应用图标
}
