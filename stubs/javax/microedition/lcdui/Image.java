// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Image, held in an Android Bitmap.
package javax.microedition.lcdui;

import android.graphics.Bitmap;

public class Image {

	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		return new Image(Bitmap.createBitmap(processAlpha ? rgb : opaque(rgb, 0, width, width, height), width,
				height, Bitmap.Config.ARGB_8888));
	}

	/** The pixels as width x height opaque colours: without processAlpha MIDP ignores their alpha. */
	static int[] opaque(int[] rgb, int offset, int scanlength, int width, int height) {
		int[] argb = new int[width * height];
		for (int row = 0; row < height; row++)
			for (int col = 0; col < width; col++)
				argb[row * width + col] = rgb[offset + row * scanlength + col] | 0xff000000;
		return argb;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
