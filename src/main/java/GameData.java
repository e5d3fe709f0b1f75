import java.io.DataInputStream;

/**
 * Reads the data file in the order its readers take it and moves the loading gauge on for each
 * image read. Holds the sparkle buffer and the final picture's bytes.
 */
public final class GameData {

	// 16 sparkles of 5 ints each.
	public static int[] particles = new int[80];
	// Slot 3 holds the final picture's PNG bytes.
	public static byte[][] imageData = new byte[4][];

	public static final void load() throws Exception {
		DataInputStream stream = new DataInputStream(GameData.class.getResourceAsStream("/game.dat"));
		Resources.loadImages(stream);
		BoardScreen.loadAssets(stream);
		PuzzleScreen.loadAssets(stream);
		stream.readFully(imageData[3] = new byte[stream.readShort()]);
		stream.close();
	}

	public static final void progress() {
		App.gauge.setValue(App.gauge.getValue() + 1);
	}
}
