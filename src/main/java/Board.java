/*
 * Maintains the eleven board slots, their screen and walking positions, a fixed pool of pets, and
 * the per-frame arrival and countdown logic. Slots 1 to 9 form a three-by-three grid; slots 0 and
 * 10 are the two end holders, where pets enter and are handed in. initLevel has to run first: it
 * fills the position tables, builds the end holders and creates the shared timer bar and pet pool,
 * and resetGame and restartRound depend on these. In game mode 1, update spawns pets at random
 * gaps that depend on the bank. In other modes it follows a scripted arrival list and counts
 * timeLeft down.
 */
import javax.microedition.lcdui.Graphics;

public final class Board {
	/**
	 * Screen anchor of each slot as {x, y}. Grid rows sit at a quarter, a half and four fifths of
	 * the height. Slots 0 and 10 sit 6 pixels below the screen bottom.
	 */
	public static int[][] slotPos;
	/**
	 * Walking point beside each slot. computePositions derives it from slotPos and sprite sizes,
	 * and Player2 moves between these points.
	 */
	public static int[][] pathPos;
	/**
	 * One holder per slot. Painting, the jukebox and allClear all skip entries whose kind is -1.
	 */
	public static Creature[] stations = null;
	public static int[] stationKinds;
	public static int[] maxStages;
	public static int[] stationNameIds;
	public static boolean hasPlayStation = false;
	private static int screenW;
	private static int screenH;
	/**
	 * Milliseconds since the last arrival, used in both modes. It grows only while no dialog is
	 * visible.
	 */
	private static int arrivalTimer = 0;
	private static int arrivalIndex;
	public static int[] arrivalTypes;
	public static int[] arrivalDelays;
	public static int[] arrivalStops;
	/**
	 * Rows of {bankLimit, minDelay, maxDelay} for mode 1. paceRow only moves forward and stops at
	 * the last row.
	 */
	public static int[][] paceTable;
	private static int nextArrivalTime = 0;
	private static int paceRow = 0;
	public static boolean timeUp = false;
	/**
	 * Countdown in the same units as delta. The first update after resetGame copies it into
	 * levelTime, which sizes the timer bar steps.
	 */
	public static int timeLeft;
	private static int levelTime;
	private static boolean arrivalsDone = false;
	private static GameCore banner;
	private static SpriteAnimator timerBar;
	private static int timerTick;
	/**
	 * Twenty reusable units whose enabled flag marks those in play, so arrivals never allocate.
	 */
	private static Unit[] petPool;
	private static boolean pendingSpecial;
	/**
	 * Stops the tutorial raised by pendingSpecial from showing more than once between calls to
	 * resetGame.
	 */
	private static boolean specialSent;
	private static int minDelay;
	private static int maxDelay;
	private static int bankLimit;
	private static int delaySpread;
	private static int timerStep;
	private static int labelY;

	static {
		labelY = -1;
	}

	/**
	 * The first call creates banner, timerBar and petPool; later calls reuse them. This must run
	 * before resetGame, which steps timerBar, and before Player2 loads, because its static block
	 * reads pathPos.
	 */
	public static void initLevel(int width, int height) {
		timeUp = false;
		arrivalsDone = false;
		stationKinds = new int[] { 6, 0, 4, 0, 1, 5, 1, 2, 3, 2, 7 };
		maxStages = new int[] { 0, 3, 0, 3, 3, 0, 3, 3, 0, 3, 0 };
		stationNameIds = new int[] { 570360399, 570360277, 570360281, 570360347, 570360291, 570360373, 570360269, 570360280 };
		stations = new Creature[11];
		for (int index = 0; index < 11; index++) {
			stations[index] = new Creature();
			stations[index].init();
		}
		screenW = width;
		screenH = height;
		// Example with a 176 by 208 screen: the columns fall at x 34, 90 and 145, and the rows at
		// y 52, 104 and 164. Slot 0 lands at (116, 214) and slot 10 at (164, 214).
		int w = screenW;
		slotPos = new int[11][2];
		slotPos[0][0] = (w / 3 << 1);
		slotPos[0][1] = screenH + 6;
		slotPos[1][0] = w / 6 + 5;
		slotPos[1][1] = screenH / 4;
		slotPos[2][0] = w / 2 + 2;
		slotPos[2][1] = screenH / 4;
		slotPos[3][0] = w / 6 * 5;
		slotPos[3][1] = screenH / 4;
		slotPos[4][0] = w / 6 + 5;
		slotPos[4][1] = screenH / 2;
		slotPos[5][0] = w / 2 + 2;
		slotPos[5][1] = screenH / 2;
		slotPos[6][0] = w / 6 * 5;
		slotPos[6][1] = screenH / 2;
		slotPos[7][0] = w / 6 + 5;
		slotPos[7][1] = screenH / 5 << 2;
		slotPos[8][0] = w / 2 + 2;
		slotPos[8][1] = screenH / 5 << 2;
		slotPos[9][0] = w / 6 * 5;
		slotPos[9][1] = screenH / 5 << 2;
		slotPos[10][0] = w / 8 * 7 + 10;
		slotPos[10][1] = screenH + 6;
		// Must come after slotPos is filled, because every path point is computed from it.
		computePositions();
		hasPlayStation = false;
		// The generic end holders are replaced by hand holders with kinds 6 and 7, matching
		// stationKinds[0] and stationKinds[10]. The hand queue is reset at the same time.
		stations[0] = new CreatureHand();
		((CreatureHand) stations[0]).setKind(6);
		CreatureHand.initQueue();
		stations[10] = new CreatureHand();
		((CreatureHand) stations[10]).setKind(7);
		if (banner == null) {
			banner = new GameCore(GameCore.loadResource(587137548));
		}
		if (timerBar == null) {
			timerBar = new SpriteAnimator();
			GameCore.loadSection(3, 0);
			timerBar.setGroup(3);
			// The bar is centred half an icon width from the left edge, or from the right edge
			// when softkeysReversed is set. Vertically it is centred in the bottom HUD panel.
			int barX = GameCore.screenWidth - GameCore.okKeyIcon.getWidth() / 2;
			if (!GameCore.softkeysReversed) {
				barX = GameCore.okKeyIcon.getWidth() / 2;
			}
			timerBar.setOffset(barX, GameCore.screenHeight - GameCore.hudPanel.getHeight() / 2);
			timerBar.play(0, true, 0);
		}
		if (petPool == null) {
			petPool = new Unit[20];
			for (int index = 0; index < petPool.length; index++) {
				petPool[index] = new Unit();
			}
		}
	}

	/**
	 * Resets station state, rebuilds both ends and frees every pet. It leaves the arrival index,
	 * pace row, level time and timeLeft alone; resetGame clears those.
	 */
	public static void restartRound() {
		timeUp = false;
		arrivalsDone = false;
		for (int index = 0; index < stations.length; index++) {
			if (stations[index] != null) {
				stations[index].resetState();
			}
		}
		hasPlayStation = false;
		stations[0] = new CreatureHand();
		((CreatureHand) stations[0]).setKind(6);
		CreatureHand.initQueue();
		stations[10] = new CreatureHand();
		((CreatureHand) stations[10]).setKind(7);
		timerTick = 0;
		if (petPool != null) {
			for (int index = 0; index < petPool.length; index++) {
				petPool[index].enabled = false;
			}
		}
	}

	public static void resetGame() {
		timeUp = false;
		arrivalsDone = false;
		arrivalTimer = 0;
		nextArrivalTime = 0;
		paceRow = 0;
		arrivalIndex = 0;
		// Needs timerBar, so initLevel must have run before this call.
		timerBar.step();
		levelTime = 0;
		pendingSpecial = false;
		specialSent = false;
		// The cursor and staff state is reset only once a staff exists. The cursor returns to slot
		// 1, and both carried items are dropped without being released to the pool.
		if (GameCore.staff != null) {
			CursorController.clearKeys();
			CursorController.targetSlot = 1;
			CursorController.moveState = 0;
			GameCore.staff.item = null;
			CursorController.startAnimation();
			GameCore.helper.item = null;
			Player2.playIdle();
		}
		GameCore.activeIndex = 1;
		GameCore.queueFocus = 0;
		hasPlayStation = false;
		Creature.jukeboxReady = false;
		Creature.jukeboxCharge = 0;
		if (petPool != null) {
			for (int index = 0; index < petPool.length; index++) {
				petPool[index].enabled = false;
			}
		}
	}

	public static void computePositions() {
		// pathPos is allocated only on the first call, so the end points for slots 0 and 10 keep
		// their first values even if slotPos changes later.
		if (pathPos == null) {
			pathPos = new int[11][2];
			pathPos[0][0] = slotPos[0][0] + 30;
			pathPos[0][1] = slotPos[0][1] - 18;
			pathPos[10][0] = slotPos[10][0] - 5;
			pathPos[10][1] = slotPos[10][1] - 10;
		}
		// For each column (slots i, i+3, i+6), the widest sprite sets one shared x. Example: a
		// widest sprite of 40 at slot x 34 gives 34 - 20 - 7 = 7. A slot with no sprite keeps its
		// previous x.
		for (int index = 1; index < 4; index++) {
			int span = 0;
			if (GameCore.getSprite(index) != null) {
				span = GameCore.getSprite(index).getWidth();
			}
			if (GameCore.getSprite(index + 3) != null && span < GameCore.getSprite(index + 3).getWidth()) {
				span = GameCore.getSprite(index + 3).getWidth();
			}
			if (GameCore.getSprite(index + 6) != null && span < GameCore.getSprite(index + 6).getWidth()) {
				span = GameCore.getSprite(index + 6).getWidth();
			}
			if (GameCore.getSprite(index) != null) {
				pathPos[index][0] = slotPos[index][0] - span / 2 - 7;
			}
			if (GameCore.getSprite(index + 3) != null) {
				pathPos[index + 3][0] = slotPos[index + 3][0] - span / 2 - 7;
			}
			if (GameCore.getSprite(index + 6) != null) {
				pathPos[index + 6][0] = slotPos[index + 6][0] - span / 2 - 7;
			}
		}
		// For each row (slots i, i+1, i+2), the tallest sprite sets the y: slot y plus half that
		// height, minus 10.
		for (int index = 1; index < 8; index += 3) {
			int span = 0;
			if (GameCore.getSprite(index) != null) {
				span = GameCore.getSprite(index).getHeight();
			}
			if (GameCore.getSprite(index + 1) != null && span < GameCore.getSprite(index + 1).getHeight()) {
				span = GameCore.getSprite(index + 1).getHeight();
			}
			if (GameCore.getSprite(index + 2) != null && span < GameCore.getSprite(index + 2).getHeight()) {
				span = GameCore.getSprite(index + 2).getHeight();
			}
			if (GameCore.getSprite(index) != null) {
				pathPos[index][1] = slotPos[index][1] + span / 2 - 10;
			}
			if (GameCore.getSprite(index + 1) != null) {
				pathPos[index + 1][1] = slotPos[index + 1][1] + span / 2 - 10;
			}
			if (GameCore.getSprite(index + 2) != null) {
				pathPos[index + 2][1] = slotPos[index + 2][1] + span / 2 - 10;
			}
		}
	}

	// True when both slots lie in the same column; the right column also connects to the end slots 0 and 10.
	public static boolean inSameColumn(int from, int to) {
		if (from != 1 && from != 4 && from != 7 || to != 1 && to != 4 && to != 7) {
			if (from != 2 && from != 5 && from != 8 || to != 2 && to != 5 && to != 8) {
				if (from != 3 && from != 6 && from != 9 || to != 0 && to != 10 && to != 3 && to != 6 && to != 9) {
					return false;
				}
				return true;
			}
			return true;
		}
		return true;
	}

	/**
	 * Does nothing until jukeboxReady is set. Each live station item gains 2. Kind 6 instead adds
	 * 2 to every queued unit, and empty kind 5 stations collect.
	 */
	public static void playJukebox() {
		if (!Creature.jukeboxReady) {
			return;
		}
		for (int index = 0; index < stations.length; index++) {
			if (stations[index] != null && stations[index].kind != -1 && stations[index].hasItem()) {
				if (stations[index].kind != 6) {
					stations[index].getItem().addCount(2);
				} else {
					for (int q = 0; q < CreatureHand.queue.size(); q++) {
						if (CreatureHand.queue.elementAt(q) != null) {
							((Unit) CreatureHand.queue.elementAt(q)).addCount(2);
						}
					}
				}
			} else if (stations[index] != null && stations[index].kind != -1 && stations[index].kind == 5) {
				stations[index].collect();
			}
		}
		if (GameCore.staff.hasItem()) {
			GameCore.staff.getItem().addCount(2);
		}
		if (GameCore.helper.hasItem()) {
			GameCore.helper.getItem().addCount(2);
		}
		Creature.jukeboxReset = true;
	}

	/**
	 * delta is elapsed milliseconds. Mode 1 spawns endlessly; any other mode runs the scripted
	 * arrivals and the countdown.
	 */
	public static void update(int delta) {
		if (GameCore.gameMode == 1) {
			// Uses a strict greater-than, so with nextArrivalTime 0 after a reset the first pet
			// comes as soon as any time has passed.
			if (arrivalTimer > nextArrivalTime) {
				Unit pet;
				if ((pet = acquirePet()) != null) {
					pet.start(Unit.nextBreed(2), stations[0]);
					stations[0].setItem(pet);
				}
				minDelay = paceTable[paceRow][1];
				maxDelay = paceTable[paceRow][2];
				bankLimit = paceTable[paceRow][0];
				// Interpolates the delay spread from maxDelay - minDelay down to nothing as the bank
				// rises to bankLimit. When the result goes negative, the full span is used and the
				// next row of the pace table is selected.
				delaySpread = (bankLimit - GameCore.getBank()) * (maxDelay - minDelay) / bankLimit;
				if (delaySpread < 0) {
					delaySpread = maxDelay - minDelay;
					if (paceRow < paceTable.length - 1) {
						paceRow++;
					}
				}
				// Example: bankLimit 1000, bank 250, min 2000, max 4000 gives a spread of 750 *
				// 2000 / 1000 = 1500. The next gap is drawn between 1999 and 3500, plus between 0
				// and 500.
				nextArrivalTime = GameCore.randomBetween(minDelay - 1, minDelay + delaySpread) + GameCore.randomBetween(0, 500);
				arrivalTimer = 0;
			}
		} else {
			if (pendingSpecial && !specialSent) {
				GameCore.showTutorial(65536);
				specialSent = true;
			}
			// levelTime stays 0 after resetGame until this update captures the starting timeLeft.
			// This keeps the bar division below from using zero.
			if (levelTime == 0) {
				levelTime = timeLeft;
			}
			if (timeLeft <= 0) {
				timeLeft = 0;
				timeUp = true;
			} else if (!GameCore.isDialogVisible() && (timerTick += delta) > 1000) {
				timerStep = timerTick;
				if (timeLeft > 0) {
					// Converts elapsed time into bar animation time proportional to the level's
					// time, so the bar runs out as the time left reaches zero.
					timerStep = timerBar.getTotalDuration() * timerTick / levelTime;
				}
				timerBar.advanceBy(timerStep);
				timerTick = 0;
			}
			// Pets arrive in order. After the last arrival, arrivals stop and arrivalIndex wraps to 0.
			if (!timeUp && !arrivalsDone && arrivalTimer > arrivalDelays[arrivalIndex]) {
				// The timer restarts and the index advances even when no pet was free, so that
				// scripted arrival is lost.
				arrivalTimer = 0;
				Unit pet;
				if ((pet = acquirePet()) != null) {
					pet.restart(arrivalTypes[arrivalIndex], stations[0], arrivalStops[arrivalIndex]);
					stations[0].setItem(pet);
				}
				if (GameCore.levelType == 'p' && !specialSent) {
					pendingSpecial = true;
				}
				if (++arrivalIndex >= arrivalTypes.length) {
					arrivalIndex = 0;
					arrivalsDone = true;
				}
				GameCore.showTutorial(4);
			}
			// The time left and the arrival timer advance only while no dialog is visible, which
			// pauses the round.
			if (!GameCore.isDialogVisible()) {
				timeLeft -= delta;
			}
		}
		// Applies in both modes and after timeUp, so arrivalTimer keeps growing while arrivals are
		// done.
		if (!GameCore.isDialogVisible()) {
			arrivalTimer += delta;
		}
	}

	/**
	 * Draws only the grid slots. The end holders are drawn separately by paintEnds, so the caller
	 * can layer them differently.
	 */
	public static void paint(Graphics graphics) {
		if (timeUp) {
			banner.drawAnchored(graphics, GameCore.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
		}
		for (int index = 1; index <= 9; index++) {
			if (stations[index] != null && stations[index].kind != -1) {
				stations[index].drawSelf(graphics, slotPos[index][0], slotPos[index][1]);
			}
		}
	}

	public static void paintEnds(Graphics graphics) {
		stations[0].drawSelf(graphics, slotPos[0][0], slotPos[0][1]);
		stations[10].drawSelf(graphics, slotPos[10][0], slotPos[10][1]);
	}

	public static void paintTimerBar(Graphics graphics) {
		// Drawn only in mode 0 before time runs out, while state is below 109. It is hidden when a
		// kind 3 dialog is showing and whenever the dialog kind is 4.
		if (GameCore.gameMode == 0 && !timeUp && GameCore.state < 109 && (!GameCore.isDialogVisible() || GameCore.getDialogKind() != 3) && GameCore.getDialogKind() != 4) {
			timerBar.draw(graphics);
		}
	}

	/**
	 * Score popups for slots 0 to 9. Slot 10's popup comes from paintGoal so it can be drawn on
	 * another layer.
	 */
	public static void paintFront(Graphics graphics) {
		for (int index = 0; index < 10; index++) {
			if (stations[index] != null && stations[index].kind != -1) {
				stations[index].drawScorePopup(graphics, slotPos[index][0], slotPos[index][1]);
			}
		}
	}

	public static void paintGoal(Graphics graphics) {
		stations[10].drawScorePopup(graphics, slotPos[10][0], slotPos[10][1]);
	}

	/**
	 * True only when staff, helper, every live station and every partner of a live station hold no
	 * item.
	 */
	public static boolean allClear() {
		boolean busy = false;
		if (GameCore.staff.hasItem()) {
			busy = true;
		}
		if (GameCore.helper.hasItem()) {
			busy = true;
		}
		for (int index = 0; index < stations.length; index++) {
			if (stations[index] != null && stations[index].kind != -1) {
				if (stations[index].hasItem()) {
					busy = true;
				}
				if (stations[index].hasPartner() && stations[index].partner.hasItem()) {
					busy = true;
				}
			}
		}
		if (!busy) {
			return true;
		}
		return false;
	}

	/**
	 * The label rises one pixel per call from mid-screen. After reaching 0 it restarts at the
	 * middle, until clearMessage sets labelY back to -1.
	 */
	public static void paintMessage(Graphics graphics, String text) {
		if (labelY < 0) {
			labelY = GameCore.screenHeight / 2;
		}
		GameCore.labelRenderer.drawString(graphics, text, GameCore.screenWidth / 2, labelY, Graphics.HCENTER | Graphics.VCENTER);
		labelY--;
	}

	public static void clearMessage() {
		labelY = -1;
	}

	private static Unit acquirePet() {
		// Returns null when all 20 pooled pets are enabled, and callers then skip the arrival.
		for (int index = 0; index < petPool.length; index++) {
			if (!petPool[index].enabled) {
				petPool[index].enabled = true;
				return petPool[index];
			}
		}
		return null;
	}

	/**
	 * A unit that did not come from the pool matches no entry and changes nothing.
	 */
	public static void releasePet(Unit pet) {
		for (int index = 0; index < petPool.length; index++) {
			if (petPool[index] == pet) {
				petPool[index].enabled = false;
			}
		}
	}
}
