/*
 * Turns touch gestures into pan, zoom and rotation of the picture view under the first touch, and
 * reports short, near-still taps to a listener. The first finger down picks a target. Each move
 * applies a PictureAdjustment computed from the previous and current point lists. Lifting the last
 * finger applies the filter and clears the target.
 */
package jp.quatenex.linecard.android.edit;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import jp.quatenex.linecard.android.util.UIUtil;
import jp.quatenex.linecard.android.view.ImageRectDrawingView;
import jp.quatenex.linecard.android.view.PictureView;

public class OnTouchListenerForPictureViewAdjustment implements View.OnTouchListener {

	/**
	 * Consulted on each first touch; returning false stops the gesture from picking any picture.
	 */
	public interface PictureEditPreventer {
		public boolean isAllowAdjustingPicture();
	}

	public interface OnPictureSingleTapUpListener {
		public void onSingleTapUp(PictureView pictureView);
	}

	/**
	 * Tap thresholds: under 500 ms from down to up and under 20 units of summed travel.
	 */
	private static long SINGLE_TAP_UP_TIME = 500;
	private static long SINGLE_TAP_UP_MOVE_LIMIT = 20;

	private PictureView touchingPicture = null;
	private List<PictureView> targets;
	/**
	 * Points of the previous event, replaced after every event so moves compare consecutive
	 * samples.
	 */
	private List<PointF> previousTouch = new ArrayList<PointF>();
	private PictureEditPreventer editPreventer;
	private ImageRectDrawingView imageRectDrawingView;
	private OnPictureSingleTapUpListener listener;
	/**
	 * Travel summed from lastPoint during the gesture; reset on each first-finger down over an
	 * allowed state.
	 */
	private float movingDistance;
	private PointF lastPoint;
	private long downTime;

	public OnTouchListenerForPictureViewAdjustment(List<PictureView> targets, PictureEditPreventer editPreventer,
			ImageRectDrawingView imageRectDrawingView, OnPictureSingleTapUpListener listener) {
		this.targets = targets;
		this.editPreventer = editPreventer;
		this.imageRectDrawingView = imageRectDrawingView;
		this.listener = listener;
	}

	/**
	 * Clears the targets list in place, which empties the caller's list too. The listener must
	 * receive no further touches afterwards, because editPreventer is then null.
	 */
	public void release() {
		targets.clear();
		editPreventer = null;
		imageRectDrawingView = null;
		listener = null;
		touchingPicture = null;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		List<PointF> currentTouch = UIUtil.extractPointList(event);

		switch (UIUtil.extractEventType(event)) {

		case MotionEvent.ACTION_DOWN:
			downTime = System.currentTimeMillis();
			onFirstFingerDown(currentTouch);
			break;

		case MotionEvent.ACTION_UP:
			onAllFingersUp(v, event);
			break;

		case MotionEvent.ACTION_MOVE:
			onSomeFingerMove(currentTouch);
			break;
		}

		// Runs for every action, including ones no case handles, so a change in finger count shows
		// up at the next move.
		previousTouch = currentTouch;

		// Always consumes the event, so the rest of the gesture keeps arriving here.
		return true;
	}

	private void onFirstFingerDown(List<PointF> currentTouch) {
		// Ignores a down while a picture is already held or while editing is disallowed.
		if (touchingPicture != null || !editPreventer.isAllowAdjustingPicture()) {
			return;
		}

		PointF center = UIUtil.getCenterPoint(currentTouch);

		movingDistance = 0;
		lastPoint = center;

		// No break: when bounds overlap, the last matching non-sample view in the list wins.
		for (PictureView target : targets) {
			if (!target.isSampleState()) {
				if (UIUtil.inRange(center.x, target.getLeft(), target.getRight()) &&
						UIUtil.inRange(center.y, target.getTop(), target.getBottom())) {
					touchingPicture = target;
				}
			}
		}
	}

	private void onSomeFingerMove(List<PointF> currentTouch) {
		if (touchingPicture != null) {
			movingDistance += UIUtil.calcDistance(lastPoint, currentTouch);
			lastPoint = currentTouch.get(0);

			// When the finger count changes, the point lists cannot be paired, so this event
			// applies nothing; the next move with matching counts resumes.
			if (previousTouch.size() == currentTouch.size()) {
				PictureAdjustment adj = PictureAdjustmentCalculator.calcAdjustment(previousTouch, currentTouch);
				touchingPicture.applyAdjustment(adj);
				imageRectDrawingView.drawRect(touchingPicture);
			}
		}
	}

	private void onAllFingersUp(View view, MotionEvent event) {
		if (touchingPicture != null) {

			// Example: 8 units of travel over 300 ms counts as a tap; 25 units, or 600 ms, does
			// not.
			if (movingDistance < SINGLE_TAP_UP_MOVE_LIMIT && System.currentTimeMillis() - downTime < SINGLE_TAP_UP_TIME) {
				onPictureViewSingleTapUp(touchingPicture);
			}

			// The filter is applied after every gesture on a held picture, whether or not it was a
			// tap.
			touchingPicture.applyFilter();

		} else {
			// With no held picture, the up point selects a view, sample views included, and
			// reports it as a tap with no time or distance limit.
			onPictureViewSingleTapUp(determineViewByEvent(event));
		}

		touchingPicture = null;
	}

	private void onPictureViewSingleTapUp(PictureView pictureView) {
		if (listener != null && pictureView != null) {
			listener.onSingleTapUp(pictureView);
		}
	}

	/**
	 * Bounds are inclusive and the first match in list order wins, unlike the last-match rule at
	 * touch down.
	 */
	private PictureView determineViewByEvent(MotionEvent event) {
		for (PictureView pictureView : targets) {
			if (event.getX() >= pictureView.getLeft() && event.getX() <= pictureView.getRight() &&
					event.getY() >= pictureView.getTop() && event.getY() <= pictureView.getBottom()) {
				return pictureView;
			}
		}

		return null;
	}
}
