/*
 * Exercises the screens and services around the events (highscore entry, the score store, the
 * sound switch, tune replay, saved games and credits) by building or calling them directly on the
 * test thread. Game.park runs first so the canvas exists and the game thread sits at an intro.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/** The screens around the events, run on the test thread while the game thread waits at an intro. */
public class ScreensTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void parkAtAnIntro() {
        canvas = Game.park();
    }

    @Test
    public void aNewHighscoreTakesATypedNameAndIsReadBackFromTheStore() {
        GameUtil.totalScore = 9000;
        MenuScreen entry = new MenuScreen(canvas);
        entry.init(200);
        // 9000 ranks third below 12000 and 10000; rank counts from 1, so it goes to scores[2] and
        // 8000 moves down to scores[3].
        assertEquals(3, entry.rank);
        entry.handleKey(5);
        // Up to 50 frames are allowed for the screen to reach name entry, state 202.
        for (int i = 0; i < 50 && entry.state != 202; i++) {
            entry.update(2);
        }
        assertEquals(202, entry.state);
        // a (up from blank), next, b (up), next, then down to the end mark and done
        for (int key : new int[] {2, 6, 2, 6, 8, 8, 8, 5}) {
            entry.handleKey(key);
            entry.renderFrame();
        }
        assertTrue(entry.finished);
        assertEquals(9000, GameUtil.scores[2]);
        // The name is padded with spaces to eight characters.
        assertEquals("ab      ", GameUtil.scoreNames[2]);
        assertEquals(8000, GameUtil.scores[3]);

        GameUtil.scores = new int[6];
        GameUtil.scoreNames = new String[6];
        // Clearing the arrays and reloading shows both score and name came back from the record
        // store.
        GameUtil.loadScores();
        assertArrayEquals(new int[] {12000, 10000, 9000, 8000, 6000, 4000}, GameUtil.scores);
        assertEquals("ab      ", GameUtil.scoreNames[2]);
        canvas.drawHighscores();

        GameUtil.totalScore = 100;
        MenuScreen low = new MenuScreen(canvas);
        low.init(200);
        low.handleKey(5);
        // 100 is below every entry, so the first key ends the screen.
        assertTrue("a score off the table asks for no name", low.finished);
    }

    @Test
    public void theSoundToggleIsKeptWithTheScores() {
        boolean before = GameUtil.soundOn;
        assertEquals(!before, GameUtil.soundPlayer.muted);
        // muted is the opposite of soundOn before and after; toggleSound answers the new soundOn.
        assertEquals(!before, GameUtil.toggleSound());
        assertEquals(before, GameUtil.soundPlayer.muted);
        GameUtil.soundOn = before;
        GameUtil.loadScores();
        // Reloading the scores brings back the toggled value, so the switch is stored with them;
        // the second toggle restores it.
        assertEquals(!before, GameUtil.soundOn);
        GameUtil.toggleSound();
    }

    @Test
    public void aTuneThatReachedItsEndPlaysAgain() throws Exception {
        // MicroEmulator closes a MIDI player and its sequencer when the tune ends
        Player ended = GameUtil.soundPlayer.players[1];
        ended.close();
        Field sequencer = ended.getClass().getDeclaredField("sequencer");
        sequencer.setAccessible(true);
        // A sequencer not tied to a synthesizer replaces the closed player's one, leaving the
        // player closed as at a tune's end.
        sequencer.set(ended, MidiSystem.getSequencer(false));
        boolean muted = GameUtil.soundPlayer.muted;
        GameUtil.soundPlayer.setMuted(false);
        // Sound is unmuted so playIndex actually starts the tune; the old muted value is put back
        // after.
        GameUtil.soundPlayer.playIndex(1, 1);
        assertEquals(Player.STARTED, GameUtil.soundPlayer.players[1].getState());
        // -1, what loadPlayer answers when nothing loaded, is out of range: the tune plays on
        GameUtil.soundPlayer.playIndex(-1, 1);
        assertEquals(Player.STARTED, GameUtil.soundPlayer.players[1].getState());
        GameUtil.soundPlayer.setMuted(muted);
    }

    @Test
    public void aSavedGameIsReadBackIntoTheCanvas() {
        GameUtil.paused = true;
        GameUtil.lives = 2;
        GameUtil.totalScore = 4321;
        GameUtil.chosenDifficulty = 1;
        GameUtil.currentSet = 2;
        int[] order = {8, 7, 6, 5, 4, 3, 2, 1, 0};
        int[] results = {1, -1, 1, 0, 0, 0, 0, 0, 0};
        System.arraycopy(order, 0, canvas.roundOrder, 0, 9);
        System.arraycopy(results, 0, canvas.roundResults, 0, 9);
        canvas.roundIndex = 3;
        canvas.roundsInSet = 1;
        // saveState writes these values; all are then zeroed so that loadState has to bring each
        // back.
        canvas.saveState();

        GameUtil.paused = false;
        GameUtil.totalScore = GameUtil.chosenDifficulty = GameUtil.currentSet = GameUtil.savedLives = 0;
        canvas.roundOrder = new int[9];
        canvas.roundResults = new int[9];
        canvas.roundIndex = canvas.roundsInSet = 0;
        canvas.loadState();

        assertTrue(GameUtil.paused);
        // the lives are read into savedLives; continuing copies them back (runContinue)
        assertEquals(2, GameUtil.savedLives);
        assertEquals(4321, GameUtil.totalScore);
        assertEquals(1, GameUtil.chosenDifficulty);
        assertEquals(2, GameUtil.currentSet);
        assertArrayEquals(order, canvas.roundOrder);
        assertArrayEquals(results, canvas.roundResults);
        assertEquals(3, canvas.roundIndex);
        assertEquals(1, canvas.roundsInSet);
    }

    @Test
    public void theCreditsScrollToTheirEndOrCloseOnFive() {
        CreditsScreen credits = new CreditsScreen(canvas);
        credits.init(0);
        int frames = 0;
        // Each frame advances 7 ticks; the 2000-frame cap ends the loop if the credits never
        // finish.
        while (!credits.finished && frames++ < 2000) {
            credits.update(7);
            credits.draw();
        }
        assertTrue(credits.finished);
        // They finish after scrolling more than 20 per line of creditLines.
        assertTrue(credits.scrollY > 20 * credits.creditLines.length);

        CreditsScreen closing = new CreditsScreen(canvas);
        closing.init(1);
        closing.update(7);
        closing.draw();
        assertFalse(closing.finished);
        // After init(1) one frame does not finish the screen, but key 5 does at once.
        closing.handleKey(5);
        assertTrue(closing.finished);
    }
}
