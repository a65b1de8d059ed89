/*
 * Immutable, serializable pair of double width and height; the constructor's x becomes width and y
 * becomes height.
 */
package jp.quatenex.linecard.android.edit;

import java.io.Serializable;

public class Size implements Serializable {
	private static final long serialVersionUID = 6293539678375737549L;

	public final double width;
	public final double height;

	public Size(double x, double y) {
		width = x;
		height = y;
	}
}
