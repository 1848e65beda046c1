/*
 * Plays each of the nine events, plus the showdown, straight on the test thread. easy builds a
 * scene from its event index, play steps it frame by frame and asks a per-test bot which key to
 * press, and steer turns the distance from an aim to a mark into a direction key. Each bot picks
 * its key from the scene's own fields, and each test then checks the win flag and a count or
 * score. Game.park must run first so a canvas exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.IntSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each event played to its end on easy: the scene is made by GameCanvas.createScreen and set up
 * with init, as playRound does; then frames of 20 ms are run with the keys a player would press.
 * Meanwhile the game thread waits at an event's intro.
 */
public class EventsTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void parkAtAnIntro() {
        canvas = Game.park();
    }

    /** Runs frames until the scene finishes; before each frame the bot names the key to press (0: none). */
    static <S extends Scene> S play(S scene, int maxFrames, IntSupplier bot) {
        for (int frame = 0; frame < maxFrames && !scene.finished; frame++) {
            // 2 ticks of 10 ms, the unit the archives' step lengths are written in, make one 20 ms
            // frame.
            scene.update(2);
            int key = bot.getAsInt();
            if (key != 0) {
                // The bot answers with a key character such as '7', and mapKey turns it into the
                // digit 7 that handleKey expects, as RulesTest checks.
                scene.handleKey(scene.mapKey(key));
            }
            for (int i = 0; i < 4; i++) {
                scene.markers[i].update(2);
            }
            scene.renderFrame();
        }
        assertTrue("the event ends", scene.finished);
        return scene;
    }

    /** The key that moves an aim by (dx, dy) towards its mark, or the fire key once it is within slack. */
    static int steer(int dx, int dy, int slack, int fire) {
        // Horizontal distance is closed before vertical: with slack 3, (dx, dy) = (-5, 9) gives
        // '4', (2, 9) gives '8', and (2, -1) gives the fire key.
        if (Math.abs(dx) > slack) {
            return dx < 0 ? '4' : '6';
        }
        if (Math.abs(dy) > slack) {
            return dy < 0 ? '2' : '8';
        }
        return fire;
    }

    /**
     * The cast is unchecked: the type comes from the variable the caller assigns to, and an index
     * that builds another type fails there with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    static <S extends Scene> S easy(int event) {
        Scene scene = canvas.createScreen(event);
        assertTrue(scene.init(1));
        return (S) scene;
    }

    @Test
    public void theHordeIsHeldOffByTypingEachTargetsDigit() {
        DefendFortLevel fort = easy(0);
        play(fort, 2000, () -> {
            for (int i = 0; i < fort.activeCount; i++) {
                if (fort.targetKeys[i] != 0 && fort.targets[i].getY() > 0) {
                    return '0' + fort.targetKeys[i];
                }
            }
            return 0;
        });
        assertTrue(fort.levelWon);
        assertTrue(fort.deadSavages > 0);
    }

    @Test
    public void jailbreakFreesTheQuotaByShootingTheCellsOpen() {
        JailbreakScene jail = easy(1);
        play(jail, 2000, () -> {
            for (int c = 0; c < 6; c++) {
                if (jail.cellStrength[c] > 0) {
                    // Cell positions are relative to the scene's offset, so it is added before
                    // comparing with the aim; the first cell with strength left is the mark.
                    int x = jail.cells[c].getX() + jail.offsetX + 4;
                    int y = jail.cells[c].getY() + jail.offsetY + 4;
                    return steer(x - jail.aimX[5], y - jail.aimY[5], 3, '5');
                }
            }
            return 0;
        });
        assertTrue(jail.freedCount >= jail.quota);
        assertTrue(jail.levelWon);
    }

    @Test
    public void tripleDuelIsWonByShootingOnlyTheDuelersWhoDraw() {
        TripleDuelScene duel = easy(2);
        play(duel, 20000, () -> {
            for (int m = 0; m < 3; m++) {
                // In the duel's table sequence 6 shows frame 2, a dueler drawing; keys '4' to '6'
                // pick duelers 0 to 2, and duelers in any other sequence are left alone.
                if (duel.duelers[m].sequence == 6) {
                    return '4' + m;
                }
            }
            return 0;
        });
        assertEquals(0, duel.innocentsKilled);
        assertTrue(duel.levelWon);
    }

    @Test
    public void theSniperShootsTheHatOff() {
        SniperLevel sniper = easy(3);
        // Until age passes 70 the fire argument is 0, so an aligned aim presses nothing; after
        // that the bot fires once within 1 pixel.
        play(sniper, 1000, () -> {
            // the shot goes where the scope's mark is, 6 pixels above its centre
            return steer(sniper.hatSprite.getX() + 12 - 63, sniper.hatSprite.getY() + 3 - 58, 1,
                    sniper.age > 70 ? '5' : 0);
        });
        assertEquals(1, sniper.hitResult);
        assertTrue(sniper.levelWon);
    }

    @Test
    public void theBuffaloFallAfterElevenHits() {
        BuffaloLevel buffalo = easy(4);
        play(buffalo, 5000, () -> {
            for (int i = 0; i < buffalo.difficulty; i++) {
                for (int c = 1; c <= 9; c++) {
                    // Sequences 8 and 9 are a hit and a downed buffalo, so those are skipped, and
                    // a key equal to that buffalo's lastHitKey is not pressed again.
                    if (buffalo.lastHitKey[i] != c && buffalo.targets[i].sequence < 8
                            && buffalo.collidesAt(c, buffalo.targets[i], false)) {
                        return '0' + c;
                    }
                }
            }
            return 0;
        });
        assertTrue(buffalo.levelWon);
    }

    @Test
    public void barrelsShotInOrderWinAndAWrongOneEndsTheHunt() {
        BarrelHuntScreen hunt = easy(5);
        play(hunt, 500, () -> {
            for (int i = 0; i < 9; i++) {
                if (hunt.barrelOrder[i] == hunt.nextTarget) {
                    return '1' + i;
                }
            }
            return 0;
        });
        assertTrue(hunt.levelWon);
        assertTrue(hunt.score > 9 * 150);

        BarrelHuntScreen missed = easy(5);
        int wrong = 0;
        // Skips barrels numbered 1, so the barrel pressed is out of order; its key is sent every
        // frame.
        while (missed.barrelOrder[wrong] == 1) {
            wrong++;
        }
        final int key = '1' + wrong;
        play(missed, 500, () -> key);
        assertFalse(missed.levelWon);
    }

    @Test
    public void theFugitivesAreCaughtByShootingWhereTheyRun() {
        GetawayScene getaway = easy(6);
        play(getaway, 5000, () -> {
            for (int i = 0; i < getaway.difficulty; i++) {
                for (int c = 1; c <= 9; c++) {
                    if (getaway.sprites[i] != null && getaway.collidesAt(c, getaway.sprites[i], false)) {
                        return '0' + c;
                    }
                }
            }
            return 0;
        });
        assertTrue(getaway.levelWon);
    }

    @Test
    public void gunFightIsWonByShootingBanditsAndSparingInnocents() {
        GunFightScreen fight = easy(7);
        play(fight, 2000, () -> {
            for (int n = 1; n <= 9; n++) {
                Actor t = fight.targets[n];
                // Only sequences 0 to 3, which a hit turns into sequence 4 in the gun fight's
                // table, are shot, and isInnocent keeps innocents out.
                if (t.sequence >= 0 && t.sequence <= 3 && !fight.isInnocent(n, t.frameOffset)
                        && fight.collidesAt(n, t, false)) {
                    return '0' + n;
                }
            }
            return 0;
        });
        assertEquals(0, fight.innocentsShot);
        assertTrue(fight.levelWon);
    }

    @Test
    public void saloonRampageBreaksEnoughBottles() {
        SaloonLevel saloon = easy(8);
        play(saloon, 5000, () -> {
            // Example: rowSpacing 20 and depth 45 give row 2 with 5 into the row, shot if
            // spriteWidth is at least 5; lanes 0 to 2 use keys '1', '4' and '7'.
            int depth = saloon.scrollPos - saloon.shelfTop + saloon.hitOffset;
            int row = depth / saloon.rowSpacing;
            if (row >= 0 && row < saloon.rowCount && depth % saloon.rowSpacing <= saloon.spriteWidth) {
                for (int lane = 0; lane < 3; lane++) {
                    int b = saloon.bottleGrid[lane][row];
                    if (b != -1 && b % 2 == 0) {
                        return '1' + 3 * lane;
                    }
                }
            }
            return 0;
        });
        assertTrue(saloon.shotsHit >= saloon.bottlesGoal);
        assertTrue(saloon.levelWon);
    }

    @Test
    public void theShowdownIsWonByFiringWhileSlimDraws() {
        ShowdownLevel showdown = new ShowdownLevel(canvas);
        assertTrue(showdown.init(0));
        // '5' is sent only while Slim's sequence is 1, his drawing sequence in the showdown's
        // table.
        play(showdown, 3000, () -> showdown.slim.sequence == 1 ? '5' : 0);
        assertTrue(showdown.won);
        assertTrue(showdown.score >= 5000);
    }
}
