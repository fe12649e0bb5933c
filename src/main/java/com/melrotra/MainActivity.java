package com.melrotra;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/*游戏的主Activity，根据消息切换界面*/
public class MainActivity extends Activity {
	Handler myHandler=new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what){
			case WhatMessage.GOTO_MAIN_MENU_VIEW://进入主选择界面
				setContentView(new MainMenuView(MainActivity.this));
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myHandler.sendEmptyMessage(WhatMessage.GOTO_MAIN_MENU_VIEW);
	}
}
