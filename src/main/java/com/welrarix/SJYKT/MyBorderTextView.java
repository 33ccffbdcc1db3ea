/*
 * Draws a notice box on top of a TextView: a black filled rectangle with a gray border and
 * divider, the title 注意 above the divider, and the prompt wrapped below it. onDraw calls init on
 * every draw, so the box is sized again from the view's current width, height and prompt. The
 * static simtext flag is shared by all instances, and while it is true no box is drawn.
 */
package com.welrarix.SJYKT;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyBorderTextView extends TextView {

	private Paint paint;
	private int lineY;// 水平线
	private Rect rect;// 外框框

	public static boolean simtext = false;
	
	private final int GAP = 15;// 空隙
	
	private final int WORD_SIZE_D = 30;
	private final int WORD_SIZE_U = 40;

	private String title = "";
	private String prompt = "";

	public MyBorderTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMyBorderText(String prompt) {
		title = "注意";
		this.prompt = prompt;
	}

	public void init() {
		paint = new Paint();
		paint.setTextSize(WORD_SIZE_D);
		paint.setAntiAlias(true);

		int strW = (int) paint.measureText(prompt);
		int width = getWidth() - GAP*8;
		// Example: a 700px prompt in a 500px-wide box gives 700/500 + 2 = 3 rows, so height is 60
		// + 3×45 + 100 = 295.
		int row = strW/width + 2; //多加一行
		int height = 60 + row*45 + 100;

		// The shift binds more loosely than the subtraction, so this is (getWidth() - width) / 2,
		// which centres the box horizontally.
		int left = getWidth() - width >> 1;
		int top = getHeight() - height >> 1;
		rect = new Rect(left, top, left + width, top + height);

		lineY = top + 40 + GAP*4;
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		init();
		android.graphics.drawable.Drawable drawable = this.getBackground();
		drawable.setAlpha(180);// 设置自身透明度
		if (!simtext) {
			paint.setColor(Color.BLACK);
			paint.setStyle(Style.FILL);
			canvas.drawRect(rect, paint);

			paint.setColor(Color.GRAY);
			paint.setStyle(Style.STROKE);
			canvas.drawRect(rect, paint);

			canvas.drawLine(rect.left, lineY, rect.right, lineY, paint);

			paint.setColor(Color.WHITE);
			paint.setTextSize(WORD_SIZE_D);
			// Lines start 30px inside the left edge and sit 45px apart below the divider; onDraw
			// skips null slots in the returned array.
			String[] str = autoSplit(prompt, paint,rect.width() - GAP*6);
			for (int i = 0; i<str.length; i++)
			{
			    if (str[i]!= null) 
			    {
			    	canvas.drawText(str[i], rect.left + GAP*2, lineY + (i + 1)*45, paint);
			    }
			}
			
			paint.setTextSize(WORD_SIZE_U);
			canvas.drawText(title, rect.left + GAP*2, rect.top + 40 + GAP*3, paint);
		}
	}
	
	/**
	 * Grows a candidate line one character at a time and cuts it once it is wider than width, so
	 * each cut line includes the character that pushed it over. The array is sized from the total
	 * width divided by width, rounded up.
	 */
	private String[] autoSplit(String content, Paint p,float width) {
		 int length = content.length();
		 String [] lineTexts = null ;

		 float textWidth = p.measureText(content);
		 if (textWidth <= width) 
		 {
			 lineTexts = new String[1];
		     lineTexts[0] = content;
		 }else{
	     int start = 0, end = 1, i = 0;
	     int lines = (int) Math.ceil(textWidth / width);
	     lineTexts = new String[lines];
		     while (start < length) 
		     {
		         if (p.measureText(content, start, end) > width) 
		         {  //文本宽度超出控件宽度时的处理
		        	 lineTexts[i++] = (String) content.subSequence(start, end);
		             start = end;
		         }
		         if (end == length)
		         {
		        	 lineTexts[i] = (String) content.subSequence(start, end);
		                break;
		         }
		         end += 1;
		     }
		 }
            return lineTexts;
     }
}
