/*
 * Draws a five-slot navigation bar of bitmaps and turns taps on it into page changes for the main
 * activity. Loading decodes an unfocused ("a") and a focused ("b") image for each slot into static
 * fields. It picks the set by GlobalVar.local and GlobalVar.isNoCard, and widens the images on
 * large screens. onDraw paints the menu1–menu5 slots left to right, menuWidth apart. A tap maps
 * its x position to a slot, setMenuState shows that slot's focused image, and the slot number goes
 * to ActivityMain's title handler and is compared with the previous slot to choose a rotation
 * direction.
 */
package com.welrarix.SJYKT;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.welrarix.apdu.GlobalVar;

/**
 * 用于实现UI菜单选项更新 View支类
 */
public class MyMenuView extends View implements SurfaceHolder.Callback {

	/**
	 * Shared by every drawBitmap call; anti-aliasing is switched on at the end of loading.
	 */
	private Paint paint;

	// 主菜单选项图片
	static Bitmap menu_focus, menu1, menu1a, menu2, menu2a, menu3, menu3a,
			menu4, menu4a, menu5, menu5a, menubackground;
	/**
	 * Focused images; the a-named fields above hold the unfocused ones, and menu1–menu5 point at
	 * whichever of each pair is currently shown.
	 */
	static Bitmap menu1b, menu2b, menu3b, menu4b, menu5b;

	// 标志线程是否开始
	static boolean threadrun;
	// 标志动画播方向
	static int Anim_direction = 0;
	// 标志当前菜单项
	static int NowmenuNum = 0, NextmenuNum = 0;
	// 标志从第几个菜单进入当前界面
	static int menunum_now, menunum_next;
	// 记录当前屏幕参考地址(Referer)
	static String postreferer = "";
	// 定义标题栏属性变量
	int menuWidth;
	private final int MENU_COUNT_CQ = 4;
	private final int MENU_COUNT = 5;
	// 菜单滚动速度
	int movespeed = 15;

	int menuItemX = 0;
	//定义切换动画View2D对象
	static MyMenuView mymenuview;

	public MyMenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Static handle to the most recently built instance; the bitmaps are static as well, so
		// each new instance replaces them for all instances.
		mymenuview = this;
		loadMyMenuView();
	}

	//本地界面控间加载
	public void loadMyMenuView() {
		paint = new Paint();
		menubackground = BitmapFactory.decodeResource(getResources(),
				R.drawable.menubackground);
		// GlobalVar.local picks the first item's image pair, and any value other than Harbin or
		// Chongqing falls back to the default pair.
		if (GlobalVar.local == GlobalVar.BEIJING) {
			menu1a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu1a);
			menu1b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu1b);
		} else if (GlobalVar.local == GlobalVar.HARBIN) {
			menu1a = BitmapFactory
					.decodeResource(getResources(), R.drawable.menu1ah);
			menu1b = BitmapFactory
					.decodeResource(getResources(), R.drawable.menu1bh);
		} else if (GlobalVar.local == GlobalVar.CHONGQING) {
			menu1a = BitmapFactory
					.decodeResource(getResources(), R.drawable.menu1aq);
			menu1b = BitmapFactory
					.decodeResource(getResources(), R.drawable.menu1bq);
		} else {
			menu1a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu1a);
			menu1b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu1b);
		}
		// With a card present the slots shift one place: slots one to four take the menu2–menu5
		// images, overwriting the pair chosen just above, and the last slot takes a menu1 variant;
		// onTouchEvent undoes this shift when it numbers the slot for the title handler.
		if (!GlobalVar.isNoCard) {
			menu1a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu2a);
			menu1b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu2b);
			menu2a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu3a);
			menu2b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu3b);
			menu3a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu4a);
			menu3b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu4b);
			menu4a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu5a);
			menu4b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu5b);

			// Here the last slot's image depends on the default_menu string resource, not on
			// GlobalVar.local: "localCQ" selects the q pair and any other value selects the h
			// pair.
			if ("localCQ".equals(this.getResources().getString(R.string.default_menu))) {
				menu5a = BitmapFactory.decodeResource(getResources(),
						R.drawable.menu1aq);
				menu5b = BitmapFactory.decodeResource(getResources(),
						R.drawable.menu1bq);
			} else {
				menu5a = BitmapFactory.decodeResource(getResources(),
						R.drawable.menu1ah);
				menu5b = BitmapFactory.decodeResource(getResources(),
						R.drawable.menu1bh);
			}
		} else {
			menu2a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu2a);
			menu2b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu2b);
			menu3a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu3a);
			menu3b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu3b);
			menu4a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu4a);
			menu4b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu4b);
			menu5a = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu5a);
			menu5b = BitmapFactory.decodeResource(getResources(),
					R.drawable.menu5b);

		}

		// 缩放图片
		if (ActivityMain.screenWidth > 480) {
			// 设置menu对应尺寸
			menuWidth = ActivityMain.screenWidth / 5;
			// Example: a 720-pixel-wide screen gives menuWidth 144, so every image is stretched to
			// 144 pixels wide with its height kept; on screens 480 wide or less the images stay as
			// decoded and menuWidth is menu1a's width.
			menu1a = largerImage(menu1a, menuWidth);
			menu1b = largerImage(menu1b, menuWidth);
			menu2a = largerImage(menu2a, menuWidth);
			menu2b = largerImage(menu2b, menuWidth);
			menu3a = largerImage(menu3a, menuWidth);
			menu3b = largerImage(menu3b, menuWidth);
			menu4a = largerImage(menu4a, menuWidth);
			menu4b = largerImage(menu4b, menuWidth);
			menu5a = largerImage(menu5a, menuWidth);
			menu5b = largerImage(menu5b, menuWidth);
		} else {
			// 设置menu对应尺寸
			menuWidth = menu1a.getWidth();
		}

		// Start with the first slot focused, the same state setMenuState(0) produces.
		menu1 = menu1b;
		menu2 = menu2a;
		menu3 = menu3a;
		menu4 = menu4a;
		menu5 = menu5a;

		paint.setAntiAlias(true);
		setKeepScreenOn(true);
		setFocusable(true);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		threadrun = true;
		mymenuview = this;
	}

	/**
	 * Stretches bmp horizontally so its width becomes objw while its height stays the same; e.g. a
	 * 96-pixel-wide image with objw 144 gives scale 1.5 and a 144-pixel result, and a smaller objw
	 * shrinks it instead.
	 */
	private Bitmap largerImage(Bitmap bmp, int objw) {
		int bmpbmpWidth = bmp.getWidth();
		double scale = (double) objw / bmp.getWidth();
		float scaleWidth = (float) (scale);

		// 创建操作图片用的matrix对象
		Matrix matrix = new Matrix();
		// 缩放图片动作（仅横向）
		matrix.postScale(scaleWidth, 1);
		Bitmap resizeBmp = Bitmap.createBitmap(bmp, 0, 0, bmpbmpWidth,
				bmp.getHeight(), matrix, true);
		return resizeBmp;
	}

	/*
	 * 绘制导航条
	 */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 画菜单
		canvas.drawBitmap(menubackground, 0, 0, paint);
		// Slot i is drawn at x = i × menuWidth, the same division onTouchEvent reverses to find
		// the tapped slot.
		canvas.drawBitmap(menu1, 0, 0, paint);
		canvas.drawBitmap(menu2, menuWidth, 0, paint);
		canvas.drawBitmap(menu3, menuWidth * 2, 0, paint);
		canvas.drawBitmap(menu4, menuWidth * 3, 0, paint);
		canvas.drawBitmap(menu5, menuWidth * 4, 0, paint);
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void setMenuState(int now_focus) {
		// Every slot is reset to its unfocused image before one is focused, so an index outside
		// 0–4 leaves all five unfocused.
		menu1 = menu1a;
		menu2 = menu2a;
		menu3 = menu3a;
		menu4 = menu4a;
		menu5 = menu5a;

		switch (now_focus) {
		case 0:
			menu1 = menu1b;
			break;
		case 1:
			menu2 = menu2b;
			break;
		case 2:
			menu3 = menu3b;
			break;
		case 3:
			menu4 = menu4b;
			break;
		case 4:
			menu5 = menu5b;
			break;
		}
		// Schedules onDraw so the new images appear.
		invalidate();
	}

	public boolean onTouchEvent(MotionEvent e) {
		InputMethodManager imm = ((InputMethodManager) this.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE));
		// Hides the soft keyboard bound to the web view before switching pages, and reloads the
		// page if an input was still accepting text.
		imm.hideSoftInputFromWindow(ActivityMain.wv.getWindowToken(), 0);
		if (imm.isAcceptingText()) {
			ActivityMain.wv.reload();
		}
		// Slot index from the tap position: with menuWidth 144, x = 300 gives 300 / 144 = 2, the
		// third slot; now_focus below gets the same value.
		menunum_next = (((int) e.getX()) / menuWidth);
		int now_focus;
		ActivityMain.wv.clearHistory();
		now_focus = ((int) e.getX()) / menuWidth;

		setMenuState(now_focus);
		// With a card present the index is mapped back to the original item order: slots 0–3 send
		// 1–4 and slot 4 sends 0.
		if (!GlobalVar.isNoCard) {
			if (now_focus == 4) {
				ActivityMain.gettitleHandler.sendEmptyMessage(0);
			} else {
				ActivityMain.gettitleHandler.sendEmptyMessage(now_focus+1);
			}
		} else {
			ActivityMain.gettitleHandler.sendEmptyMessage(now_focus);
		}
		// A tap left of the previous slot rotates one way and a tap to its right the other;
		// tapping the same slot starts no rotation and leaves NextmenuNum unchanged.
		if (NextmenuNum > menunum_next) {
			ActivityMain.activitymain.applyRotation(2, 360, 270);
			Anim_direction = 1;
			NextmenuNum = menunum_next;
		} else if (NextmenuNum < menunum_next) {
			ActivityMain.activitymain.applyRotation(1, 0, 90);
			Anim_direction = -1;
			NextmenuNum = menunum_next;
		}
		// Not consuming the event means the view receives only the down event of a gesture, so
		// each tap is handled once.
		return false;
	}
}
