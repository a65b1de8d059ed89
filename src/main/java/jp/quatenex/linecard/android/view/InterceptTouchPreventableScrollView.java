/*
 * Scroll view whose interception of its children's touches can be switched off through a callback.
 * It also reports height changes to a listener as signed deltas.
 */
package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class InterceptTouchPreventableScrollView extends ScrollView {

	public InterceptTouchPreventableScrollView(Context context) {
		super(context);
	}

	public InterceptTouchPreventableScrollView(Context context, AttributeSet as) {
		super(context, as);
	}

	public void setInterceptPreventer(InterceptPreventer interceptPreventer) {
		this.interceptPreventer = interceptPreventer;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(sizeListener != null){
			// Widths are ignored. On the first layout oldh is 0, so the full height arrives as an
			// expansion. A shrink passes a negative delta: 1200 to 800 gives -400.
			int delta = h - oldh;
			if(delta > 0){
				sizeListener.onHeightExpanded(delta);
			}else if(delta < 0){
				sizeListener.onHeightShrinked(delta);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// When the preventer returns false, the view never takes the gesture from its children. A
		// preventer must be set before touches arrive, since it is called without a null check.
		if (interceptPreventer.isAllowInterceptingTouch() == false) {
			return false;
		}
		return super.onInterceptTouchEvent(ev);
	}

	private InterceptPreventer interceptPreventer = null;

	public interface InterceptPreventer {
		boolean isAllowInterceptingTouch();
	}
	
	private SizeChangeListener sizeListener = null;
	public interface SizeChangeListener{
		void onHeightExpanded(int delta);
		void onHeightShrinked(int delta);
	}

	public SizeChangeListener getSizeListener() {
		return sizeListener;
	}

	public void setSizeListener(SizeChangeListener sizeListener) {
		this.sizeListener = sizeListener;
	}

}
