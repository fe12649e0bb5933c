package com.melrotra;

/*主菜单界面用到的常量*/
class Constant {
	public static final int menuCount=5;//菜单项数目：游戏、音乐、最高分、帮助、关于
	public static final String[] menuNames={"游戏","音乐","最高分","帮助","关于"};//各菜单项上的文字
	public static final int[] menuColors={0xff2e7d32,0xff1565c0,0xffef6c00,0xff6a1b9a,0xffc62828};//各菜单项的颜色：绿、蓝、橙、紫、红
	public static final int bigWidth=160;//当前菜单项的宽度
	public static final int bigHeight=200;//当前菜单项的高度
	public static final int smallWidth=80;//两侧菜单项的宽度
	public static final int smallHeight=100;//两侧菜单项的高度
	public static final int span=20;//菜单项之间的间距
	public static final int totalSteps=10;//切换动画的总步数
	public static final float percentStep=1.0f/totalSteps;//每一步改变的百分比
	public static final int timeSpan=30;//每一步的时间间隔(毫秒)
}
