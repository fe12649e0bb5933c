package com.melrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainMenuView startOnMenu() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(0) instanceof MainMenuView);
		return (MainMenuView) content.getChildAt(0);
	}

	private void touch(MainMenuView view, float x, float y) throws InterruptedException {
		view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
				SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
		long end = System.currentTimeMillis() + 5000;
		while (view.animState != 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(0, view.animState);
	}

	@Test
	public void appStartsOnTheMainMenu() {
		MainMenuView menu = startOnMenu();
		assertEquals(0, menu.currentIndex);
		assertEquals(Constant.bigWidth, menu.currentWidth);
	}

	@Test
	public void touchOnANeighbourMovesOneEntryThatWayButNotPastEitherEnd() throws InterruptedException {
		MainMenuView menu = startOnMenu();
		touch(menu, menu.tempxLeft + 1, menu.tempyLeft + 1);// 第一项没有左侧菜单项
		assertEquals(0, menu.currentIndex);
		touch(menu, menu.tempxRight + 1, menu.tempyRight + 1);
		assertEquals(1, menu.currentIndex);
		touch(menu, menu.tempxLeft + 1, menu.tempyLeft + 1);
		assertEquals(0, menu.currentIndex);
		for (int i = 1; i < Constant.menuCount; i++) {
			touch(menu, menu.tempxRight + 1, menu.tempyRight + 1);
		}
		assertEquals(Constant.menuCount - 1, menu.currentIndex);
		touch(menu, menu.tempxRight + 1, menu.tempyRight + 1);// 最后一项没有右侧菜单项
		assertEquals(Constant.menuCount - 1, menu.currentIndex);
		assertEquals(Constant.bigWidth, menu.currentWidth);
	}
}
