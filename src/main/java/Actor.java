/*
 * Animates a sprite from shared tables indexed by sequence and step. Each step picks a frame,
 * moves the sprite by a scaled offset, sets a transform and works out how long the step lasts.
 * update adds elapsed time and takes a step once the delay is passed. When a sequence runs out,
 * update follows chains to the next sequence, or to a negative value that stops the animation.
 * setSequence resets the step state and applies step 0, so it must run before update; the
 * constructor does this.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Tables are indexed as [sequence][step]. chains[sequence][0] names the sequence that follows
 * the last step.
 */
public final class Actor extends Sprite {
    /**
     * A negative value stops the animation: update and advance leave the sprite as it is.
     */
    public int sequence;
    public int step;
    public short[][] frameSequences;
    public short[][] durations;
    public short[][] chains;
    public short[][] transforms;
    public short[][] xOffsets;
    public short[][] yOffsets;
    public boolean suspended;
    /**
     * Time added up in the current step, set back to zero on every step and every setSequence.
     */
    public long stepTime;
    /**
     * A percentage where 100 is normal rate; applyFrame divides by it, so it must not be zero.
     */
    public int speed;
    public int stepDelay;
    public int anchor;
    /**
     * Added to every frame index of a sequence when the sequence is set.
     */
    public int frameOffset;
    /**
     * Sum of the scaled horizontal moves since the sequence last changed.
     */
    public int totalXOffset;
    public int xShift;
    public int yShift;
    /**
     * The current sequence's frames, either the shared row or an offset copy of it.
     */
    public short[] frames;

    public Actor(Image image, ResourceLoader loader, int columns) {
        this(image, loader, columns, 1);
    }

    public Actor(Image image, ResourceLoader loader, int columns, int rows) {
        // The frame size is the image split evenly into columns by rows; the tables are assigned
        // from the loader, so every Actor built from one loader shares them.
        super(image, image.getWidth() / columns, image.getHeight() / rows);
        this.frameSequences = loader.frameSequences;
        this.durations = loader.durations;
        this.chains = loader.chains;
        this.transforms = loader.transforms;
        this.xOffsets = loader.xOffsets;
        this.yOffsets = loader.yOffsets;
        this.frameOffset = 0;
        this.speed = 100;
        this.stepTime = 0;
        this.sequence = 0;
        this.step = 0;
        this.anchor = 1;
        // Applies step 0 of sequence 0 at once, so the new sprite already shows that frame and has
        // moved by its first offset.
        setSequence(this.sequence);
    }

    /**
     * Column 0 is the successor used at a sequence's end, so other columns select other entries of
     * the chain row; -1 keeps the current sequence and is returned unchanged.
     */
    public final int advance(int column) {
        if (this.sequence < 0) {
            return this.sequence;
        }
        short next = this.chains[this.sequence][column];
        if (next != -1) {
            setSequence(next);
        }
        return next;
    }

    /**
     * Shifts and totalXOffset reset only when the sequence changes. A sequence of -1 leaves
     * visibility as it was, and one below -1 hides the sprite. With a frameOffset above zero,
     * the frames are copied so the shared table stays unchanged. For example, an offset of 4 turns
     * [0,1,2] into [4,5,6].
     */
    public final int setSequence(int seq) {
        if (this.sequence != seq) {
            this.totalXOffset = 0;
            this.xShift = 0;
            this.yShift = 0;
            this.sequence = seq;
        }
        // The step and timer restart even when the same sequence is set again, so the sequence
        // replays from step 0 while its shifts are kept.
        this.step = 0;
        this.stepTime = 0;
        this.suspended = true;
        if (seq >= 0) {
            super.setVisible(true);
            if (this.frameOffset > 0) {
                short[] orig = this.frameSequences[seq];
                short[] copy = new short[orig.length];
                for (int i = 0; i < orig.length; i++) {
                    copy[i] = (short) (orig[i] + this.frameOffset);
                }
                this.frames = copy;
            } else {
                this.frames = this.frameSequences[seq];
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
     * Offsets scale by speed/100 and durations by 100/speed. For example, with speed 50, dx 3
     * moves 1 after integer division, and duration 5 becomes stepDelay 10.
     */
    public final void applyFrame() {
        // step must lie inside frames; update checks the sequence length before calling this.
        super.setFrame(this.frames[this.step]);
        short dx = this.xOffsets != null ? this.xOffsets[this.sequence][this.step] : 0;
        short dy = this.yOffsets != null ? this.yOffsets[this.sequence][this.step] : 0;
        int adx = ((dx + this.xShift) * this.speed) / 100;
        int ady = ((dy + this.yShift) * this.speed) / 100;
        this.totalXOffset += adx;
        super.move(adx, ady);
        super.setTransform(this.transforms != null ? this.transforms[this.sequence][this.step] : 0);
        this.stepDelay = this.durations[this.sequence][this.step] * 100 / this.speed;
    }

    /**
     * Time must exceed stepDelay, and at most one step is taken per call.
     */
    public final int update(int delta) {
        if (this.sequence >= 0) {
            this.stepTime += delta;
            // The test is strictly greater, so with stepDelay 10 and deltas of 5 the step advances
            // on the third call (15 > 10), not the second.
            if (this.stepTime > this.stepDelay) {
                this.stepTime = 0;
                this.step++;
                if (this.step == this.frameSequences[this.sequence].length) {
                    // A chain to -1 leaves the sprite visible on its last frame, and later updates
                    // do nothing because the sequence is negative.
                    setSequence(this.chains[this.sequence][0]);
                } else {
                    applyFrame();
                }
            }
        }
        return this.sequence;
    }

    public final void centerReference() {
        // Makes transforms mirror or rotate the frame about its middle.
        defineReferencePixel(getWidth() / 2, getHeight() / 2);
    }

    public final void setAnchoredY(int y, int anchor) {
        // x is read through the anchor stored before the call, then the new anchor is applied to
        // both axes.
        setAnchoredPosition(getAnchorX(), y, anchor);
    }

    public final void setAnchoredX(int x, int anchor) {
        setAnchoredPosition(x, getAnchorY(), anchor);
    }

    // anchor numbering follows a keypad: 1-3 top, 4-6 middle, 7-9 bottom
    public final void setAnchoredPosition(int x, int y, int anchor) {
        // Example: anchor 5 with a 20x10 sprite at (64,40) puts the top-left corner at (54,35).
        if (anchor == 2 || anchor == 5 || anchor == 8) {
            x -= getWidth() / 2;
        }
        if (anchor == 3 || anchor == 6 || anchor == 9) {
            x -= getWidth();
        }
        if (anchor >= 4 && anchor <= 6) {
            y -= getHeight() / 2;
        }
        if (anchor >= 7 && anchor <= 9) {
            y -= getHeight();
        }
        this.anchor = anchor;
        super.setPosition(x, y);
    }

    public final int getAnchorX() {
        if (this.anchor == 1 || this.anchor == 4 || this.anchor == 7) {
            return getX();
        }
        if (this.anchor == 2 || this.anchor == 5 || this.anchor == 8) {
            return getX() + (getWidth() / 2);
        }
        // Anchors other than the left and middle columns, including values outside 1-9, report the
        // right edge.
        return getX() + getWidth();
    }

    public final int getAnchorY() {
        if (this.anchor == 1 || this.anchor == 2 || this.anchor == 3) {
            return getY();
        }
        if (this.anchor == 4 || this.anchor == 5 || this.anchor == 6) {
            return getY() + (getHeight() / 2);
        }
        // Anchors outside the top and middle rows, including values outside 1-9, report the bottom
        // edge.
        return getY() + getHeight();
    }
}
