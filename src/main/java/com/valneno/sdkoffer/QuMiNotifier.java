package com.valneno.sdkoffer;

/**
 * 积分变化通知，由接入的应用实现
 */
public interface QuMiNotifier {

	public void getUpdatePoints(int points);

	public void getUpdatePointsFailed(String error);
}
