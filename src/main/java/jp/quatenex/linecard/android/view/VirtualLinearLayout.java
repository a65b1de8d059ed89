/*
 * Lets a LinearLayout be sized, laid out and drawn into a Bitmap off screen: forceLayout fixes its
 * bounds and children, then makeBitmap renders it at that size.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 自在にレイアウトを構築して、そのLayoutのbitmap画像を作るためのLinearLayout.
 */
public class VirtualLinearLayout extends LinearLayout {

	public VirtualLinearLayout(Context context) {
		super(context);
	}

	public VirtualLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Call before makeBitmap so the width and height are not zero.
	 */
	public void forceLayout(int l, int t, int r, int b) {
		layout(l, t, r, b);
		// 計測とレイアウトを明示的に実行する.
		onMeasure(MeasureSpec.makeMeasureSpec(r-l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b-t, MeasureSpec.EXACTLY));
		onLayout(true, l, t, r, b);
	}
	
	/**
	 * @param config Bitmap.Config.ARGB_8888推奨
	 * @return このLayoutを描画したbitmap
	 */
	public Bitmap makeBitmap(Bitmap.Config config) {
		int width = getWidth();
		int height = getHeight();
		// Bitmap.createBitmap throws if the width or height is zero.
		Bitmap bmp = Bitmap.createBitmap(width, height, config);
		Canvas c = new Canvas(bmp);
		draw(c);
		
		return bmp;
	}
}
