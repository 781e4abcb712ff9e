/*
 * Drives the second staff character as it walks between board slots. When idle it carries a held
 * item to slot 10, or fetches a ready item from the grid. The character's position, slot, target
 * and movement stage are static, so every instance shares them. Per-frame scratch values are
 * instance fields. update picks a target, plans legs that move along one axis at a time through
 * stages 1, 2 and 3, steps toward each leg, and calls activateSlot on arrival. The step size
 * scales with screen width relative to 176 and with the speed level.
 */
import javax.microedition.lcdui.Graphics;

public final class Player2 extends ItemHolder {
	/**
	 * Speed level. It feeds every stepSize formula, and level 0 uses the plain base speed.
	 */
	private static int level = 0;
	private static int variant = -1;
	private static SpriteAnimator view;
	private static int facing = 0;
	/**
	 * Slot where the last walk ended. activateSlot acts on it, and routing starts from it.
	 */
	private static int currentSlot = 1;
	private static int targetSlot = -1;
	private static int posX;
	public static int posY;
	private static int targetX;
	private static int targetY;
	private static int stepSize;
	/**
	 * 0 idle, 1 heading for the first leg, 2 lining up on the target's path point, 3 taking the
	 * final short step before arriving.
	 */
	private static int moveStage = 0;
	/**
	 * Scratch state recomputed every frame. bestSlot and lowestCooldown hold the cheapest active
	 * candidate during the scan.
	 */
	private int lastFacing = 0;
	private boolean moved = false;
	private int stepDistance = 0;
	private int bestSlot = 0;
	private int lowestCooldown = 0;
	private int animSequence = 0;
	private int animFlip = 0;
	private boolean animLoop = false;

	static {
		// Runs when the class loads, so Board.pathPos must already exist.
		posX = Board.pathPos[currentSlot][0];
		posY = Board.pathPos[currentSlot][1];
	}

	public static void init() {
		if (GameCore.staffChoice == 0) {
			variant = 1;
		} else {
			variant = 0;
		}
		view = GameCore.getStaffAnimator(variant);
		posX = Board.pathPos[1][0];
		posY = Board.pathPos[1][1];
		if (level == 0) {
			// Example with a 240-wide screen: 240 * 100 / 176 = 136, giving a stepSize of 16 at
			// level 0. Level 1 gives 12 * 3 * 136 / 100 / 2 = 24.
			stepSize = 12 * (GameCore.screenWidth * 100 / 176) / 100;
		} else {
			stepSize = 12 * (2 + level) * (GameCore.screenWidth * 100 / 176) / 100 / 2;
		}
		currentSlot = 1;
		targetSlot = -1;
		moveStage = 0;
	}

	public static void playIdle() {
		view.play(3, false, 0);
	}

	public static void increaseLevel() {
		level++;
		stepSize = 12 * (2 + level) * (GameCore.screenWidth * 100 / 176) / 100 / 2;
	}

	public static int getLevel() {
		return level;
	}

	/**
	 * A negative value keeps the old level but still recomputes stepSize.
	 */
	public static void setLevel(int newLevel) {
		if (newLevel >= 0) {
			level = newLevel;
		}
		if (level > 0) {
			stepSize = 12 * (2 + level) * (GameCore.screenWidth * 100 / 176) / 100 / 2;
		} else {
			stepSize = 12 * (GameCore.screenWidth * 100 / 176) / 100;
		}
	}

	public static void resetLevel() {
		level = 0;
		stepSize = 12 * (GameCore.screenWidth * 100 / 176) / 100;
	}

	// Carries a held item to slot 10, otherwise walks to a slot whose item is ready to be picked up.
	public final void update(int delta) {
		lastFacing = facing;
		moved = false;
		if (moveStage == 0 && hasItem()) {
			targetSlot = 10;
			moveStage = 1;
			moved = true;
		} else if (moveStage == 0 && !hasItem()) {
			// An active candidate only becomes the target if no inactive ready slot is found. When
			// nothing qualifies, bestSlot stays -1 and the character stays idle.
			bestSlot = -1;
			lowestCooldown = 10000;
			int slot = 1;
			while (true) {
				if (slot <= 9) {
					if (Board.stations[slot] == null || Board.stations[slot].kind == -1) {
						slot++;
						continue;
					}
					// A slot qualifies only when its item reports peekStop 7. An inactive slot is
					// taken at once. Among active ones, the lowest cooldown wins.
					if (Board.stations[slot].hasItem() && Board.stations[slot].getItem().peekStop() == 7) {
						if (Board.stations[slot].active) {
							if (Board.stations[slot].cooldown < lowestCooldown) {
								lowestCooldown = Board.stations[slot].cooldown;
								bestSlot = slot;
							}
						} else {
							targetSlot = slot;
							if (targetSlot != -1 && currentSlot != targetSlot) {
								moveStage = 1;
								moved = true;
							} else if (targetSlot != -1 && currentSlot == targetSlot) {
								activateSlot();
							}
							break;
						}
					} else if (!Board.stations[slot].isEvolved() || !Board.stations[slot].partner.hasItem() || Board.stations[slot].partner.getItem().peekStop() != 7) {
						slot++;
						continue;
					} else if (Board.stations[slot].partner.active) {
						if (Board.stations[slot].partner.cooldown < lowestCooldown) {
							lowestCooldown = Board.stations[slot].partner.cooldown;
							bestSlot = slot;
						}
					} else {
						targetSlot = slot;
						if (targetSlot != -1 && currentSlot != targetSlot) {
							moveStage = 1;
							moved = true;
						} else if (targetSlot != -1 && currentSlot == targetSlot) {
							activateSlot();
						}
						break;
					}
					slot++;
					continue;
				}
				targetSlot = bestSlot;
				if (targetSlot != -1 && currentSlot != targetSlot) {
					moveStage = 1;
					moved = true;
				} else if (targetSlot != -1 && currentSlot == targetSlot) {
					activateSlot();
				}
				break;
			}
		}
		// First leg: slot 10 goes via slot 9's point, and leaving slot 10 goes to slot 9's x. A
		// target to the left backs up to the current slot's point; otherwise the leg heads for the
		// x of slot currentSlot + 1.
		if (moved) {
			if (targetSlot == 10) {
				targetX = Board.pathPos[9][0];
				targetY = Board.pathPos[9][1];
			} else {
				if (currentSlot == 10) {
					targetX = Board.pathPos[9][0];
					targetY = posY;
				} else {
					if (Board.pathPos[targetSlot][0] <= posX) {
						targetX = Board.pathPos[currentSlot][0];
						targetY = Board.pathPos[currentSlot][1];
					} else {
						targetX = Board.pathPos[currentSlot + 1][0];
						targetY = posY;
					}
				}
			}
			moved = false;
		}
		// Legs change only on exact arrival, which the clamping in the stepping code below
		// guarantees.
		if (posX == targetX && posY == targetY) {
			switch (moveStage) {
			case 1:
				if (Board.pathPos[targetSlot][0] != posX) {
					if (Board.pathPos[targetSlot][0] > posX || Board.inSameColumn(targetSlot, currentSlot) && targetSlot != 10) {
						targetX = Board.pathPos[targetSlot][0];
					} else {
						targetX = Board.pathPos[targetSlot + 1][0];
					}
					targetY = posY;
					moveStage = 2;
				} else if (Board.pathPos[targetSlot][1] != posY) {
					targetX = posX;
					targetY = Board.pathPos[targetSlot][1];
					moveStage = 2;
				} else {
					moveStage = 3;
				}
				break;
			case 2:
				if (Board.pathPos[targetSlot][1] != posY) {
					targetX = posX;
					targetY = Board.pathPos[targetSlot][1];
					moveStage = 2;
				} else {
					if (posX == Board.pathPos[targetSlot][0]) {
						if (targetSlot == 10) {
							targetX = posX + 10;
						} else {
							targetX = posX;
						}
					} else {
						// This reduces to the target's path x minus 5.
						targetX = posX - (posX - Board.pathPos[targetSlot][0]) - 5;
					}
					moveStage = 3;
				}
				break;
			case 3:
				moveStage = 0;
				facing = 0;
				currentSlot = targetSlot;
				activateSlot();
				break;
			}
		}
		if (moveStage != 0) {
			// Example: stepSize 16 and delta 50 move 8 pixels. x is resolved before y, and each
			// axis snaps to its target instead of overshooting.
			stepDistance = stepSize * delta / 100;
			if (posX < targetX) {
				facing = 2;
				posX += stepDistance;
				if (posX > targetX) {
					posX = targetX;
				}
			} else {
				if (posX > targetX) {
					facing = 1;
					posX -= stepDistance;
					if (posX <= targetX) {
						posX = targetX;
					}
				} else {
					if (posY < targetY) {
						facing = 4;
						posY += stepDistance;
						if (posY > targetY) {
							posY = targetY;
						}
					} else {
						if (posY > targetY) {
							facing = 3;
							posY -= stepDistance;
							if (posY < targetY) {
								posY = targetY;
							}
						}
					}
				}
			}
			if (moveStage == 0) {
				facing = 0;
			}
		}
		// A new animation starts only on a change of facing: idle 3, down 1, up 2, and horizontal
		// 0, flipped with 2 when facing left.
		if (lastFacing != facing) {
			animSequence = 1;
			animFlip = 0;
			animLoop = true;
			switch (facing) {
			case 0:
				animSequence = 3;
				break;
			case 1:
				animSequence = 0;
				animFlip = 2;
				break;
			case 2:
				animSequence = 0;
				break;
			case 3:
				animSequence = 2;
				break;
			case 4:
				animSequence = 1;
				break;
			}
			view.play(animSequence, animLoop, animFlip);
		}
		// The sprite is drawn 5 pixels below the path point, and the carried item 14 pixels below
		// it in paint.
		view.setOffset(posX, posY + 5);
		view.advanceBy(delta);
	}

	// Drops the carried item at slot 10, or picks up a ready item from the current slot or its partner.
	private void activateSlot() {
		if (Board.stations[currentSlot] == null || Board.stations[currentSlot].kind == -1) {
			return;
		}
		// A drop needs a positive count and an empty slot 10; otherwise the item stays held. A
		// successful drop collects it and increments servedCount.
		if (currentSlot == 10 && hasItem()) {
			if (item.getCount() > 0 && !Board.stations[currentSlot].hasItem()) {
				Board.stations[currentSlot].setItem(getItem());
				item = null;
				Board.stations[currentSlot].collect();
				GameCore.servedCount++;
				GameCore.showTutorial(32);
			}
			return;
		}
		// Picks up only from an inactive holder whose item reports peekStop 7; the unit in the slot
		// is tried before its partner.
		if (Board.stations[currentSlot].hasItem() && !Board.stations[currentSlot].active && Board.stations[currentSlot].getItem().peekStop() == 7) {
			setItem(Board.stations[currentSlot].getItem());
			Board.stations[currentSlot].removeItem();
		} else if (Board.stations[currentSlot].isEvolved() && Board.stations[currentSlot].partner.hasItem() && !Board.stations[currentSlot].partner.active && Board.stations[currentSlot].partner.getItem().peekStop() == 7) {
			setItem(Board.stations[currentSlot].partner.getItem());
			Board.stations[currentSlot].partner.removeItem();
		}
	}

	public final void paint(Graphics graphics) {
		view.draw(graphics);
		if (item != null) {
			item.drawAtFlagged(graphics, posX, posY + 14, false);
		}
	}
}
