import javax.microedition.lcdui.Graphics;

public final class Board {
	public static int[][] slotPos;
	public static int[][] pathPos;
	public static Creature[] units = null;
	public static int[] pathOrder;
	public static int[] pathKind;
	public static int[] waveIds;
	public static boolean finished = false;
	private static int screenW;
	private static int screenH;
	private static int spawnTimer = 0;
	private static int waveIndex;
	public static int[] waveType;
	public static int[] waveDelay;
	public static int[] waveCount;
	public static int[][] routePoints;
	private static int nextWaveTime = 0;
	private static int routeIndex = 0;
	public static boolean baseDestroyed = false;
	public static int health;
	private static int maxHealth;
	private static boolean spawningDone = false;
	private static GameCore banner;
	private static SpriteAnimator healthBar;
	private static int healthTick;
	private static Unit[] bulletPool;
	private static boolean pendingSpecial;
	private static boolean specialSent;
	private static int routeStartY;
	private static int routeEndY;
	private static int routeLength;
	private static int routeStep;
	private static int healthDelta;
	private static int labelY;

	static {
		labelY = -1;
	}

	public static void initLevel(int width, int height) {
		baseDestroyed = false;
		spawningDone = false;
		pathOrder = new int[] { 6, 0, 4, 0, 1, 5, 1, 2, 3, 2, 7 };
		pathKind = new int[] { 0, 3, 0, 3, 3, 0, 3, 3, 0, 3, 0 };
		waveIds = new int[] { 570360399, 570360277, 570360281, 570360347, 570360291, 570360373, 570360269, 570360280 };
		units = new Creature[11];
		for (int index = 0; index < 11; index++) {
			units[index] = new Creature();
			units[index].clearItem();
		}
		screenW = width;
		screenH = height;
		int w = screenW;
		slotPos = new int[11][2];
		// The slots form a 3x3 grid at 1/6, 1/2 and 5/6 of the width and at 1/4, 1/2 and 4/5 of
		// the height. Slots 0 and 10 sit below the screen bottom.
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
		computePositions();
		finished = false;
		units[0] = new CreatureHand();
		((CreatureHand) units[0]).setKind(6);
		CreatureHand.initQueue();
		units[10] = new CreatureHand();
		((CreatureHand) units[10]).setKind(7);
		if (banner == null) {
			banner = new GameCore(GameCore.loadResource(587137548));
		}
		if (healthBar == null) {
			healthBar = new SpriteAnimator();
			GameCore.loadSection(3, 0);
			healthBar.setGroup(3);
			int barX = GameCore.screenWidth - GameCore.cursorSprite.getWidth2() / 2;
			if (!GameCore.canAfford) {
				barX = GameCore.cursorSprite.getWidth2() / 2;
			}
			healthBar.setOffset(barX, GameCore.screenHeight - GameCore.instance.getHeight2() / 2);
			healthBar.play(0, true, 0);
		}
		if (bulletPool == null) {
			bulletPool = new Unit[20];
			for (int index = 0; index < bulletPool.length; index++) {
				bulletPool[index] = new Unit();
			}
		}
	}

	public static void restartRound() {
		baseDestroyed = false;
		spawningDone = false;
		for (int index = 0; index < units.length; index++) {
			if (units[index] != null) {
				units[index].resetState();
			}
		}
		finished = false;
		units[0] = new CreatureHand();
		((CreatureHand) units[0]).setKind(6);
		CreatureHand.initQueue();
		units[10] = new CreatureHand();
		((CreatureHand) units[10]).setKind(7);
		healthTick = 0;
		if (bulletPool != null) {
			for (int index = 0; index < bulletPool.length; index++) {
				bulletPool[index].enabled = false;
			}
		}
	}

	public static void resetGame() {
		baseDestroyed = false;
		spawningDone = false;
		spawnTimer = 0;
		nextWaveTime = 0;
		routeIndex = 0;
		waveIndex = 0;
		healthBar.step();
		maxHealth = 0;
		pendingSpecial = false;
		specialSent = false;
		if (GameCore.hero != null) {
			CursorController.clearKeys();
			CursorController.targetSlot = 1;
			CursorController.moveState = 0;
			GameCore.hero.item = null;
			CursorController.startAnimation();
			GameCore.dialogPanel.item = null;
			Player2.playIdle();
		}
		GameCore.activeIndex = 1;
		GameCore.frameDelay = 0;
		finished = false;
		Creature.ultimateReady = false;
		Creature.totalPower = 0;
		if (bulletPool != null) {
			for (int index = 0; index < bulletPool.length; index++) {
				bulletPool[index].enabled = false;
			}
		}
	}

	public static void computePositions() {
		// Only the end points are built here. The grid entries stay zero until a sprite exists for
		// that index.
		if (pathPos == null) {
			pathPos = new int[11][2];
			pathPos[0][0] = slotPos[0][0] + 30;
			pathPos[0][1] = slotPos[0][1] - 18;
			pathPos[10][0] = slotPos[10][0] - 5;
			pathPos[10][1] = slotPos[10][1] - 10;
		}
		for (int index = 1; index < 4; index++) {
			int span = 0;
			if (GameCore.getSprite(index) != null) {
				span = GameCore.getSprite(index).getWidth2();
			}
			if (GameCore.getSprite(index + 3) != null && span < GameCore.getSprite(index + 3).getWidth2()) {
				span = GameCore.getSprite(index + 3).getWidth2();
			}
			if (GameCore.getSprite(index + 6) != null && span < GameCore.getSprite(index + 6).getWidth2()) {
				span = GameCore.getSprite(index + 6).getWidth2();
			}
			if (GameCore.getSprite(index) != null) {
				// Each column uses the widest sprite among its three slots, so the path runs 7
				// pixels left of the widest sprite's edge.
				pathPos[index][0] = slotPos[index][0] - span / 2 - 7;
			}
			if (GameCore.getSprite(index + 3) != null) {
				pathPos[index + 3][0] = slotPos[index + 3][0] - span / 2 - 7;
			}
			if (GameCore.getSprite(index + 6) != null) {
				pathPos[index + 6][0] = slotPos[index + 6][0] - span / 2 - 7;
			}
		}
		for (int index = 1; index < 8; index += 3) {
			int span = 0;
			if (GameCore.getSprite(index) != null) {
				span = GameCore.getSprite(index).getHeight2();
			}
			if (GameCore.getSprite(index + 1) != null && span < GameCore.getSprite(index + 1).getHeight2()) {
				span = GameCore.getSprite(index + 1).getHeight2();
			}
			if (GameCore.getSprite(index + 2) != null && span < GameCore.getSprite(index + 2).getHeight2()) {
				span = GameCore.getSprite(index + 2).getHeight2();
			}
			if (GameCore.getSprite(index) != null) {
				// Each row uses the tallest sprite among its three slots, so the path sits 10
				// pixels above the tallest sprite's half-height line.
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
	public static boolean isPathSlot(int from, int to) {
		// The left column is 1, 4, 7 and the middle column is 2, 5, 8. A slot in 3, 6, 9 also
		// matches 0 and 10, but only when 3, 6 or 9 is the first argument.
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

	public static void sendUnits() {
		if (!Creature.ultimateReady) {
			return;
		}
		for (int index = 0; index < units.length; index++) {
			if (units[index] != null && units[index].kind != -1 && units[index].hasItem()) {
				if (units[index].kind != 6) {
					units[index].getItem().addCount(2);
				} else {
					for (int q = 0; q < CreatureHand.queue.size(); q++) {
						if (CreatureHand.queue.elementAt(q) != null) {
							((Unit) CreatureHand.queue.elementAt(q)).addCount(2);
						}
					}
				}
			} else if (units[index] != null && units[index].kind != -1 && units[index].kind == 5) {
				units[index].collect();
			}
		}
		if (GameCore.hero.hasItem()) {
			GameCore.hero.getItem().addCount(2);
		}
		if (GameCore.dialogPanel.hasItem()) {
			GameCore.dialogPanel.getItem().addCount(2);
		}
		Creature.powerReset = true;
	}

	public static void update(int delta) {
		if (GameCore.gameMode == 1) {
			if (spawnTimer > nextWaveTime) {
				Unit bullet;
				if ((bullet = acquireBullet()) != null) {
					bullet.start(Unit.nextSlot(2), units[0]);
					units[0].setItem(bullet);
				}
				routeStartY = routePoints[routeIndex][1];
				routeEndY = routePoints[routeIndex][2];
				routeLength = routePoints[routeIndex][0];
				// Interpolates the spawn spread from routeStartY toward routeEndY as the index
				// rises. When the result goes negative, the full span is used and the next route
				// entry is selected.
				routeStep = (routeLength - GameCore.currentIndex()) * (routeEndY - routeStartY) / routeLength;
				if (routeStep < 0) {
					routeStep = routeEndY - routeStartY;
					if (routeIndex < routePoints.length - 1) {
						routeIndex++;
					}
				}
				nextWaveTime = GameCore.combineSpan(routeStartY - 1, routeStartY + routeStep) + GameCore.combineSpan(0, 500);
				spawnTimer = 0;
			}
		} else {
			if (pendingSpecial && !specialSent) {
				GameCore.enterState(65536);
				specialSent = true;
			}
			if (maxHealth == 0) {
				maxHealth = health;
			}
			if (health <= 0) {
				health = 0;
				baseDestroyed = true;
			} else if (!GameCore.isDialogVisible() && (healthTick += delta) > 1000) {
				healthDelta = healthTick;
				if (health > 0) {
					// Converts elapsed time into bar animation time proportional to the starting
					// health, so the bar runs out as health reaches zero.
					healthDelta = healthBar.getTotalDuration() * healthTick / maxHealth;
				}
				healthBar.advanceBy(healthDelta);
				healthTick = 0;
			}
			// Waves spawn in order. After the last wave, spawning stops and waveIndex wraps to 0.
			if (!baseDestroyed && !spawningDone && spawnTimer > waveDelay[waveIndex]) {
				spawnTimer = 0;
				Unit bullet;
				if ((bullet = acquireBullet()) != null) {
					bullet.restart(waveType[waveIndex], units[0], waveCount[waveIndex]);
					units[0].setItem(bullet);
				}
				if (GameCore.levelType == 'p' && !specialSent) {
					pendingSpecial = true;
				}
				if (++waveIndex >= waveType.length) {
					waveIndex = 0;
					spawningDone = true;
				}
				GameCore.enterState(4);
			}
			// Health and the spawn timer advance only while no dialog is visible, which pauses the
			// round.
			if (!GameCore.isDialogVisible()) {
				health -= delta;
			}
		}
		if (!GameCore.isDialogVisible()) {
			spawnTimer += delta;
		}
	}

	public static void paint(Graphics graphics) {
		if (baseDestroyed) {
			banner.drawAnchored(graphics, GameCore.screenWidth / 2, 0, 17);
		}
		for (int index = 1; index <= 9; index++) {
			if (units[index] != null && units[index].kind != -1) {
				units[index].drawSelf(graphics, slotPos[index][0], slotPos[index][1]);
			}
		}
	}

	public static void paintEnds(Graphics graphics) {
		units[0].drawSelf(graphics, slotPos[0][0], slotPos[0][1]);
		units[10].drawSelf(graphics, slotPos[10][0], slotPos[10][1]);
	}

	public static void paintHealthBar(Graphics graphics) {
		if (GameCore.gameMode == 0 && !baseDestroyed && GameCore.state < 109 && (!GameCore.isDialogVisible() || GameCore.getMode() != 3) && GameCore.getMode() != 4) {
			healthBar.draw(graphics);
		}
	}

	public static void paintFront(Graphics graphics) {
		for (int index = 0; index < 10; index++) {
			if (units[index] != null && units[index].kind != -1) {
				units[index].drawScorePopup(graphics, slotPos[index][0], slotPos[index][1]);
			}
		}
	}

	public static void paintGoal(Graphics graphics) {
		units[10].drawScorePopup(graphics, slotPos[10][0], slotPos[10][1]);
	}

	public static boolean allClear() {
		boolean busy = false;
		if (GameCore.hero.hasItem()) {
			busy = true;
		}
		if (GameCore.dialogPanel.hasItem()) {
			busy = true;
		}
		for (int index = 0; index < units.length; index++) {
			if (units[index] != null && units[index].kind != -1) {
				if (units[index].hasItem()) {
					busy = true;
				}
				if (units[index].hasPartner() && units[index].partner.hasItem()) {
					busy = true;
				}
			}
		}
		if (!busy) {
			return true;
		}
		return false;
	}

	public static void paintMessage(Graphics graphics, String text) {
		// The label starts at mid-screen and rises one pixel per paint until clearMessage resets
		// it.
		if (labelY < 0) {
			labelY = GameCore.screenHeight / 2;
		}
		GameCore.labelRenderer.drawString(graphics, text, GameCore.screenWidth / 2, labelY, 3);
		labelY--;
	}

	public static void clearMessage() {
		labelY = -1;
	}

	private static Unit acquireBullet() {
		// Returns null when all 20 pooled units are enabled, and callers then skip spawning.
		for (int index = 0; index < bulletPool.length; index++) {
			if (!bulletPool[index].enabled) {
				bulletPool[index].enabled = true;
				return bulletPool[index];
			}
		}
		return null;
	}

	public static void releaseBullet(Unit bullet) {
		for (int index = 0; index < bulletPool.length; index++) {
			if (bulletPool[index] == bullet) {
				bulletPool[index].enabled = false;
			}
		}
	}
}
