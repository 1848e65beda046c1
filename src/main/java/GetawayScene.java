/*
 * Runs a shooting event in which each sprite gets its own row, picked by a shuffle, and moves
 * across a 128-pixel view while the player fires at nine fixed aim points with keys 1 to 9. init
 * loads the sprite sheet and animation tables, places sprites and aim points, and paints the fence
 * backdrop once into the shared screen buffer. draw copies that buffer back each frame and paints
 * the sprite layers over it. handleKey counts shots and hits and speeds up struck sprites. update
 * moves the sprites, ends the event when one leaves the view, and wins it when all have been
 * caught.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class GetawayScene extends Scene {
    public Image spriteSheet;
    public Actor[] sprites;
    public int caughtCount;
    /**
     * Hit count per sprite slot, indexed like sprites; more than 10 hits switches that sprite to
     * sequence 2.
     */
    public int[] hitCounts;

    public GetawayScene(GameCanvas canvas) {
        super(canvas);
    }

    public final boolean init(int level) {
        boolean ok = true;
        // Top y of the three rows. Sprites sit 17 pixels below a row's offset and aim points 6
        // pixels above it.
        int[] rowOffsets = new int[]{24, 62, 100};
        // reset stores level as difficulty, which is the sprite count, and clears counters, the
        // key stack and markers before anything is built.
        reset(level);
        try {
            this.spriteSheet = GameUtil.resources.loadImage(16);
            // Reads chunk 17's six short tables into the shared loader before the Actors are
            // created from it.
            GameUtil.resources.loadSection(17);
            this.sprites = new Actor[this.difficulty];
            int[] indices = new int[]{0, 1, 2};
            // Shuffled row indices give each sprite its own row. With three rows, difficulty must
            // be at most 3, which also matches the size of hitCounts.
            GameUtil.shuffle(indices, 10);
            this.layers = new LayerManager();
            for (int i = 0; i < this.difficulty; i++) {
                this.sprites[i] = new Actor(this.spriteSheet, GameUtil.resources, 5);
                this.sprites[i].setSequence(1);
                this.sprites[i].centerReference();
                this.sprites[i].setAnchoredPosition(64, rowOffsets[indices[i]] + 17, 8);
                this.sprites[i].speed = 150 + GameUtil.randomOffset(0, 20, true);
                this.layers.append(this.sprites[i]);
            }
            GameUtil.sortLayersByY(this.layers);
            for (int row = 0; row < 3; row++) {
                // Aim index is 1 + row * 3 + column, so keys 1 to 3 aim at the top row and 7 to 9
                // at the bottom. For example, key 5 is the middle row at x 64, y 62 - 6 = 56.
                setAim(1 + row * 3, 16, rowOffsets[row] - 6);
                setAim(2 + row * 3, 64, rowOffsets[row] - 6);
                setAim(3 + row * 3, 112, rowOffsets[row] - 6);
            }
            Image fenceImg = GameUtil.resources.loadImage(22);
            // The backdrop goes into the shared screen buffer once. draw copies that buffer every
            // frame instead of repainting the fence.
            GameUtil.paintTiledScene(fenceImg, GameUtil.getScreenBuffer().getGraphics(), false);
            // A one-row map of three tile-5 cells, drawn at x 0 on each of the three rows.
            short[][] cursorCell = new short[][]{new short[]{5, 5, 5}};
            for (int row = 0; row < 3; row++) {
                GameUtil.drawTileMap(this.spriteSheet, GameUtil.getScreenBuffer().getGraphics(), 5, cursorCell, 0, rowOffsets[row]);
            }
            this.hitCounts = new int[3];
            this.caughtCount = 0;
        } catch (Exception ex) {
            // Any loading failure is logged and init returns false.
            Scene.logError(ex);
            ok = false;
        }
        return ok;
    }

    public final void handleKey(int keyCode) {
        // Only 1 to 9 have aim points; any other code, including mapped game actions of 100 and
        // up, is ignored and not counted as a shot.
        if (keyCode < 1 || keyCode > 9) {
            return;
        }
        this.shotsFired++;
        // Marker sequence 1 marks every shot at the aim point; sequence 2, placed below, marks a
        // hit there.
        placeMarker(1, this.aimX[keyCode], this.aimY[keyCode]);
        for (int i = 0; i < this.difficulty; i++) {
            // A sprite counts as hit only if its slot is still filled, it overlaps the aim point,
            // and advance(1) does not return -1. One key can hit several sprites.
            if (this.sprites[i] == null
                    || !collidesAt(keyCode, this.sprites[i], false)
                    || this.sprites[i].advance(1) == -1) {
                continue;
            }
            Actor actor = this.sprites[i];
            // Speed grows by a tenth with integer division, for example 150, then 165, then 181.
            actor.speed += actor.speed / 10;
            this.shotsHit++;
            placeMarker(2, this.aimX[keyCode], this.aimY[keyCode]);
            this.hitCounts[i]++;
            if (this.hitCounts[i] > 10) {
                this.sprites[i].setSequence(2);
            }
        }
    }

    public final void update(int dt) {
        // Score is rebuilt from shotsHit every tick, so the accuracy bonus below is added only on
        // the tick the scene finishes.
        this.score = this.shotsHit * 100;
        for (int i = 0; i < this.difficulty; i++) {
            if (this.sprites[i] == null) {
                continue;
            }
            this.sprites[i].update(dt);
            // Leaving the 128-pixel view on either side ends the scene without setting levelWon.
            if (this.sprites[i].getX() > 128
                    || this.sprites[i].getX() < -this.sprites[i].getWidth()) {
                super.finished = true;
            }
            // A sprite reaching sequence 3 is caught, counted and its slot set to null. Only when
            // every sprite has been caught is the event won.
            if (this.sprites[i].sequence == 3) {
                this.caughtCount++;
                this.sprites[i] = null;
                if (this.caughtCount == this.difficulty) {
                    super.finished = true;
                    super.levelWon = true;
                }
            }
        }
        if (super.finished) {
            // For example, 8 hits from 10 shots give 800 + 80 * 10 = 1600.
            this.score += getAccuracy() * 10;
        }
    }

    public final void draw() {
        // The clip leaves out the outermost pixel column on each side; the layers are painted
        // shifted 1 pixel right.
        this.graphics.setClip(1, 0, 126, 128);
        this.graphics.drawImage(GameUtil.getScreenBuffer(), 0, 0, Graphics.TOP | Graphics.LEFT);
        this.layers.paint(this.graphics, 1, 0);
    }

    public final void paintScreen(Graphics g, int phase) {
        // Phase 0 shows the intro text with a frame from the sprite sheet; any other phase shows
        // the result rows.
        if (phase == 0) {
            drawIntro(g, "the getaway", "shoot the fugitives", "shoot with 1-9",
                    "dont let them escape");
            GameUtil.drawFrame(this.spriteSheet, g, 0, 5, 1,
                    GameUtil.halfWidth, GameUtil.viewHeight - 75, 0, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            // For example, 7 hits show "7", "landed shots", "x100" and "700".
            Scene.drawLabelRow(g, String.valueOf(this.shotsHit), "landed shots",
                    "x100", String.valueOf(this.shotsHit * 100), 23);
            Scene.drawLabelRow(g, "", "accuracy", "%" + getAccuracy(),
                    String.valueOf(getAccuracy() * 10), 51);
        }
    }
}
