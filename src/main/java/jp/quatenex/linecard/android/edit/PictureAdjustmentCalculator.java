package jp.quatenex.linecard.android.edit;

import android.graphics.PointF;

import java.util.List;

import jp.quatenex.linecard.android.util.UIUtil;

public class PictureAdjustmentCalculator {

	/**
	 * calculates adjustment info from "from" touch points to "to" touch points.
	 */
	public static PictureAdjustment calcAdjustment(List<PointF> from, List<PointF> to) {

		PictureAdjustment adjustment;

		// An empty list gives the identity adjustment.
		if (from.isEmpty() || to.isEmpty()) {
			adjustment = PictureAdjustment.ADJUST_NOTHING;

		} else {
			PointF fromCenter = UIUtil.getCenterPoint(from);
			PointF toCenter = UIUtil.getCenterPoint(to);

			float dx = toCenter.x - fromCenter.x;
			float dy = toCenter.y - fromCenter.y;

			// Ratio of finger spread. For example, two fingers 100 apart moving to 200 apart give
			// sums of 100 and 200, so the scale is 2. Coinciding start points divide by zero and
			// give Infinity or NaN.
			float scaleFactor = calcScaleFactor(from, to);

			float rotationInDegree = calcRotationInDegree(from, to);

			adjustment = new PictureAdjustment(dx, dy, scaleFactor, rotationInDegree);
		}

		return adjustment;
	}

	private static float calcRotationInDegree(List<PointF> from, List<PointF> to) {

		// rotation needs at least 2 matching touch points

		if (from.size() != to.size() || from.size() < 2) {
			return 0;
		}

		PointF fromCenter = UIUtil.getCenterPoint(from);
		PointF toCenter = UIUtil.getCenterPoint(to);

		int touchCount = from.size();

		double rotationSum = 0.0;

		// Points are paired by index, so index i must be the same finger in both lists.
		for (int i = 0; i < touchCount; i++) {

			double fromDir = calcDir(fromCenter, from.get(i));
			double toDir = calcDir(toCenter, to.get(i));

			double rotation = calcRotation(fromDir, toDir);

			rotationSum += rotation;
		}

		// average of rotation
		double average = rotationSum / touchCount;

		// calcDir flips y because screen y grows downward. Negating here makes the result
		// clockwise-positive as seen on screen.
		return - (float) Math.toDegrees(average);
	}

	/**
	 * get the shorter signed rotation angle (counter-clockwise positive) to rotate from "fromDir" to "toDir"
	 */
	public static double calcRotation(double fromDir, double toDir) {
		double leftAngle = calcLeftAngle(fromDir, toDir);
		double rightAngle = calcLeftAngle(toDir, fromDir);

		// For example, a turn from 350° to 10° gives left 20° and right 340°, so the result is
		// +20°. At exactly half a turn both are equal and -π is returned.
		return leftAngle < rightAngle ? leftAngle : -rightAngle;
	}

	private static double calcLeftAngle(double fromDir, double toDir) {
		return adjustAngle(toDir - fromDir);
	}

	/**
	 * Wraps into [0, 2π). For example, -π/2 becomes 3π/2.
	 */
	private static double adjustAngle(double a) {
		while (a < 0.0) {
			a += Math.PI * 2;
		}

		while (a >= Math.PI * 2) {
			a -= Math.PI * 2;
		}

		return a;
	}

	private static double calcDir(PointF from, PointF to) {
		return Math.atan2(- (to.y - from.y), to.x - from.x);
	}

	/**
	 * Shifts and rotations add, and scales multiply. A non-finite scale in a2 is treated as 1, but
	 * a1's scale is not checked.
	 */
	public static PictureAdjustment merge(PictureAdjustment a1, PictureAdjustment a2) {
		float scale = a2.scale;
		if (Float.isInfinite(a2.scale) || Float.isNaN(a2.scale)) {
			scale = 1;
		}

		return new PictureAdjustment(a1.dx + a2.dx, a1.dy + a2.dy, a1.scale * scale, a1.rotationInDegree + a2.rotationInDegree);
	}

	private static float calcScaleFactor(List<PointF> from, List<PointF> to) {
		if (from.size() < 2) {
			// if touch count is less than 2, there is no way to determine scale factor.
			return 1.0f;
		}

		// return the ratio of the sums of distances between touch points and their center.

		return (float) (getDistanceSum(to) / getDistanceSum(from));
	}

	private static double getDistanceSum(List<PointF> list) {
		if (list.isEmpty()) {
			return 0.0;
		}

		PointF center = UIUtil.getCenterPoint(list);

		double d = 0.0;

		for (PointF p : list) {
			d += calcDistance(center, p);
		}
		return d;
	}

	private static double calcDistance(PointF p1, PointF p2) {
		return Math.hypot(p2.x - p1.x, p2.y - p1.y);
	}
}
