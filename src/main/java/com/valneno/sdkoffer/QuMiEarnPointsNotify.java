package com.valneno.sdkoffer;

/**
 * 赚取积分通知，由接入的应用实现
 */
public interface QuMiEarnPointsNotify {
}
