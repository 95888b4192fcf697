import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.MIDPTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

/** The game's resource readers: its LZMA decoder, the container of a data file, the save record. */
@RunWith(MIDPTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // one sandbox with the other game tests
public class GameResourceTest {

	@Test
	public void theDecoderUnpacksAStreamOfAStandardEncoder() throws Exception {
		// text with repeats and random bytes: literals, matches and repeated matches
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		Random random = new Random(1);
		for (int k = 0; k < 600; k++) {
			data.write(("level " + k % 37 + ", gold " + random.nextInt(500) + "; ").getBytes());
			if (k % 50 == 0) {
				byte[] noise = new byte[300];
				random.nextBytes(noise);
				data.write(noise);
			}
		}
		byte[] raw = data.toByteArray();
		LZMA2Options options = new LZMA2Options();
		options.setLcLp(2, 1); // not the defaults, so the property byte is decoded
		options.setPb(1);
		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		LZMAOutputStream out = new LZMAOutputStream(packed, options, raw.length); // "LZMA alone", size in the header
		out.write(raw);
		out.close();
		GameCanvas.decompressLzma(packed.toByteArray());
		assertArrayEquals(raw, GameCanvas.decodeBuffer);
	}

	@Test
	public void theContainerReaderFindsEntriesForwardsAndBackwards() throws Exception {
		new GameShell(); // the game's statics as at start; assets via the shell (MIDletBridge.activity)
		GameCanvas.selectGroup(2); // level 0, 20 x 15 tiles: chunks 2 and 5 are its size, 3 is empty
		byte[] size = {20, 0, 15, 0};
		assertArrayEquals(size, GameCanvas.readChunkData(5));
		assertArrayEquals(size, GameCanvas.readChunkData(2)); // backwards: the file is opened again
		assertNull(GameCanvas.readChunkData(3));
		assertEquals(300, GameCanvas.readChunkData(4).length);
		assertEquals(75, GameCanvas.readChunkData(6).length);
		assertEquals(300, GameCanvas.readChunkData(1).length);
		int entry = Callbacks.resourceBase[2] + 7; // a chunk without a file reads as missing
		Callbacks.resourceMap[entry * 2] = -1;
		try {
			assertNull(GameCanvas.readChunkData(7));
		} finally {
			Callbacks.resourceMap[entry * 2] = 2;
		}
	}

	@Test
	public void theSaveRecordIsWrittenAndReadBack() throws Exception {
		new GameShell(); // the record store is in the shell's files
		GameCanvas.resetState();
		GameCanvas.accessRecordStore(false); // an empty store leaves the defaults
		assertEquals(0, GameCanvas.progressFlags);
		GameCanvas.chapter = 1;
		GameCanvas.saveSettings();
		GameCanvas.accessRecordStore(true); // first write adds the record
		GameCanvas.progressFlags = 0x1234;
		GameCanvas.hintIndex = 5;
		GameCanvas.language = 2;
		GameCanvas.atkValues[2] = 100000;
		GameCanvas.saveSettings();
		GameCanvas.accessRecordStore(true); // then it is replaced
		GameCanvas.resetState();
		GameCanvas.accessRecordStore(false);
		GameCanvas.loadSettings();
		assertEquals(1, GameCanvas.chapter);
		assertEquals(0x1234, GameCanvas.progressFlags);
		assertEquals(5, GameCanvas.hintIndex);
		assertEquals(2, GameCanvas.language);
		assertEquals(100000, GameCanvas.atkValues[2]);
	}
}
