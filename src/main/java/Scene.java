/*
 * Base class for a timed event that holds shared state (score, shot counters, ten aim slots, a key
 * stack and four shared markers) and drives the frame loop. runLoop turns elapsed time into 10 ms
 * ticks and calls the subclass's update. It passes popped keys to handleKey or to the pause menu,
 * advances the markers, and renders through renderFrame. renderFrame calls the subclass's draw and
 * then overlays aim crosshairs, markers, HUD and timer. reset sets keyCount to -1, the empty state
 * popKey checks for, along with clearing counters and markers. Static helpers draw label rows,
 * option rows and intro text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public abstract class Scene {
    /**
     * -1 makes runLoop stop the sound player; any other value is passed to playIndex. reset sets
     * it to -1.
     */
    public int musicIndex;
    /**
     * Set by the subclass's update or by the pause menu; runLoop exits once it is true.
     */
    public boolean finished;
    public GameCanvas display;
    public Graphics graphics;
    /**
     * Ten aim slots indexed by key digit; only active slots get a crosshair.
     */
    public boolean[] aimActive;
    public int[] aimX;
    public int[] aimY;
    /**
     * Index of the top entry in keyBuffer, with -1 meaning empty. pushKey stops at 10, so indices
     * 0 to 10 fit the 11-slot buffer.
     */
    public int keyCount;
    public int keyBuffer[];
    /**
     * Set by reset from its count argument; renderFrame draws the HUD only when it is above 0.
     */
    public int difficulty;
    public int score;
    public int frameCount;
    public LayerManager layers;
    public LayerManager markerLayers;
    public boolean inMenu;
    public long lastTickTime;
    public long prevTickTime;
    /**
     * The soft keys open the pause menu only while this is 0.
     */
    public int menuState;
    /**
     * Holds digit values 0 to 9, not characters, as written by formatNumber.
     */
    public byte[] digitBuffer = new byte[10];
    public int shakeStep = 0;
    public int shakeX[] = new int[]{0, -2, 12, -2, 7};
    public int shakeY[] = new int[]{0, 4, -1, 11, -2};
    public Image backdrop;
    /**
     * Shown as two two-digit groups, timeLeft / 100 and timeLeft % 100.
     */
    public int timeLeft;
    public boolean running;
    public Actor[] markers;
    public int nextMarker;
    public int shotsFired;
    public int shotsHit;
    /**
     * runLoop returns this: 0 when the scene ends by itself, 1 for "end game" and 2 for "exit".
     */
    public int menuResult;

    public boolean levelWon;
    public boolean hideMarkers = false;

    public abstract boolean init(int levelArg);

    public abstract void handleKey(int keyCode);

    public abstract void update(int dt);

    public abstract void draw();

    public abstract void paintScreen(Graphics g, int stage);

    /**
     * Integer percent, for example 3 hits from 7 shots gives 300 / 7 = 42. Returns 0 when nothing
     * was fired, which avoids dividing by zero.
     */
    public final int getAccuracy() {
        if (this.shotsFired > 0) {
            return this.shotsHit * 100 / this.shotsFired;
        }
        return 0;
    }

    /**
     * Pops up to 12 queued keys over about 48 ms, reading key states on each round.
     */
    public final void drainKeys() {
        for (int i = 0; i < 12; i++) {
            this.display.getKeys();
            popKey();
            GameUtil.sleepMillis(4);
        }
    }

    /**
     * max is exclusive: clamp(12, 0, 10) gives 9 and clamp(-1, 0, 10) gives 0.
     */
    public static final int clamp(int value, int min, int max) {
        max--;
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * A value past one end jumps to the other, with max exclusive: wrap(10, 0, 10) gives 0 and
     * wrap(-1, 0, 10) gives 9.
     */
    public static final int wrap(int value, int min, int max) {
        max--;
        if (value < min) {
            return max;
        }
        if (value > max) {
            return min;
        }
        return value;
    }

    public Scene(GameCanvas canvas) {
        this.display = canvas;
        this.graphics = this.display.getCanvasGraphics();
        this.layers = new LayerManager();
        this.menuState = 0;
        this.keyBuffer = new int[11];
        this.aimActive = new boolean[10];
        this.aimX = new int[10];
        this.aimY = new int[10];
        for (int i = 0; i < 10; i++) {
            this.aimActive[i] = false;
        }
        // The marker layers and actors are shared through GameUtil, so every scene draws with the
        // same four markers.
        this.markerLayers = GameUtil.markerLayers;
        this.markers = GameUtil.markers;
        this.nextMarker = 0;
        this.finished = false;
        this.levelWon = false;
        this.score = 0;
    }

    /**
     * Pops one key. Returns false only when the stack was empty and fire is not held; any queued
     * key, or fire, gives true.
     */
    public final boolean shouldContinue() {
        boolean cont = true;
        int key = popKey();
        if (key == 11468 && !isFirePressed()) {
            cont = false;
        }
        return cont;
    }

    public final void sleepFor(int hundredths) {
        long start = System.currentTimeMillis();
        // The limit is hundredths * 10 milliseconds, so an argument of 300 waits up to 3000 ms. A
        // limit of 0 waits until a key arrives.
        int limit = hundredths * 10;
        // Drains first so keys pressed before the wait do not end it at once.
        this.drainKeys();
        while (System.currentTimeMillis() - start < limit || limit == 0) {
            if (this.shouldContinue()) {
                return;
            }
            // Polls every 100 ms, so a key can take up to about that long to end the wait.
            GameUtil.sleepMillis(100);
        }
    }

    /**
     * Draws two text pairs: the first pair on {@code baseline}, the second
     * 10 pixels lower, with a rule under each pair that has text.
     */
    public static final void drawLabelRow(Graphics graphics, String leftLabel, String leftValue,
            String rightLabel, String rightValue, int baseline) {
        final int FONT = 16;
        // An empty string is not null, so passing "" still draws that pair's rule.
        if (leftLabel != null || leftValue != null) {
            GameUtil.drawRule(graphics, baseline + 3, 85);
        }
        if (rightLabel != null || rightValue != null) {
            GameUtil.drawRuleSpan(graphics, baseline + 13, 45, 128);
        }
        if (leftLabel != null) {
            GameUtil.drawTextWithFont(FONT, 6, leftLabel, graphics, 17, baseline, 1);
        }
        if (leftValue != null) {
            GameUtil.drawTextWithFont(FONT, 6, leftValue, graphics, 20, baseline, -1);
        }
        if (rightLabel != null) {
            GameUtil.drawTextWithFont(FONT, 6, rightLabel, graphics, 80, baseline + 10, 1);
        }
        if (rightValue != null) {
            GameUtil.drawTextWithFont(FONT, 6, rightValue, graphics, GameUtil.viewWidth - 8,
                    baseline + 10, 1);
        }
    }

    /**
     * Draws an optional rule 6 pixels below the baseline reaching to rightX, then each non-null
     * string at its own x; null strings are skipped.
     */
    public static final void drawOptionRow(Graphics graphics, String label, String left,
            String right, int baseline, int leftX, int midX, int rightX, boolean drawRule) {
        if (drawRule) {
            GameUtil.drawRule(graphics, baseline + 6, rightX);
        }
        if (label != null) {
            GameUtil.drawText(label, graphics, leftX, baseline, 1);
        }
        if (left != null) {
            GameUtil.drawText(left, graphics, midX, baseline, -1);
        }
        if (right != null) {
            GameUtil.drawText(right, graphics, rightX, baseline, 1);
        }
    }

    /**
     * index must be 0 to 9. No shown code clears aimActive again, reset included.
     */
    public final void setAim(int index, int x, int y) {
        this.aimActive[index] = true;
        this.aimX[index] = x;
        this.aimY[index] = y;
    }

    /**
     * The four markers are reused in turn: after index 3 comes 0, so a fifth placement moves the
     * oldest. Subtracting half the marker's size centers it on the point.
     */
    public final void placeMarker(int sequence, int x, int y) {
        Actor marker = this.markers[this.nextMarker];
        marker.setSequence(sequence);
        marker.setPosition(x - marker.getWidth() / 2, y - marker.getHeight() / 2);
        this.nextMarker++;
        this.nextMarker %= 4;
    }

    /**
     * Works as a stack: keys pushed while 11 are held are dropped.
     */
    public final void pushKey(int key) {
        if (this.keyCount < 10) {
            this.keyBuffer[++this.keyCount] = key;
        }
    }

    /** Returns the most recently pushed key, or 11468 when none is queued. */
    public final int popKey() {
        // 11468 means the stack is empty; mapKey turns it into 0.
        int key = 11468;
        if (this.keyCount >= 0) {
            // Post-decrement reads index 0 as the last entry and leaves keyCount at -1.
            key = this.keyBuffer[this.keyCount--];
        }
        return key;
    }

    public static final void logError(Exception error) {
        error.printStackTrace();
    }

    /**
     * Each active aim gets the crosshair centered on it. The marker layers are painted unless
     * hideMarkers is set.
     */
    public final void drawAimsAndMarkers() {
        final int limit = 10;
        for (int i = 0; i < limit; i++) {
            if (!this.aimActive[i]) {
                continue;
            }
            this.graphics.drawImage(GameUtil.crosshairImage, this.aimX[i],
                    this.aimY[i], Graphics.HCENTER | Graphics.VCENTER);
        }
        if (!this.hideMarkers) {
            this.markerLayers.paint(this.graphics, 0, 0);
        }
    }

    /**
     * Writes the decimal digits of {@code num} into {@code buf}, padded with
     * {@code pad} to {@code min} places. An align of -1 puts the padding after
     * the digits, any other value puts it before them.
     */
    public final void formatNumber(int num, byte[] buf, int min, byte pad, int align) {
        String str = String.valueOf(num);
        int startAt = 0;
        // If the number has more digits than min, only its first min digits are written, for
        // example 123 with min 2 gives 1, 2.
        if (str.length() < min) {
            if (align == -1) {
                // left-align: digits first, padding after them
                startAt = 0;
                for (int i = str.length(); i < min; i++) {
                    buf[i] = pad;
                }
                // Setting min to the digit count makes the digit loop stop before the padding. For
                // example, 7 with min 2 gives 7, pad.
                min = str.length();
            } else {
                // right-align: pad goes on the left
                startAt = min - str.length();
                for (int i = 0; i < startAt; i++) {
                    buf[i] = pad;
                }
            }
        }
        for (int k = startAt, j = 0; k < min; k++, j++) {
            buf[k] = (byte) (str.charAt(j) - '0');
        }
    }

    public final void drawTimeLeft() {
        if (this.timeLeft > 0) {
            // For example, 1234 draws "12" at (0, 0) and "34" at (18, 1), each with its own glyph
            // settings. Nothing is drawn at 0 or below.
            int hi = this.timeLeft / 100;
            int lo = this.timeLeft % 100;
            formatNumber(hi, this.digitBuffer, 2, (byte) 0, 1);
            GameUtil.drawGlyphRow(3, 2, 9, this.digitBuffer, this.graphics, 0, 0, Graphics.TOP | Graphics.LEFT);
            formatNumber(lo, this.digitBuffer, 2, (byte) 0, 1);
            GameUtil.drawGlyphRow(1, 2, 7, this.digitBuffer, this.graphics, 18, 1, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawHud() {
        final int FONT = 16;
        String scoreStr = String.valueOf(this.score);
        GameUtil.drawTextWithFont(FONT, 6, scoreStr, this.graphics, GameUtil.viewWidth - 2, 5,
                1);
        // Life icons sit at x 4, 18, 32 for three lives, 9 pixels above the view's bottom.
        final int y = GameUtil.viewHeight - 9;
        // One life icon per life, 14 pixels apart.
        for (int i = 0; i < GameUtil.lives; i++) {
            final int x = 4 + i * 14;
            this.graphics.drawImage(GameUtil.lifeImage, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Digit characters map to 0 to 9 and the empty sentinel to 0. Other keys become 100 plus their
     * game action when getGameAction gives a nonzero one, and otherwise come back unchanged. An
     * exception from getGameAction counts as no action.
     */
    public final int mapKey(int keyCode) {
        switch (keyCode) {
        case '0':
            return 0;
        case '1':
            return 1;
        case '2':
            return 2;
        case '3':
            return 3;
        case '4':
            return 4;
        case '5':
            return 5;
        case '6':
            return 6;
        case '7':
            return 7;
        case '8':
            return 8;
        case '9':
            return 9;
        case 11468:
            return 0;
        default:
            int action = 0;
            try {
                action = this.display.getGameAction(keyCode);
            } catch (Exception ex) {
            }
            if (action != 0) {
                return 100 + action;
            }
            return keyCode;
        }
    }

    /** Checks the fire bit of the current key states. */
    public final boolean isFirePressed() {
        return (display.getKeys() & GameCanvas.FIRE_PRESSED) != 0;
    }

    public final void renderFrame() {
        // Order matters: scene first, then aim points and markers, then HUD and score on top. The
        // HUD is drawn only when there are sprites.
        graphics.setClip(0, 0, 128, 128);
        this.draw();
        this.drawAimsAndMarkers();
        if (this.difficulty > 0) {
            this.drawHud();
        }
        this.drawTimeLeft();
    }

    public final int showMenu(String[] opts, int x, int y, int rowH, int defaultPos) {
        int choice = defaultPos;
        // Counts loop passes; the menu cannot close before the third pass, so a select key popped
        // in the first two passes is lost.
        int steadyTicks = 0;
        int lastKey = 0;
        int code;
        this.inMenu = true;
        this.drainKeys();
        do {
            int key = popKey();
            code = this.mapKey(key);
            int itemCount = opts.length;
            int maxLen = 0;
            for (int i = 0; i < itemCount; i++) {
                if (maxLen < opts[i].length())
                    maxLen = opts[i].length();
            }
            // Box width is 6 pixels per character of the longest option plus 14, for example 8
            // characters give 62.
            int menuWidth = maxLen * 6 + 14;
            graphics.setColor(0);
            graphics.fillRect(x - 7, y - 9, menuWidth, itemCount * rowH + 10);
            if (opts != null) {
                for (int i = 0; i < opts.length; i++)
                    GameUtil.drawText(opts[i], graphics, x, y + i * rowH, -1);
                GameUtil.drawFontGlyph(8, 9, graphics, x - 14, y + rowH * choice, 0,
                        Graphics.HCENTER | Graphics.VCENTER);
                // mapped codes: 2 / 101 move up, 8 / 106 move down, 5 / 108 select
                if (code == 2 || code == 101) {
                    // lastKey blocks a second move while the same direction code keeps arriving on
                    // consecutive passes; any other code, or none, clears it.
                    if (lastKey != 2) {
                        --choice;
                        if (choice < 0)
                            choice = 0;
                    }
                    lastKey = 2;
                } else if (lastKey == 2)
                    lastKey = 0;
                if (code == 8 || code == 106) {
                    if (lastKey != 8) {
                        ++choice;
                        if (choice >= opts.length)
                            --choice;
                    }
                    lastKey = 8;
                } else if (lastKey == 8)
                    lastKey = 0;
                // The game frame is re-rendered after each flush, so the next pass draws the menu
                // box over a fresh frame.
                display.flushScreen();
                this.renderFrame();
            }
            GameUtil.sleepMillis(10);
            ++steadyTicks;
        } while (steadyTicks < 3 || (code != 5 && code != 108));
        this.inMenu = false;
        // Resetting the tick time keeps the time spent in the menu out of runLoop's next frame
        // length and runTime.
        this.lastTickTime = System.currentTimeMillis();
        this.drainKeys();
        return choice;
    }

    /**
     * The blank image's top-left corner is placed at the aim point and tested against the sprite,
     * pixel by pixel when exact is true. A null sprite gives false.
     */
    public final boolean collidesAt(int index, Sprite sprite, boolean exact) {
        boolean hit = false;
        if (sprite != null && sprite.collidesWith(GameUtil.blankImage, this.aimX[index],
                this.aimY[index], exact)) {
            hit = true;
        }
        return hit;
    }

    /**
     * Runs the same test as collidesAt.
     */
    public final boolean collidesExact(int index, Sprite sprite, boolean exact) {
        boolean hit = false;
        if (sprite != null && sprite.collidesWith(GameUtil.blankImage, this.aimX[index],
                this.aimY[index], exact)) {
            hit = true;
        }
        return hit;
    }

    public final int runLoop() {
        int elapsedSinceLastFrame = 0;
        int runTime = 0;
        this.menuResult = 0;
        this.running = true;
        int tickAccum = 0;
        this.graphics = this.display.getCanvasGraphics();
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 128, 128);
        if (this.musicIndex != -1) {
            GameUtil.soundPlayer.playIndex(this.musicIndex, 1);
        } else {
            GameUtil.soundPlayer.stopPlayer();
        }
        this.lastTickTime = System.currentTimeMillis();
        this.drainKeys();
        while (this.running && !this.finished) {
            this.prevTickTime = this.lastTickTime;
            this.lastTickTime = System.currentTimeMillis();
            // Milliseconds become 10 ms ticks with the remainder carried: 37 ms plus 5 carried is
            // 42, giving dt 4 and a carry of 2.
            int frameMs = (int) (this.lastTickTime - this.prevTickTime);
            runTime += frameMs;
            frameMs += elapsedSinceLastFrame;
            int dt = frameMs / 10;
            elapsedSinceLastFrame = frameMs % 10;
            // The cap limits a stalled frame to 7 ticks of game time.
            if (dt > 7) {
                dt = 7;
            }
            this.update(dt);
            if (this.score < 0) {
                this.score = 0;
            }
            int key = this.popKey();
            // keys are ignored during the first 600 ms
            while (runTime > 600 && key != 11468) {
                int code = this.mapKey(key);
                // With menuState at 0, a soft key opens the pause menu. Setting key to the
                // sentinel then ends this frame's key loop.
                if (code == GameUtil.softKeyLeft || code == GameUtil.softKeyRight) {
                    if (this.menuState == 0) {
                        String[] opts = new String[]{"resume", "", "end game", "exit"};
                        int flag = 0;
                        int pos = 0;
                        do {
                            flag = 1;
                            // The sound label is rebuilt before each showing, and the menu reopens
                            // at the last position.
                            opts[1] = "sound " + (GameUtil.soundOn ? "off" : "on");
                            pos = this.showMenu(opts, 40, GameUtil.viewHeight - 90, 10, pos);
                            switch (pos) {
                            // Toggling sound sets flag to 0, so the menu shows again with the
                            // updated label. Every other choice closes it.
                            case 1:
                                GameUtil.toggleSound();
                                flag = 0;
                                break;
                            case 2:
                                GameUtil.savedLives = GameUtil.lives;
                                this.menuResult = 1;
                                this.finished = true;
                                this.running = false;
                                break;
                            case 3:
                                this.menuResult = 2;
                                this.finished = true;
                                this.running = false;
                                break;
                            default:
                                break;
                            }
                        } while (flag == 0);
                    }
                    key = 11468;
                } else {
                    // handleKey gets the mapped code, so digit keys arrive as 0 to 9.
                    this.handleKey(code);
                    key = this.popKey();
                }
            }
            // The four shared markers advance by the same dt as the scene.
            for (int j = 0; j < 4; j++) {
                this.markers[j].update(dt);
            }
            this.renderFrame();
            // When the canvas is hidden, sound stops and a left soft key is pushed, so the next
            // frame opens the pause menu.
            if (!this.display.isShown()) {
                GameUtil.soundPlayer.stopPlayer();
                this.pushKey(GameUtil.softKeyLeft);
            }
            // On screens larger than 128 by 128, the area outside the play field is filled black
            // every frame.
            if (GameUtil.screenHeight > 128 || GameUtil.screenWidth > 128) {
                this.graphics.setColor(0);
                this.graphics.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                if (GameUtil.screenHeight > 128)
                    this.graphics.fillRect(0, 128, GameUtil.screenWidth,
                            GameUtil.screenHeight - 128);
                if (GameUtil.screenWidth > 128)
                    this.graphics.fillRect(128, 0, GameUtil.screenWidth - 128,
                            128);
            }
            this.display.flushScreen();
            // The graphics object is fetched again after each flush.
            this.graphics = this.display.getCanvasGraphics();
            ++this.frameCount;
            GameUtil.sleepMillis(10);
            if (this.shakeStep > 0) {
                // shakeStep drops by one after more than 2 ticks have gathered, about every 30 ms
                // or more.
                if (tickAccum > 2) {
                    --this.shakeStep;
                    tickAccum = 0;
                } else {
                    tickAccum += dt;
                }
            }
        }
        return this.menuResult;
    }

    public final void stopGame() {
        this.running = false;
    }

    public final void reset(int count) {
        this.difficulty = count;
        this.musicIndex = -1;
        this.levelWon = false;
        this.finished = false;
        this.score = 0;
        this.frameCount = 0;
        // -1 is the empty state for the key stack.
        this.keyCount = -1;
        this.shotsFired = 0;
        this.shotsHit = 0;
        this.inMenu = false;
        for (int i = 0; i < 4; i++) {
            // All four shared markers are set to sequence -2 so none carries over from an earlier
            // scene.
            this.markers[i].setSequence(-2);
        }
        MovingSprite.clearAll();
    }

    /**
     * Draws a title line with a rule below it and up to three further lines
     * near the bottom of the view. Null lines are skipped.
     */
    public final void drawIntro(Graphics graphics, String line1, String line2, String line3, String line4) {
        if (line1 != null) {
            GameUtil.drawBanner(7, 6, graphics, line1);
            GameUtil.drawRule(graphics, 35, 128);
        }
        if (line2 != null)
            GameUtil.drawBanner(GameUtil.viewHeight - 44, 6, graphics, line2);
        if (line3 != null)
            GameUtil.drawBanner(GameUtil.viewHeight - 26, 6, graphics, line3);
        if (line4 != null)
            GameUtil.drawBanner(GameUtil.viewHeight - 8, 6, graphics, line4);
    }
}
