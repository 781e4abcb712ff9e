/*
 * Moves a cursor between numbered board slots and resolves clicks on them, carrying a Unit through
 * the inherited ItemHolder. pushKey queues slot indices. While the cursor is idle (moveState 0),
 * each update pops one, plans waypoints from Board.pathPos, steps toward each at the level's speed
 * and calls performAction on arrival. Cursor position, trip state, speed and the queue are static.
 * init must run before update, draw or pushKey, because it creates the queue and animator and
 * places the cursor on slot 1.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorController extends ItemHolder {
    /**
     * Heading: 0 idle, 1 toward smaller x, 2 toward larger x, 3 toward smaller y, 4 toward larger
     * y.
     */
    private static int moveDirection;
    private static SpriteAnimator animator;
    private static int mode = -1;
    private static int[] keyQueue;
    /**
     * Pixels moved per 100 ticks of update.
     */
    private static int speed;
    private static int level;
    /**
     * Count of consecutive drops onto ready creatures whose lastCategory matched the carried item;
     * a mismatch resets it to 0.
     */
    private int streak;

    public static int targetSlot = 2;
    public static int cursorX = Board.pathPos[targetSlot][0];
    public static int cursorY = Board.pathPos[targetSlot][1];
    private static int targetX;
    private static int targetY;
    private static int pressedKey = -1;
    /**
     * Slot the route is measured against: the destination, or 8 for trips to slot 0 so that
     * lastKey + 1 names column 9.
     */
    private int lastKey = -1;
    /**
     * Trip stage: 0 idle and taking keys, 1 first waypoint, 2 horizontal or vertical legs, 3 at
     * the destination's coordinates, 4 settling onto the slot before going idle.
     */
    public static int moveState = 0;
    private int previousDirection = 0;
    private int step = 0;
    /**
     * Marks that a click took effect; performAction clears the key queue when this is still false,
     * then resets it.
     */
    private static boolean actionDone;
    private int animSequence = 0;
    private int animFlip = 0;
    private boolean animLoop = false;

    public static void init() {
        if (GameCore.staffChoice == 0) {
            mode = 0;
        } else {
            mode = 1;
        }

        if (keyQueue == null) {
            keyQueue = GameCore.makeBuffer(20);
        } else {
            GameCore.clearBuffer(keyQueue);
        }

        animator = GameCore.getStaffAnimator(mode);

        targetSlot = 1;

        // init cursor pos
        cursorX = Board.pathPos[targetSlot][0];
        cursorY = Board.pathPos[targetSlot][1];

        // Base speed scales 12 by screen width over 176: a 240-wide screen gives 240*100/176 =
        // 136, then 12*136/100 = 16.
        if (level == 0) {
            speed = (12 * (GameCore.screenWidth * 100 / 176)) / 100;
        } else {
            // Each level adds half the base speed: level 1 gives 12*3*136/100/2 = 24 on a
            // 240-wide screen.
            speed = (12 * (2 + level) * (GameCore.screenWidth * 100 / 176)) / 100 / 2;
        }
    }

    public static void startAnimation() {
        animator.play(3, false, 0);
    }

    /**
     * Level 2 on a 240-wide screen: 12*4*136/100 = 65, halved to 32.
     */
    public static void increaseLevel() {
        level++;
        // apply the level's speed
        speed = (12 * (2 + level) * (GameCore.screenWidth * 100 / 176)) / 100 / 2;
    }

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int newLevel) {
        // Negative values are ignored, leaving both level and speed unchanged.
        if (newLevel >= 0) {
            level = newLevel;

            // Level 0 takes the base formula, which gives the same value the level formula would:
            // 16 for both on a 240-wide screen.
            if (newLevel > 0) {
                // apply the level's speed
                speed = (12 * (2 + level) * (GameCore.screenWidth * 100 / 176)) / 100 / 2;
            } else {
                speed = (12 * (GameCore.screenWidth * 100 / 176)) / 100;
            }
        }
    }

    public static void resetLevel() {
        level = 0;
        speed = (12 * (GameCore.screenWidth * 100 / 176)) / 100;
    }

    public final void update(int ticks) {
        previousDirection = moveDirection;

        // calculate move target
        if ((moveState == 0) &&
                !GameCore.isEmpty(keyQueue) &&
                (GameCore.sizeOf(keyQueue) != 0)) {

            // The key is consumed even when it names no station, so such a click is dropped.
            pressedKey = GameCore.peekFirst(keyQueue);
            GameCore.popFirst(keyQueue);

            if (Board.stations[pressedKey] == null) {
                return;
            }

            // clicked at same place
            if (pressedKey == targetSlot) {
                // Marked done before the call, so a click on the current slot never clears the
                // queued keys.
                actionDone = true;
                performAction();
                return;
            }

            moveState = 1;
            lastKey = pressedKey;

            // clicked at start pos
            if (pressedKey == 0) {
                // go to edge
                lastKey = 8;
                targetX = Board.pathPos[lastKey + 1][0];
                targetY = Board.pathPos[lastKey + 1][1];
            } else if (targetSlot == 0) { // at start pos
                targetX = Board.pathPos[9][0];
                targetY = cursorY;
            } else {
                // A destination to the right in another column first sends the cursor right, to
                // the next slot's x at its own height. Otherwise the first waypoint is its own
                // slot, where it normally already stands, so the arrival check below runs in this
                // same call.
                if ((Board.pathPos[lastKey][0] > cursorX) &&
                        !Board.inSameColumn(lastKey, targetSlot)) {
                    // go to cur pos
                    targetX = Board.pathPos[targetSlot + 1][0];
                    targetY = cursorY;
                } else {
                    targetX = Board.pathPos[targetSlot][0];
                    targetY = Board.pathPos[targetSlot][1];
                }

            }
        }

        // current waypoint reached
        if ((cursorX == targetX) && (cursorY == targetY)) {
            switch (moveState) {
            case 1:
                if (Board.pathPos[pressedKey][0] != cursorX) {
                    // move horizontal
                    if ((Board.pathPos[lastKey][0] <= cursorX) &&
                            (!Board.inSameColumn(lastKey, targetSlot) ||
                                    (pressedKey == 0))) {
                        // from next slot
                        targetX = Board.pathPos[lastKey + 1][0];
                    } else {
                        // from current slot
                        targetX = Board.pathPos[lastKey][0];
                    }

                    targetY = cursorY;
                    moveState = 2;
                } else {
                    if (Board.pathPos[pressedKey][1] != cursorY) {
                        // move vertical
                        targetX = cursorX;
                        targetY = Board.pathPos[lastKey][1];
                        moveState = 2;
                    } else {
                        moveState = 3;
                    }
                }
                break;
            case 2:
                if (Board.pathPos[pressedKey][1] != cursorY) {
                    // move vertical
                    targetX = cursorX;
                    targetY = Board.pathPos[pressedKey][1];
                    moveState = 2;
                } else {
                    moveState = 3;
                }
                break;
            case 3:
                // Arrival commits the slot and runs the action now. The target becomes the slot's
                // exact position, and stage 4 ends the trip once the cursor is there.
                moveState = 4;
                targetSlot = pressedKey;
                targetX = Board.pathPos[targetSlot][0];
                targetY = Board.pathPos[targetSlot][1];
                performAction();
                break;
            case 4:
                moveState = 0;
                // moveTo default animation
                moveDirection = 0;
            }
        }

        if (moveState != 0) {
            // calculate move to
            step = (speed * ticks) / 100;

            // One axis moves per call, x before y, and each move is clamped so the cursor lands
            // exactly on the waypoint, as the equality check above requires.
            if (cursorX < targetX) {
                moveDirection = 2;
                cursorX += step;

                if (cursorX > targetX) {
                    cursorX = targetX;
                }
            } else if (cursorX > targetX) {
                moveDirection = 1;
                cursorX -= step;

                if (cursorX <= targetX) {
                    cursorX = targetX;
                }
            } else if (cursorY < targetY) {
                moveDirection = 4;
                cursorY += step;

                if (cursorY > targetY) {
                    cursorY = targetY;
                }
            } else if (cursorY > targetY) {
                moveDirection = 3;
                cursorY -= step;

                if (cursorY < targetY) {
                    cursorY = targetY;
                }
            }

            if (moveState == 0) {
                moveDirection = 0;
            }
        }

        // moveTo animation
        if (previousDirection != moveDirection) {
            animSequence = 1;
            animFlip = 0;
            animLoop = true;

            switch (moveDirection) {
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

            animator.play(animSequence, animLoop, animFlip);
        }

        // The animator is placed 5 pixels below the cursor point and keeps advancing while idle.
        animator.setOffset(cursorX, cursorY + 5);
        animator.advanceBy(ticks);
    }

    /**
     * Resolves a click on targetSlot. Kind 5 plays the jukebox; with an item held, the item is
     * swapped into a free slot or handed to a neighbor; with empty hands, an item is picked up. Any
     * click that does nothing clears the pending key queue.
     */
    private void performAction() {
        ItemHolder holder = null;
        Unit taken;
        Unit carried;

        if ((Board.stations[targetSlot] != null) && (Board.stations[targetSlot].kind != -1)) {
            if (Board.stations[targetSlot].kind == 5) {
                Board.playJukebox();
                actionDone = true;
            } else if (hasItem()) {
                // A drop needs a positive item count and a station kind other than 6; otherwise
                // nothing happens and the queue is cleared.
                if (super.item.getCount() > 0 && Board.stations[targetSlot].kind != 6) {
                    if ((Board.stations[targetSlot].getAvailableSlot() != null) &&
                            Board.stations[targetSlot].canAccept(getItem().getCategory())) {
                        holder = Board.stations[targetSlot].findSlotFor(super.item.getCategory());

                        // Matching drops in a row on ready creatures raise streak to 1, then 2,
                        // and so on, each value passed to addBonus.
                        if (((Creature) holder).isReady()) {
                            if (((Creature) holder).lastCategory == super.item.getCategory()) {
                                streak++;
                            } else {
                                streak = 0;
                            }

                            if (streak > 0) {
                                ((Creature) holder).addBonus(streak);
                            }
                        }

                        // swap the items of the slot and the cursor
                        taken = holder.getItem();

                        if ((taken == null) || holder.removeItem()) {
                            carried = getItem();

                            if ((carried != null) && !removeItem()) {
                                if (taken != null) {
                                    holder.setItem(taken);
                                }
                            } else if ((taken != null) || (carried != null)) {
                                if (taken != null) {
                                    setItem(taken);
                                }

                                if (carried != null) {
                                    holder.setItem(carried);
                                }
                            }
                        }

                        actionDone = true;

                        if (((Creature) holder).isReady()) {
                            if (((Creature) holder).getCombo() > 1) {
                                ((Creature) holder).setMultiplier(((Creature) holder).getCombo());
                            }

                            ((Creature) holder).collect();
                            GameCore.showTutorial(256);
                        }
                    } else if (Board.stations[targetSlot].getNeighbor(super.item.getCategory()) != null) {
                        holder = Board.stations[targetSlot].getNeighbor(super.item.getCategory());
                        holder.setItem(getItem());
                        actionDone = true;
                        removeItem();

                        if (((Creature) holder).isReady()) {
                            if (((Creature) holder).getCombo() > 1) {
                                ((Creature) holder).setMultiplier(((Creature) holder).getCombo());
                            }

                            ((Creature) holder).collect();
                            GameCore.showTutorial(16);
                        }
                    }
                }
            } else if (Board.stations[targetSlot].getAvailableSlot() != null) {
                // Empty-handed, the cursor takes the item of the station's free slot, storing it
                // before the slot drops it.
                holder = Board.stations[targetSlot].getAvailableSlot();
                setItem(holder.getItem());
                holder.removeItem();
                actionDone = true;
                GameCore.showTutorial(8);
            } else if ((Board.stations[targetSlot].kind == 4) &&
                       Board.stations[targetSlot].hasItem()) {
                setItem(Board.stations[targetSlot].getItem());
                Board.stations[targetSlot].removeItem();
                actionDone = true;
            }
        }

        if (!actionDone) {
            GameCore.clearBuffer(keyQueue);
        }

        actionDone = false;
    }

    public static void pushKey(int value) {
        GameCore.pushLast(keyQueue, value);
    }

    /**
     * Clears the unit's special and active flags before holding it. In mode 0 an unfinished unit
     * also gains one count through advance, at most once between restarts of that unit.
     */
    public final boolean setItem(Unit pet) {
        pet.special = false;
        pet.active = false;

        if ((mode == 0) && !pet.isComplete() && !pet.isDone()) {
            pet.advance();
        }

        return super.setItem(pet);
    }

    /**
     * The carried item is drawn at cursor y + 14, 9 pixels below the animator's anchor.
     */
    public final void draw(Graphics g) {
        animator.draw(g);

        if (super.item != null) {
            super.item.drawAt(g, cursorX, cursorY + 14);
        }
    }

    public static void clearKeys() {
        GameCore.clearBuffer(keyQueue);
    }
}
