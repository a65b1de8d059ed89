/*
 * Overlay that outlines where a PictureView's image currently lies. drawRect copies the picture's
 * transform, target rectangle and on-screen offset, and onDraw draws a light inner and a dark
 * outer outline under the same transform. The outline is hidden 300 ms after the last drawRect
 * call. Repeated calls during a gesture keep it visible, because each call restarts the timer on a
 * Handler.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import jp.quatenex.linecard.android.edit.PictureAdjustment;

public class ImageRectDrawingView extends View {

	/**
	 * Stroke widths are in screen pixels; they are divided by the current scale before drawing.
	 */
	private static final float RECT_INSIDE_STROK_WIDTH = 2;
	private static final float RECT_OUTSIDE_STROK_WIDTH = 2;
	/**
	 * Milliseconds the outline stays visible after the last drawRect call.
	 */
	private static final long RECT_HIDE_DELAY = 300;

	private PictureAdjustment adjustment = new PictureAdjustment(PictureAdjustment.ADJUST_NOTHING);
	private RectF mInsideRect;
	private RectF mOutsideRect;
	private Paint mInsideRectPaint;
	private Paint mOutsideRectPaint;
	/**
	 * Offset from this view's global top-left to the picture view's, so the overlay need not share
	 * the picture view's bounds.
	 */
	private float mOffsetX;
	private float mOffsetY;
	private float mPictureViewWidth;
	private float mPictureViewHeight;
	private Handler mHandler;
	private HideRectRunnable mHideRectRunnable = new HideRectRunnable();
	private Rect mPictureViewRect = new Rect();
	private Rect mGlobalVisibleRect = new Rect();

	public ImageRectDrawingView(Context context) {
		super(context);
		init();
	}

	public ImageRectDrawingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// An empty inner rectangle means nothing is drawn. It is empty before the first drawRect
		// and after the hide timer fires.
		if (!mInsideRect.isEmpty()) {
			// Matches PictureView.onDraw: the origin goes to the picture view's centre plus its
			// pan, shifted by the offset between the two views, and is then rotated and scaled.
			canvas.translate(mPictureViewWidth / 2.0f + adjustment.dx + mOffsetX, mPictureViewHeight / 2.0f + adjustment.dy + mOffsetY);
			canvas.rotate(adjustment.rotationInDegree);
			canvas.scale(adjustment.scale, adjustment.scale);

			// Dividing by scale keeps the on-screen width at 2 px: at scale 4 the stroke is 0.5
			// canvas units.
			mInsideRectPaint.setStrokeWidth(RECT_INSIDE_STROK_WIDTH / adjustment.scale);
			canvas.drawRect(mInsideRect, mInsideRectPaint);
			mOutsideRectPaint.setStrokeWidth(RECT_OUTSIDE_STROK_WIDTH / adjustment.scale);
			canvas.drawRect(mOutsideRect, mOutsideRectPaint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels a pending hide so it cannot run after the view leaves the window.
		mHandler.removeCallbacks(mHideRectRunnable);
	}

	public void drawRect(PictureView pictureView) {
		// オフセットを取得
		pictureView.getGlobalVisibleRect(mPictureViewRect);
		getGlobalVisibleRect(mGlobalVisibleRect);
		// For example, a picture view at global left 0 and this view at global left 20 give an
		// offset of -20.
		mOffsetX = mPictureViewRect.left - mGlobalVisibleRect.left;
		mOffsetY = mPictureViewRect.top - mGlobalVisibleRect.top;
		mPictureViewWidth = pictureView.getWidth();
		mPictureViewHeight = pictureView.getHeight();

		// 座標を取得
		pictureView.getAdjustment(adjustment);
		pictureView.getDrawingTargetRect(mInsideRect);
		// The outer rectangle grows by one stroke width in canvas units, so after scaling the dark
		// outline sits just outside the light one.
		final float outSideDiff = RECT_OUTSIDE_STROK_WIDTH / adjustment.scale;
		mOutsideRect.set(mInsideRect.left - outSideDiff, mInsideRect.top - outSideDiff, mInsideRect.right + outSideDiff, mInsideRect.bottom + outSideDiff);

		postInvalidate();
		resetHideRectTimer();
	}

	private void init() {
		setClickable(false);
		mInsideRect = new RectF();
		mOutsideRect = new RectF();
		mInsideRectPaint = new Paint();
		mInsideRectPaint.setARGB(128, 255, 255, 255);
		mInsideRectPaint.setAntiAlias(true);
		mInsideRectPaint.setStyle(Paint.Style.STROKE);
		mOutsideRectPaint = new Paint();
		mOutsideRectPaint.setARGB(38, 0, 0, 0);
		mOutsideRectPaint.setAntiAlias(true);
		mOutsideRectPaint.setStyle(Paint.Style.STROKE);
		// The Handler is bound to the looper of the thread that constructs the view, so the hide
		// runs on that thread.
		mHandler = new Handler();
	}

	private void resetHideRectTimer() {
		synchronized (this) {
			// Removing the pending hide first means only the most recent call's 300 ms countdown
			// can fire.
			mHandler.removeCallbacks(mHideRectRunnable);
			mHandler.postDelayed(mHideRectRunnable, RECT_HIDE_DELAY);
		}
	}

	private void setEmptyRect() {
		// onDraw treats the empty inner rectangle as hidden.
		mInsideRect.setEmpty();
		postInvalidate();
	}

	private class HideRectRunnable implements Runnable {
		@Override
		public void run() {
			setEmptyRect();
		}
	}
}
