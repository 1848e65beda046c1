/*
 * Runs the game as a state machine on its own thread. run calls one handler for the current state,
 * and each handler returns the next state, until stopGame clears running. A game is nine rounds
 * played in a shuffled order, three to a set. playRound builds a round's Scene, runs it, records
 * the result and picks the next state: selection, the ending or game over. Progress is held partly
 * in GameUtil statics and partly in the round arrays here; loadState and saveState carry it
 * through one record of a record store. drawTransition animates shutters and result panels with
 * the MovingSprite registry. Key presses reach the current scene only while inScreen is set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements Runnable {
    /**
     * The scene that gets keys; drawTransition mode 2, showResult and showScreen all need it to be
     * non-null.
     */
    public Scene currentScreen;
    /**
     * keyPressed forwards keys only while this is set: during runScreen, showResult and
     * showScreen.
     */
    public boolean inScreen;
    public HTGames midlet;

    /**
     * Added to roundIndex to choose the slot in roundOrder and roundResults.
     */
    public int levelOffset;

    /**
     * A permutation of the level ids that createScreen knows, indexed by play position.
     */
    public int[] roundOrder;
    /**
     * One entry per play position: 0 not yet played, 1 won, -1 lost.
     */
    public int[] roundResults;
    /**
     * The first play position of the current set, moving in steps of 3 from 0.
     */
    public int roundIndex;
    /**
     * Rounds finished in the current set; reaching 3 closes the set.
     */
    public int roundsInSet;
    public MovingSprite winPanel;
    public MovingSprite leftShutter;
    public MovingSprite rightShutter;
    public MovingSprite failPanel;

    public static String recordStoreName = "psstate";
    public boolean lastRoundWon;
    public boolean running;
    /**
     * Next handler for run: 0 startup, 1 new game, 2 selection, 3 round, 4 game over, 5 ending, 6
     * credits, 7 game over with credits, 8 continue; any other value returns to 0.
     */
    public int state;

    /**
     * Reads fields in the order saveState writes them. The stored lives go to savedLives rather
     * than lives, and runContinue copies them over. A missing store returns early and keeps the
     * constructor defaults.
     */
    public final void loadState() {
        RecordStore rs = null;
        try {
            try {
                rs = RecordStore.openRecordStore(recordStoreName, false);
            } catch (RecordStoreNotFoundException e) {
                return;
            }

            // saveState writes a single record, and this reads it as record 1.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            GameUtil.paused = in.readBoolean();
            GameUtil.savedLives = in.readInt();
            GameUtil.totalScore = in.readInt();
            GameUtil.chosenDifficulty = in.readInt();
            GameUtil.currentSet = in.readInt();
            for (int i = 0; i < roundOrder.length; i++) {
                roundOrder[i] = in.readInt();
                roundResults[i] = in.readInt();
            }
            roundIndex = in.readInt();
            roundsInSet = in.readInt();
            in.close();
        } catch (Exception e2) {
            // If a read fails, the fields read before the failure keep their new values.
            e2.printStackTrace();
        }

        try {
            // The store is closed whether or not the read succeeded.
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e3) {
        }
    }

    public final void saveState() {
        RecordStore rs = null;
        try {
            // true creates the store on the first save.
            rs = RecordStore.openRecordStore(recordStoreName, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(GameUtil.paused);
            out.writeInt(GameUtil.lives);
            out.writeInt(GameUtil.totalScore);
            out.writeInt(GameUtil.chosenDifficulty);
            out.writeInt(GameUtil.currentSet);
            for (int i = 0; i < roundOrder.length; i++) {
                out.writeInt(roundOrder[i]);
                out.writeInt(roundResults[i]);
            }
            out.writeInt(roundIndex);
            out.writeInt(roundsInSet);
            byte[] data = baos.toByteArray();
            // The first save adds the record, which is id 1 in a new store; later saves overwrite
            // id 1.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            out.close();
        } catch (Exception e) {
            Scene.logError(e);
        }

        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e3) {
        }
    }

    public GameCanvas() {
        super(false);
        this.roundOrder = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8};
        this.roundResults = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0};
        this.state = 0;
        this.levelOffset = 0;
    }

    /**
     * Levels 1, 2, 3 and 7 drop the shared screen buffer before they are built; an id outside 0-8
     * returns null.
     */
    public final Scene createScreen(int levelId) {
        Scene screen = null;
        switch (levelId) {
            case 0:
                screen = new DefendFortLevel(this);
                break;
            case 1:
                GameUtil.screenBuffer = null;
                screen = new JailbreakScene(this);
                break;
            case 2:
                GameUtil.screenBuffer = null;
                screen = new TripleDuelScene(this);
                break;
            case 3:
                GameUtil.screenBuffer = null;
                screen = new SniperLevel(this);
                break;
            case 4:
                screen = new BuffaloLevel(this);
                break;
            case 5:
                screen = new BarrelHuntScreen(this);
                break;
            case 6:
                screen = new GetawayScene(this);
                break;
            case 7:
                GameUtil.screenBuffer = null;
                screen = new GunFightScreen(this);
                break;
            case 8:
                screen = new SaloonLevel(this);
                break;
        }
        return screen;
    }

    /**
     * The order is restored to 0..8 before the shuffle so every game shuffles the same starting
     * order. The game starts with 3 lives, and each lost round costs one.
     */
    public final void resetGame() {
        GameUtil.paused = false;
        GameUtil.lives = 3;
        GameUtil.totalScore = 0;
        GameUtil.currentSet = 1;
        for (int i = 0; i < roundResults.length; i++) {
            roundResults[i] = 0;
            roundOrder[i] = i;
        }
        roundIndex = 0;
        roundsInSet = 0;
        GameUtil.shuffle(roundOrder, 50);
    }

    public final void drawHighscores() {
        Graphics g = getCanvasGraphics();
        drawTransition(g, 1);
        g.setColor(0);
        // Draws over the closed panels of mode 1, with score rows 18 pixels apart from y 22; for
        // example, the third row is at 22 + 2*18 = 58.
        GameUtil.drawBanner(6, 8, g, "highscores");
        int i = 0;
        while (i < GameUtil.scores.length) {
            Scene.drawOptionRow(g, "" + (i + 1), GameUtil.scoreNames[i], "" + GameUtil.scores[i], 22 + (i * 18), 10, 15, 125, true);
            i++;
        }
    }

    public final void drawSplash() {
        // A load or draw failure is only printed, and the screen stays as it was.
        try {
            Image splash = GameUtil.resources.loadImage(47);
            Graphics g = getCanvasGraphics();
            g.setColor(0);
            g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
            g.drawImage(splash, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            flushScreen();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void loadPanels() {
        try {
            Image shutterImage = GameUtil.resources.loadImage(57);
            Image panelImage = GameUtil.resources.loadImage(58);

            this.leftShutter = new MovingSprite();
            this.rightShutter = new MovingSprite();
            this.winPanel = new MovingSprite();
            this.failPanel = new MovingSprite();

            short[][] leftMap = GameUtil.resources.readShortMatrix(1);
            short[][] rightMap = GameUtil.resources.readShortMatrix(1);
            short[][] winMap = GameUtil.resources.readShortMatrix(1);
            short[][] failMap = GameUtil.resources.readShortMatrix(1);

            leftShutter.setLayer(GameUtil.buildTileLayer(shutterImage, 12, leftMap));
            rightShutter.setLayer(GameUtil.buildTileLayer(shutterImage, 12, rightMap));
            winPanel.setLayer(GameUtil.buildTileLayer(panelImage, 4, winMap));
            failPanel.setLayer(GameUtil.buildTileLayer(panelImage, 4, failMap));
        } catch (Exception e) {
            Scene.logError(e);
        }
    }

    /**
     * inScreen brackets the scene loop so that keys queue only while the scene runs; the scene's
     * result code is passed back unchanged.
     */
    public final int runScreen(Scene screen) {
        inScreen = true;
        int result = screen.runLoop();
        inScreen = false;
        return result;
    }

    // Modes of 100 and above keep the current clip and act as the mode minus 100.
    public final void drawTransition(Graphics g, int mode) {
        if (g == null) {
            // A null argument draws on the canvas's own graphics.
            g = getCanvasGraphics();
        }
        if (mode < 100) {
            g.setClip(0, 0, 128, 128);
        } else {
            mode -= 100;
        }
        // Black bars close in from the top and bottom 5 pixels at a time. Mode 4 stops at i = 35,
        // leaving rows 40-92 open; mode 5 goes to i = 65, so the top bars reach row 70 and the
        // bottom bars start at row 63, and they meet.
        if (mode == 4 || mode == 5) {
            int target = 30;
            if (mode == 5) {
                target = 64;
            }
            g.setColor(0);
            for (int i = 0; i <= target + 5; i += 5) {
                g.fillRect(0, i, 128, 5);
                g.fillRect(0, 128 - i, 128, 5);
                GameUtil.sleepMillis(7);
                flushScreen();
            }
        }
        // Closing animation: the win panel whenever lastRoundWon is set; otherwise the fail panel
        // for mode 3, or the two side shutters for mode 0.
        if (mode == 0 || mode == 3 || mode == 300 || mode == 301 || mode == 302) {
            MovingSprite.clearAll();
            if (mode == 301 || mode != 300 && mode != 302 && lastRoundWon) {
                MovingSprite.register(winPanel);
                winPanel.startMoveFrom(0, 3, 0, -128, 0, 2, 0, 0);
            } else if (mode == 3 || mode == 302) {
                MovingSprite.register(failPanel);
                failPanel.startMoveFrom(0, 3, 0, -128, 0, 2, 0, 0);
            } else {
                MovingSprite.register(leftShutter);
                MovingSprite.register(rightShutter);
                leftShutter.startMoveFrom(0, 5, -64, 0, 4, 0, 0, 0);
                rightShutter.startMoveFrom(0, 5, 128, 0, 4, 0, 64, 0);
            }
            // Steps every registered sprite 10 at a time and draws each frame until updateAll
            // reports done. The render after the loop shows the final position.
            while (!MovingSprite.updateAll(10)) {
                MovingSprite.renderAll(g, true);
                flushScreen();
                GameUtil.sleepMillis(10);
            }
            MovingSprite.renderAll(g, true);
            flushScreen();
        }
        // Opening animation: the panels slide away while the scene is redrawn under them on every
        // frame. Keys queued before this are drained so they never reach the round.
        if (mode == 2) {
            currentScreen.drainKeys();
            MovingSprite.clearAll();
            if (lastRoundWon) {
                MovingSprite.register(winPanel);
                winPanel.startMove(0, 1, 0, 5, 0, -128);
            } else {
                MovingSprite.register(leftShutter);
                MovingSprite.register(rightShutter);
                leftShutter.startMove(0, 1, 3, 0, -64, 0);
                rightShutter.startMove(0, 1, 3, 0, 128, 0);
            }
            while (!MovingSprite.updateAll(10)) {
                g.setClip(0, 0, 128, 128);
                currentScreen.draw();
                currentScreen.drawHud();
                MovingSprite.renderAll(g, true);
                flushScreen();
                GameUtil.sleepMillis(10);
            }
        }
        // Draws the closed panels without animation, choosing them like mode 0 but by the lives
        // instead of mode 3.
        if (mode == 1) {
            // Panels are drawn here without flushing, so the caller's later drawing shows on the
            // same frame.
            if (lastRoundWon) {
                winPanel.render(g, true);
            } else if (GameUtil.lives <= 0) {
                failPanel.render(g, true);
            } else {
                leftShutter.render(g, true);
                rightShutter.render(g, true);
            }
        }
    }

    public final void showResult(boolean bonusScore, boolean won) {
        // bonusScore is not read; on a win, 500 is added to the scene's score. For example, a
        // score of 30 gives 530, which then counts down 520, 510 and so on into totalScore.
        int bonus = currentScreen.score;
        boolean first = true;
        Graphics g = getCanvasGraphics();
        g.setColor(0);
        String successText = "success";
        String failText = "failed";
        inScreen = true;
        String msg = null;
        int bannerColor = 0;
        if (won) {
            bonus += 500;
            msg = successText;
            bannerColor = 112;
        } else {
            bannerColor = 7340032;
            msg = failText;
        }
        String msg2 = "event score";
        String msg3 = "total";
        do {
            // after the first frame the bonus is moved into the total in steps of 10
            if (!first) {
                // A remainder under 10, or a skip from the scene, moves everything left at once,
                // which ends the loop.
                if (bonus < 10 || currentScreen.shouldContinue()) {
                    GameUtil.totalScore += bonus;
                    bonus = 0;
                } else {
                    bonus -= 10;
                    GameUtil.totalScore += 10;
                }
            }
            drawTransition(g, 1);
            g.setColor(bannerColor);
            g.fillRect(0, 0, 128, 11);
            GameUtil.drawRule(g, 11, 128);
            g.setColor(0);
            g.fillRect(0, GameUtil.viewHeight - 25, 128, 25);
            GameUtil.drawText(msg, g, GameUtil.halfWidth, 5, 0);
            GameUtil.drawRule(g, GameUtil.viewHeight - 25, 128);
            GameUtil.drawText(msg2, g, 85, GameUtil.viewHeight - 18, 1);
            GameUtil.drawText(msg3, g, 85, GameUtil.viewHeight - 8, 1);
            GameUtil.drawTextWithFont(16, 6, String.valueOf(bonus), g, GameUtil.viewWidth - 7, GameUtil.viewHeight - 18, 1);
            GameUtil.drawTextWithFont(16, 6, String.valueOf(GameUtil.totalScore), g, GameUtil.viewWidth - 7, GameUtil.viewHeight - 8, 1);
            currentScreen.paintScreen(g, 1);
            flushScreen();
            // The state is saved once, after the first frame, with paused true and before any
            // bonus has reached totalScore.
            if (first) {
                GameUtil.paused = true;
                saveState();
                first = false;
                if (bonus > 0) {
                    currentScreen.sleepFor(300);
                    currentScreen.drainKeys();
                }
            }
        } while (bonus > 0);
        // Holds the final totals for 1500 before the result screen ends.
        currentScreen.sleepFor(1500);
        inScreen = false;
    }

    public final int runStartup() {
        // Zero lives and no last win leave no round in progress while the menu shows.
        GameUtil.lives = 0;
        lastRoundWon = false;
        this.currentScreen = null;
        GameUtil.gcAndPause();

        this.currentScreen = new MenuScreen(this);
        this.currentScreen.init(0);
        try {
            GameUtil.sleepMillis(200);
        } catch (Exception e) {
        }
        // The menu's result becomes the next state.
        int result = runScreen(this.currentScreen);
        this.currentScreen = null;
        return result;
    }

    public final int runNewGame() {
        // Clears progress, closes the shutters and goes on to selection (state 2).
        resetGame();
        drawTransition(null, 0);
        return 2;
    }

    public final int runContinue() {
        // Restores the lives read by loadState. A saved roundIndex at the end of the game goes
        // straight to the ending; otherwise play resumes at selection.
        GameUtil.lives = GameUtil.savedLives;
        drawTransition(null, 0);
        if (roundIndex == 9 || (roundIndex == 6 && GameUtil.chosenDifficulty == 0)) {
            return 5;
        }
        return 2;
    }

    public final int runSelection() {
        this.currentScreen = new MenuScreen(this);
        // Preset to 3, so any menu result other than 1 or 2 plays a round. Result 1 goes back to
        // startup. Result 2 stops the game, and run then leaves its loop with state 3.
        this.state = 3;
        this.currentScreen.init(10);
        int result = runScreen(this.currentScreen);
        if (result == 1) {
            this.state = 0;
        }
        if (result == 2) {
            stopGame();
        }
        return this.state;
    }

    public final void showScreen() {
        // Paints the scene once with mode 0 and then runs sleepFor(0) with keys enabled.
        currentScreen.paintScreen(getCanvasGraphics(), 0);
        flushScreen();
        inScreen = true;
        currentScreen.sleepFor(0);
        inScreen = false;
    }

    /**
     * Difficulty comes from currentSet unless chosenDifficulty forces 3 (when 2) or 1 (when 0). A
     * finished round (result 0) is marked 1 when levelWon is set. Otherwise it is marked -1 and
     * costs one life.
     */
    public final int playRound() {
        int result = 2;
        // Example: roundIndex 3 with levelOffset 1 plays position 4, and its result goes into
        // roundResults[4].
        int levelIndex = roundIndex + levelOffset;
        currentScreen = createScreen(roundOrder[levelIndex]);
        int difficulty = GameUtil.currentSet;
        if (GameUtil.chosenDifficulty == 2) {
            difficulty = 3;
        }
        if (GameUtil.chosenDifficulty == 0) {
            difficulty = 1;
        }
        currentScreen.init(difficulty);
        showScreen();
        // Keys are drained before the opening transition so that presses made during the intro are
        // not delivered to the round.
        currentScreen.drainKeys();
        drawTransition(null, 2);
        int roundResult = runScreen(currentScreen);
        if (roundResult == 0) {
            roundsInSet++;
            lastRoundWon = currentScreen.levelWon;
            if (lastRoundWon) {
                roundResults[levelIndex] = 1;
            } else {
                GameUtil.lives--;
                roundResults[levelIndex] = -1;
            }
            // Every third finished round raises currentSet and moves roundIndex by 3. The game ends
            // at 9, or at 6 when chosenDifficulty is 0.
            if (roundsInSet == 3) {
                GameUtil.currentSet++;
                roundIndex += 3;
                roundsInSet = 0;
                if (roundIndex == 9 || (roundIndex == 6 && GameUtil.chosenDifficulty == 0)) {
                    result = 5;
                }
            }
        }
        // Running out of lives overrides the earlier result with 4 and clears paused before the
        // fail transition is drawn.
        if (GameUtil.lives <= 0) {
            GameUtil.paused = false;
            result = 4;
            drawTransition(null, 3);
        } else {
            drawTransition(null, 0);
        }
        // Result 1 returns to startup without the result screen. Lives and transitions are still
        // handled above, for results 1 and 2 too.
        if (roundResult == 1) {
            return 0;
        }
        if (roundResult == 2) {
            stopGame();
            return 0;
        }
        // levelWon is passed for both parameters. The return is 2 (selection) unless the set ended
        // the game (5) or lives ran out (4).
        showResult(currentScreen.levelWon, currentScreen.levelWon);
        GameUtil.gcAndPause();
        currentScreen = null;
        return result;
    }

    /**
     * paused is saved as false so the next start does not resume this game. withCredits runs the
     * credits before the text.
     */
    public final int runGameOver(boolean withCredits) {
        GameUtil.paused = false;
        saveState();
        Graphics g = getCanvasGraphics();
        MenuScreen menu = new MenuScreen(this);
        menu.init(200);
        currentScreen = menu;
        // The menu's result is ignored; game over always returns to startup.
        runScreen(currentScreen);
        if (withCredits) {
            runCredits(1);
            currentScreen.draw();
        } else {
            drawTransition(g, 1);
            drawTransition(g, 4);
        }
        // The text is drawn over whatever the credits or the closed bars left on screen.
        GameUtil.drawText("game", g, GameUtil.halfWidth, 57, 0);
        GameUtil.drawText("over", g, GameUtil.halfWidth, 71, 0);
        flushScreen();
        GameUtil.sleepMillis(3000);
        return 0;
    }

    public final int runEnding() {
        // Plays the ending in fixed order: taunt text over half-closed bars, two figures walking
        // onto a tile ground, the showdown scene, a win or death line, closing shutters and the
        // result screen. It returns 7, game over with credits.
        GameUtil.screenBuffer = null;
        Graphics g = getCanvasGraphics();
        drawTransition(g, 5);
        inScreen = true;
        ShowdownLevel showdownLevel = new ShowdownLevel(this);
        try {
            GameUtil.drawText("hah... so...", g, 10, 35, -1);
            GameUtil.drawText("you think those ", g, 10, 50, -1);
            GameUtil.drawText(GameUtil.totalScore + " points", g, 10, 65, -1);
            GameUtil.drawText("make you a man", g, 10, 80, -1);
            flushScreen();
            currentScreen = showdownLevel;

            Image fieldImage = GameUtil.resources.loadImage(22);
            // Four rows of eight tiles, each row using a single tile index.
            short[][] groundMap = {new short[]{1, 1, 1, 1, 1, 1, 1, 1}, new short[]{2, 2, 2, 2, 2, 2, 2, 2}, new short[]{3, 3, 3, 3, 3, 3, 3, 3}, new short[]{4, 4, 4, 4, 4, 4, 4, 4}};
            Image actorImage = GameUtil.resources.loadImage(40);
            currentScreen.sleepFor(500);
            MovingSprite.clearAll();
            int spriteHeight = actorImage.getHeight();
            MovingSprite leftHero = new MovingSprite();
            MovingSprite rightHero = new MovingSprite();
            Sprite leftSprite = new Sprite(actorImage, 50, spriteHeight);
            Sprite rightSprite = new Sprite(actorImage, 50, spriteHeight);
            leftSprite.setFrame(0);
            rightSprite.setFrame(0);
            leftHero.setLayer(leftSprite);
            rightHero.setLayer(rightSprite);
            leftHero.startMoveFrom(200, 2, 40, -spriteHeight + 30, 1, 1, 80, 27);
            rightHero.startMoveFrom(500, 2, 60, -spriteHeight + 30, 1, 1, 0, 27);
            MovingSprite.register(leftHero);
            MovingSprite.register(rightHero);
            rightSprite.setTransform(Sprite.TRANS_MIRROR);
            Layer groundLayer = GameUtil.buildTileLayer(fieldImage, 8, groundMap);
            groundLayer.setPosition(0, 30);
            g.setClip(0, 30, 128, 68);
            boolean actorDone = false;
            while (true) {
                if (actorDone) {
                    break;
                }
                actorDone = MovingSprite.updateAll(10);
                groundLayer.paint(g);
                // Each figure changes to frame 1 when it arrives, while the other may still be
                // moving.
                if (leftHero.isAtTarget()) {
                    leftSprite.setFrame(1);
                }
                if (rightHero.isAtTarget()) {
                    rightSprite.setFrame(1);
                }
                MovingSprite.renderAll(g, true);
                flushScreen();
                GameUtil.sleepMillis(10);
            }
            GameUtil.gcAndPause();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached when the intro throws, since the catch only prints.
        g.setClip(0, 0, 128, 128);
        g.setColor(0);
        g.fillRect(0, GameUtil.viewHeight - 28, 128, 28);
        GameUtil.drawText("i will show you", g, GameUtil.halfWidth, GameUtil.viewHeight - 20, 0);
        GameUtil.drawText("what a man is", g, GameUtil.halfWidth, GameUtil.viewHeight - 10, 0);
        flushScreen();
        MovingSprite.clearAll();
        GameUtil.screenBuffer = null;
        GameUtil.gcAndPause();
        GameUtil.sleepMillis(1000);
        // The showdown scene is set up only after the intro, and the bars close fully again before
        // it shows.
        currentScreen.init(0);
        currentScreen.sleepFor(300);
        drawTransition(g, 5);
        showScreen();
        if (runScreen(currentScreen) == 2) {
            stopGame();
        }
        // The showdown's images are dropped before the garbage collection, since the scene is no
        // longer drawn.
        showdownLevel.slim = null;
        showdownLevel.shotImage = null;
        GameUtil.gcAndPause();
        String winText = "you won!!!";
        String loseText = "you are dead!!!";
        lastRoundWon = showdownLevel.won;
        g.setClip(0, 30, 128, 68);
        // 103 is mode 3 with the 30-98 clip kept, so the win or fail panel closes over only the
        // field band.
        drawTransition(g, 103);
        if (lastRoundWon) {
            GameUtil.drawText(winText, g, GameUtil.halfWidth, 64, 0);
        } else {
            GameUtil.drawText(loseText, g, GameUtil.halfWidth, 64, 0);
        }
        flushScreen();
        currentScreen.sleepFor(300);
        // Setting lives to 1 and clearing lastRoundWon makes mode 0 close with the two side
        // panels.
        GameUtil.lives = 1;
        lastRoundWon = false;
        drawTransition(g, 0);
        showResult(false, showdownLevel.won);
        return 7;
    }

    public final int runCredits(int exitMode) {
        // Credits always return to startup; a scene result of 2 also stops the game.
        this.currentScreen = new CreditsScreen(this);
        this.currentScreen.init(exitMode);
        this.currentScreen.drainKeys();
        if (runScreen(this.currentScreen) == 2) {
            stopGame();
        }
        return 0;
    }

    public final void run() {
        this.running = true;
        try {
            // The saved state is loaded once, before any handler runs, so continue (state 8) can
            // use it. An exception from any handler ends the loop, and destroyApp is called either
            // way.
            loadState();
            while (this.running) {
                switch (this.state) {
                    case 0:
                        this.state = runStartup();
                        break;
                    case 1:
                        this.state = runNewGame();
                        break;
                    case 2:
                        this.state = runSelection();
                        break;
                    case 3:
                        this.state = playRound();
                        break;
                    case 4:
                        this.state = runGameOver(false);
                        break;
                    case 5:
                        this.state = runEnding();
                        break;
                    case 6:
                        this.state = runCredits(0);
                        break;
                    case 7:
                        this.state = runGameOver(true);
                        break;
                    case 8:
                        this.state = runContinue();
                        break;
                    default:
                        this.state = 0;
                        break;
                }
            }
        } catch (Exception e) {
            Scene.logError(e);
        }
        this.midlet.destroyApp(false);
    }

    public final Graphics getCanvasGraphics() {
        return super.getGraphics();
    }

    public final void flushScreen() {
        super.flushGraphics();
    }

    public final void stopGame() {
        // run leaves its loop only after the current handler returns, so the current scene is told
        // to stop as well.
        this.running = false;
        GameUtil.soundPlayer.stopPlayer();
        if (this.currentScreen != null) {
            this.currentScreen.stopGame();
        }
    }

    public final int getKeys() {
        return super.getKeyStates();
    }

    public final void keyPressed(int keyCode) {
        // Keys pressed outside a running scene are dropped.
        if (this.currentScreen != null && this.inScreen) {
            this.currentScreen.pushKey(keyCode);
        }
    }

    public final void keyReleased(int keyCode) {
    }
}
