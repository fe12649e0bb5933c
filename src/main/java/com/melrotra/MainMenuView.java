package com.melrotra;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/*主菜单界面，中间的菜单项大，两侧的菜单项小*/
class MainMenuView extends View {
	float changePercent=0;//动画改变的百分比
	int animState=0;//0静止，1向右移动，2向左移动
	int currentIndex=0;//当前菜单项的索引
	float currentX;//当前菜单项的位置与大小
	float currentY;
	int currentWidth;
	int currentHeight;
	int leftWidth;//左侧菜单项的大小
	int leftHeight;
	int rightWidth;//右侧菜单项的大小
	int rightHeight;
	float tempxLeft;//左侧菜单项的位置
	float tempyLeft;
	float tempxRight;//右侧菜单项的位置
	float tempyRight;
	Paint paint=new Paint();

	public MainMenuView(Context context) {
		super(context);
		init();
	}

	//根据currentIndex设置静止时各菜单项的位置与大小
	public void init(){
		currentWidth=Constant.bigWidth;
		currentHeight=Constant.bigHeight;
		currentX=Constant.smallWidth+2*Constant.span;
		currentY=Constant.span;
		leftWidth=rightWidth=Constant.smallWidth;
		leftHeight=rightHeight=Constant.smallHeight;
		tempxLeft=currentX-(Constant.span+leftWidth);
		tempyLeft=currentY+(currentHeight-leftHeight);
		tempxRight=currentX+(Constant.span+currentWidth);
		tempyRight=currentY+(currentHeight-rightHeight);
	}

	//在绘制线程中重绘
	public void repaint(){
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		drawItem(canvas, currentIndex, currentX, currentY, currentWidth, currentHeight);
		if(currentIndex>0){
			drawItem(canvas, currentIndex-1, tempxLeft, tempyLeft, leftWidth, leftHeight);
		}
		if(currentIndex<Constant.menuCount-1){
			drawItem(canvas, currentIndex+1, tempxRight, tempyRight, rightWidth, rightHeight);
		}
	}

	//没有图片，以各自颜色的方块代替，方块中间写上菜单项的文字
	private void drawItem(Canvas canvas, int index, float x, float y, int width, int height){
		paint.setColor(Constant.menuColors[index]);
		canvas.drawRect(x, y, x+width, y+height, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(width/4);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(Constant.menuNames[index], x+width/2, y+height/2+width/12, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction()!=MotionEvent.ACTION_DOWN||animState!=0){
			return true;//动画进行中不响应
		}
		float x=event.getX();
		float y=event.getY();
		if(currentIndex>0&&x>=tempxLeft&&x<=tempxLeft+leftWidth&&y>=tempyLeft&&y<=tempyLeft+leftHeight){
			animState=1;//点击左侧菜单项，向右移动
			new ViewDrawThread(this, currentIndex-1).start();
		}else if(currentIndex<Constant.menuCount-1&&x>=tempxRight&&x<=tempxRight+rightWidth&&y>=tempyRight&&y<=tempyRight+rightHeight){
			animState=2;//点击右侧菜单项，向左移动
			new ViewDrawThread(this, currentIndex+1).start();
		}
		return true;
	}
}
