package com.lanviza.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteOrder;

public final class BitmapUtils {

	private static int JPEG_QUALITY = 80;

	public static boolean isBlank(Bitmap bitmap) {
		// Method: check pixel at center of image
		int centerPixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0x00ffffff;
		if (centerPixel != 0) {
			return false;
		}

		// Method: go through pixels one line at a time, and compare color
		int[] rowPixels = new int[bitmap.getWidth()];
		for (int y = 0; y < bitmap.getHeight(); y++) {
			bitmap.getPixels(rowPixels, 0, rowPixels.length, 0, y, bitmap.getWidth(), 1);
			for (int idx = 0; idx < bitmap.getWidth(); idx++) {
				if ((rowPixels[idx] & 0x00ffffff) != 0) {
					return false;
				}
			}
		}

		Log.d("TESTFAIRYSDK", "All pixels are black");
		return true;
	}

	/**
	 * Swap red and blue colour channels
	 * @param pixels the array of pixels
	 * @return The pixels, with the red and blue values swapped.
	 */
	public static int[] swapRedBlue(int[] pixels)
	{
		// The swap runs only on little-endian hosts; on big-endian the array comes back unchanged.
		// Example: 0x11223344 becomes 0x11443322.
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
			int numPixels = pixels.length;
			for (int pix = 0; pix < numPixels; ++pix) {
				int pixel = pixels[pix];
				int red = (pixel >> 16) & 0xff;
				int blue = pixel & 0xff;
				// The array is changed in place, and the same reference is returned.
				pixels[pix] = (pixel & 0xff00ff00) | (blue << 16) | red;
			}
		}
		return pixels;
	}

	/**
	 * Flip the given bitmap (specified as an array of 32-bit pixels), vertically.
	 *
	 * @param pixels The input array of pixels, in ARGB format.
	 * @param width The width of the bitmap.
	 * @param height The height of the bitmap.
	 *
	 * @return The array of pixels corresponding to the flipped image.
	 */
	public static int[] flipVertically(int[] pixels, int width, int height) {
		// Callers also get red and blue swapped (on little-endian hosts), and the input array is
		// modified in place.
		pixels = swapRedBlue(pixels);

		int[] tmp = new int[width];
		for (int i = 0; i < width; i++) {
			tmp[i] = 0xffff00ff;
		}

		// Swaps row y with row height-1-y over the top half only, so an odd middle row stays put.
		// Height 5 swaps rows 0 and 4, then 1 and 3. pixels must hold at least width*height ints.
		for (int y = 0, stop = height >> 1; y < stop; y++) {
			System.arraycopy(pixels, width * y,
					tmp, 0, width);
			System.arraycopy(pixels, width * (height - 1 - y),
					pixels, width * y, width);
			System.arraycopy(tmp, 0,
					pixels, width * (height - 1 - y), width);
		}

		return pixels;
	}

	/**
	 * Errors are swallowed, so callers cannot tell whether the file was written.
	 */
	private static void saveJpeg(Bitmap bitmap, String FilePath) {
		try {
			FileOutputStream outputStream = new FileOutputStream(FilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
			outputStream.close();
		} catch (Exception err) {
		}
	}

	private static void saveJpeg(Bitmap bitmap, String FilePath, int jpegQuality) {
		try {
			FileOutputStream outputStream = new FileOutputStream(FilePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, outputStream);
			outputStream.close();
		} catch (Exception err) {
		}
	}

	/**
	 * Returns null when compression fails or runs out of memory. PNG is lossless, so the quality
	 * argument 0 does not reduce quality.
	 */
	public static byte[] toPngBytes(Bitmap bitmap) {
		byte[] pngBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
			pngBytes = baos.toByteArray();
		} catch (Exception err) {
			// data may be corrupted, ignore
		} catch (OutOfMemoryError err) {
			// data may be corrupted, ignore
		}
		return pngBytes;
	}

	/**
	 * Returns null on failure, including OutOfMemoryError.
	 */
	public static byte[] toJpegBytes(Bitmap bitmap, int jpegQuality) {
		byte[] pngBytes = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, baos);
			pngBytes = baos.toByteArray();
		} catch (Exception err) {
			// data may be corrupted, ignore
		} catch (OutOfMemoryError err) {
			// data may be corrupted, ignore
		}
		return pngBytes;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Uses the drawable's intrinsic size. A drawable without one reports -1, which makes
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// The bounds stay set on the caller's drawable after return.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);

		return bitmap;
	}

	public static Bitmap rotate(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// For angles that are not multiples of 90, the result is larger than the source so the
		// rotated corners fit. Filtering smooths the resampled pixels.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private static void saveScreenshot(Bitmap screenShotBitmap) {
		// Null or all-black screenshots are not saved.
		if (screenShotBitmap == null || isBlank(screenShotBitmap)) {
			Log.d("TESTFAIRYSDK", "The bitmap is null or black");
			return;
		}
		// Math.random keeps file names distinct between calls.
		File file = new File(Environment.getExternalStorageDirectory(), "/images/image-" + Math.random() + ".png");
		saveJpeg(screenShotBitmap, file.getAbsolutePath());
		Log.d("TESTFAIRYSDK", file.getAbsolutePath() + " size: " + file.length());
	}
}
