/*
 * Runs a background thread that repaints one static title bitmap, NOWTitle_focus, onto the view's
 * surface about every 10 ms. Loading registers the view as its own surface callback and creates
 * the thread. surfaceCreated starts the thread, and surfaceDestroyed clears the volatile flag and
 * waits for it to finish. The thread, flag and instance reference are static, so all instances
 * share them.
 */
package com.welrarix.SJYKT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 用于实现UI导航条 View支类
 */
public class MyTitelView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable {

	private Paint paint;
	private SurfaceHolder sfh;
	private Canvas canvas;

	// 标题栏等图片
	static Bitmap NOWTitle_focus, NEXTTitle_focus;
	static Bitmap menubackground;
	// 标志线程
	static Thread th;
	// 标志线程是否运行
	static volatile boolean threadrun;
	// 定义标题栏属性变量
	int menuItemX = 0;
	static int menuItemX1, menuItemX2, titleWidth;
	// 定义本类的对象
	static MyTitelView mytitelview;

	public MyTitelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		loadMyTitelView();
	}

	public void loadMyTitelView() {
		paint = new Paint();
		System.out.println("testMytitleview");
		paint.setAntiAlias(true);
		sfh = this.getHolder();
		sfh.addCallback(this);
		// Only created here; it is started in surfaceCreated, once there is a surface to draw on.
		th = new Thread(this);
		//屏幕长亮
		setKeepScreenOn(true);
		setFocusable(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		threadrun = true;
		mytitelview = this;
		// A finished Thread cannot be started again, so start throws and a fresh thread takes its
		// place.
		if (!th.isAlive()) {
			try {
				th.start();
			} catch (IllegalThreadStateException e) {
				// 线程已结束过，不能再次启动，重新创建
				threadrun = true;
				th = new Thread(this);
				th.start();
			}
		}
	}

	// 画每一帧动画
	public void draw() {

		canvas = sfh.lockCanvas();
		canvas.drawBitmap(NOWTitle_focus, 0, 0, paint);

		sfh.unlockCanvasAndPost(canvas);
	}

	private void logic() {
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		if (th.isAlive()) {
			// Clearing the flag lets run() exit after its current frame; joining keeps the surface
			// until that frame is posted.
			threadrun = false;
			try {
				th.join();
			} catch (InterruptedException e) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}

	public void run() {
		while (threadrun) {
			draw();
			logic();
			try {
				// The 10 ms pause limits the loop to about 100 frames per second; an interrupted
				// sleep is ignored.
				Thread.sleep(10);
			} catch (Exception ex) {
			}
		}
	}

}
