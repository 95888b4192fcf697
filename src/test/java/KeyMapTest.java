import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The key map: each MIDP key code the shell sends has a bit of its own; the keypad's 2, 4, 6, 8, 5 join the device keys. */
public class KeyMapTest
{
	private static int mask(int... codes)
	{
		int mask = 0;
		for (int code : codes)
			mask |= GameCanvas.keyCodeToMask(code);
		return mask;
	}

	@Test
	public void everyKeyHasItsOwnBitAndTheKeypadDoublesTheDeviceKeys()
	{
		int all = 0;
		for (int code : new int[] { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 35, 42, -1, -2, -3, -4, -5, -6, -7 })
		{
			int bit = GameCanvas.keyCodeToMask(code);
			assertEquals("one bit for " + code, 1, Integer.bitCount(bit));
			assertEquals("a bit of its own for " + code, 0, all & bit);
			all |= bit;
		}
		assertEquals(0, mask(-8, 0, 65)); // other codes are no key
		// the masks the game asks for: up, down, left, right, fire, the soft keys
		assertEquals(16388, mask(-1, '2'));
		assertEquals(33024, mask(-2, '8'));
		assertEquals(4112, mask(-3, '4'));
		assertEquals(8256, mask(-4, '6'));
		assertEquals(65568, mask(-5, '5'));
		assertEquals(262144, mask(-6));
		assertEquals(131072, mask(-7));
	}
}
