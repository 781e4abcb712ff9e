/*
 * Plays timed frame sequences described by GameCore tables and draws the current frame's layered
 * sprites at an offset, with optional mirroring. play loads the per-frame durations of a sequence
 * in the current group and restarts at frame 0. advanceBy moves a time position across cumulative
 * frame boundaries, wrapping or stopping at the end, and draw renders the frame that position
 * reached. setGroup must come before play, since play and draw both index the tables by group.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteAnimator {
    private int group = 0;
    private int sequence;

    private int flip;
    private int offsetX;
    private int offsetY;

    private int[] durations;

    private boolean loop;

    /**
     * +1 plays forward, -1 backward; resetToEdge treats any value other than 1 as backward.
     */
    private int direction;

    private int position;

    private int startPosition;
    private int endPosition;
    private int frameCount;

    private int frame;

    private int totalDuration;

    private static Graphics activeGraphics;

    private static short[][] spriteBuffer = new short[1][3];

    public SpriteAnimator() {
        this(0, 0);
    }

    private SpriteAnimator(int resourceId, int paletteIndex) {
    }

    public final void setGroup(int group) {
        this.group = group;
    }

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void play(int sequence, boolean loop, int flip) {
        this.sequence = sequence;
        durations = GameCore.sequenceTimes[group][this.sequence];
        frameCount = durations.length;
        totalDuration = 0;

        for (int i = 0; i < frameCount; i++) {
            totalDuration += durations[i];
        }

        this.loop = loop;
        setDirection(1);
        this.flip = flip;
    }

    /**
     * Example with durations {100, 50}: advanceBy(120) passes 100 and moves to frame 1, which ends
     * at 150. advanceBy(40) then reaches 160: a looping sequence wraps to 10 in frame 0, while a
     * non-looping one stops at 150 and returns true. After stopping, calls return false without
     * moving.
     */
    public final boolean advanceBy(int delta) {
        boolean reached = ((!loop) &&
            (frame == ((direction > 0) ? (frameCount - 1) : 0)) &&
            (position == endPosition));

        if (!reached && (delta != 0)) {
            position += direction * delta;

            while (((direction > 0) && (position >= endPosition)) ||
                    ((direction < 0) && (position <= endPosition))) {
                if (frame == ((direction > 0) ? (frameCount - 1) : 0)) {
                    if (loop) {
                        position -= direction * totalDuration;
                        resetToEdge(direction);
                    } else {
                        position = (direction > 0) ? totalDuration : 0;
                        return true;
                    }
                } else {
                    frame += direction;
                    startPosition = endPosition;
                    endPosition += direction * durations[frame];
                }
            }
        }

        return false;
    }

    public final void draw(Graphics g) {
        activeGraphics = g;

        short frameId = GameCore.sequenceFrames[group][sequence][frame];

        // Layers run from the last index down to 0, so layer 0 is drawn on top.
        for (int pass = 0; pass >= 0; pass--) {
            for (int layer = GameCore.frameLayerCounts[group][frameId] - 1;
                    layer >= 0; layer--) {
                spriteBuffer[0][0] = GameCore.layerSlots[group][frameId][layer];
                spriteBuffer[0][1] = 0;
                spriteBuffer[0][2] = 0;

                for (int index = 0; index < spriteBuffer.length; index++) {
                    short spriteId = spriteBuffer[index][0];
                    int coords = GameCore.layerCoords[group][frameId][layer];

                    // coords packs a signed x in its high 16 bits and a signed y in its low 16
                    // bits.
                    int x = 0 + (coords >> 16) + spriteBuffer[index][1];
                    int y = 0 + (short) coords + spriteBuffer[index][2];

                    // packed width (high half) and height (low half)
                    int size = GameCore.getSlotSize(spriteId);
                    int width = size >>> 16;
                    int height = size & 0xffff;

                    // Mirroring about the offset also subtracts the size, so x 4 with width 10
                    // becomes -14 and the sprite covers -14 to -4 instead of 4 to 14.
                    if ((flip & 2) != 0) {
                        x = -(x + width);
                    }

                    if ((flip & 1) != 0) {
                        y = -(y + height);
                    }

                    if ((flip & 4) != 0) {
                        int swap = x;
                        x = y;
                        y = swap;
                    }

                    int drawX = x + offsetX;
                    int drawY = y + offsetY;

                    GameCore.getSlotSprite(spriteId, false)
                             .drawAt(activeGraphics, drawX, drawY,
                        GameCore.combineTransforms(flip, GameCore.getSlotFlags(spriteId)));
                }
            }
        }

        activeGraphics = null;
    }

    public final void step() {
        setDirection(direction);
    }

    public final void reverse() {
        setDirection( -1 * direction);

        int swap = startPosition;

        startPosition = endPosition;
        endPosition = swap;
        direction =  -direction;
    }

    /**
     * Restarts, then advances by the durations of the frames passed before target in the play
     * direction. Forward with durations {100, 50, 70}, seekTo(2) advances 150 and lands at the
     * start of frame 2.
     */
    public final void seekTo(int target) {
        setDirection(direction);

        int i = 0;
        int firstFrame = (direction > 0) ? 0 : (frameCount - 1);
        int skipped = 0;

        for (i = 0; i < (direction * (target - firstFrame)); i++) {
            skipped += durations[direction * (i - firstFrame)];
        }

        advanceBy(skipped);
    }

    public final int getFrame() {
        return frame;
    }

    public final int getTotalDuration() {
        return totalDuration;
    }

    private void setDirection(int dir) {
        resetToEdge(dir);

        position = startPosition;
        direction = dir;
    }

    /**
     * Backward play starts at totalDuration, with the last frame spanning down to totalDuration
     * minus its duration.
     */
    private void resetToEdge(int dir) {
        if (dir == 1) {
            frame = 0;
            startPosition = 0;
            endPosition = durations[0];
        } else {
            frame = frameCount - 1;
            startPosition = totalDuration;
            endPosition = totalDuration - durations[frameCount - 1];
        }
    }
}
