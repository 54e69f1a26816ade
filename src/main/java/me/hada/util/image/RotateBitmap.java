package me.hada.util.image;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the clockwise angle to turn it by.
 */
public class RotateBitmap {
	private final Bitmap bitmap;
	private final int degree;

	public RotateBitmap(Bitmap bitmap, int degree) {
		this.bitmap = bitmap;
		// 450 becomes 90. A negative angle stays negative: -90 stays -90.
		this.degree = degree % 360;
	}

	/**
	 * Turns about the centre and moves the result back to the origin, so it fits the turned
	 * bounds.
	 */
	public Matrix getRotateMatrix() {
		Matrix matrix = new Matrix();
		if (degree != 0) {
			int cx = bitmap.getWidth() / 2;
			int cy = bitmap.getHeight() / 2;
			matrix.preTranslate(-cx, -cy);
			matrix.postRotate(degree);
			// 90 and 270 swap the sides. A 200x100 bitmap turned 90 is 100x200, with its centre
			// moved to (50, 100).
			boolean swap = (degree / 90) % 2 != 0;
			int w = swap ? bitmap.getHeight() : bitmap.getWidth();
			int h = swap ? bitmap.getWidth() : bitmap.getHeight();
			matrix.postTranslate(w / 2, h / 2);
		}
		return matrix;
	}
}
