/*
 * Geometry helpers for multi-touch gestures: pointer positions are pulled out of a MotionEvent,
 * then averaged into a center point or summed into a path length.
 */
package jp.quatenex.linecard.android.util;

import android.graphics.PointF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class UIUtil {
	
	public static PointF getCenterPoint(List<PointF> notEmptyPointList) {
		if (notEmptyPointList.isEmpty()) {
			throw new IllegalArgumentException("List should not be empty");
		}
		
		float xsum = 0;
		float ysum = 0;
		for (PointF p : notEmptyPointList) {
			xsum += p.x;
			ysum += p.y;
		}
		
		int size = notEmptyPointList.size();		
		return new PointF(xsum / size, ysum / size);
	}
	
	/**
	 * The result is the gap from lastPoint to the first list point plus each gap between
	 * neighbouring list points; lastPoint (0,0) with list [(3,4),(3,10)] gives 5 + 6 = 11.
	 */
	public static float calcDistance(PointF lastPoint, List<PointF> notEmptyPointList) {
		if (notEmptyPointList.isEmpty()) {
			throw new IllegalArgumentException("List should not be empty");
		}

		PointF firstPoint = notEmptyPointList.get(0);
		float distance = PointF.length(firstPoint.x - lastPoint.x, firstPoint.y - lastPoint.y);
		
		for (int i = 0, size = notEmptyPointList.size(); i < size - 1; i++) {
			PointF p1 = notEmptyPointList.get(i);
			PointF p2 = notEmptyPointList.get(i + 1);
			distance += PointF.length(p2.x - p1.x, p2.y - p1.y); 
 		}
		
		return distance;
	}
	
	public static List<PointF> extractPointList(MotionEvent event) {
		List<PointF> result = new ArrayList<PointF>();
		for (int i = 0, size = event.getPointerCount(); i < size; i++) {
			result.add(new PointF(event.getX(i), event.getY(i)));
		}
		return result;
	}
	
	public static boolean inRange(double x, double lower, double upper) {
		return (lower <= x) && (x <= upper);
	}
	
	public static int extractEventType(MotionEvent event) {
		// The mask drops the pointer-index bits, so pointer-down and pointer-up events for any
		// finger give the same action code.
		return event.getAction() & MotionEvent.ACTION_MASK;
	}
}
