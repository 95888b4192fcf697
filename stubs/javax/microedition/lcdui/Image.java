// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Image, held in an Android Bitmap.
package javax.microedition.lcdui;

import android.graphics.Bitmap;

public class Image {

	final Bitmap bitmap;

	private Image(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
		int[] argb = rgb;
		if (!processAlpha) {
			// Without processAlpha every pixel is opaque.
			argb = new int[width * height];
			for (int i = 0; i < argb.length; i++)
				argb[i] = rgb[i] | 0xff000000;
		}
		return new Image(Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888));
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}
}
