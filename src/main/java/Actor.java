import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tables are indexed as [sequence][step]. chainFrames[sequence][0] names the sequence that follows
 * the last step.
 */
public final class Actor extends Sprite {
    public int currentFrame;
    public int ticks;
    public short[][] framesOrder;
    public short[][] duration;
    public short[][] chainFrames;
    public short[][] transforms;
    public short[][] xOffset;
    public short[][] yOffset;
    public boolean suspended;
    public long lastTick;
    public int delay;
    public int currentDelay;
    public int anchor;
    public int paletteOffset;
    public int totalXOffset;
    public int xShift;
    public int yShift;
    public short[] frames;

    public Actor(Image image, ResourceLoader loader, int columns) {
        this(image, loader, columns, 1);
    }

    public Actor(Image image, ResourceLoader loader, int columns, int rows) {
        // Frames are the image split evenly. For example, a 200x40 image with 5 columns gives
        // 40x40 frames.
        super(image, image.getWidth() / columns, image.getHeight() / rows);
        this.framesOrder = loader.tilesA;
        this.duration = loader.tilesB;
        this.chainFrames = loader.tilesC;
        this.transforms = loader.tilesD;
        this.xOffset = loader.tilesE;
        this.yOffset = loader.tilesF;
        this.paletteOffset = 0;
        this.delay = 100;
        this.lastTick = 0;
        this.currentFrame = 0;
        this.ticks = 0;
        this.anchor = 1;
        setSequence(this.currentFrame);
    }

    /**
     * A negative current sequence is returned unchanged. A chained value of -1 keeps the current
     * sequence.
     */
    public final int advance(int frame) {
        if (this.currentFrame < 0) {
            return this.currentFrame;
        }
        short next = this.chainFrames[this.currentFrame][frame];
        if (next != -1) {
            setSequence(next);
        }
        return next;
    }

    /**
     * Shifts and totalXOffset reset only when the sequence changes. A sequence of -1 leaves
     * visibility as it was, and one below -1 hides the sprite. With a paletteOffset above zero,
     * the frames are copied so the shared table stays unchanged. For example, an offset of 4 turns
     * [0,1,2] into [4,5,6].
     */
    public final int setSequence(int seq) {
        if (this.currentFrame != seq) {
            this.totalXOffset = 0;
            this.xShift = 0;
            this.yShift = 0;
            this.currentFrame = seq;
        }
        this.ticks = 0;
        this.lastTick = 0;
        this.suspended = true;
        if (seq >= 0) {
            super.setVisible(true);
            if (this.paletteOffset > 0) {
                short[] orig = this.framesOrder[seq];
                short[] copy = new short[orig.length];
                for (int i = 0; i < orig.length; i++) {
                    copy[i] = (short) (orig[i] + this.paletteOffset);
                }
                this.frames = copy;
            } else {
                this.frames = this.framesOrder[seq];
            }
            applyFrame();
        } else if (seq < -1) {
            super.setVisible(false);
        }
        return seq;
    }

    public final void setOffset(int xOffset, int yOffset) {
        this.xShift = xOffset;
        this.yShift = yOffset;
    }

    /**
     * Offsets scale by delay/100 and durations by 100/delay. For example, with delay 50, dx 3
     * moves 1 after integer division, and duration 5 becomes currentDelay 10.
     */
    public final void applyFrame() {
        int index = this.currentFrame;
        int idx = this.ticks;
        super.setFrame(this.frames[idx]);
        short dx = this.xOffset != null ? this.xOffset[index][idx] : 0;
        short dy = this.yOffset != null ? this.yOffset[index][idx] : 0;
        int adx = ((dx + this.xShift) * this.delay) / 100;
        int ady = ((dy + this.yShift) * this.delay) / 100;
        this.totalXOffset += adx;
        super.move(adx, ady);
        super.setTransform(this.transforms != null ? this.transforms[index][idx] : 0);
        int base = this.duration[index][idx] * 100;
        this.currentDelay = base / this.delay;
    }

    /**
     * Time must exceed currentDelay, and at most one step is taken per call.
     */
    public final int update(int delta) {
        if (this.currentFrame >= 0) {
            this.lastTick += delta;
            if (this.lastTick > this.currentDelay) {
                this.lastTick = 0;
                this.ticks++;
                if (this.ticks == this.framesOrder[this.currentFrame].length) {
                    setSequence(this.chainFrames[this.currentFrame][0]);
                } else {
                    applyFrame();
                }
            }
        }
        return this.currentFrame;
    }

    public final void centerReference() {
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
    }

    /**
     * Keeps the anchored x and places the sprite at the new y under the new anchor.
     */
    public final void alignRight(int newY, int anchor) {
        setAnchoredPosition(getRef_x(), newY, anchor);
    }

    public final void alignBottom(int newX, int anchor) {
        setAnchoredPosition(newX, getAnchor_y(), anchor);
    }

    // anchor numbering follows a keypad: 1-3 top, 4-6 middle, 7-9 bottom
    public final void setAnchoredPosition(int x, int y, int refPixel) {
        if (refPixel == 2 || refPixel == 5 || refPixel == 8) {
            x -= getWidth() / 2;
        }
        if (refPixel == 3 || refPixel == 6 || refPixel == 9) {
            x -= getWidth();
        }
        if (refPixel >= 4 && refPixel <= 6) {
            y -= getHeight() / 2;
        }
        if (refPixel >= 7 && refPixel <= 9) {
            y -= getHeight();
        }
        this.anchor = refPixel;
        super.setPosition(x, y);
    }

    /**
     * Anchors outside 1, 2, 4, 5, 7 and 8 count as the right edge.
     */
    public final int getRef_x() {
        int x = this.anchor;
        if (x == 1 || x == 4 || x == 7) {
            return getX();
        }
        if (x == 2 || x == 5 || x == 8) {
            return getX() + (getWidth() / 2);
        }
        return getX() + getWidth();
    }

    public final int getAnchor_y() {
        int x = this.anchor;
        if (x == 1 || x == 2 || x == 3) {
            return getY();
        }
        if (x == 4 || x == 5 || x == 6) {
            return getY() + (getHeight() / 2);
        }
        return getY() + getHeight();
    }
}
