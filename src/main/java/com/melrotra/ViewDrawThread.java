/*
 * Animates one menu transition in MainMenuView on a worker thread by writing its geometry fields
 * and asking it to repaint. Each of totalSteps+1 frames sets changePercent and calls init(), then
 * grows or shrinks the centre image and one neighbour according to animState (1 = left image
 * cutting in, 2 = cutting out). It then places both neighbours relative to the centre and sleeps
 * for timeSpan. Only after the last frame are animState cleared and the new currentIndex
 * committed, so the view keeps showing the old index while the animation runs.
 */
package com.melrotra;

/*定制界面绘制的线程*/
class ViewDrawThread extends Thread {
	MainMenuView mainView;//自定义MainMenuView的引用
	int afterCurrentIndex;//线程执行完后的currentIndex值
	//构造函数
	public ViewDrawThread(MainMenuView mainView, int afterCurrentIndex){
		this.mainView=mainView;
		this.afterCurrentIndex=afterCurrentIndex;
	}
	static boolean flag;//线程标志位
	@Override
	public void run() {//线程体
		for(int i=0;i<=Constant.totalSteps;i++){//按总步数进行循环
			// changePercent rises linearly with i, e.g. percentStep 0.1 and totalSteps 10 give
			// 0.0, 0.1, … 1.0.
			mainView.changePercent=Constant.percentStep*i;//计算改变的百分比
			// The += offsets below only give a position proportional to changePercent if init()
			// restores the base coordinates before each frame.
			mainView.init();
			if (mainView.animState==1) {//当切入时
				mainView.currentX += (Constant.bigWidth + Constant.span)* mainView.changePercent;//为当前左切入的图分配
				mainView.currentY +=(Constant.bigHeight- Constant.smallHeight) * mainView.changePercent;
				// The centre image shrinks from bigWidth at 0 to smallWidth at 1, while the left
				// image grows by the same amount.
				mainView.currentWidth = (int) (Constant.smallWidth+ (Constant.bigWidth - Constant.smallWidth)* (1 - mainView.changePercent));
				mainView.currentHeight = (int) (Constant.smallHeight+ (Constant.bigHeight - Constant.smallHeight)* (1 - mainView.changePercent));
				mainView.leftWidth= (int) (Constant.smallWidth + (Constant.bigWidth - Constant.smallWidth)* mainView.changePercent);
				mainView.leftHeight= (int) (Constant.smallHeight+ (Constant.bigHeight - Constant.smallHeight)
								* mainView.changePercent);
			}
			else if (mainView.animState==2) {//当切出时
				// The centre image moves left by smallWidth+span scaled by progress, and the right
				// image grows in place of the left.
				mainView.currentX -= (Constant.smallWidth + Constant.span)
						* mainView.changePercent;
				mainView.currentY +=(Constant.bigHeight - Constant.smallHeight)* mainView.changePercent;
				mainView.currentWidth = (int) (Constant.smallWidth
						+ (Constant.bigWidth - Constant.smallWidth)
						* (1 - mainView.changePercent));
				mainView.currentHeight = (int) (Constant.smallHeight
						+ (Constant.bigHeight - Constant.smallHeight)
						* (1 - mainView.changePercent));				
				mainView.rightWidth = (int) (Constant.smallWidth
						+ (Constant.bigWidth - Constant.smallWidth)
						* mainView.changePercent);
				mainView.rightHeight = (int) (Constant.smallHeight
						+ (Constant.bigHeight - Constant.smallHeight)
						* mainView.changePercent);
			}			
			// Neighbours sit one span from the centre image, and each y is shifted by the height
			// difference so their bottoms line up with it.
			mainView.tempxLeft = mainView.currentX
					- (Constant.span + mainView.leftWidth);
			mainView.tempyLeft = mainView.currentY
					+ (mainView.currentHeight - mainView.leftHeight);
			mainView.tempxRight = mainView.currentX
					+ (Constant.span + mainView.currentWidth);
			mainView.tempyRight = mainView.currentY
					+ (mainView.currentHeight - mainView.rightHeight);		
			mainView.repaint();			
			try{
				// The frame interval is timeSpan, so one transition lasts about
				// (totalSteps+1)·timeSpan.
				Thread.sleep(Constant.timeSpan);
			}
			catch(Exception e){
				e.printStackTrace();//打印错误信息
			}			
		}			
		// Resetting animState stops both branches from applying on later init()/repaint calls.
		mainView.animState=0;
		mainView.currentIndex=afterCurrentIndex;
		mainView.init();
		mainView.repaint();
	}
}
