/*
 * Holds shared images and drawing helpers; loadImages reads assets in a fixed order from one
 * stream, each as a 16-bit length then its bytes, and readImage decodes the next such entry. The
 * second button strip is made by darkening the first strip's palette and rewriting its CRC, which
 * needs initCrcTable to run first. buildGlowImages prepares 15 gradient bars that drawGlowFrame
 * steps through with the shared frame counter, and drawSparkles animates particles kept in a
 * caller's int array.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Resources {

	public static final int[] waveOffsets = new int[] {
		160, 147, 135, 123, 111, 99, 87, 76, 66, 56, 47, 38, 31, 24, 17, 12, 8, 4, 1, -1, -2, -2, -2, -1, -1, 0
	};

	public static Image[] cards = new Image[2];
	public static Image[] buttonIcons = new Image[2];
	public static Image iconSheet;
	public static Image betButtons;
	public static byte[] fontData;
	public static Image backIcon;
	public static Image[] slotImages = new Image[5];
	/**
	 * Current glow bar index, advanced by drawGlowFrame; PuzzleScreen saves and restores it.
	 */
	public static int frame;

	private static Image[] glowH = new Image[15];
	private static Image[] glowV = new Image[15];
	public static DataInputStream input;
	public static byte[] buffer;

	public static final Image readImage() throws Exception {
		// Needs input to be set by loadImages; buffer is released and collected right after
		// decoding.
		buffer = new byte[input.readShort()];
		input.readFully(buffer);
		Image image = Image.createImage(buffer, 0, buffer.length);
		GameData.progress();
		buffer = null;
		System.gc();
		return image;
	}

	/**
	 * Stream order is fixed: card front and back, button strip, font bytes, icon sheet, bet
	 * buttons, back icon. Sets input so readImage and PuzzleScreen.loadAssets read from this stream.
	 */
	public static final void loadImages(DataInputStream stream) throws Exception {
		input = stream;
		cards[0] = readImage();
		cards[1] = readImage();
		// The strip bytes stay in buffer instead of passing through readImage, because fixPngChunk
		// reuses them for the darkened copy.
		buffer = new byte[stream.readShort()];
		stream.readFully(buffer);
		buttonIcons[0] = Image.createImage(buffer, 0, buffer.length);
		initCrcTable();
		// the second button strip is a darkened copy of the first
		fixPngChunk(buffer, 8);
		buttonIcons[1] = Image.createImage(buffer, 0, buffer.length);
		fontData = new byte[stream.readShort()];
		stream.readFully(fontData);
		iconSheet = readImage();
		betButtons = readImage();
		backIcon = readImage();
		int i = 5;
		while (--i >= 0) {
			slotImages[i] = Image.createImage(25, 41);
		}
	}

	public static final void buildGlowImages() {
		int i = 15;
		int brightness = 0;
		do {
			Image h = Image.createImage(90, 2);
			Image v = Image.createImage(2, 90);
			glowH[--i] = h;
			glowV[i] = v;
			Graphics gh = h.getGraphics();
			Graphics gv = v.getGraphics();
			// Pair i starts from (15 - i) times 0x111111, so index 14 starts at 0x111111 and index
			// 0 at 0xFFFFFF; each column, filled from x 89 down to 0, subtracts 0x80310 before
			// drawing.
			int color = (brightness += 0x111111);
			int x = 90;
			do {
				int c = (color -= 0x80310);
				gh.setColor(c);
				gh.fillRect(--x, 0, 1, 2);
				gv.setColor(c);
				gv.fillRect(0, x, 2, 1);
			} while (x > 0);
		} while (i > 0);
	}

	public static final void drawGlowFrame(Graphics g, int x, int y, int w, int h) {
		g.setClip(x + 1, y, w, 2);
		// Each call moves frame on by one modulo 15, so the border cycles through all 15 bars.
		g.drawImage(glowH[frame = (frame + 1) % 15], x, y, 0);
		g.setClip(x, y + 1, 2, h);
		g.drawImage(glowV[frame], x, y, 0);
		g.setClip(x + w, y + 1, 2, h);
		g.drawImage(glowV[frame], x + w, y - w, 0);
		g.setClip(x + 1, y + h, w, 2);
		g.drawImage(glowH[frame], x - h, y + h, 0);
	}

	public static final void drawPanel(Image img, int x, int y, int kind) {
		Graphics g = img.getGraphics();
		g.drawImage(cards[0], x - 2, y - 2, 0);
		drawIcon(g, x - 2, y - 2 + 22, 1, kind);
		drawIcon(g, x - 2, y - 2 + 6, 2, kind);
	}

	public static final void drawIcon(Graphics g, int x, int y, int type, int index) {
		int srcX;
		int startY;
		int w;
		int h;
		if (type == 1) {
			startY = 0;
			w = 17;
			srcX = (index & 3) * 17;
			h = 18;
		} else {
			int row = index >> 2;
			if (row < 8) {
				startY = 18;
				w = 8;
				srcX = row * 8;
				h = 12;
			} else {
				startY = 30;
				w = 14;
				srcX = (row - 8) * 14;
				h = 13;
			}
		}
		// Centres the cell in a 29-pixel slot: a width of 17 adds 6, 8 adds 10, 14 adds 7.
		int clipX = x + (29 - w) / 2;
		g.setClip(clipX, y, w, h);
		srcX = clipX - srcX;
		// For the small icons, bit 1 of index takes the cell from 25 pixels further down the
		// sheet.
		startY = y - startY - ((type != 1 && (index & 2) != 0) ? 25 : 0);
		g.drawImage(iconSheet, srcX, startY, 0);
	}

	// Darkens the PLTE palette of a PNG in place and rewrites the chunk CRC.
	public static final void fixPngChunk(byte[] buf, int darkness) {
		byte[] signature = new byte[] {
				(byte)'P', (byte)'L', (byte)'T', (byte)'E'
		};
		int len = buf.length;
		int offset = 0;
		int sigIdx = 0;
		while (offset < len) {
			// Counts consecutive bytes matching the chunk type; when the loop breaks, offset
			// points just past its last letter.
			sigIdx = (buf[offset++] == signature[sigIdx]) ? sigIdx + 1 : 0;
			if (sigIdx >= 4) {
				break;
			}
		}
		if (offset < len) {
			// The chunk length sits big-endian in the four bytes before the type, and only its low
			// two bytes are read.
			int paletteLen = ((buf[offset - 5] & 0xFF) + ((buf[offset - 6] & 0xFF) << 8));
			int pos = offset - 1;
			int start = offset - 4;
			int remaining = paletteLen;
			while (remaining-- > 0) {
				int val = buf[++pos] & 0xFF;
				// With darkness 8 each byte is scaled by 120/256, so 200 becomes 93.
				val = val * (256 - darkness * 17) >> 8;
				buf[pos] = (byte)val;
			}
			// crcLen is 4 plus the palette length, covering chunk type and data as PNG requires;
			// the new CRC is written big-endian right after the data.
			int crcLen = pos - start + 1;
			int crc = (int)(crc32(buf, start, crcLen) & 0xFFFFFFFFL);
			buf[++pos] = (byte)(crc >> 24 & 0xFF);
			buf[++pos] = (byte)(crc >> 16 & 0xFF);
			buf[++pos] = (byte)(crc >> 8 & 0xFF);
			buf[++pos] = (byte)(crc & 0xFF);
		}
	}

	public static long[] crcTable = new long[256];

	/**
	 * Reflected CRC-32 table for polynomial 0xEDB88320, the checksum PNG uses.
	 */
	private static void initCrcTable() {
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1L) != 0L) {
					c = 0xEDB88320L ^ (c >> 1);
				} else {
					c = c >> 1;
				}
			}
			crcTable[n] = c;
		}
	}

	private static long crc32(byte[] data, int off, int len) {
		long c = 0xFFFFFFFFL;
		int end = off + len;
		for (int n = off; n < end; n++) {
			c = crcTable[(int)(c ^ data[n]) & 0xFF] ^ (c >> 8);
		}
		return c ^ 0xFFFFFFFFL;
	}

	public static final void drawSparkles(Graphics g, int[] tiles, int count, boolean randomColor, int areaX, int areaY, int areaW, int areaH) {
		for (int i = 0; i < count; i++) {
			// Each sparkle uses five ints: delay, timer, x, y, colour.
			int idx = i * 5;
			if (--tiles[idx] < 0) {
				int timer = --tiles[idx + 1];
				if (timer < 0) {
					// On respawn the delay is 0 to 19 calls, the timer restarts at 16 and the
					// position stays inside the area with a small margin.
					tiles[idx++] = GameHost.nextRandom() % 20;
					tiles[idx++] = 16;
					tiles[idx++] = GameHost.nextRandom() % (areaW - 7) + areaX + 3;
					tiles[idx++] = GameHost.nextRandom() % (areaH - 5) + areaY + 2;
					if (randomColor) {
						tiles[idx] = GameHost.nextRandom() % 6 + 1;
					} else {
						tiles[idx] = 7;
					}
				} else {
					int px = tiles[idx + 2];
					int py = tiles[idx + 3];
					int color = tiles[idx + 4];
					// Bits 2, 1 and 0 of the colour switch red, green and blue fully on or off; 7
					// gives white.
					int r = (color >> 2) & 1;
					int gr = (color >> 1) & 1;
					int bl = color & 1;
					g.setColor(r * 255, gr * 255, bl * 255);
					// timer runs from 15 to 0, so frame goes 7 to 0: a small cross at 7 and 6, a
					// larger one at 5, the largest with a centre block at 4 and 3, then shrinking
					// at 2 and 1, and nothing at 0.
					int frame = timer >> 1;
					switch (frame) {
					case 1: case 6: case 7:
						g.fillRect(px, py + 1, 3, 1);
						g.fillRect(px + 1, py, 1, 3);
						break;
					case 2: case 5:
						g.fillRect(px - 1, py + 1, 5, 1);
						g.fillRect(px + 1, py - 1, 1, 5);
						break;
					case 3: case 4:
						g.fillRect(px - 2, py + 1, 7, 1);
						g.fillRect(px + 1, py - 1, 1, 5);
						g.fillRect(px, py, 3, 3);
						break;
					}
				}
			}
		}
	}
}
