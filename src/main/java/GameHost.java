import java.util.Random;

import javax.microedition.lcdui.Display;

/**
 * The rules behind the table: credits, bets, the deck, deal and draw, the scoring of a hand and
 * the round states; the shop's prices and owned pictures. Cards are bytes rank * 4 + suit, rank 0
 * a two and 12 an ace.
 */
public final class GameHost {

	public static final String[] winNames = {
		"JACKS OR BETTER", "TWO PAIR", "THREE OF A KIND", "STRAIGHT", "FLUSH", "FULL HOUSE",
		"FOUR OF A KIND", "STRAIGHT FLUSH", "ROYAL FLUSH"
	};
	// Credits won for each credit bet, by hand.
	private static final int[] payTable = {1, 2, 3, 4, 6, 9, 25, 50, 800};
	public static final int[] prices = {50, 100, 150, 200, 300, 400, 500};
	public static boolean reelDirty;
	private static final Random random = new Random();

	public int credits = 100;
	public int ownedMask;
	public BoardScreen board;
	public PuzzleScreen puzzle;
	private int state;
	private int bet = 1;
	// Bit i set while card i is face up.
	int faceUp;
	private byte[] deck = new byte[52];
	private int dealt;
	byte[] hand = new byte[5];

	public static final int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public final int getState() {
		return state;
	}

	public final void setState(int s) {
		state = s;
	}

	public final void nextState() {
		switch (state) {
		case 1:
		case 8:
			state = 4;
			board.activateMenu();
			break;
		case 2:
		case 5:
			state = 4;
			break;
		case 3:
			score();
			break;
		case 6:
			deal();
			break;
		case 7:
			state = 1;
			break;
		}
	}

	public final void addCredits(int n) {
		credits += n;
		reelDirty = true;
	}

	// Returns the credits the bet costs; the table takes them off.
	public final int placeBet(int b) {
		bet = b;
		return b * 5;
	}

	public final int getBet() {
		return bet;
	}

	public final void pressFirstButton() {
		board.restart();
		state = 6;
	}

	public final void selectSlot(int i) {
		faceUp ^= 1 << i;
		board.setSlotSolved(i, (faceUp & 1 << i) != 0);
		state = 5;
	}

	// With all five face up turns them down; else draws new cards for those face down.
	public final void pressActionButton() {
		if (faceUp == 0x1F) {
			faceUp = 0;
			board.setReverse(false);
			state = 8;
		} else {
			for (int i = 0; i < 5; i++) {
				if ((faceUp & 1 << i) == 0) {
					hand[i] = deck[dealt++];
				}
			}
			faceUp = 0x1F;
			board.startReplay(hand);
			state = 3;
		}
	}

	public final void pressCompleteButton() {
		score();
	}

	private void deal() {
		for (int i = 0; i < 52; i++) {
			deck[i] = (byte)i;
		}
		for (int i = 52; i > 1; i--) {
			int j = nextRandom() % i;
			byte card = deck[j];
			deck[j] = deck[i - 1];
			deck[i - 1] = card;
		}
		System.arraycopy(deck, 0, hand, 0, 5);
		dealt = 5;
		faceUp = 0x1F;
		state = 2;
		board.startSolve(hand);
	}

	private void score() {
		byte[] tiles = evaluate(hand);
		state = 7;
		board.beginRound(tiles[0] > 0 ? bet * 5 * payTable[tiles[0] - 1] : 0, tiles);
	}

	/**
	 * Returns the hand, 1-based into winNames or 0 for a loss, then slot and card of each winning
	 * card, with -1 between the two groups of two pair and a full house.
	 */
	static final byte[] evaluate(byte[] cards) {
		int[] count = new int[13];
		int ranks = 0;
		boolean flush = true;
		for (int i = 0; i < 5; i++) {
			count[cards[i] >> 2]++;
			ranks |= 1 << (cards[i] >> 2);
			flush &= (cards[i] & 3) == (cards[0] & 3);
		}
		// Five ranks in a row; the ace also counts low in 5-4-3-2-A.
		boolean straight = ranks == 0x100F;
		for (int r = 0; r <= 8; r++) {
			straight |= ranks == 0x1F << r;
		}
		// The rank of the largest group and of a second one.
		int big = -1, small = -1;
		for (int r = 12; r >= 0; r--) {
			if (count[r] > 1) {
				if (big < 0 || count[r] > count[big]) {
					small = big;
					big = r;
				} else {
					small = r;
				}
			}
		}
		int win = 0;
		if (straight && flush) {
			win = ranks == 0x1F00 ? 9 : 8;
		} else if (big >= 0 && count[big] == 4) {
			win = 7;
		} else if (big >= 0 && count[big] == 3 && small >= 0) {
			win = 6;
		} else if (flush) {
			win = 5;
		} else if (straight) {
			win = 4;
		} else if (big >= 0 && count[big] == 3) {
			win = 3;
		} else if (small >= 0) {
			win = 2;
		} else if (big >= 9) {
			win = 1;
		}
		byte[] tiles = new byte[12];
		tiles[0] = (byte)win;
		int n = 1;
		for (int i = 0; i < 5 && win > 0; i++) {
			if (win == 4 || win == 5 || win > 7 || cards[i] >> 2 == big) {
				tiles[n++] = (byte)i;
				tiles[n++] = cards[i];
			}
		}
		if (win == 2 || win == 6) {
			tiles[n++] = -1;
			for (int i = 0; i < 5; i++) {
				if (cards[i] >> 2 == small) {
					tiles[n++] = (byte)i;
					tiles[n++] = cards[i];
				}
			}
		}
		byte[] result = new byte[n];
		System.arraycopy(tiles, 0, result, 0, n);
		return result;
	}

	public final boolean isAvailable(int i) {
		return (ownedMask & 1 << i) != 0;
	}

	public final boolean buy(int i) {
		if (prices[i] > credits) {
			return false;
		}
		addCredits(-prices[i]);
		ownedMask |= 1 << i;
		return true;
	}

	public final void selectItem(int i) {
		puzzle.start(i, ownedMask);
	}

	// Pays out what the table is still counting, ends the round and returns to the main menu.
	public final void goBack() {
		board.reportScore();
		state = 0;
		Display.getDisplay(App.instance).setCurrent(App.menu);
	}
}
