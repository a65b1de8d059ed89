package jp.quatenex.linecard.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the adapter's rows side by side in one row, each as wide as it measures and centred
 * vertically. A drag scrolls the rows, stopping at either end; a tap on a row is
 * reported to the OnItemClickListener. Only the rows in view are attached, and rows that leave
 * the view are handed back to the adapter as convert views. The rows are bound again whenever the
 * adapter's data changes.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;

	/** Adapter position of the first attached row. */
	private int firstPosition;
	/** Left edge of the first attached row, relative to the left padding (0 or less). */
	private int firstOffset;

	/** Detached rows kept for reuse. */
	private final List<View> recycledViews = new ArrayList<View>();

	private final GestureDetector gestureDetector;

	private final DataSetObserver dataSetObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			requestLayout();
			invalidate();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new GestureListener());
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataSetObserver);
		}
		removeAllViewsInLayout();
		recycledViews.clear();
		firstPosition = 0;
		firstOffset = 0;
		requestLayout();
	}

	/**
	 * No row is kept selected.
	 */
	@Override
	public View getSelectedView() {
		return null;
	}

	/**
	 * Scrolls the row at the given position to the left end.
	 */
	@Override
	public void setSelection(int position) {
		firstPosition = position;
		firstOffset = 0;
		requestLayout();
	}

	/**
	 * Without an exact height, the view is as tall as its first row plus padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		if (heightMode != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View row = obtainView(0);
			measureRow(row, -1);
			recycledViews.add(row);
			int height = row.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			}
			setMeasuredDimension(getMeasuredWidth(), height);
		}
	}

	/**
	 * Binds the rows again from the first attached position, keeping the scroll position.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		for (int i = 0, count = getChildCount(); i < count; i++) {
			recycledViews.add(getChildAt(i));
		}
		removeAllViewsInLayout();

		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			firstPosition = 0;
			firstOffset = 0;
			return;
		}
		if (firstPosition >= count) {
			firstPosition = count - 1;
			firstOffset = 0;
		}

		int contentRight = getWidth() - getPaddingRight();
		int x = getPaddingLeft() + firstOffset;
		for (int position = firstPosition; position < count && x < contentRight; position++) {
			View child = addChild(position, getChildCount());
			layoutChild(child, x);
			x += child.getMeasuredWidth();
		}

		// Rows removed from the end may leave a gap on the right: move the rows back over it.
		if (getChildCount() > 0 && x < contentRight) {
			scrollContent(x - contentRight);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean handled = super.dispatchTouchEvent(event);
		// Every event also goes to the gesture detector, so a drag that starts on a row scrolls.
		return gestureDetector.onTouchEvent(event) || handled;
	}

	/**
	 * Moves the rows left by dx pixels (right for a negative dx), attaching rows that come into
	 * view and detaching rows that leave it. The move stops short at either end of the rows.
	 */
	private void scrollContent(int dx) {
		if (getChildCount() == 0 || dx == 0) {
			return;
		}
		int contentLeft = getPaddingLeft();
		int contentRight = getWidth() - getPaddingRight();

		if (dx > 0) {
			View last = getChildAt(getChildCount() - 1);
			while (last.getRight() - dx < contentRight && firstPosition + getChildCount() < adapter.getCount()) {
				View child = addChild(firstPosition + getChildCount(), getChildCount());
				layoutChild(child, last.getRight());
				last = child;
			}
			if (firstPosition + getChildCount() == adapter.getCount()) {
				dx = Math.min(dx, Math.max(0, last.getRight() - contentRight));
			}
		} else {
			View first = getChildAt(0);
			while (first.getLeft() - dx > contentLeft && firstPosition > 0) {
				firstPosition--;
				View child = addChild(firstPosition, 0);
				layoutChild(child, first.getLeft() - child.getMeasuredWidth());
				first = child;
			}
			if (firstPosition == 0) {
				dx = Math.max(dx, Math.min(0, first.getLeft() - contentLeft));
			}
		}

		if (dx != 0) {
			for (int i = 0, count = getChildCount(); i < count; i++) {
				getChildAt(i).offsetLeftAndRight(-dx);
			}
		}

		// Detach the rows out of view, keeping at least one.
		while (getChildCount() > 1 && getChildAt(0).getRight() <= contentLeft) {
			detachChild(0);
			firstPosition++;
		}
		while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= contentRight) {
			detachChild(getChildCount() - 1);
		}
		firstOffset = getChildAt(0).getLeft() - contentLeft;

		invalidate();
	}

	/**
	 * Gets the row for the position from the adapter, reusing a detached row where the adapter
	 * has a single row type.
	 */
	private View obtainView(int position) {
		View convertView = null;
		if (!recycledViews.isEmpty() && adapter.getViewTypeCount() == 1) {
			convertView = recycledViews.remove(recycledViews.size() - 1);
		}
		return adapter.getView(position, convertView, this);
	}

	private View addChild(int position, int index) {
		View child = obtainView(position);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		measureRow(child, getHeight() - getPaddingTop() - getPaddingBottom());
		return child;
	}

	/**
	 * Measures a row by its layout params: a row without a fixed size wraps its content, and its
	 * height is bounded by the content height unless that is not known yet (less than 0).
	 */
	private void measureRow(View row, int contentHeight) {
		LayoutParams params = row.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		int widthSpec = params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec;
		if (params.height >= 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
		} else if (contentHeight < 0) {
			heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		} else if (params.height == LayoutParams.MATCH_PARENT) {
			heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY);
		} else {
			heightSpec = MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST);
		}
		row.measure(widthSpec, heightSpec);
	}

	private void layoutChild(View child, int left) {
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		int top = getPaddingTop() + (contentHeight - child.getMeasuredHeight()) / 2;
		child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
	}

	private void detachChild(int index) {
		View child = getChildAt(index);
		removeViewInLayout(child);
		recycledViews.add(child);
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scrollContent((int) distanceX);
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0, count = getChildCount(); i < count; i++) {
				View child = getChildAt(i);
				if (e.getX() >= child.getLeft() && e.getX() < child.getRight()) {
					int position = firstPosition + i;
					performItemClick(child, position, adapter.getItemId(position));
					return true;
				}
			}
			return false;
		}
	}
}
