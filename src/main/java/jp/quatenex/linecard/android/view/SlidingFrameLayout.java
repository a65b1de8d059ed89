/*
 * Joins two inflated child views side by side and slides them together horizontally, between a
 * closed shift of 0 and an open shift equal to the frame width minus both widths and one pixel.
 * Each layout records this geometry in initLayout. Each draw eases mCurrPos toward mDestPos in
 * dispatchDraw, moves the children there through moveViews, and posts another frame until the two
 * positions meet. slideOpen and slideClose only set the destination; touch sliding needs a thumb
 * set through setThumb.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * SlidingFrameLayout.<br>
 * 2つのViewを横に結合して、その結合したLayoutをスライドさせる.<br>
 * Thumbボタンのドラッグでスライドさせ、Thumbボタンをクリックするとトグルでスライドする.<br>
 * Thumbボタンはスライドさせるときの基準点にもなるレイアウト.<br>
 * Thumbボタンがない場合は、タッチ操作によるスライドは行われない.
 */
public class SlidingFrameLayout extends FrameLayout {

	/**
	 * Fraction of the remaining distance covered each frame; 1 reaches the destination in one
	 * frame.
	 */
	private static final float DEFAULT_SLIDING_ACCEL = 0.6f; // 0 - 1.0
	/**
	 * Distance in pixels from the touch-down point under which a release counts as a click.
	 */
	private static final int THUMB_CLICK_RANGE = 20;

	private float mWidth; // スライダーの横幅

	private View mFirstView;
	private View mSecondView;
	private View mThumbView;

	/**
	 * NaN until the first layout sets both positions to 0; the positions are horizontal shifts in
	 * pixels applied to both children.
	 */
	private float mCurrPos = Float.NaN; // 現在のスライダーの位置
	private float mDestPos = Float.NaN; // スライダーの目的位置
	private float mClosedPos; // スライダーが閉じている位置
	/**
	 * Puts the second view's right edge one pixel inside the frame; e.g. a 400 px frame with two
	 * 300 px children gives 400 - 601 = -201.
	 */
	private float mOpenPos;

	/**
	 * Shifts already applied since the last layout, so moveViews applies only the difference.
	 */
	private int mFirstViewOffset;
	private int mSecondViewOffset;

	private float mSlidingAccel = DEFAULT_SLIDING_ACCEL;

	private boolean mIsTouchThumb = false;
	/**
	 * The last requested direction, set before the slide finishes.
	 */
	private boolean mIsClosed = true;

	private float mStartX;
	private float mStartY;

	private float mLastX;
	private float mLastY;
	/**
	 * The X before the last change of X, used on release to tell the drag direction.
	 */
	private float mLastLastX;
	private float mLastLastY;

	private Rect mThumbGlobalRect = new Rect();
	private Rect mGlobalRect = new Rect();
	
	/**
	 * View.inflateを経由して、リソースIDだけでFrameLayoutを構成する場合のコンストラクタ.
	 * @param context View.inflateでViewを生成してもらうための、適切なContext
	 * @param firstViewResID 1番目の子ビューのリソースID
	 * @param secondViewResID 2番目の子ビューのリソースID
	 * @param firstParam 1番目の子ビューのパラメータ
	 * @param secondParam 2番目の子ビューのパラメータ
	 */
	public SlidingFrameLayout(Context context, int firstViewResID, int secondViewResID, LayoutParams firstParam, LayoutParams secondParam) {
		super(context);

		mFirstView = View.inflate(context, firstViewResID, null);
		mSecondView = View.inflate(context, secondViewResID, null);

		addView(mFirstView, firstParam);
		addView(mSecondView, secondParam);

		init();
	}

	/**
	 * Thumbビューを設定する.
	 * @param thumb Thumbになるビュー.引数をnullにすると、タッチ操作によるスライドは無効になる.
	 */
	public void setThumb(View thumb) {
		mThumbView = thumb;

		requestLayout();
	}

	/**
	 * 2つのビューをスライディングする.
	 */
	public void slideClose() {
		mDestPos = mClosedPos;
		mIsClosed = true;
		
		postInvalidate();
	}

	/**
	 * 2つのビューを重ねる.
	 */
	public void slideOpen() {
		mDestPos = mOpenPos;
		mIsClosed = false;
		
		postInvalidate();
	}
	
	public boolean isClosed() {
		return mIsClosed;
	}

	/**
	 * スライディングアニメーションの加速度.
	 * @param accel 0 - 1.0の間で設定. 1にするとアニメーションなし
	 */
	public void setSlidingAccel(float accel) {
		mSlidingAccel = accel;
	}
	
	/**
	 * Hooks called only when an eased slide reaches its destination; a drag, or a slide to the
	 * current position, calls neither.
	 */
	public void onClosed() {}
	public void onOpend() {}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (mCurrPos != mDestPos) {
			// With accel 0.6 from 0 to 100 the frames give 60, 84, 93.6, 97.44, 98.976, then
			// 99.59, which is within 1 and snaps to 100.
			mCurrPos += (mDestPos - mCurrPos) * mSlidingAccel;
			
			if (Math.abs(mCurrPos - mDestPos) < 1) {
				mCurrPos = mDestPos;
				if (mIsClosed) {
					onClosed();
				} else {
					onOpend();
				}
			}
			postInvalidate();
		}
		
		moveViews(mCurrPos);
		
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		initLayout();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mThumbView != null) {
			int action = ev.getAction();
			float rX = ev.getRawX();
			float rY = ev.getRawY();

			switch (action) {
			// タッチダウン
			case MotionEvent.ACTION_DOWN:
				// A fresh rectangle gives the thumb's current on-screen place, which may differ
				// from the one stored at layout.
				Rect rect = new Rect();
				mThumbView.getGlobalVisibleRect(rect);

				mStartX = rX;
				mStartY = rY;
				// タッチされたのはサムアイコンか
				mIsTouchThumb = rect.contains((int) (mStartX + 0.5f), (int) (mStartY + 0.5f));

				mLastX = rX;
				mLastY = rY;
				mLastLastX = rX;
				mLastLastY = rY;
				break;

			// タッチアップ
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (mIsTouchThumb) {
					double distance = Math.hypot(mStartX - rX, mStartY - rY);
					float dx = mLastLastX - rX; // 前回座標との差分。*注意*移動量ではない

					// Example: down at 90, moves to 100, 110 and 120, release at 120: distance is
					// 30, mLastLastX is 110, so dx is -10 and the slider closes.
					if (Math.abs(distance) < THUMB_CLICK_RANGE || dx == 0) {
						// クリックされた判定
						if (isClosed()) {
							slideOpen();
						} else {
							slideClose();
						}
					} else {
						// ドラッグされた判定
						if (dx < 0) {
							// 右に動かしている
							slideClose();
						} else {
							slideOpen();
						}
						postInvalidate();
					}
				}

				mIsTouchThumb = false;
				break;

			// 移動
			case MotionEvent.ACTION_MOVE:
				if (mIsTouchThumb) {
					float pos = rawAxisToSlidingAxis(rX, rY);
					// Setting both positions stops the easing, so the strip follows the finger
					// directly.
					mCurrPos = pos;
					mDestPos = pos;
					postInvalidate();
				}
				break;
			}

			// Only a changed coordinate updates the older value, so repeated events at the same X
			// keep the last real direction.
			if (mLastX != rX) {
				mLastLastX = mLastX;
			}
			if (mLastY != rY) {
				mLastLastY = mLastY;
			}
			
			mLastX = rX;
			mLastY = rY;
		}
		
		// Whether to intercept is left to the superclass; this method only observes the events.
		return super.onInterceptTouchEvent(ev);
	}

	private void init() {
		// ビューを透明にする.
		setBackgroundColor(Color.TRANSPARENT);

		// クリッカブルを切る.
		setClickable(false);
	}

	/**
	 * スライドのレイアウトを切り替える.<br>
	 * 子ビューの位置を、描画のタイミングで変更する.
	 * @param currPos 現在のスライダー位置
	 */
	private void moveViews(float currPos) {
		// 移動量
		int amountFirst = (int) (currPos + 0.5f) - mFirstViewOffset;
		// Afterwards the offset equals currPos rounded; e.g. offset 0 with currPos 12.6 gives a
		// move of 13.
		mFirstViewOffset += amountFirst;
		
		int amountSecond = (int) (currPos + 0.5f) - mSecondViewOffset;
		mSecondViewOffset += amountSecond;

		// 子ビューの位置を変更
		mFirstView.offsetLeftAndRight(amountFirst);
		mSecondView.offsetLeftAndRight(amountSecond);
	}

	/**
	 * 各種変数を使ってレイアウトを行う.
	 */
	private void initLayout() {
		mWidth = getWidth();

		if (mThumbView != null) {
			mThumbView.getGlobalVisibleRect(mThumbGlobalRect);
		} else {
			mThumbGlobalRect.setEmpty();
		}

		mFirstViewOffset = 0;
		// super.onLayout has just put the children back in place, so tracking restarts; at minus
		// the first view's width, the next moveViews pushes the second view that far right, beside
		// the first.
		mSecondViewOffset = - mFirstView.getWidth();

		// 左を閉じた状態、右を開いた状態とする.
		mClosedPos = 0;
		mOpenPos = mWidth - (mFirstView.getWidth() + mSecondView.getWidth() + 1);

		// Later layouts keep the current position.
		if (Float.isNaN(mCurrPos)) {
			mCurrPos = 0;
			mDestPos = 0; // 目的地も同様に初期化
		}
		
		// 全スクリーン座標系でのFrameLayoutの場所
		getGlobalVisibleRect(mGlobalRect);
	}

	private float rawAxisToSlidingAxis(float rawX, float rawY) {
		// With the frame at screen x 0 and the thumb centre at 400, a finger at 350 gives -50.
		// The thumb's rectangle is in screen coordinates already, so the frame's own offset is in it.
		return rawX - (mThumbGlobalRect.centerX());
	}
}
