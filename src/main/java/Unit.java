/*
 * Models one unit: a type, a category derived from it, a count kept within 0 to maxCount that
 * falls by one whenever its tick interval runs out, a queue of marker stops, and a phase chosen
 * from the count. restart resets every field, loads the icon for the type and fills the stops at
 * random or from a preset. Holders then drive the unit through attach, activate, tick and the
 * drawing methods. Static helpers pick breeds from breedOrder in a window ending at turnCount and
 * map types to image ids. loadSprites must run before drawStops or drawCount, which use the static
 * sprites it loads.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

    /**
     * nextBreed draws from a window of this table ending at index turnCount; entries below 5 are
     * category 0, the rest category 1.
     */
    public static final int[] breedOrder = {3, 6, 5, 4, 9, 2, 8, 1, 0, 7};

    public static int turnCount = 1;

    public static int maxCount = 10;

    int type;
    private GameCore icon;
    private int category;
    /**
     * Ticks between count decrements; restart overwrites this default through setInterval.
     */
    private int interval = 10000;
    private int elapsed;
    private int count = 7;
    private int phase;

    private boolean counting;

    boolean finished = false;
    /**
     * Set by advance, so its extra count is granted once until the next restart.
     */
    private boolean bumped = false;
    public boolean enabled;

    /**
     * Read by both isDone and isComplete; only markDone sets it.
     */
    private boolean exhausted = false;
    private ItemHolder holder;
    private int drawX = 0;
    private int drawY = 0;
    private int labelX = 0;
    private int labelY = 0;
    public int offsetX;
    /**
     * Marker queue of capacity 5, peeked and popped from the front.
     */
    private int[] stops;

    private int pending;
    boolean special;
    boolean active;

    private static GameCore bathIcon;
    private static GameCore groomIcon;
    private static GameCore accessoryIcon;
    private static GameCore playIcon;
    private static GameCore starSprite;
    private static GameCore numberSprite;
    /**
     * Per-type height by which drawStops lifts the markers above the drawing point.
     */
    public static final int heights[] = {
        17,
        18,
        24,
        17,
        18,
        14,
        14,
        14,
        17,
        14,
    };

    /**
     * Loads each shared sprite only the first time; restart, by contrast, loads a fresh icon on
     * every call.
     */
    public static void loadSprites() {
        if (bathIcon == null) {
            bathIcon = new GameCore(GameCore.loadBytes(570819155));
        }

        if (groomIcon == null) {
            groomIcon = new GameCore(GameCore.loadBytes(570819148));
        }

        if (accessoryIcon == null) {
            accessoryIcon = new GameCore(GameCore.loadBytes(570819103));
        }

        if (playIcon == null) {
            playIcon = new GameCore(GameCore.loadBytes(570819045));
        }

        if (starSprite == null) {
            starSprite = new GameCore(GameCore.loadBytes(570819046));
        }

        if (numberSprite == null) {
            numberSprite = new GameCore(GameCore.loadBytes(570819051));
        }
    }

    public final void start(int type, ItemHolder holder) {
        restart(type, holder, -1);
    }

    /**
     * A negative stopSet rolls random stops, 0 to 6 picks a preset below, and any other value
     * leaves the stop queue empty.
     */
    public final void restart(int type, ItemHolder holder, int stopSet) {
        this.holder = null;
        phase = 0;
        count = 7;
        interval = 10000;
        elapsed = 0;
        finished = false;
        special = false;
        active = false;
        pending = 0;
        counting = false;
        icon = null;
        bumped = false;
        exhausted = false;
        enabled = true;

        this.type = type;

        // create icon
        int resourceId = 570819067;

        switch (this.type) {
        case 3:
            resourceId = 570819143;
            break;
        case 4:
            resourceId = 570819096;
            break;
        case 5:
            resourceId = 570819068;
            break;
        case 6:
            resourceId = 570819067;
            break;
        case 9:
            resourceId = 570819050;
            break;
        }

        icon = new GameCore(GameCore.loadBytes(resourceId));

        // Types 0 to 4 form category 0, the same split as categoryOf; the category also picks
        // offsetX below.
        if ((type == 0) || (type == 1) ||
                (type == 2) ||
                (type == 3) ||
                (type == 4)) {
            category = 0;
        } else {
            category = 1;
        }

        this.holder = holder;

        if (stops == null) {
            stops = GameCore.makeBuffer(5);
        } else {
            GameCore.clearBuffer(stops);
        }

        if (stopSet < 0) {
            // random markers, at least one
            boolean added = false;

            // Markers are pushed in order 0, 1, 2, so peekStop yields the lowest rolled one first.
            if (rollChance()) {
                addStop(0);
                added = true;
            }

            if (rollChance()) {
                addStop(1);
                added = true;
            }

            if (rollChance()) {
                addStop(2);
                added = true;
            }

            if (!added) {
                addStop(2);
            }
        } else {
            // Presets 0 to 2 hold one marker, 3 to 5 hold two, and 6 holds all three; rollValue's
            // shift by 3 follows this numbering.
            switch (stopSet) {
            case 0:
                addStop(0);
                break;
            case 1:
                addStop(1);
                break;
            case 2:
                addStop(2);
                break;
            case 3:
                addStop(0);
                addStop(1);
                break;
            case 4:
                addStop(0);
                addStop(2);
                break;
            case 5:
                addStop(1);
                addStop(2);
                break;
            case 6:
                addStop(0);
                addStop(1);
                addStop(2);
                break;
            }
        }

        switch (category) {
        case 0:
            offsetX = 11;
            break;
        case 1:
            offsetX = 7;
            break;
        }

        setInterval(1);
    }

    private static boolean rollChance() {
        if (GameCore.randomBetween(0, 1) > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws from a window of at most the last 5 positions up to turnCount. If the result has the
     * wrong category for the one asked for, a neighboring entry is used: the previous entry when at
     * the top of the range or at an odd index, otherwise the next one.
     */
    public static int nextBreed(int category) {
        int index = 0;

        index = turnCount - 5;

        if (index < 0) {
            index = 0;
        }

        int roll = GameCore.randomBetween(index, turnCount);
        int breed = breedOrder[roll];

        // Example: turnCount 7 allows rolls 2 to 7. Asking for category 0 and rolling 4 gives
        // breed 9, which is category 1; since 4 is even and below 7, breedOrder[5] = 2 is
        // returned. The substitute is not checked again.
        if (((category == 0) && (categoryOf(breed) == 1)) ||
                ((category == 1) && (categoryOf(breed) == 0))) {
            if (roll == turnCount) {
                breed = breedOrder[roll - 1];
            } else if ((roll % 2) > 0) {
                breed = breedOrder[roll - 1];
            } else {
                breed = breedOrder[roll + 1];
            }
        }

        return breed;
    }

    public static int rollValue(int stopCount) {
        int value = GameCore.randomBetween(0, 2);

        // Any other stop count, including 3, leaves the roll unshifted.
        if (stopCount == 2) {
            // Two stops shift the result up by 3, past the one-stop sets.
            value += 3;
        }

        return value;
    }

    /**
     * Moving to a holder restarts the countdown toward the next decrement but keeps count.
     */
    public final void attach(ItemHolder holder) {
        this.holder = holder;
        elapsed = 0;
    }

    public final void detach() {
        holder = null;
        elapsed = 0;
    }

    public final ItemHolder getHolder() {
        return holder;
    }

    final void addStop(int value) {
        GameCore.pushLast(stops, value);
    }

    /**
     * Returns the top marker without removing it, or -1 when there are none; popStop does the
     * removal.
     */
    final int peekStop() {
        if (GameCore.isEmpty(stops)) {
            return -1;
        }

        return GameCore.peekFirst(stops);
    }

    public final void popStop() {
        GameCore.popFirst(stops);
    }

    /**
     * special holds only under a holder of kind 4; an active unit that is not special has its
     * countdown frozen by tick.
     */
    public final void activate() {
        active = true;
        special = ((Creature) holder).kind == 4;

        // holders of kind 3 keep their phase
        boolean setPhase = true;

        if ((holder != null) &&
                (holder instanceof Creature) &&
                (((Creature) holder).kind == 3)) {
            setPhase = false;
        }

        if (setPhase) {
            setPhase(1);
        }
    }

    public final void deactivate() {
        active = false;
        pending = -1;
    }

    public final int getCount() {
        return count;
    }

    /**
     * Clamped to 0..maxCount. Any decrease shows tutorial 64.
     */
    public final void setCount(int value) {
        if (value > maxCount) {
            value = maxCount;
        }

        if (value < 0) {
            value = 0;
        }

        // Example: from count 3, setCount(-2) stores 0 and, being lower, shows the tutorial;
        // setCount(12) stores 10 silently.
        if ((count >= value) && (count > value)) {
            GameCore.showTutorial(64);
        }

        count = value;
    }

    public final void addCount(int amount) {
        setCount(count + amount);
    }

    /**
     * Non-positive seconds count as 1; multiplying before the division by 50 keeps the integer
     * result from losing precision early.
     */
    public final void setInterval(int seconds) {
        if (seconds <= 0) {
            seconds = 1;
        }

        interval = GameCore.maxPoints * GameCore.hfValues[type] * seconds / 50;
    }

    private void setPhase(int value) {
        if (phase == value) {
            return;
        }

        phase = value;
    }

    /**
     * While the unit is active and not special, the countdown is held at 0. Otherwise elapsed
     * gathers ticks, and once it is above interval, count falls by one and elapsed restarts at 0,
     * dropping the excess. Example: interval 1000, elapsed 990 and 20 ticks give 1010, so count
     * falls by 1. One call decrements at most once.
     */
    public final void tick(int ticks) {
        counting = true;

        if (active && !special) {
            elapsed = 0;
            counting = false;
        }

        if (counting) {
            elapsed += ticks;

            if (elapsed > interval) {
                setCount(count - 1);
                elapsed = 0;
            }
        }

        if (active && !special) {
            if (pending == 3) {
                finished = true;
            }
        }

        // Phase follows count while the unit is held and not in active non-special use: 6 or more
        // gives 2, 5 gives 0, 3 or 4 gives 1, and 2 or less gives 3.
        if ((holder != null) && (special || !active)) {
            if (count >= 6) {
                setPhase(2);
            } else if (count <= 2) {
                setPhase(3);
            } else if (count <= 4) {
                setPhase(1);
            } else {
                setPhase(0);
            }
        }
    }

    public final int getCategory() {
        return category;
    }

    public final void drawAt(Graphics g, int x, int y) {
        drawAtFlagged(g, x, y, true);
    }

    /**
     * Markers and the count label are skipped under Board.stations[10]; the icon is drawn
     * bottom-centred on (x, y).
     */
    public final void drawAtFlagged(Graphics g, int x, int y, boolean stars) {
        if (holder != Board.stations[10]) {
            drawStops(g, x, y, stars);
        }

        icon.drawAnchored(g, x, y, Graphics.HCENTER | Graphics.BOTTOM);

        if (holder != Board.stations[10]) {
            drawCount(g, x, y);
        }
    }

    /**
     * Markers rise above y by the type's height plus half a bath icon, using type 5's height for
     * an active non-special unit. They sit half an icon width apart, drawn from the last index at
     * the right to index 0 at the left. With a 16-pixel icon and two markers, the last sits at x +
     * 8 - 4 = x + 4 and the first at x - 4.
     */
    public final void drawStops(Graphics g, int x, int y, boolean stars) {
        drawX = x;
        drawY = y - heights[type] - (bathIcon.getHeight() / 2);

        if (active && !special) {
            drawY = y - heights[5] - (bathIcon.getHeight() / 2);
        }

        if (stops != null && GameCore.sizeOf(stops) > 0) {
            if (GameCore.sizeOf(stops) > 1) {
                drawX += ((bathIcon.getWidth() / 2) * GameCore.sizeOf(stops)) / 2;

                if (GameCore.sizeOf(stops) % 2 == 0) {
                    drawX -= bathIcon.getWidth() / 4;
                }
            }

            for (int index = GameCore.sizeOf(stops) - 1; index >= 0;
                    index--) {
                int value = GameCore.peekAt(stops, index);

                if (value == 0) {
                    bathIcon.drawAnchored(g, drawX, drawY,
                        Graphics.HCENTER | Graphics.VCENTER);
                } else if (value == 1) {
                    groomIcon.drawAnchored(g, drawX, drawY,
                        Graphics.HCENTER | Graphics.VCENTER);
                } else if (value == 2) {
                    accessoryIcon.drawAnchored(g, drawX, drawY,
                        Graphics.HCENTER | Graphics.VCENTER);
                } else if (value == 3) {
                    playIcon.drawAnchored(g, drawX, drawY,
                        Graphics.HCENTER | Graphics.VCENTER);
                }

                // Value 7 adds a star only when stars is true, which drawAt always passes.
                if ((value == 7) && stars) {
                    starSprite.drawAnchored(g, drawX, drawY,
                        Graphics.HCENTER | Graphics.VCENTER);
                }

                drawX -= bathIcon.getWidth() / 2;
            }
        }
    }

    /**
     * The label sits right of x by half of offsetX plus half the number sprite's width, with the
     * count text centred 1 pixel above the sprite's middle.
     */
    public final void drawCount(Graphics g, int x, int y) {
        labelX = x + (offsetX / 2) + (numberSprite.getWidth() / 2);
        labelY = y;

        numberSprite.drawAnchored(g, labelX, labelY, Graphics.HCENTER |
            Graphics.BOTTOM);
        GameCore.numberFont.drawString(g, "" + count, labelX,
            labelY - (numberSprite.getHeight() / 2) - 1,
            Graphics.HCENTER | Graphics.VCENTER);
    }

    public final boolean isDone() {
        return exhausted;
    }

    public final boolean isComplete() {
        return exhausted;
    }

    public final void markDone() {
        exhausted = true;
    }

    /**
     * Grants one count at most once between restarts, still clamped to maxCount by setCount.
     */
    public final void advance() {
        if (!bumped) {
            addCount(1);
            bumped = true;
        }
    }

    private static int categoryOf(int value) {
        if (value < 5) {
            return 0;
        }

        return 1;
    }

    /**
     * Types 3, 5 and 6 share the default id with any type not listed.
     */
    public static int resourceFor(int type) {
        int imageId = 570360212;

        switch (type) {
        case 0:
            imageId = 570360218;
            break;
        case 1:
            imageId = 570360217;
            break;
        case 2:
            imageId = 570360215;
            break;
        case 3:
            imageId = 570360212;
            break;
        case 4:
            imageId = 570360213;
            break;
        case 5:
            imageId = 570360212;
            break;
        case 6:
            imageId = 570360212;
            break;
        case 7:
            imageId = 570360219;
            break;
        case 8:
            imageId = 570360216;
            break;
        case 9:
            imageId = 570360214;
            break;
        }

        return imageId;
    }
}
