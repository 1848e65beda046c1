/*
 * Drives the running game as a player would, through Game's timed key presses, and checks the
 * canvas and GameUtil state the game thread leaves behind. The tests share one game and run in
 * name order: a to e each end at the title so the next starts from there, and z, which exits, runs
 * last because the game is stopped after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game played through its own thread, with keys sent to the canvas; each test ends at the title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FlowTest {
    static final int SOFT_KEY = -6;
    static GameCanvas canvas = Game.start();

    /** Dismisses an intro with a key that no event uses, until the event's loop runs. */
    static void startEvent(Scene event) {
        Game.pressUntil("the event", '0', () -> event.running);
        // 700 ms outlasts the first 600 ms in which a scene ignores keys, so the test's next press
        // counts.
        GameUtil.sleepMillis(700);
    }

    static void pause(Scene event) {
        Game.pressUntil("the pause menu", SOFT_KEY, () -> event.inMenu);
    }

    /** Presses on through results, name entry and credits until the title shows. */
    static void toTitle() {
        // State 202 is name entry, where '8' then '5' is pressed each turn until it is done;
        // credits close on '5' and other screens go on with '0'. The cap of 200 rounds leaves the
        // final wait to report a timeout.
        for (int i = 0; i < 200 && !Game.menuState(0); i++) {
            if (Game.menuState(202)) {
                Game.press('8', '5');
            } else {
                Game.press(canvas.currentScreen instanceof CreditsScreen ? '5' : '0');
            }
        }
        Game.waitFor("the title", () -> Game.menuState(0));
    }

    @Test
    public void a_startLoadsTheArchivesAssetsAndScoresAndRunsTheTitle() {
        assertEquals("/dv", GameUtil.resources.resourceName);
        assertEquals(34837, GameUtil.resources.resourceData.length);
        assertArrayEquals(new int[] {0, 6, 0, 8, 0, 0, 5, 0, 12}, GameUtil.fontCharWidths);
        assertEquals(2, GameUtil.soundPlayer.playerCount);
        assertEquals(12000, GameUtil.scores[0]);
        assertEquals("player    ", GameUtil.scoreNames[5]);
        assertTrue(canvas.winPanel.getContentWidth() == 128 && canvas.leftShutter.getContentHeight() == 128);
        assertTrue(Game.menuState(0));
    }

    @Test
    public void b_aNewGameShowsTheEventSelectionAndTheChosenEventsIntro() {
        Game.newGame(2);
        assertEquals(2, GameUtil.chosenDifficulty);
        assertEquals(3, GameUtil.lives);
        assertEquals(0, canvas.roundIndex);
        int[] order = canvas.roundOrder.clone();
        Arrays.sort(order);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, order);
        assertEquals(3, MovingSprite.count);

        Scene intro = Game.chooseEvent(7, 2);
        assertTrue(intro instanceof GunFightScreen);
        assertEquals(2, canvas.levelOffset);
        assertEquals("hard plays at difficulty 3", 3, intro.difficulty);
        assertFalse(intro.running);

        startEvent(intro);
        pause(intro);
        // Two downs and '5' in the pause menu end the game, which test c checks as menuResult 1.
        Game.press('8', '8', '5');
        toTitle();
    }

    @Test
    public void c_thePauseMenuResumesAnEventAndEndsTheGame() {
        Game.newGame(0);
        Scene event = Game.chooseEvent(7, 1);
        startEvent(event);
        pause(event);
        Game.press('5');
        Game.waitFor("the event again", () -> !event.inMenu);
        GameUtil.sleepMillis(300);
        assertTrue(event.running && !event.finished);

        int lives = GameUtil.lives;
        pause(event);
        Game.press('8', '8', '5');
        Game.waitFor("the title", () -> Game.menuState(0));
        // Ending the game keeps the lives in savedLives, and the chosen round's slot, at
        // roundIndex plus panel 1, stays 0 as unplayed.
        assertEquals(1, event.menuResult);
        assertEquals(lives, GameUtil.savedLives);
        assertEquals(0, canvas.roundResults[canvas.roundIndex + 1]);
    }

    /** Plays barrel hunt on a panel: in order to win, or first a wrong barrel to lose. */
    static void barrelHunt(int panel, boolean win) {
        Game.pressUntil("the event selection", '0', () -> Game.menuState(11));
        BarrelHuntScreen hunt = (BarrelHuntScreen) Game.chooseEvent(5, panel);
        startEvent(hunt);
        for (int n = 1; n <= 9 && !hunt.finished; n++) {
            for (int i = 0; i < 9; i++) {
                // For a win, barrels are shot in order 1 to 9; for a loss, the first press is a
                // barrel not numbered 1, which ends the hunt, and the loop stops on finished.
                if (win == (hunt.barrelOrder[i] == n)) {
                    Game.press('1' + i);
                    break;
                }
            }
        }
        Game.waitFor("the end of the hunt", () -> hunt.finished);
        assertEquals(win, hunt.levelWon);
    }

    @Test
    public void d_resultsAreRecordedSetsAdvanceAndTheLastLifeEndsTheGame() {
        Game.newGame(0);
        barrelHunt(0, true);
        barrelHunt(1, false);
        barrelHunt(2, false);
        Game.pressUntil("the second set", '0', () -> Game.menuState(11));
        // Results sit at roundIndex plus panel: 1 a win, -1 a loss, 0 unplayed; two losses take
        // lives from 3 to 1, and after three rounds the second set begins at index 3.
        assertArrayEquals(new int[] {1, -1, -1, 0, 0, 0, 0, 0, 0}, canvas.roundResults);
        assertEquals(1, GameUtil.lives);
        assertEquals(3, canvas.roundIndex);
        assertEquals(2, GameUtil.currentSet);
        assertTrue(GameUtil.totalScore > 500);

        barrelHunt(1, false);
        toTitle();
        // The loss on panel 1 of the second set lands at 3 + 1.
        assertEquals(-1, canvas.roundResults[4]);
        assertEquals(0, GameUtil.lives);
        assertFalse("a lost game cannot be continued", GameUtil.paused);
    }

    @Test
    public void e_continuingAtTheLastSetLeadsToTheShowdownAndTheEnding() {
        // Sets up a saved game at the last set: paused true is what test d shows a continuable
        // game keeps, and continuing turns savedLives into lives.
        canvas.roundIndex = 6;
        GameUtil.chosenDifficulty = 0;
        GameUtil.savedLives = 2;
        GameUtil.totalScore = 0;
        GameUtil.paused = true;
        Game.pressUntil("the title menu", '5', () -> canvas.currentScreen.inMenu);
        Game.press('5');
        Game.waitFor("the ending", () -> canvas.currentScreen instanceof ShowdownLevel);
        ShowdownLevel showdown = (ShowdownLevel) canvas.currentScreen;
        assertEquals(2, GameUtil.lives);
        startEvent(showdown);
        Game.waitFor("slim drawing", () -> showdown.slim.sequence == 1);
        Game.press('5');
        Game.waitFor("the end of the duel", () -> showdown.finished);
        assertTrue(showdown.won);

        toTitle();
        // Starting from 0, the showdown win alone gives 5500 on easy.
        assertEquals(5500, GameUtil.totalScore);
        assertEquals(5500, GameUtil.scores[4]);
        assertFalse(GameUtil.paused);
    }

    @Test
    public void z_exitInThePauseMenuStopsTheGame() {
        Game.newGame(0);
        Scene event = Game.chooseEvent(7, 1);
        startEvent(event);
        pause(event);
        // A third down selects exit; canvas.running turning false is the game loop stopping.
        Game.press('8', '8', '8', '5');
        Game.waitFor("the game to stop", () -> !canvas.running);
        assertEquals(2, event.menuResult);
    }
}
