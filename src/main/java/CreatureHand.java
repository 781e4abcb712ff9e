/*
 * Runs the player-side holders on top of Creature, with setKind choosing one of two roles. For
 * kind 6 the static queue and selectedIndex are shared by setItem, removeItem, getItem, drawSelf
 * and tick, so every instance sees the same waiting items. Kind 7 defers to Creature for taking an
 * item and for lookups. Its update counts down a static checkout timer and hands the item to Board
 * when it expires. initQueue must run before any kind-6 call or clearQueue, since queue is null
 * until then.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * The player's hand. Kind 6 uses a static queue of up to five items shared by every instance, and
 * kind 7 holds a single item that it lets go on a timer.
 */
public final class CreatureHand extends Creature {
    /**
     * Holds Unit objects. The limit of five comes from setItem, not from the Vector.
     */
    public static Vector queue;
    /**
     * Index into queue used by getItem and removeItem. Every removal resets it to 0.
     */
    private static int selectedIndex = 0;
    private static int checkoutTimer = 2000;
    private int drawX;
	private int drawY;
    private boolean hovered;

    /**
     * Only replaces kind and leaves slot, stage and the partner untouched.
     */
    public final void setKind(final int kind) {
        super.kind = kind;
    }

    public static void initQueue() {
        CreatureHand.queue = new Vector(5);
    }

    /**
     * A kind-6 hand appends the item while the queue holds fewer than five and returns false when
     * full. Otherwise Creature.setItem runs, item types 4 and 5 double the resulting score when
     * accepted, and a full item adds 10. For example, a score of 30 on a full type-4 item ends at
     * 70.
     */
    public final boolean setItem(final Unit item) {
        if (super.kind == 6) {
            if (CreatureHand.queue.size() < 5) {
                CreatureHand.queue.addElement(item);
                item.attach(this);
                return true;
            }
            return false;
        }
        else {
            final boolean accepted = super.setItem(item);
            if (accepted && (item.type == 4 || item.type == 5)) {
                super.score <<= 1;
            }
            if (item.getCount() == Unit.maxCount) {
                super.score += 10;
            }
            return accepted;
        }
    }

    public static void selectNext(final int direction) {
        moveSelection(direction, false);
    }

    /**
     * A direction of 0 moves the selection back, but only when there are two or more items.
     * Any other value moves it forward. With wrap true the selection wraps around, and otherwise it
     * stops at the ends.
     */
    public static void moveSelection(final int direction, final boolean wrap) {
        // With three items and index 2, a forward move gives 3, which clamps to 2 without wrap and
        // goes to 0 with wrap. With a single item, direction 0 still moves forward.
        if (CreatureHand.queue.size() > 1 && direction == 0) {
            --CreatureHand.selectedIndex;
        }
        else {
            ++CreatureHand.selectedIndex;
        }
        if (CreatureHand.selectedIndex >= CreatureHand.queue.size()) {
            if (wrap) {
                CreatureHand.selectedIndex = 0;
            }
            else {
                CreatureHand.selectedIndex = CreatureHand.queue.size() - 1;
            }
        }
        if (CreatureHand.selectedIndex < 0) {
            if (wrap) {
                CreatureHand.selectedIndex = CreatureHand.queue.size() - 1;
            }
            else {
                CreatureHand.selectedIndex = 0;
            }
        }
    }

    /**
     * Always removes the currently selected entry.
     */
    public final boolean removeItem() {
        return this.removeAt(CreatureHand.selectedIndex);
    }

    /**
     * For kind 6, Vector.elementAt throws when index is outside the queue. A removed item is
     * detached before it leaves the queue.
     */
    private boolean removeAt(final int index) {
        if (super.kind == 6) {
            if (CreatureHand.queue.elementAt(index) == null) {
                return false;
            }
            ((Unit)CreatureHand.queue.elementAt(index)).detach();
            CreatureHand.queue.removeElementAt(index);
            CreatureHand.selectedIndex = 0;
            return true;
        }
        else {
            if (super.item == null) {
                return false;
            }
            return super.removeItem();
        }
    }

    public final boolean hasItem() {
        if (super.kind == 6) {
            return CreatureHand.queue.size() != 0;
        }
        return super.hasItem();
    }

    /**
     * For kind 6, returns the selected queue entry rather than the inherited item field.
     */
    public final Unit getItem() {
        if (super.kind == 6) {
            if (CreatureHand.queue.elementAt(CreatureHand.selectedIndex) != null) {
                return (Unit) CreatureHand.queue.elementAt(CreatureHand.selectedIndex);
            }
            return null;
        }
        else {
            return super.item;
        }
    }

    /**
     * While the queue has focus, target slot 0 is chosen, and the staff holds an item with the
     * cursor at rest, four mirrored and rotated copies of one corner sprite frame the cursor at
     * the held item's size. The same case suppresses the highlight on the selected queue entry.
     */
    public final void drawSelf(final Graphics graphics, final int x, final int y) {
        if (super.kind == 6) {
            this.hovered = true;
            if (GameCore.queueFocus == 1 && CursorController.targetSlot == 0) {
			
             if (GameCore.staff.hasItem() && CursorController.moveState == 0) {
                    this.hovered = false;
					this.drawX = CursorController.cursorX;
					this.drawY = CursorController.cursorY;
				
                    GameCore.cornerSprite.drawAnchored(graphics, this.drawX - GameCore.staff.getItem().offsetX / 2, this.drawY - Unit.heights[GameCore.staff.getItem().type], Graphics.HCENTER | Graphics.VCENTER);
                    GameCore.cornerSprite.drawFrame(graphics, this.drawX + GameCore.staff.getItem().offsetX / 2, this.drawY - Unit.heights[GameCore.staff.getItem().type], Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR);
                    GameCore.cornerSprite.drawFrame(graphics, this.drawX - GameCore.staff.getItem().offsetX / 2, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR_ROT180);
                    GameCore.cornerSprite.drawFrame(graphics, this.drawX + GameCore.staff.getItem().offsetX / 2, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_ROT180);
                }
            }
			
            // Right-aligns the queue in steps of 26 pixels. With two items, drawing starts at 91
            // and then 117. The loop walks from the last index down, so the highest index is drawn
            // leftmost.
            this.drawX = (5 - CreatureHand.queue.size()) * 26 + 13;
            this.drawY = Board.slotPos[0][1];
            for (int i = CreatureHand.queue.size() - 1; i >= 0; --i) {
                if (CreatureHand.queue.elementAt(i) != null) {
                    ((Unit)CreatureHand.queue.elementAt(i)).drawAt(graphics, this.drawX, this.drawY);
                    if (this.hovered && GameCore.queueFocus == 1 && i == CreatureHand.selectedIndex) {
                        GameCore.cornerSprite.drawAnchored(graphics, this.drawX - ((Unit)CreatureHand.queue.elementAt(i)).offsetX / 2, this.drawY - Unit.heights[((Unit)CreatureHand.queue.elementAt(i)).type], Graphics.HCENTER | Graphics.VCENTER);
                        GameCore.cornerSprite.drawFrame(graphics, this.drawX + ((Unit)CreatureHand.queue.elementAt(i)).offsetX / 2, this.drawY - Unit.heights[((Unit)CreatureHand.queue.elementAt(i)).type], Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR);
                        GameCore.cornerSprite.drawFrame(graphics, this.drawX - ((Unit)CreatureHand.queue.elementAt(i)).offsetX / 2, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR_ROT180);
                        GameCore.cornerSprite.drawFrame(graphics, this.drawX + ((Unit)CreatureHand.queue.elementAt(i)).offsetX / 2, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_ROT180);
                    }
                    this.drawX += 26;
                }
            }
            // An empty queue gets a fixed bracket at x 122 when activeIndex is 0.
            this.drawX = 122;
            if (CreatureHand.queue.size() == 0 && GameCore.activeIndex == 0 && this.hovered) {
                GameCore.cornerSprite.drawAnchored(graphics, this.drawX - 3, this.drawY - 13, Graphics.HCENTER | Graphics.VCENTER);
                GameCore.cornerSprite.drawFrame(graphics, this.drawX + 8, this.drawY - 13, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR);
                GameCore.cornerSprite.drawFrame(graphics, this.drawX - 3, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_MIRROR_ROT180);
                GameCore.cornerSprite.drawFrame(graphics, this.drawX + 8, this.drawY, Graphics.HCENTER | Graphics.VCENTER, Sprite.TRANS_ROT180);
            }
        }
        else if (this.hasItem()) {
            super.item.drawAt(graphics, Board.slotPos[10][0], Board.slotPos[10][1]);
        }
    }

    /**
     * Replaces Creature.update entirely, so a hand has no cooldown, no sprite advance and no
     * jukebox charge, only checkout and popup ticking.
     */
    final void update(final int delta) {
        if (super.kind == 7 && this.hasItem()) {
            // The timer is static, so every kind-7 hand shares one 2000 ms checkout interval.
            CreatureHand.checkoutTimer -= delta;
            if (CreatureHand.checkoutTimer <= 0) {
				Board.releasePet(super.item);
                this.removeAt(CreatureHand.selectedIndex);
                CreatureHand.checkoutTimer = 2000;
            }
        }
        this.tickPopup(delta);
    }

    /**
     * A queued item whose count has fallen to 0 or below is first marked done. On a later tick, if
     * it is still at 0 or below, it is released to Board, removed and counted as lost. The --i
     * re-checks the same index after removal shifts the entries down.
     */
    public final void tick(final int delta) {
        if (super.kind == 6) {
            for (int i = 0; i < CreatureHand.queue.size(); ++i) {
                if (CreatureHand.queue.elementAt(i) != null) {
                    if (((Unit)CreatureHand.queue.elementAt(i)).getCount() <= 0) {
                        if (((Unit)CreatureHand.queue.elementAt(i)).isDone()) {
							Board.releasePet((Unit)CreatureHand.queue.elementAt(i));
							this.removeAt(i);
                            GameCore.countLostPet();
                            --i;
                            continue;
                        }
                        else {
                            ((Unit)CreatureHand.queue.elementAt(i)).markDone();
                        }
                    }
                    ((Unit)CreatureHand.queue.elementAt(i)).tick(delta);
                }
            }
        }
        else {
            super.tick(delta);
        }
    }

    /**
     * Only kind 7 can be found as a destination. Kind 6 is never returned.
     */
    public final ItemHolder getNeighbor(final int category) {
        if (super.kind == 7) {
            return super.getNeighbor(category);
        }
        return null;
    }

    /**
     * Kind 7 is always offered. Kind 6 is offered only while the queue is non-empty.
     */
    public final ItemHolder getAvailableSlot() {
        if (super.kind == 7) {
            return this;
        }
        if (CreatureHand.queue != null && CreatureHand.queue.size() > 0) {
            return this;
        }
        return null;
    }

    /**
     * A kind-7 hand holding a full item also paints a board message next to the normal popup.
     */
    public final void drawScorePopup(final Graphics graphics, final int x, final int y) {
        if (super.kind == 7 && this.showScore && super.item != null && super.item.getCount() == Unit.maxCount) {
            Board.paintMessage(graphics, GameCore.loadString(570360339));
        }
        super.drawScorePopup(graphics, x, y);
    }

    /**
     * Empties the queue without detaching the entries, and leaves selectedIndex unchanged.
     */
    public static void clearQueue() {
        CreatureHand.queue.removeAllElements();
    }
}
