/*
 * Holds one picture transform: translation dx/dy, a scale factor and a rotation in degrees, with
 * copy helpers; it is Serializable.
 */
package jp.quatenex.linecard.android.edit;

import java.io.Serializable;

public class PictureAdjustment implements Serializable {
	private static final long serialVersionUID = -700490741543874957L;

	/**
	 * Identity transform: no move, scale 1, no rotation. It is shared and its fields are public,
	 * so callers must copy it before changing it.
	 */
	public static final PictureAdjustment ADJUST_NOTHING = new PictureAdjustment(0, 0, 1.0f, 0);

	public float dx;
	public float dy;
	public float scale;
	public float rotationInDegree;

	/**
	 * All fields stay 0 here, so scale is 0 rather than the identity 1.
	 */
	public PictureAdjustment() {
	}

	public PictureAdjustment(PictureAdjustment src) {
		dx = src.dx;
		dy = src.dy;
		scale = src.scale;
		rotationInDegree = src.rotationInDegree;
	}

	public PictureAdjustment(float dx, float dy, float scale, float rotationInDegree) {
		this.dx = dx;
		this.dy = dy;
		this.scale = scale;
		this.rotationInDegree = rotationInDegree;
	}

	public void set(PictureAdjustment other) {
		dx = other.dx;
		dy = other.dy;
		scale = other.scale;
		rotationInDegree = other.rotationInDegree;
	}

	@Override
	public String toString() {
		return "adjustment dx: " + dx + " dy: " + dy + " scale: " + scale + " rot: " + rotationInDegree;
	}
}
