/*
 * Draws and runs a five-slot card-and-bet board and, when the board is inactive, a horizontally
 * scrolling shop strip, all through offscreen images that are composed onto the screen. loadAssets
 * must run first: it reads the images from a stream and creates the static buffers that every
 * later draw writes into. Each paintFrame call advances the animation chosen by
 * App.game.getState() and the step counter, then copies to the screen each buffer whose bit is set
 * in dirtyFlags. Key input either moves the highlight and calls into App.game (board) or scrolls
 * and buys items (shop). Credits are read from and paid through the GameHost callback.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends BaseScreen {
	public static BoardScreen instance;
	
	/**
	 * Five ints per flying coin, read back by animateCountdown in this order: delay, x from, x to,
	 * y from, y to. A bet of 4 gives 20 coins, so 100 entries fill it exactly.
	 */
	private int[] spriteData = new int[100];
	/**
	 * cursor is a slot column 0-4 (pixel x is cursor*32 plus a margin), focusIndex is a button
	 * index 0-4, and flashTimer counts the six frames of the button-bar crossfade.
	 */
	private int cursor, focusIndex, flashTimer;
	/**
	 * 0 draws no highlight, 1 draws a glow around slot column cursor, and 2 draws one around
	 * button focusIndex (see the end of paintFrame).
	 */
	private int mode = 0;
	private int countdown;

	private static Image background, coinImage, digitImage;
	/**
	 * Entries 0-4 are the final x of each card in the win animation and entries 5-9 are its final
	 * y.
	 */
	private int[] targetPositions = new int[10];
	/**
	 * Symbol index for the card flip: currentSlot is the face being hidden and pendingSlot the
	 * face being shown, where 5 means the card back.
	 */
	private int pendingSlot, currentSlot;

	public static Image canvasImage;
	private static Graphics canvasGraphics;
	
	private static Image smallImage;
	private static Graphics smallGraphics;
	
	private static Image barImage;
	private static Graphics barGraphics;

	private static int[] barPixels;
	private static Image footerImage;
	private static Graphics footerGraphics; // Coin sprites
	
	private static Image scoreImage;
	private static Graphics scoreGraphics;
	
	private static int[] scorePixels;
	
	private static Image panelImage;
	
	private static Graphics panelGraphics; // Counter graphics
	/**
	 * One bit per slot; drawSlotIcons shows a set bit as a face-up card with its symbol and a
	 * clear bit as a card back. 0x1F means all five are face up.
	 */
	private int solvedMask;
	private boolean awaitingInput;
	/**
	 * Three bits per button i: bit 3i shows it and bit 3i+1 picks the enabled icon. Focus only
	 * stops on a button with both set. For example 0x3003 sets bits 0, 1, 12 and 13, so only
	 * buttons 0 and 4 are usable. pendingKeys is -1 once paintFrame has applied it.
	 */
	private int lastKeys, pendingKeys;
	private static final byte[] buttonLayout = {0, 0, 50, 0, 0x63, 0x26, 0x2E, 0x2D, 0, 71};

	/**
	 * scoreBonus is the part of the win not yet paid and is drained one credit per frame in
	 * drawOutcome. reportScore pays either this or pendingScore, depending on the game state.
	 */
	private static int scoreBonus, pendingScore;
	private int winAmount;
	private static Image[] resultImages = new Image[2];
	private boolean won, skipRequested;
	public GameHost callback;
	private int[] sparkles = new int[15];
	private boolean reverseMode, active;
	public static boolean pendingExit;
	private int hintX = 0, hintY = 0, hintWidth = 0, hintHeight = 0;
	private int resultX, resultIndex;
	/**
	 * Bit set of offscreen buffers to copy to the screen this frame. paintFrame clears it after
	 * drawing. For example 0x29f selects the background, slot bar, button bar, counter, coin area,
	 * menu and indicator.
	 */
	private int dirtyFlags;
	private boolean needsRedraw;
	
	/**
	 * Indexed by arrow image 0 or 1: the first two entries are x offsets and the last two are y
	 * offsets.
	 */
	private static final int[] arrowOffsets = {-31, 6, -27, 2}; // Slot arrow offsets
	private static Image titleImage;
	private static Graphics titleGraphics;
	private static Image[] iconImages = new Image[5];
	private static Image[] arrowImages = new Image[2];
	private int slotCount;
	private static Image miniImage;
	private static Graphics miniGraphics;
	private static Image reelImage;
	private static Graphics reelGraphics;
	private static Image tileImage, borderImage;
	private int pickState, animFrame;
	private boolean openingPicture;
	private int selectedIndex, scrollOffset, scrollVelocity, flickDecay;
	
	/**
	 * Reads in a fixed order, so the stream layout must match. Each buffer is pre-filled with
	 * background drawn at minus its own screen position (bar at 8,40, button bar at 3,127, coins
	 * at 118,0, counter at 48,4). Later redraws with the same offsets restore exactly the
	 * background behind that area.
	 */
	public static final void loadAssets(DataInputStream dis) throws Exception {
		Resources.input = dis;
		background = Resources.readImage();
		coinImage = Resources.readImage();
		digitImage = Resources.readImage();
		loadImages(dis);

		barGraphics = (barImage = Image.createImage(160, 60)).getGraphics();
		barGraphics.drawImage(background, -8, -40, 0);
		System.gc();

		scoreGraphics = (scoreImage = Image.createImage(170, 20)).getGraphics();
		scoreGraphics.drawImage(background, -3, -127, 0);
		// barPixels matches scoreImage (170x20) and holds the snapshot used for the button-bar
		// crossfade.
		barPixels = new int[170 * 20];
		System.gc();
		
		canvasGraphics = (canvasImage = Image.createImage(176, 220)).getGraphics();

		System.gc();

		footerGraphics = (footerImage = Image.createImage(55, 16)).getGraphics();
		footerGraphics.drawImage(background, -118, 0, 0);
		// scorePixels matches footerImage (55x16) and is used by the fade in drawOutcome.
		scorePixels = new int[55 * 16];
		System.gc();

		panelGraphics = (panelImage = Image.createImage(57, 14)).getGraphics();
		panelGraphics.drawImage(background, -48, -4, 0);

		System.gc();

		smallGraphics = (smallImage = Image.createImage(57, 6)).getGraphics();
		System.gc();
	}

	public BoardScreen(GameHost delegate) {
		instance = this;
		callback = delegate;
	}

	/**
	 * Pays pendingScore in state 6 and scoreBonus in state 7. In any other state, or with no
	 * callback, nothing is paid.
	 */
	public final void reportScore() {
		if (callback != null) {
			switch (App.game.getState()) {
			case 6:
				callback.addCredits(pendingScore);
				break;
			
			case 7:
				callback.addCredits(scoreBonus);
				break;
			}
		}
	}

	protected final void paintFrame() {
		Graphics g2 = graphics;
		
		// Composes the final shop frame into canvasImage, then hands the chosen item to App.game
		// and returns without touching the screen this frame.
		if (openingPicture) {
			openingPicture = false;

			canvasGraphics.drawImage(titleImage, 0, 178, 0);
			canvasGraphics.drawImage(smallImage, 48, 4, 0);
			canvasGraphics.drawImage(miniImage, 62, 163, 0);
			canvasGraphics.drawImage(Resources.backIcon, 144, 207, 0);
			
			App.playSound(7);
			App.game.selectItem(selectedIndex);
			return;
		}

		if (needsRedraw) {
			dirtyFlags = 0x29f;
		}

		// On exit, the greyed credit count goes into smallImage and all drawing is redirected into
		// canvasImage with flags 0x6bf (including greying and 0x400). The whole greyed frame is
		// therefore captured, blitted at the end and kept as the shop backdrop.
		if (pendingExit) {
			drawNumber(callback.credits, 3);

			g2 = canvasGraphics;
			g2.setClip(0, 0, 176, 220);
			dirtyFlags |= 0x6bf;
		}
		
		else if (active) {
			// Each state advances its animation by one frame. Most of them end by calling
			// App.game.nextState() once step reaches their last frame.
			switch (App.game.getState()) {
			case 1:
				barGraphics.drawImage(background, -8, -40, 0);
				drawNumber(callback.credits, 1);
				clearPanels();
				pendingKeys = 0x3003;
				awaitingInput = false;
				dirtyFlags |= 0x1f;
				App.game.nextState();
				break;

			case 2:
				animateReveal(true);
				break;

			case 3:
				animateReveal(false);
				break;

			case 4:
				dirtyFlags |= 6;
				break;

			// setSlotSolved sets step to 1, animateSlot then runs for steps 1-4, and at 5 the bar
			// is redrawn from solvedMask.
			case 5:
				animateSlot();
				if (++step == 5) {
					drawSlotIcons();
					App.game.nextState();
				}
				break;

			case 7:
				if (won) {
					animateWin();
				} else {
					animateLose();
				}
				break;

			// Sweeps cursor from -1 (set by setReverse) across the slots. A slot is flipped when
			// its solved bit differs from reverseMode: with reverseMode on, face-down slots turn
			// up, and otherwise face-up slots turn down. A slot that is not flipped sets step to
			// 5, so the next frame moves straight on.
			case 8:
				if (cursor < 5) {
					if (++step >= 5) {
						cursor++;
						mode = 1;

						if (cursor < 5 && (solvedMask & 1 << cursor) == 0 == reverseMode) {
							drawSlotIcons();
							dirtyFlags |= 2;
							setSlotSolved(cursor, reverseMode);
						}

						else {
							step = 5;
						}
					}

					if (step < 5 && cursor < 5) {
						animateSlot();
					}
				}

				// Ends the sweep: mode drops from 1 to 0 and, outside reverse mode, focus returns
				// to button 1.
				if (cursor >= 5) {
					mode--;
					cursor = 0;

					if (!reverseMode) {
						focusIndex = 1;
					}

					drawSlotIcons();
					App.game.nextState();
				}
				break;
			} // switch (App.game.getState())

			// Repaints the button bar while a change is pending or the fade is running.
			if (pendingKeys >= 0 || flashTimer > 0) {
				// Compares the old value with the new one while assigning it. When they differ,
				// the old bar is saved into barPixels before redrawing, so it can fade out over
				// six frames.
				if (pendingKeys >= 0 && lastKeys != (lastKeys = pendingKeys)) {
					scoreImage.getRGB(barPixels, 0, 170, 0, 0, 170, 20);
					flashTimer = 6;
				}

				pendingKeys = -1;
				Graphics g3;
				int i, j;
				(g3 = scoreGraphics).setClip(0, 0, 170, 20);
				g3.setColor(0);
				g3.fillRect(0, 0, 170, 20);

				if (--flashTimer >= 0) {
					// For example, flashTimer 6 decremented to 5 gives alpha 255*5/6 = 212. At 0
					// the snapshot is fully transparent, and afterwards its pixels stay at alpha
					// 0.
					j = 255 * flashTimer / 6 << 24;
					i = 170 * 20; while (--i >= 0) {
						barPixels[i] = barPixels[i] & 0x00FFFFFF | j;
					}
				}

				g3.drawRGB(barPixels, 0, 170, 0, 0, 170, 20, true);
				i = -1; j = 0; while (++i < 5) {
					if ((lastKeys & 1 << i * 3) != 0) {
						int x;
						// The first five buttonLayout entries are x positions and the next five are
						// widths; j is the running sum of widths, i.e. where this button starts in
						// the icon strip.
						g3.setClip(x = buttonLayout[i], 2, buttonLayout[i + 5], 16);
						g3.drawImage(Resources.buttonIcons[(lastKeys & 1 << (i * 3 + 1)) == 0 ? 1 : 0], x - j, 2, 0);
					}

					j += buttonLayout[i + 5];
				}

				dirtyFlags |= 0x04;
			}

			// The betting state redraws the button bar every frame.
			if (App.game.getState() == 6) {
				dirtyFlags |= 0x04;
				animateCountdown();
			}
		}

		// While active, the main buffers are always recopied. Otherwise the captured canvasImage
		// is the backdrop and only the shop parts are drawn over it.
		if (active) {
			dirtyFlags |= 0x9f;
		} else {
			g2.drawImage(canvasImage, 0, 0, 0);
		}

		// The shop strip is refreshed when GameHost flags it, while inactive, on a full redraw, or
		// while it is still scrolling.
		if (GameHost.reelDirty || !active || needsRedraw || scrollVelocity != 0) {
			if (GameHost.reelDirty) {
				GameHost.reelDirty = false;
				drawReel();
			}

			updateReel();
		}

		if ((dirtyFlags & 0x01) != 0) {
			g2.drawImage(background, 0, 0, 0);
		}

		if ((dirtyFlags & 0x02) != 0) { // Slot symbols
			g2.drawImage(barImage, 8, 40, 0);
		}

		if ((dirtyFlags & 0x08) != 0) { // Score counter
			g2.drawImage(panelImage, 48, 4, 0);
		}

		if ((dirtyFlags & 0x10) != 0) { // Coin sprites.
			g2.drawImage(footerImage, 118, 0, 0);
		}

		if ((dirtyFlags & 0x04) != 0) { // Button bar
			g2.drawImage(scoreImage, 3, 127, 0);
		}

		if ((dirtyFlags & 0x200) != 0) { // Game state indicator
			g2.drawImage(miniImage, 62, 163, 0);
		}

		if ((dirtyFlags & 0x80) != 0) { // Menu
			g2.drawImage(titleImage, 0, 178, 0);
		}

		if ((dirtyFlags & 0x40) != 0) { // Result text.
			g2.setClip(8, 58, 160, 22);
			g2.drawImage(resultImages[resultIndex], resultX, 58, 0);
		}

		// Restores the background behind the sparkle area each frame before drawing the sparkles
		// and the focus glow.
		if (active && !pendingExit) {
			g2.setClip(9, 6, 22, 14);
			g2.drawImage(background, 0, 0, 0);
			Resources.drawSparkles(g2, sparkles, 3, false, 9, 6, 22, 14);

			switch (mode) {
			case 1:
				// For example, cursor 2 puts the glow at x 73, framing the third card column.
				hintX = cursor * 32 + 9;
				hintY = 46;
				hintWidth = 31;
				hintHeight = 47;
				break;
			
			case 2:
				hintX = buttonLayout[focusIndex] + 3;
				hintY = 129;
				hintWidth = buttonLayout[focusIndex + 5];
				hintHeight = 16;
				break;
			}

			if (mode > 0) {
				Resources.drawGlowFrame(g2, hintX, hintY, hintWidth - 2, hintHeight - 2);
			}
		}

		// Halves every colour channel. Masking with 0xfefefe first keeps each channel's low bit
		// from shifting into the next channel, and the alpha byte is dropped, which is harmless
		// because drawRGB ignores alpha here.
		if ((dirtyFlags & 0x20) != 0) { // Greying effect.
			int[] pixels = new int[176 * 152];
			canvasImage.getRGB(pixels, 0, 176, 0, 0, 176, 152);

			for (int i = pixels.length; --i >= 0;) {
				pixels[i] = (pixels[i] & 0x00fefefe) >> 1;
			}

			g2.drawRGB(pixels, 0, 176, 0, 0, 176, 152, false);
		}

		if ((dirtyFlags & 0x400) != 0) {
			g2.drawImage(smallImage, 48, 4, 0);
		}
		dirtyFlags = 0;

		// The exit frame now sits complete in canvasImage, so it is shown once and the screen
		// switches to the shop.
		if (pendingExit) {
			graphics.drawImage(canvasImage, 0, 0, 0);
			pendingExit = false;
			returnToMenu();
		}
		needsRedraw = false;
	}

	/**
	 * Switches to the board and forces every main buffer to be redrawn on the next frame.
	 */
	public final void showMenu() {
		dirtyFlags = 0x29f;
		active = true;
		needsRedraw = true;
		super.showMenu();
	}

	public final void resetState() {
		stage = 0;
		animFrame = 0;
		super.showMenu();
	}

	/**
	 * Rebuilds the whole slot bar from solvedMask: a face card plus its symbol for set bits, and
	 * the card back for clear bits.
	 */
	private void drawSlotIcons() {
		barGraphics.drawImage(background, -8, -40, 0);
		int i = 5; while (--i >= 0) {
			barGraphics.drawImage(Resources.cards[(solvedMask & 1 << i) != 0 ? 0 : 1], i * 32 + 2, 7, 0);
			if ((solvedMask & 1 << i) != 0) {
				barGraphics.drawImage(Resources.slotImages[i], i * 32 + 4, 9, 0);
			}
		}
	}

	public final void resetRound() {
		pendingScore = scoreBonus = scrollVelocity = scrollOffset = focusIndex = 0;
		mode = 2;
	}

	/**
	 * Input is dropped while an exit, full redraw or shop transition is pending. Otherwise the
	 * handling depends on the current game state.
	 */
	protected final void onKeyPressed(int key, int action) {
		if (pendingExit || needsRedraw || openingPicture) {
			return;
		}

		if (active) {
			// Key -11 goes back and key 42 requests an exit, in any board state.
			if (key == -11) {
				App.game.goBack();

			} else if (key == 42) {
				pendingExit = true;
				App.playSound(7);

			} else {
				int tries = 0, offset = 0;
				switch (App.game.getState()) {
				case 4:
					switch (action) {
					case 5:
						switch (mode) {
						case 1:
							cursor = (cursor + 1) % 5;
							break;
						
						case 2:
							offset = 1;
							break;
						}
						break;
					
					case 2:
						switch (mode) {
						case 1:
							cursor = (cursor + 4) % 5;
							break;
						
						case 2:
							offset = 4;
							break;
						}
						break;
					
					// Moving up from the buttons to the slots is only allowed while awaitingInput
					// is set by startSolve.
					case 1:
						if (mode == 2 && awaitingInput) {
							mode--;
						}
						break;
					
					case 6:
						if (mode == 1) {
							mode++;
							// If the current button cannot take focus, the search starts one step
							// away: backwards from button 2, forwards otherwise.
							if ((lastKeys >> focusIndex * 3 & 3) != 3) {
								offset = focusIndex == 2 ? 4 : 1;
							}
						}
						break;
					
					case 8:
						switch (mode) {
						case 1:
							App.game.selectSlot(cursor);
							break;
						
						case 2:
							switch (focusIndex) {
							case 1:
							case 2:
								mode = 0;
								// 0x1249 keeps only bits 0, 3, 6, 9 and 12, the show bits. Every
								// button stays visible but becomes unselectable with the disabled
								// icon while the action runs.
								pendingKeys = lastKeys & 0x1249;
								if (solvedMask == 0x1f && focusIndex == 1) {
									App.game.pressCompleteButton();
								} else {
									App.game.pressActionButton();
								}
								break;

							case 4:
								pendingExit = true;
								break;
							
							case 0:
								App.game.pressFirstButton();
								break;
							}
							
							App.playSound(7);
							break;
						}
						break;
					}

					// Steps until a button with both bits set is found, giving up after six moves.
					// For example, from 0 with offset 1 and lastKeys 0x3003, buttons 1-3 are
					// skipped and focus lands on 4.
					if (offset != 0) {
						do {
							focusIndex = (focusIndex + offset) % 5;
						} while (tries++ < 5 && (lastKeys >> focusIndex * 3 & 3) != 3);
					}
					break;
				
				case 6:
					// Bet input is only read at step 6, after the bet buttons have finished
					// spreading out.
					if (step == 6) {
						switch (action) {
						case 5:
							focusIndex = (focusIndex + 1) % 5;
							break;
							
						case 2:
							focusIndex = (focusIndex + 4) % 5;
							break;
							
						case 8:
							if (focusIndex > 0) {
								step++;
								pendingScore = -callback.placeBet(focusIndex);

								// Start delay, x from/to and y from/to for each flying coin
								int j = 0;
								// For example, i = 0 gives delay 2, x 133 to 123 and y -10 to 12,
								// while i = 6 gives delay -1, x 133 to 132 and y -10 to 10.
								for (int i = 0; i < focusIndex * 5; i++) {
									spriteData[j++] = 2 - (i % 5) * 2 - i / 5;
									spriteData[j++] = 133;
									spriteData[j++] = 118 + ((i / 5) & 1) * 9 + i / 10 * 4 + 5;
									spriteData[j++] = -10;
									spriteData[j++] = 18 - ((i % 5) << 1) - 6 + i / 10;
								}

								// Unused records get delay -255, so delay plus a frame count below
								// 20 stays negative and they are never drawn.
								while (j < spriteData.length) {
									spriteData[j] = -255;
									j += 5;
								}

								App.playSound(6);
							} else {
								pendingKeys = 0x3003;
								App.game.setState(4);
							}
							break;
						}
						// Runs after any action at step 6: focus on button 0 keeps the bar
						// highlight, and any other focus hides it.
						mode = focusIndex == 0 ? 2 : 0;
					}
					break;
				
				// The first key cuts the pause before the result animation, and a later key sets
				// skipRequested to jump to the end.
				case 7:
					if (countdown > 0) {
						countdown = 0;
					} else {
						skipRequested = true;
					}
					break;
				}
			}

			switch (action) {
			case 5:
			case 2:
			case 6:
			case 1:
				App.playSound(4);
				break;
			}
		} else {
			onShopKey(key, action);
		}
	}

	/**
	 * Fakes a flip by drawing the card as one-pixel columns taken every n-th source column. Steps
	 * 1 and 2 use n = 2 and 4 on the old face, and steps 3 and 4 use n = 2 and 1 on the new face.
	 * For example, n = 2 gives 15 columns starting 7 pixels in, so the card narrows and widens
	 * about its centre.
	 */
	private void animateSlot() {
		barGraphics.setClip(cursor * 32 + 2, 7, 29, 45);
		barGraphics.drawImage(background, -8, -40, 0);
		int offset = 0, col = 0, j, n, s;
		if (step < 3) {
			n = step << 1;
			s = currentSlot;
		} else {
			n = 5 - step;
			s = pendingSlot;
		}

		while (offset < 29) {
			barGraphics.setClip(j = (29 - 29 / n) / 2 + cursor * 32 + 2 + col++, 7, 1, 45);
			
			if (s < 5) {
				barGraphics.drawImage(Resources.cards[0], j - offset, 7, 0);
				barGraphics.drawImage(Resources.slotImages[s], j - offset + 2, 9, 0);
			} else {
				barGraphics.drawImage(Resources.cards[1], j - offset, 7, 0);
			}
			offset += n;
		}
		barGraphics.setClip(0, 0, 160, 60);
		dirtyFlags |= 2;
	}

	/**
	 * Draws each slot's panel from tiles, then starts step at twice the lowest slot index that is
	 * still to reveal. With sequential set that slot is 0. For example, solvedMask 0b00011 when
	 * not sequential gives step 4.
	 */
	private void applySolved(byte[] tiles, boolean sequential) {
		int i = 5, i2 = i; while (--i2 >= 0) {
			Resources.drawPanel(Resources.slotImages[i2], 0, 0, tiles[i2]);
			
			if (sequential || (solvedMask & 1 << i2) == 0) {
				i = i2;
			}
		}
		
		step = i * 2;
	}

	/**
	 * With complete set, each card drops from y -45 to 7 over six frames, each slot two frames
	 * after the last. Otherwise face-down backs slide from 7 to 60 and their faces then drop in,
	 * while face-up cards stay put. The last slot lands at step 14 or 19, and the following frame
	 * marks all slots solved and moves on.
	 */
	private void animateReveal(boolean complete) {
		Graphics wg; (wg = barGraphics).drawImage(background, -8, -40, 0);
		dirtyFlags |= 2; 
		int i = 0, t; while (i < 5) {
			boolean b;

			if (complete) {
				if ((t = step - i * 2) >= 0) {
					wg.drawImage(Resources.cards[0], i * 32 + 2, t = -45 + 52 * Math.min(t, 6) / 6, 0);
					wg.drawImage(Resources.slotImages[i], i * 32 + 4, t + 2, 0);
				}

			} else {
				b = (solvedMask & 1 << i) == 0;
				t = Math.max(step - i * 2, 0);
				
				if (t >= 6 && b) {
					wg.drawImage(Resources.cards[0], i * 32 + 2, t = -45 + 52 * Math.min(t - 5, 6) / 6, 0);
					wg.drawImage(Resources.slotImages[i], i * 32 + 4, t + 2, 0);
				}
				
				else if (b) {
					wg.drawImage(Resources.cards[1], i * 32 + 2, 7 + 53 * Math.min(t, 6) / 6, 0);
				
				} else {
					wg.drawImage(Resources.cards[0], i * 32 + 2, 7, 0);
					wg.drawImage(Resources.slotImages[i], i * 32 + 4, 9, 0);
				}
			}
			i++;
		}

		if (step++ > (complete ? 14 : 19)) {
			cursor = 0;
			mode = 1;
			focusIndex = 1;
			solvedMask = 0x1F;
			
			drawSlotIcons();
			App.game.nextState();
		}
	}

	/**
	 * focus is 1-based, so 0 or -1 highlights nothing; -1 is how the blink is drawn. Each button
	 * is a 20-pixel row of betButtons, and the highlighted variant is the one not shifted 22
	 * pixels left.
	 */
	private void drawDigits(int size, int focus) {
		int i = 4; focus--;
		while (--i >= 0) {
			scoreGraphics.setClip(58 + i * size, 0, 22, 20);
			scoreGraphics.drawImage(Resources.betButtons, 58 + i * size - (focus == i ? 0 : 22), -i * 20, 0);
		}
	}

	/**
	 * Steps 0-5 spread the bet buttons (spacing 25/6 = 4 up to 25) and wipe the slot bar. Step 6
	 * waits for a key. From step 7 the coins fly for 20 frames, and one credit is moved per frame
	 * for the first focusIndex*5 of them.
	 */
	private void animateCountdown() {
		if (step < 6) {
			clearPanels();
			// Decimal 10, that is 0x0A: the slot bar and the counter.
			dirtyFlags |= 10;
			drawDigits(25 / (6 - step++), focusIndex = callback.getBet());
			barGraphics.setClip(0, 0, 160, 60 * step / 5);
			barGraphics.drawImage(background, -8, -40, 0);
		}

		else if (step == 6) {
			drawDigits(25, focusIndex);
		}

		else {
			int i, j, t = step - 7;

			if (t < 20) {
				footerGraphics.setClip(0, 0, 30, 18);
				footerGraphics.drawImage(background, -118, 0, 20);
				i = 0; while (i < spriteData.length) {
					// Progress runs 0-10. For example, coin 0 (delay 2) at t = 3 has j = 5, so x =
					// 133 - 5 - 118 = 10 within the coin area and y = -10 + 11 = 1.
					if ((j = spriteData[i++] + t) >= 0) {
						if (j > 10) {
							j = 10;
						}
						int fromX = spriteData[i++];
						int x = fromX + (spriteData[i++] - fromX) * j / 10 - 118;
						int fromY = spriteData[i++];
						footerGraphics.drawImage(coinImage, x, fromY + (spriteData[i++] - fromY) * j / 10, 0);
					} else {
						i += 4;
					}
				}

				if (t < focusIndex * 5) {
					drawNumber(t + 1, 0);

					callback.addCredits(-1);
					pendingScore++;
					drawNumber(callback.credits, 1);
				}

				dirtyFlags |= 0x18;
				// (++step & 2) is zero for two frames and set for two, so the chosen bet blinks.
				drawDigits(25, (++step & 2) == 0 ? focusIndex : -1);
			}
			else {
				App.game.nextState();
			}
		}
	}

	/**
	 * Waits out the countdown set by beginRound, then resets it to 20 for drawOutcome to wait on.
	 * The cards then move from column i*32 to targetPositions over ten frames before the outcome
	 * animation takes over.
	 */
	private void animateWin() {
		if (step == 0) {
			if (countdown-- > 0) {
				return;
			} else {
				countdown = 20;
			}
		}

		if (step <= 10) {
			barGraphics.drawImage(background, -8, -40, 0);
			int x, y; for (int i = 0; i < 5; i++) {
				y = targetPositions[i + 5] * step / 10;
				x = (i * 32 + (targetPositions[i] - i * 32) * step / 10);
				barGraphics.drawImage(Resources.cards[0], x + 2, y + 7, 0);
				barGraphics.drawImage(Resources.slotImages[i], x + 2 + 2, y + 7 + 2, 0);
			}
			dirtyFlags |= 2;
			step++;
		}
		
		else {
			drawOutcome(step - 11);
		}
	}

	private void animateLose() {
		drawOutcome(step);
	}

	/**
	 * The banner alternates every 100 frames between the win name and the amount, and only on a
	 * win that was not skipped. Its x sways by waveOffsets mirrored within each 100-frame cycle.
	 * The outcome ends at frame 1050 or on a skip.
	 */
	private void drawOutcome(int frame) {
		if (countdown > 0) {
			countdown--;
			return;
		}

		int blink = frame % 200 > 100 ? 1 : 0;
		resultIndex = blink != 0 && won && !skipRequested ? 1 : 0;

		int min = frame % 100;
		int rising = min < 50 ? 1 : 0;
		resultX = 18 + (skipRequested ? 0 : ((rising ^ blink) != 0 ? 1 : -1)
				* Resources.waveOffsets[rising != 0 ? Math.min(min, Resources.waveOffsets.length - 1) : Math.min(Math.max(75 - min, 0), Resources.waveOffsets.length - 1)]);

		// The win is paid out one credit per frame while the animation runs, and any remainder is
		// paid at the end.
		if (scoreBonus > 0) {
			scoreBonus--;
			callback.addCredits(1);
		}

		panelGraphics.setClip(0, 8, 57, 14);
		panelGraphics.drawImage(background, -48, -4, 0);

		if (won && ((frame & 8) != 0 || skipRequested)) {
			drawNumber(winAmount, 2);
		}

		if (frame < 31) {
			dirtyFlags |= 0x10;

			if (frame == 0) {
				footerImage.getRGB(scorePixels, 0, 55, 0, 0, 55, 16);
			}
			// Starts at the last pixel of row min(frame,16)-1 and works upward, each row 0x11 more
			// transparent, until alpha reaches 0 or, when skipping, to the top.
			int pixel = Math.min(frame, 16) * 55 - 1;
			// For example, frame 20 fades the top 16 rows starting at alpha 0xBB, 0x11 lower per
			// row, so 11 rows reach zero and the loop stops. At frame 0 pixel is -1, so no row is
			// touched.
			int fade = Math.max(Math.min(31 - frame, 15), 0);
			int alpha = (fade | fade << 4) << 24;

			// Fade the rows from the bottom up, each row more transparent
			while (pixel > 0 && (skipRequested || alpha != 0)) {
				if (alpha != 0) {
					alpha -= 0x11000000;
				}

				for (int x = 0; x < 55; x++) {
					scorePixels[pixel] = scorePixels[pixel] & 0x00FFFFFF | alpha;
					pixel--;
				}
			}

			footerGraphics.setClip(0, 0, 55, 16);
			footerGraphics.drawImage(background, -118, 0, 0);
			if (!skipRequested) {
				footerGraphics.drawRGB(scorePixels, 0, 55, 0, 0, 55, 16, true);
			}
		}

		dirtyFlags |= 0x0A;
		// Bakes the final banner into the slot bar, so it stays visible after the flag 0x40
		// overlay stops.
		if (frame >= 35 * 30 | skipRequested) {
			pendingKeys = 0x3003;
			awaitingInput = false;
			callback.addCredits(scoreBonus);
			scoreBonus = focusIndex = 0;

			barGraphics.drawImage(resultImages[resultIndex], resultX - 8, 18, 0);
			App.game.nextState();

		} else {
			dirtyFlags |= 0x40;
		}

		drawNumber(callback.credits, 1);
		step++;
	}

	/**
	 * Restores the counter rows and the coin area from background.
	 */
	private void clearPanels() {
		panelGraphics.setClip(0, 8, 57, 14);
		panelGraphics.drawImage(background, -48, -4, 0);
		footerGraphics.setClip(0, 0, 55, 16);
		footerGraphics.drawImage(background, -118, 0, 0);
	}

	/**
	 * 0x30D8 sets both bits of buttons 1, 2 and 4, so those are selectable, and awaitingInput lets
	 * focus move up to the slots.
	 */
	public final void startSolve(byte[] tiles) {
		pendingKeys = 0x30D8;
		awaitingInput = true;

		applySolved(tiles, true);
	}

	public final void startReplay(byte[] tiles) {
		awaitingInput = false;
		applySolved(tiles, false);
	}

	/**
	 * Uses pendingKeys when a change has not yet been applied, so a second call in the same frame
	 * keeps the first. Mask 0x7E3F clears button 2's bits. The button is then shown again, but it
	 * is enabled only once all five slots are solved.
	 */
	public final void setSlotSolved(int cursor, boolean reversed) {
		int keys = pendingKeys > 0 ? pendingKeys : lastKeys;
		solvedMask = solvedMask & ~(1 << cursor) | (reversed ? 1 << cursor : 0);

		pendingKeys = keys & 0x7E3F | (solvedMask == 0x1F ? 0xC0 : 0x40);
		// With reversed set, the flip goes from the back (5) to this slot's symbol; otherwise it
		// goes from the symbol to the back.
		pendingSlot = reversed ? cursor : 5;
		currentSlot = reversed ? 5 : cursor;

		step = 1; App.playSound(5);
	}
	
	/**
	 * step 16 and cursor -1 make the first state-8 frame move straight to slot 0.
	 */
	public final void setReverse(boolean enabled) {
		reverseMode = enabled;
		mode = 0;
		step = 16;
		cursor = -1;

	}

	public final void activateMenu() {
		if (mode == 0) {
			mode = 2;
		}
	}

	public final void restart() {
		pendingKeys = 0x03;
		mode = step = 0;
	}

	/**
	 * tiles[0] is the 1-based win type. After it comes either -1, a 3-pixel gap, or a slot index
	 * followed by one skipped byte, which places that card 31 pixels on. For example {w, 0,x, 1,x,
	 * -1, 3,x} puts slots at 0, 31 and 65, and centring by (159-96)/2 = 31 moves them to 31, 62
	 * and 96. Other cards slide 53 down or 52 up.
	 */
	public final void beginRound(int win, byte[] tiles) {
		scoreBonus = win;
		winAmount = win;

		if (won = win > 0) {
			int offset = 0;
        	for (int i = 0; i < 5; i++) {
        		targetPositions[i] = i * 32;
        		targetPositions[i + 5] = (i & 1) > 0 ? 53 : -52;
        	}

        	for (int j = 1, t; j < tiles.length;) {
        		if ((t = tiles[j++]) == -1) {
        			offset += 3;
        			continue;
        		}

                targetPositions[t] = offset;
                targetPositions[t + 5] = 0;
                offset += 31;
        		j += 1;
            }

        	for (int i = -1; ++i < 5; ) {
        		if (targetPositions[i + 5] == 0) {
        			targetPositions[i] += (159 - offset) / 2;
        		}
        	}
		}

		String[] texts = {won ? GameHost.winNames[tiles[0] - 1] : "YOU LOSE", String.valueOf(win)};
		int i = -1, j, k, l, m, w = 140;
		int[] rgb = new int[w * 22];

		while (++i < 2) {
			j = won ? 0xAA000088 : 0xAA000000;
			k = won ? 0xFFFF22FF : 0xFF22AA22;
			l = w * 22; while (--l >= 0) {
				// Colour k fills the outer ring of pixels and colour j fills the inside: the first
				// and last column and row of the 140x22 image get the border colour.
				rgb[l] = (l + 1) % w > 1 && (l / w + 1) % 22 > 1 ? j : k;
			}

			k = won ? 0xFFFFFF00 : 0xFFEEEEEE;
			for (l = 0, m = texts[i].length(); l < m; l++) {
				int glyph, line, bit, index;
				// Eight font bytes per character counted from the space character. Each character
				// is 7 pixels wide and the text is centred in the 140-pixel width. Only bits 1-7
				// of a font byte are tested, and each is drawn at x offset 8 minus its bit number.
				for (j = 0, glyph = texts[i].charAt(l) - ' ' << 3; j < 8; j++) {
					line = Resources.fontData[glyph++];

					for (bit = 7; bit > 0; bit--) {
						if (((line >>= 1) & 1) != 0) {
							// Each font row is drawn twice as tall
							index = (4 + (j << 1)) * w + (w - m * 7 >> 1) + bit + l * 7;
                            rgb[index + w] = k;
                            rgb[index] = k;
						}
					}
				}
			}

			resultImages[i] = Image.createRGBImage(rgb, w, 22, true);
		}

		App.playSound(won ? (tiles[0] > 7 ? 2 : 0) : 1);
		// A 10-frame pause precedes the win or lose animation; a key press can cut it.
		countdown = 10; skipRequested = false;
		mode = step = 0;
	}

	protected final void onRefresh() {
		dirtyFlags |= 0x280;
		drawReel();
	}

	/**
	 * mode 0 draws into the coin area, 1 into counter row 0 padded to at least six digits with
	 * zeros, 2 into counter row 8, and 3 into smallImage over a darkened copy of the background.
	 * For example, 42 in mode 1 gives width max(6, 2) and draws 000042.
	 */
	private void drawNumber(int value, int mode) {
		Graphics targetGraphics; int startX, startY, right, top, minDigits = 0; boolean useSmall = false;
		if (mode == 0) {
			targetGraphics = footerGraphics;
			startX = -118;
			startY = 0;
			right = 56;
			top = 4;
		}

		else {
			targetGraphics = (useSmall = mode == 3) ? smallGraphics : panelGraphics;
			startX = -48;
			startY = -4;
			right = 58;
			if (mode == 2) {
				top = 8;
			} else {
				top = 0;
				minDigits = 5;
			}
		}

		boolean positive = value >= 0;
		// A negative value reserves one more place, and that leftmost place is drawn with the
		// glyph at x 70 in digitImage.
		int digits = positive ? 1 : 2;
		int width = minDigits + digits, div = Math.abs(value);
		for (int scale = 1; div / (scale *= 10) != 0; digits++);
		width = Math.max(width, digits);
		int drawn = 0;
		if (!useSmall) {
			width++;
			int gaps = width / 3 + 1;
			targetGraphics.setClip(right - width * 8 - gaps, top, width * 8 + gaps, 6);
			width--;
		}

		if (useSmall) {
			int[] p = new int[57 * 6];
			background.getRGB(p, 0, 57, -startX, -startY, 57, 6);
			for (int i = p.length; --i >= 0;) {
				p[i] = (p[i] & 0x00FEFEFE) >> 1;
			}
			targetGraphics.drawRGB(p, 0, 57, startX + 48, startY + 4, 57, 6, false);

		}
		else {
			targetGraphics.drawImage(background, startX, startY, 0);	
		}

		// Digits from right to left, with an extra pixel gap every three digits
		while (--width >= 0) {
			// Digits are placed right to left from x 58. The first digit and every third after it
			// get a 9-pixel step, which adds the group gap.
			right -= drawn++ % 3 == 0 ? 9 : 8;
			targetGraphics.setClip(right, top, 7, 6);
			targetGraphics.drawImage(digitImage, right - (width == 0 && !positive ? 70 : div % 10 * 7), top, 0);
			div /= 10;
		}
		targetGraphics.setClip(0, 0, 176, 220);
	}

	/**
	 * The first image is read from a length-prefixed byte block. The same bytes, patched by
	 * Resources.fixPngChunk, give the second image, which drawReel uses for items the player
	 * cannot afford.
	 */
	private static void loadImages(DataInputStream dis) throws Exception {
		byte[] data = new byte[dis.readShort()];
		dis.readFully(data);
		iconImages[0] = Image.createImage(data, 0, data.length);
		Resources.fixPngChunk(data, 4);
		iconImages[1] = Image.createImage(data, 0, data.length);

		iconImages[2] = Resources.readImage();
		iconImages[3] = Resources.readImage();
		tileImage = Resources.readImage();
		borderImage = Resources.readImage();
		for (int i = -1; ++i < 2;) {
			arrowImages[i] = Resources.readImage();
		}

		miniGraphics = (miniImage = Image.createImage(51, 10)).getGraphics();
		titleGraphics = (titleImage = Image.createImage(176, 42)).getGraphics();

		reelGraphics = (reelImage = Image.createImage(468, 27)).getGraphics();
		System.gc();
	}
	
	/**
	 * Lays the items 41 pixels apart from x 70. Each icon is drawn at y = slot*-27, so one
	 * 27-pixel row of the icon sheet shows per slot. An eighth item appears only when all seven
	 * bits of ownedMask are set, and the strip ends with a mirrored copy of the edge image.
	 */
	private void drawReel() {
		reelGraphics.setColor(0x000000);
		reelGraphics.fillRect(0, 0, 468, 27);
		reelGraphics.drawImage(iconImages[3], 10, 0, 0);
		int i = 70;
		slotCount = (~callback.ownedMask & 0x7F) == 0 ? 8 : 7;
		for (int slot = -1; ++slot < slotCount; i += 41) {
			if (slot < 7) {
				boolean owned = (callback.ownedMask & 1 << slot) != 0;
				reelGraphics.drawImage(iconImages[!owned && GameHost.prices[slot] > callback.credits ? 1 : 0], i, slot * -27, 0);
				if (owned) {
					reelGraphics.drawImage(arrowImages[1], i + arrowOffsets[1], arrowOffsets[3], 0);
				}
			} else {
				reelGraphics.drawImage(iconImages[2], i, 0, 0);
			}
		}

		reelGraphics.drawRegion(iconImages[3], 0, 0, 60, 27, 2, i, 0, 0);
		drawIndicator();
	}

	public final void returnToMenu() {
		active = false;
		drawReel();
		pickState = 1;
		stage = animFrame = 0;
		
		super.showMenu();
	}

	/**
	 * pendingExit is set after returnToMenu, so the next paintFrame still captures the greyed
	 * board before switching to the shop.
	 */
	public final void quit() {
		returnToMenu();
		pendingExit = true;
	}

	/**
	 * While flickDecay is positive the speed ramps from 9 to a cap of 10, keeping its sign. Once
	 * handleInput zeroes flickDecay, scrolling stops at the next 41-pixel boundary. For example,
	 * offset -80 moving by -6 snaps to -82.
	 */
	private void updateReel() {
		int v;
		if (flickDecay > 0 && scrollVelocity != 0) {
			scrollVelocity = scrollVelocity / Math.abs(scrollVelocity) * Math.min(Math.abs(flickDecay++ / 3) + 6, 10);
		}

		if (scrollVelocity != 0) {
			if (flickDecay == 0 && ((scrollOffset / 41) != ((scrollOffset + scrollVelocity) / 41) || (scrollOffset / 41) * 41 == scrollOffset)) {
				scrollOffset = (scrollOffset + (scrollVelocity > 0  ? 0 : scrollVelocity)) / 41 * 41;
				scrollVelocity = 0;
			} else {
				scrollOffset += scrollVelocity;
			}

			// Clamps to the range 0 down to -41*(slotCount-1), for example -246 with seven items,
			// and stops all motion when clamped.
			if (scrollOffset != (v = Math.max(Math.min(scrollOffset, 0), -41 * (slotCount - 1)))) {
				scrollOffset = v;
				flickDecay = scrollVelocity = 0;
			}
		}

		drawIndicator();
		if (!active) {
			dirtyFlags |= 0x400;
		}

		titleGraphics.setClip(0, 0, 176, 42);
		titleGraphics.drawImage(reelImage, -3 + scrollOffset, 7, 0);
		titleGraphics.drawImage(borderImage, 0, 0, 0);
		titleGraphics.drawImage(borderImage, 0, 35, 0);
		titleGraphics.setColor(0x000000);
		titleGraphics.drawLine(0, 6, 176, 6);
		titleGraphics.drawLine(0, 34, 176, 34);
		titleGraphics.drawLine(0, 41, 176, 41);

		if (pickState != 0) {
			titleGraphics.drawImage(Resources.backIcon, 144, 29, 0);
		}

		if (stage == 0) {
			if (pickState != 0) {
				if (pickState == 1) {
					Resources.drawGlowFrame(titleGraphics, 66, 6, 41, 27);
				} else if (pickState == 2) {
					Resources.drawGlowFrame(titleGraphics, 143, 28, 31, 12);
				}
			}
		} else {
			// The purchase shows arrow image 0 and then 1 for one frame each. After that the strip
			// and the credits are redrawn and the chosen item opens.
			int animIndex = Math.min(animFrame++, 1);
			titleGraphics.drawImage(arrowImages[animIndex], 67 + arrowOffsets[animIndex], 7 + arrowOffsets[animIndex + 2], 0);

			if (animFrame >= 2) {
				drawReel();
				drawNumber(callback.credits, 1);
				stage--;
				openingPicture = true;
			}
		}
		dirtyFlags |= 0x280;
	}
	
	private void drawIndicator() {
		// i is the item under the centre, and offset moves the rows by the scroll position within
		// one 41-pixel item, scaled to 8 pixels. For example, scrollOffset -60 gives i = 1 and
		// offset -9.
		int offset = -6 - -scrollOffset % 41 * 8 / 41, i = scrollOffset / -41;

		miniGraphics.drawImage(background, -62, -163, 0);
		if (!active) {
	         for (int j = 2; --j >= 0;) {
	         	miniGraphics.setClip(0, offset += 8, 51, 6);
	         	miniGraphics.drawImage(tileImage, 45, offset - (i < 7 ? (callback.isAvailable(i) ? 48 : (i * 6)) : 42), 24);
				i++;
	         }
		}
		miniGraphics.setClip(0, 0, 51, 10);
	}

	/**
	 * Zeroing flickDecay is what lets updateReel snap the strip to an item boundary.
	 */
	protected final void handleInput(int keyCode, int action) {
		flickDecay = 0;
	}

	/**
	 * Action 1 focuses the strip and action 6 the back icon. While the strip is focused, actions 2
	 * and 5 scroll it, and action 8 picks the item at -scrollOffset/41, but only once scrolling
	 * has stopped.
	 */
	protected final void onShopKey(int key, int action) {
		flickDecay = (action == 2 || action == 5) ? Math.max(flickDecay, 10) : 0;
		boolean exit = false;
		if (stage == 0) {
			switch (action) {
			case 1:
				pickState = 1;
				App.playSound(4);
				break;

			case 6:
				pickState = 2;
				App.playSound(4);
				break;
			}

			switch (pickState) {
			case 1:
				switch (action) {
				case 2:
					scrollVelocity = 1;
					break;

				case 5:
					scrollVelocity = -1;
					break;
					
				case 8:
					if (scrollVelocity == 0) {
						// Available items and item 7 open directly. Any other item is bought
						// through the callback, and a successful purchase starts the two-frame
						// animation in updateReel.
						if (callback.isAvailable(selectedIndex = -scrollOffset / 41)) {
							openingPicture = true;
						}

						else if (selectedIndex == 7) {
							openingPicture = true;
						}

						else if (callback.buy(selectedIndex)) {
							drawNumber(callback.credits, 3);
							stage++;
							animFrame = 0;
							App.playSound(8);
						}
					}
					break;

				default:
					break;
				}
				break;

			case 2:
				if (action == 8) {
					exit = true;
				}
				break;

			default:
				break;
			}

			// Leaving the shop either goes back through App.game when App.backExits is set, or
			// returns to the board.
			if (exit || key == -11 || key == 42) {
				pickState = 0;

				if (App.backExits) {
		            App.game.goBack();
		            return;
				}

				App.playSound(7);
	           	showMenu();
	        }
		}
	}
}
