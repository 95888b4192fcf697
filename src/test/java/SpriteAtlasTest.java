import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The sprite sheet rules that every game screen draws through (SpriteAtlas.java). */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other game tests
public class SpriteAtlasTest {

	private final Bitmap screen = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics(screen);

	private static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++)
			out.write(value >> 8 * i);
	}

	/** A sheet of one ARGB8888 palette, colour i being 0xFF000000 | i, and one byte a pixel. */
	private static SpriteAtlas sheet(int flags, int[] frame, int colours, int[] sizes, int... pixels) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le(out, flags, 4);
		le(out, 1, 2);
		for (int value : frame)
			out.write(value);
		out.write(1);
		out.write(1);
		out.write(colours);
		for (int i = 0; i < colours; i++)
			le(out, 0xFF000000 | i, 4);
		out.write(9);
		for (int i = 0; i < sizes.length; i += 2)
			le(out, sizes[i], sizes[i + 1]);
		for (int pixel : pixels)
			out.write(pixel);
		SpriteAtlas sheet = new SpriteAtlas();
		sheet.load(out.toByteArray(), 0);
		return sheet;
	}

	@Test
	public void aFrameOfAPaletteOver127ColoursIsDecodedAndDrawnFromTheCacheSlot() {
		// one frame, 2 x 1, with its own pixels
		SpriteAtlas sheet = sheet(0x1001, new int[] { 2, 1 }, 200, new int[] { 2, 4 }, 150, 199);
		assertArrayEquals(new int[] { 0xFF000096, 0xFF0000C7 }, java.util.Arrays.copyOf(sheet.decodeFrame(0), 2));

		// the frame's pixels are kept, its image is left to the cache slot
		sheet.fillFrames(0, 0, -1, -1, true);
		SpriteAtlas.initSlots(1);
		SpriteAtlas.allocSlot(0, 4);
		sheet.setActiveSlot(0);
		sheet.drawFrame(g, 0, 10, 20, 0);
		assertEquals(0xFF0000C7, screen.getPixel(11, 20));
	}

	@Test
	public void aTransposedFrameOfAWholeImageIsItsRegionTurned() {
		// frame 0 is x 1, y 0, 3 x 1 of a 4 x 2 image
		SpriteAtlas sheet = sheet(0x2009, new int[] { 1, 0, 3, 1 }, 4, new int[] { 4, 2, 2, 2, 8, 4 },
				0, 1, 2, 3, 0, 0, 0, 0);
		sheet.copyFrames(0, 0, -1, -1);
		sheet.drawFrame(g, 0, 10, 20, 4);
		assertEquals(0xFF000002, screen.getPixel(10, 21)); // the middle stays in the middle of a column
		assertEquals(0, screen.getPixel(11, 20));
	}

	@Test
	public void aStoredBoxTransposedSwapsWidthAndHeight() {
		SpriteAtlas sheet = new SpriteAtlas();
		sheet.glyphPixStarts = new short[] { 0, 1 };
		sheet.glyphBox8 = new byte[] { 0, 0, 4, 10 }; // x, y, w, h
		int[] box = new int[4];
		sheet.transformBox(box, 0, 0, 4, 0, 0);
		assertArrayEquals(new int[] { 0, 0, 10, 4 }, box);
	}

	@Test
	public void drawingPastTheTopLeftCornerLeavesTheCallersPixels() {
		int[] pixels = { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004 }; // 2 x 2
		SpriteAtlas.drawAt(g, pixels, 0, 2, -1, -1, 2, 2, true);
		assertArrayEquals(new int[] { 0xFF000001, 0xFF000002, 0xFF000003, 0xFF000004 }, pixels);
		assertEquals(0xFF000004, screen.getPixel(0, 0));
	}
}
