// Stand-in for the MIDP API of a device: javax.microedition.lcdui.Graphics, drawing through
// android.graphics into a Bitmap. Anchors are always TOP|LEFT (the game passes 0).
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public class Graphics {

	/** Rotation in degrees of each MIDP transform 0-7, applied after the mirror. */
	private static final int[] ROTATION = { 0, 180, 0, 180, 270, 90, 270, 90 };
	/** Bit t set when transform t mirrors: MIRROR_ROT180 1, MIRROR 2, MIRROR_ROT270 4, MIRROR_ROT90 7. */
	private static final int MIRRORED = 0x96;

	private final android.graphics.Canvas canvas;
	private final Paint paint = new Paint();
	private int color;
	private int clipX, clipY, clipWidth, clipHeight;

	/** The emulator's Graphics for painting into bitmap. */
	public Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
		canvas.save();
		setClip(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// Pixel-centred 1-pixel strokes with square ends cover both end points, as MIDP lines do.
		paint.setStrokeWidth(1);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		setColor(0);
	}

	public void setColor(int rgb) {
		color = rgb & 0xffffff;
		paint.setColor(0xff000000 | color);
	}

	public int getColor() {
		return color;
	}

	public void fillRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + width, y + height, paint);
	}

	/** Outlines width + 1 by height + 1 pixels. */
	public void drawRect(int x, int y, int width, int height) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawRect(x + .5f, y + .5f, x + width + .5f, y + height + .5f, paint);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1 + .5f, y1 + .5f, x2 + .5f, y2 + .5f, paint);
	}

	public void setClip(int x, int y, int width, int height) {
		canvas.restore();
		canvas.save();
		canvas.clipRect(x, y, x + width, y + height);
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	public int getClipX() {
		return clipX;
	}

	public int getClipY() {
		return clipY;
	}

	public int getClipWidth() {
		return clipWidth;
	}

	public int getClipHeight() {
		return clipHeight;
	}

	public void drawImage(Image img, int x, int y, int anchor) {
		canvas.drawBitmap(img.bitmap, x, y, null);
	}

	/** Draws the region mirrored (when the transform says so), then rotated clockwise. */
	public void drawRegion(Image src, int xSrc, int ySrc, int width, int height, int transform, int xDst,
			int yDst, int anchor) {
		Matrix matrix = new Matrix();
		matrix.setScale((MIRRORED >> transform & 1) != 0 ? -1 : 1, 1);
		matrix.postRotate(ROTATION[transform]);
		RectF bounds = new RectF(0, 0, width, height);
		matrix.mapRect(bounds);
		matrix.postTranslate(xDst - bounds.left, yDst - bounds.top);
		canvas.save();
		canvas.concat(matrix);
		canvas.drawBitmap(src.bitmap, new Rect(xSrc, ySrc, xSrc + width, ySrc + height),
				new RectF(0, 0, width, height), null);
		canvas.restore();
	}

	public void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
			boolean processAlpha) {
		if (processAlpha)
			canvas.drawBitmap(rgbData, offset, scanlength, x, y, width, height, true, null);
		else
			canvas.drawBitmap(Image.opaque(rgbData, offset, scanlength, width, height), 0, width, x, y, width, height,
					true, null);
	}
}
