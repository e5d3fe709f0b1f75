/*
 * Runs the game in MicroEmulator's headless host and checks it through simulated key presses and
 * the public state of App, GameHost and the table. The MIDlet loads and repaints on its own
 * thread, so after each key the test polls with waitFor until the expected state appears. Tests
 * run in name order, so goBackPays… runs first and scoresEach… last, after job7 has ended the
 * MIDlet; that last one only calls the static evaluate. Every job before it shares one MIDlet and
 * one GameHost, so credits, bet and owned pictures carry over from job to job.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Starts the game in MicroEmulator's headless host and plays each job with the phone's keys, in
 * order; the last one exits the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

	/**
	 * The negative values are key codes as the emulated device reports them; STAR is the character
	 * code of '*'.
	 */
	private static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42, BACK = -11;

	@BeforeClass
	public static void start() {
		// Loading the MIDlet with the system class loader lets the test read the same static App
		// fields the game writes.
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "phone/device.xml", "App"});
		// The menu exists only once the loading thread has read the whole data file.
		waitFor(() -> App.menu != null && current() == App.menu);
	}

	@Test
	public void job1LoadingFillsGaugeThenShowsMenu() {
		// The gauge reaches its maximum only if progress ran once for each of the IMAGE_COUNT
		// images.
		assertEquals(App.gauge.getMaxValue(), App.gauge.getValue());
		assertEquals(App.menu, current());
	}

	@Test
	public void job2BetOfTwoTakesTenCreditsAndDealsFiveCards() {
		int credits = App.game.credits;
		choose(0);
		waitFor(() -> App.game.getState() == 4);
		press(FIRE);
		// board.step 6 marks the point where the bet can be chosen; RIGHT then FIRE picks a bet of
		// 2, which costs 2 * 5 = 10 credits.
		waitFor(() -> App.game.board.step == 6);
		press(RIGHT, FIRE);
		waitFor(() -> App.game.getState() == 4);
		assertEquals(2, App.game.getBet());
		assertEquals(credits - 10, App.game.credits);
		// Passing the same array twice counts only duplicates within it, so 5 means five different
		// cards.
		assertEquals(5, distinct(App.game.hand, App.game.hand));
		leave();
	}

	@Test
	public void job3CardTurnsDownAndUpAndAllTurnDownAndUpInTurn() {
		deal();
		press(RIGHT, FIRE);
		// Toggling slot 1 gives 0x1F ^ 0x02 = 0x1D; the next FIRE toggles it back to 0x1F.
		waitFor(() -> App.game.faceUp == 0x1D && App.game.getState() == 4);
		press(FIRE);
		waitFor(() -> App.game.faceUp == 0x1F && App.game.getState() == 4);
		press(DOWN, RIGHT, FIRE);
		waitFor(() -> App.game.faceUp == 0 && App.game.getState() == 4);
		// Turning all five up one by one leaves button 1 standing on them.
		App.game.faceUp = 0x1F;
		App.game.board.setReverse(true);
		App.game.setState(8);
		waitFor(() -> App.game.getState() == 4);
		press(FIRE);
		// State 7 is the one score sets.
		waitFor(() -> App.game.getState() == 7);
		leave();
	}

	@Test
	public void job4DrawReplacesOnlyFaceDownCards() {
		deal();
		byte[] before = App.game.hand.clone();
		press(FIRE);
		waitFor(() -> App.game.getState() == 4);
		press(RIGHT, RIGHT, FIRE);
		// FIRE on slot 0 and then on slot 2 leaves 0x1A, so slots 1, 3 and 4 stay up and slots 0
		// and 2 are drawn.
		waitFor(() -> App.game.faceUp == 0x1A && App.game.getState() == 4);
		press(DOWN, FIRE);
		waitFor(() -> App.game.getState() == 7);
		byte[] after = App.game.hand;
		// The draw takes unused cards from the shuffled deck, so exactly the two replaced slots
		// hold cards not in the old hand.
		assertEquals(2, distinct(before, after));
		assertTrue(before[1] == after[1] && before[3] == after[3] && before[4] == after[4]);
		assertEquals(5, distinct(after, after));
		leave();
	}

	@Test
	public void job4StandOnRoyalFlushPaysPayTableAfterSkip() {
		deal();
		int credits = App.game.credits;
		// Ranks 8 to 12, all in suit 0, make a royal flush: evaluate returns 9, which pays
		// payTable[8] = 800 per credit bet, so a bet of 2 pays 2 * 5 * 800 = 8000.
		System.arraycopy(new byte[] {32, 36, 40, 44, 48}, 0, App.game.hand, 0, 5);
		press(DOWN, FIRE);
		waitFor(() -> App.game.credits > credits);
		press(FIRE);
		waitFor(() -> App.game.getState() == 4);
		assertEquals(credits + App.game.getBet() * 5 * 800, App.game.credits);
		leave();
	}

	@Test
	public void job5ShopBuysWhatCreditsPayForAndRefusesTheRest() {
		// 60 credits pay for item 0 at 50, leaving 10, but not item 1 at 100.
		App.game.credits = 60;
		choose(0);
		waitFor(() -> App.game.getState() == 4);
		press(STAR);
		waitFor(() -> !BoardScreen.pendingExit);
		press(FIRE);
		waitFor(() -> current() == App.game.puzzle && App.game.puzzle.state == 1);
		assertEquals(10, App.game.credits);
		assertEquals(1, App.game.ownedMask);
		press(FIRE);
		waitFor(() -> current() == App.game.board);
		press(RIGHT);
		pause(500);
		press(FIRE);
		pause(500);
		assertEquals(10, App.game.credits);
		assertEquals(1, App.game.ownedMask);
		assertEquals(App.game.board, current());
		press(STAR);
		leave();
	}

	@Test
	public void job6PictureViewMovesBetweenOwnedPicturesAndShowsFinalOne() {
		// Bits 0 and 2: exactly two owned pictures, so two RIGHT presses in the picture view come
		// back to the first one.
		App.game.ownedMask = 0x05;
		GameHost.reelDirty = true;
		choose(1);
		waitFor(() -> App.game.board.isShown());
		hold(LEFT);
		press(FIRE);
		waitFor(() -> current() == App.game.puzzle && App.game.puzzle.state == 1);
		int header = pixel(0, 0), first = pixel(88, 110);
		press(RIGHT);
		waitFor(() -> App.game.puzzle.state == 1 && pixel(88, 110) != first);
		press(RIGHT);
		waitFor(() -> App.game.puzzle.state == 1 && pixel(88, 110) == first);
		press(BACK);
		waitFor(() -> current() == App.game.board);
		// All seven bits, one for each price, let the reel's far end open the final picture, whose
		// top-left pixel differs from the one seen earlier.
		App.game.ownedMask = 0x7F;
		GameHost.reelDirty = true;
		hold(RIGHT);
		press(FIRE);
		waitFor(() -> current() == App.game.puzzle && App.game.puzzle.state == 1);
		assertNotEquals(header, pixel(0, 0));
		press(FIRE);
		waitFor(() -> current() == App.game.board);
		leave();
	}

	@Test
	public void job7BackLeavesTableGalleryReturnsAndExitEnds() {
		choose(0);
		waitFor(() -> App.game.getState() == 4);
		leave();
		assertEquals(0, App.game.getState());
		choose(1);
		waitFor(() -> App.game.board.isShown() && App.backExits);
		leave();
		App instance = App.instance;
		choose(2);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != instance);
		// destroyApp clears App.instance before notifyDestroyed.
		assertNull(App.instance);
	}

	@Test
	public void goBackPaysWhatIsStillCountedInStatesSixAndSeven() {
		int credits = App.game.credits, bet = App.game.getBet();
		choose(0);
		waitFor(() -> App.game.getState() == 4);
		press(FIRE);
		waitFor(() -> App.game.board.step == 6);
		// Back right after the bet, while its credits are still being taken.
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(BACK);
		waitFor(() -> current() == App.menu);
		assertEquals(credits - bet * 5, App.game.credits);

		deal();
		// Ranks 0, 0, 0, 12, 12 make a full house, which pays payTable[5] = 9; with a bet of 1 the
		// credits end at 100 - 10 + 45 = 135.
		System.arraycopy(new byte[] {0, 1, 2, 50, 51}, 0, App.game.hand, 0, 5);
		press(DOWN, FIRE);
		waitFor(() -> App.game.getState() == 7);
		leave();
		assertEquals(credits - bet * 10 + bet * 5 * 9, App.game.credits);
	}

	@Test
	public void scoresEachHandWithItsWinningCardsAndGaps() {
		// Cards are rank * 4 + suit; rank 9 is a jack, 12 an ace.
		assertScore(new int[] {1, 0, 36, 2, 37}, 36, 2, 37, 12, 20);
		// A pair of eights has big = 8, below 9, so it scores nothing.
		assertScore(new int[] {0}, 32, 2, 33, 12, 20);
		// Two pair: the ranks are scanned from 12 down, so sevens are found first and become big;
		// twos become small and follow the -1.
		assertScore(new int[] {2, 1, 28, 3, 29, -1, 0, 8, 4, 9}, 8, 28, 48, 29, 9);
		assertScore(new int[] {3, 0, 20, 2, 21, 4, 22}, 20, 0, 21, 48, 22);
		// Ranks 12, 0, 1, 2, 3 form the mask 0x100F, the ace-low straight.
		assertScore(new int[] {4, 0, 48, 1, 1, 2, 6, 3, 10, 4, 15}, 48, 1, 6, 10, 15);
		assertScore(new int[] {5, 0, 2, 1, 14, 2, 26, 3, 38, 4, 50}, 2, 14, 26, 38, 50);
		// The three of rank 1 outranks the pair of rank 11 in count, so it becomes big and is
		// listed before the -1.
		assertScore(new int[] {6, 0, 4, 2, 5, 3, 6, -1, 1, 44, 4, 45}, 4, 44, 5, 6, 45);
		assertScore(new int[] {7, 0, 20, 1, 21, 2, 22, 4, 23}, 20, 21, 22, 0, 23);
		assertScore(new int[] {8, 0, 16, 1, 20, 2, 24, 3, 28, 4, 32}, 16, 20, 24, 28, 32);
		assertScore(new int[] {9, 0, 51, 1, 47, 2, 43, 3, 39, 4, 35}, 51, 47, 43, 39, 35);
	}

	private static void assertScore(int[] expected, int... cards) {
		byte[] hand = new byte[5];
		for (int i = 0; i < 5; i++) {
			hand[i] = (byte)cards[i];
		}
		byte[] tiles = GameHost.evaluate(hand);
		// Widened to int because assertArrayEquals compares int arrays; a byte -1 stays -1.
		int[] got = new int[tiles.length];
		for (int i = 0; i < got.length; i++) {
			got[i] = tiles[i];
		}
		assertArrayEquals(expected, got);
	}

	// Opens the table from the main menu and deals with the last bet.
	private static void deal() {
		choose(0);
		waitFor(() -> App.game.getState() == 4);
		press(FIRE);
		waitFor(() -> App.game.board.step == 6);
		press(FIRE);
		waitFor(() -> App.game.getState() == 4);
	}

	private static void choose(int item) {
		App.menu.setSelectedIndex(item, true);
		press(FIRE);
	}

	// Back to the main menu.
	private static void leave() {
		press(BACK);
		waitFor(() -> current() == App.menu);
	}

	private static int distinct(byte[] a, byte[] b) {
		int count = 0;
		for (int i = 0; i < 5; i++) {
			boolean seen = false;
			for (int j = 0; j < i; j++) {
				seen |= b[j] == b[i];
			}
			// Entries of b that are also anywhere in a are skipped, unless a and b are the same
			// array.
			for (int j = 0; j < 5 && a != b; j++) {
				seen |= a[j] == b[i];
			}
			count += seen ? 0 : 1;
		}
		return count;
	}

	private static Displayable current() {
		return Display.getDisplay(App.instance).getCurrent();
	}

	private static int pixel(int x, int y) {
		int[] rgb = new int[1];
		Image screen = ((J2SEDeviceDisplay)DeviceFactory.getDevice().getDeviceDisplay()).getDisplayImage();
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static void press(int... keys) {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			// At 33 ms a frame, each press and each gap spans several repaints.
			pause(90);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			pause(150);
		}
	}

	// Held long enough for the shop's reel to flick to its end.
	private static void hold(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		pause(2000);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
		pause(300);
	}

	private static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	private static void waitFor(BooleanSupplier condition) {
		// Gives up after 15 seconds, checking every 20 ms.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			pause(20);
		}
	}
}
