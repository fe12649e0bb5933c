/*
 * Integer codes that name which screen to switch to, from the main menu (1) through choice (9).
 */
package com.melrotra;

class WhatMessage {  	
	public static final int GOTO_MAIN_MENU_VIEW=1;//进入主选择界面
	public static final int GOTO_GAME_VIEW=2;//进入游戏界面
	public static final int GOTO_SOUND_CONTROL_VIEW=3;//进入音乐控制界面
	public static final int GOTO_WIN_VIEW=4;//进入赢了的界面
	public static final int GOTO_FAIL_VIEW=5;//进入失败的界面
	public static final int GOTO_HIGH_SCORE_VIEW=6;//进入最高游戏界面
	public static final int GOTO_HELP_VIEW=7;//进入帮助界面
	public static final int GOTO_ABOUT_VIEW=8;//进入关于界面
	public static final int GOTO_CHOICE_VIEW=9;//进入选择界面	
	/**
	 * The end-game code uses 20, outside the 1–9 screen range.
	 */
	public static final int OVER_GAME=20;
}
