package me.hada.util.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Util {
	public static boolean saveBitmap2file(Bitmap bmp, File file, Bitmap.CompressFormat format, int quality) {
		if (bmp == null) {
			return false;
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean ok = bmp.compress(format, quality, out);
			out.close();
			return ok;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Decodes the photo scaled down by a power of two until it fits the expected size; null when
	 * the file is no picture.
	 */
	public static Bitmap getPhotoFileThumnail(String path, int expectWidth, int expectHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Stops before either side drops below the expected size. For example, 1000x800 with 128
		// gives sample 4, which is 250x200.
		while (options.outWidth / (sample * 2) >= expectWidth
				&& options.outHeight / (sample * 2) >= expectHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}
}
