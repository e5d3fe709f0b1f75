/*
 * Shows a level picture over the board: a frame grows out of a point, the picture sits between
 * header and side panels, left and right keys slide to another unlocked level, and closing shrinks
 * the frame while the board image is redrawn around it. paintFrame runs a state machine (0
 * opening, 1 idle, 2 closing, 3 switching) that onKeyPressed and close change, with stepCount
 * counting frames inside each state. start needs loadAssets to have run, since it decodes from the
 * blobs loaded there. Index 7 selects a final picture drawn with sparkles instead of panels.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class PuzzleScreen extends BaseScreen {

	private Image background;
	private static Image headerImage;
	private static Image leftPanel;
	private static Image rightPanel;
	/**
	 * Encoded images for levels 0 to 6, decoded one at a time by loadLevelImage.
	 */
	private static byte[][] levelData = new byte[7][];
	/**
	 * ARGB pixels with alpha 0x55, drawn as translucent shading along the left and top edges of
	 * the picture; 796 ints covers the 4 by 199 strip, which is larger than the 152 by 5 one
	 * (760).
	 */
	private static int[] pixelBuffer;
	private int selectedIndex;
	/**
	 * Bit n set means level n can be reached with the arrow keys.
	 */
	private int unlockMask;
	private boolean isFinalLevel;
	/**
	 * Value of Resources.frame at start, put back when the closing animation ends.
	 */
	private int savedFrame;
	private int scrollDirection;

	public PuzzleScreen() {
	}

	/**
	 * The three panel images come through Resources.input, which Resources.loadImages sets, and
	 * the seven level blobs come from stream, each after a signed 16-bit length.
	 */
	public static final void loadAssets(DataInputStream stream) throws Exception {
		headerImage = Resources.readImage();
		leftPanel = Resources.readImage();
		rightPanel = Resources.readImage();
		int i = -1;
		while (++i < 7) {
			stream.readFully(levelData[i] = new byte[stream.readShort()]);
		}
		i = (pixelBuffer = new int[796]).length;
		while (--i >= 0) {
			pixelBuffer[i] = 0x55000000;
		}
	}

	protected final void paintFrame() {
		switch (state) {
		case 0: {
			// opening animation: the frame grows from a point
			int h = 12;
			// At stepCount 6 the frame spans left 44, right 131, top 99, bottom 209; at 12 it
			// fills 0..176 by 0..220, and at 0 it collapses to the point (87, 198).
			int left = -87 * stepCount / h + 87;
			int right = 89 * stepCount / h + 87;
			int top = -198 * stepCount / h + 198;
			int bottom = 22 * stepCount / h + 198;
			graphics.setColor(34816);
			graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
			graphics.setClip(left, top, right - left, bottom - top);
			// start sets stepCount to 1, so growth lasts 12 frames; there is no break, so each
			// opening frame also draws the picture inside the current clip.
			if (stepCount++ >= h) {
				state = 1;
				stepCount = 0;
			}
		}
		case 1:
			// States 0 and 1 fall through into the shared drawing in case 3.
			App.setMode(3);
		case 3:
			if (state != 0) {
				graphics.setClip(0, 0, 176, 220);
			}
			if (state == 3) {
				graphics.setColor(0);
				graphics.fillRect(12, 16, 152, 204);
			}
			if (!isFinalLevel) {
				graphics.drawImage(headerImage, 0, 0, 0);
				graphics.drawImage(leftPanel, 0, 16, 0);
				graphics.drawImage(rightPanel, 164, 16, 0);
			}
			if (background != null) {
				int offset = 0;
				if (state == 3) {
					// Traced for a switch: stepCount 0 gives index 2 and offset 270, 1 gives index
					// 0 and 320, 2 gives 270 again, times scrollDirection, so the picture sits
					// outside the clipped area during the switch.
					offset = scrollDirection * (Resources.waveOffsets[2 - ((stepCount > 1 ? 2 - stepCount : stepCount) << 1)] << 1);
				}
				if (isFinalLevel) {
					graphics.drawImage(background, 0, 0, 0);
					Resources.drawSparkles(graphics, GameData.particles, 16, true, 0, 0, 176, 220);
				} else {
					if (state != 0) {
						graphics.setClip(12, 16, 152, 204);
					} else {
						// While opening, clipRect intersects with the growing frame so the picture
						// only shows inside it.
						graphics.clipRect(12, 16, 152, 204);
					}
					graphics.drawImage(background, 12 + offset, 16, 0);
					graphics.drawRGB(pixelBuffer, 0, 4, 12, 21, 4, 199, true);
					graphics.drawRGB(pixelBuffer, 0, 152, 12, 16, 152, 5, true);
				}
				if (state == 1) {
					graphics.setClip(0, 0, 176, 220);
				}
			}
			break;
		case 2:
			// closing animation: the frame shrinks back over the board
			if (stepCount < 12) {
				int h = 12;
				int stepsLeft = h - stepCount;
				int left = -87 * stepsLeft / h + 87;
				int right = 87 + 89 * stepsLeft / h;
				int top = -198 * stepsLeft / h + 198;
				int bottom = 198 + 22 * stepsLeft / h;
				graphics.setColor(34816);
				graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
				// The board image is redrawn in four strips above, left of, right of and below the
				// frame, leaving the inside untouched.
				graphics.setClip(0, 0, 176, top - 1);
				graphics.drawImage(BoardScreen.canvasImage, 0, 0, 0);
				graphics.setClip(0, top - 1, left - 1, bottom - top + 2);
				graphics.drawImage(BoardScreen.canvasImage, 0, 0, 0);
				graphics.setClip(right + 1, top - 1, 176 - right + 1, bottom - top + 2);
				graphics.drawImage(BoardScreen.canvasImage, 0, 0, 0);
				graphics.setClip(0, bottom + 1, 176, 220 - bottom - 1);
				graphics.drawImage(BoardScreen.canvasImage, 0, 0, 0);
				if (isFinalLevel) {
					graphics.setClip(left, top, right - left + 1, bottom - top + 1);
					graphics.drawImage(background, 0, 0, 0);
					Resources.drawSparkles(graphics, GameData.particles, 16, true, 0, 0, 176, 220);
				}
			} else {
				graphics.drawImage(BoardScreen.canvasImage, 0, 0, 0);
			}
			// A key press while closing sets stepCount to 12, which leaves two more frames before
			// the end.
			if (++stepCount > 13) {
				background = null;
				Resources.frame = savedFrame;
				BoardScreen.instance.resetState();
			}
			break;
		}
		if (!isFinalLevel) {
			graphics.setClip(0, 0, 176, 220);
			graphics.drawImage(Resources.backIcon, 144, 207, 0);
		}
		if (state == 1 && !isFinalLevel) {
			Resources.drawGlowFrame(graphics, 143, 206, 31, 12);
		} else if (state == 3) {
			// Frame 1 of a switch decodes the picture for the new selectedIndex; after frame 2 the
			// screen returns to idle.
			if (stepCount++ == 1) {
				background = null;
				loadLevelImage();
			} else if (stepCount > 2) {
				state = 1;
				stepCount = 0;
			}
		}
	}

	protected final void onKeyPressed(int code, int action) {
		if (state == 1) {
			// FIRE (Canvas game action 8) or either key code closes the screen.
			if (code == -6 || code == -11 || action == 8) {
				close();
				return;
			}
			if (!isFinalLevel) {
				boolean leftArrow = action == 2;
				if (leftArrow || action == 5) {
					scrollDirection = leftArrow ? -1 : 1;
					int prev = selectedIndex;
					// Adding 6 modulo 7 steps back by one, so from 0 it gives 6; the loop stops at
					// the first level whose bit is set, and if it comes back to prev nothing
					// changes.
					int step = leftArrow ? 6 : 1;
					// move to the next unlocked level, wrapping around
					do {
						selectedIndex = (selectedIndex + step) % 7;
					} while (selectedIndex != prev && (unlockMask & (1 << selectedIndex)) == 0);
					if (selectedIndex != prev) {
						state = 3;
						stepCount = 0;
					}
				}
			}
		} else if (state != 3) {
			// In the opening or closing state any key jumps close to the end of the animation.
			stepCount = 12;
		}
	}

	public final void start(int levelIndex, int unlocked) {
		savedFrame = Resources.frame;
		selectedIndex = levelIndex;
		isFinalLevel = levelIndex == 7;
		int i = 80;
		// Clears 16 sparkle records of five ints each, the count paintFrame passes to
		// drawSparkles.
		while (--i >= 0) {
			GameData.particles[i] = 0;
		}
		unlockMask = unlocked;
		state = 0;
		stepCount = 1;
		loadLevelImage();
		super.showMenu();
	}

	private void loadLevelImage() {
		try {
			background = null;
			// The old image is released and collected before decoding, so both need not be held
			// together.
			System.gc();
			byte[] data;
			if (isFinalLevel) {
				data = GameData.imageData[3];
			} else {
				data = levelData[selectedIndex];
			}
			background = Image.createImage(data, 0, data.length);
		} catch (Exception e) {
			// On a decode failure a blank picture keeps paintFrame drawable and the screen begins
			// closing.
			background = Image.createImage(152, 204);
			close();
		}
	}

	private void close() {
		App.setMode(7);
		state = 2;
		stepCount = 0;
	}
}
