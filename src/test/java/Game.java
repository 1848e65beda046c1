import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;

/**
 * Starts HTGames once per test JVM in MicroEmulator's headless device (record stores in memory,
 * MIDlet classes from the test's own class path) and drives it as a player would.
 */
final class Game {
    static GameCanvas canvas;

    /**
     * Synchronized with the null check, so several test classes share one started game.
     */
    static synchronized GameCanvas start() {
        if (canvas == null) {
            // Runs HTGames headless, loading its classes from the test class path.
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "HTGames"});
            canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            waitFor("the title", () -> menuState(0));
        }
        return canvas;
    }

    static boolean menuState(int state) {
        Scene s = canvas.currentScreen;
        // The state alone is not enough: canvas.inScreen must hold too.
        return s instanceof MenuScreen && ((MenuScreen) s).state == state && canvas.inScreen;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // 30 s per condition; running past it fails the test with the given name.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            GameUtil.sleepMillis(20);
        }
    }

    /** Presses keys one by one, as the emulator would send them to the canvas. */
    static void press(int... keys) {
        for (int key : keys) {
            // 150 ms before each key and after the last, so the game thread handles one key before
            // the next arrives.
            GameUtil.sleepMillis(150);
            canvas.keyPressed(key);
        }
        GameUtil.sleepMillis(150);
    }

    /** Presses the key every 300 ms until the condition holds (a scene ignores keys in its first 600 ms). */
    static void pressUntil(String what, int key, BooleanSupplier condition) {
        // At most 20 presses, 6 s; waitFor then allows up to 30 s more.
        for (int i = 0; i < 20 && !condition.getAsBoolean(); i++) {
            canvas.keyPressed(key);
            GameUtil.sleepMillis(300);
        }
        waitFor(what, condition);
    }

    /** Title menu, "new game", the given difficulty (0 easy, 1 normal, 2 hard): the event selection. */
    static void newGame(int difficulty) {
        pressUntil("the title menu", '5', () -> canvas.currentScreen.inMenu);
        press('5');
        GameUtil.sleepMillis(300);
        // '2' for easy, '8' for hard, '0' for normal, then '5' to confirm.
        press(difficulty == 0 ? '2' : difficulty == 2 ? '8' : '0', '5');
        waitFor("the event selection", () -> menuState(11));
    }

    /** Leaves the game thread waiting at an event's intro, so a test can run screens on its own. */
    static GameCanvas park() {
        start();
        newGame(0);
        // The barrel hunt's intro waits for a key, which parks the game thread.
        chooseEvent(5, 0);
        return canvas;
    }

    /** In the event selection: puts the event on a panel (0 top, 1 middle, 2 bottom) and shoots it. */
    static Scene chooseEvent(int event, int panel) {
        // Written before the choice, so the panel holds this event.
        canvas.roundOrder[canvas.roundIndex + panel] = event;
        int move = panel == 0 ? '2' : '8';
        // The middle panel needs no move; the top and bottom panels get three presses of '2' or
        // '8'.
        for (int i = 0; i < 3 && panel != 1; i++) {
            press(move);
        }
        press('5');
        waitFor("the intro of event " + event, () -> !(canvas.currentScreen instanceof MenuScreen) && canvas.inScreen);
        return canvas.currentScreen;
    }
}
