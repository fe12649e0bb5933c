package com.valneno.sdkoffer;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 按名称保存的本地配置
 */
public class PrefStore {
	private SharedPreferences prefs;

	public PrefStore(Context context, String name) {
		prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public void putValue(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getValue(String key) {
		return prefs.getString(key, null);
	}

	public void putInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public int getInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void putLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	// 未保存过时返回1111111111，调用方以此判断“尚未”
	public long getLong(String key) {
		return prefs.getLong(key, 1111111111);
	}
}
