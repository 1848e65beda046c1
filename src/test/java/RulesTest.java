/*
 * Checks the small rules the events rely on, namely the key stack, range helpers, digit
 * formatting, table reading, sprite movement and animation, score ranking, layer order and
 * shuffling, one piece at a time on the test thread. Game.start runs first so a canvas exists for
 * the screens built here.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the events rest on. */
public class RulesTest {
    static GameCanvas canvas;

    @BeforeClass
    public static void startTheGame() {
        canvas = Game.start();
    }

    static ResourceLoader loader(int... bytes) {
        ResourceLoader loader = new ResourceLoader();
        loader.resourceData = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            // The int-to-byte cast keeps the low 8 bits, so 0xFF is stored as -1 and 0x80 as -128.
            loader.resourceData[i] = (byte) bytes[i];
        }
        return loader;
    }

    @Test
    public void theKeyStackIsLastInFirstOutAndHoldsElevenKeys() {
        Scene scene = new CreditsScreen(canvas);
        scene.reset(0);
        // 11468 is what popKey answers on an empty stack, and mapKey turns it into 0, no key.
        assertEquals(11468, scene.popKey());
        for (int key = 1; key <= 12; key++) {
            scene.pushKey(key);
        }
        // Twelve pushes keep only the first eleven: key 12 is dropped, and the stack pops back
        // from 11.
        for (int key = 11; key >= 1; key--) {
            assertEquals(key, scene.popKey());
        }
        assertEquals(11468, scene.popKey());
        assertEquals(0, scene.mapKey(11468));
        assertEquals(7, scene.mapKey('7'));
    }

    @Test
    public void clampStopsAtTheEndsAndWrapJumpsOneStepAcross() {
        assertEquals(0, Scene.clamp(-3, 0, 5));
        // The upper bound is exclusive: clamp pins 9 to 4, while wrap sends -1 to 4 and 5 to 0.
        assertEquals(4, Scene.clamp(9, 0, 5));
        assertEquals(2, Scene.clamp(2, 0, 5));
        assertEquals(4, Scene.wrap(-1, 0, 5));
        assertEquals(0, Scene.wrap(5, 0, 5));
        assertEquals(3, Scene.wrap(3, 0, 5));
    }

    @Test
    public void formatNumberPadsBeforeOrAfterTheDigits() {
        Scene scene = new CreditsScreen(canvas);
        byte[] buf = new byte[4];
        // Digits are written as values 0 to 9, not characters; direction 1 right-aligns 7 in 3
        // cells padded with 0, and -1 left-aligns 42 and pads after it with -1.
        scene.formatNumber(7, buf, 3, (byte) 0, 1);
        assertArrayEquals(new byte[] {0, 0, 7, 0}, buf);
        scene.formatNumber(42, buf, 4, (byte) -1, -1);
        assertArrayEquals(new byte[] {4, 2, -1, -1}, buf);
    }

    @Test
    public void tablesAreCountPrefixedWithSignedBytesOrBigEndianPairs() throws Exception {
        ResourceLoader bytes = loader(3, 0xFF, 0x7F, 0x80, 0, 0x80, 9);
        assertArrayEquals(new short[] {-1, 127, -128}, bytes.readShortArray(1));
        assertNull("a count of 0 gives null", bytes.readShortArray(1));
        assertNull("a count of 128 reads as negative", bytes.readShortArray(1));

        ResourceLoader pairs = loader(2, 1, 0x01, 0x02, 2, 0xFF, 0xFE, 0, 1);
        short[][] matrix = pairs.readShortMatrix(2);
        assertArrayEquals(new short[] {258}, matrix[0]);
        assertArrayEquals(new short[] {-2, 1}, matrix[1]);
        // Two-byte items are big-endian: 0x01 0x02 is 258 and 0xFF 0xFE is -2; the bytes read are
        // 1 + (1 + 2) + (1 + 4) = 9.
        assertEquals(9, pairs.readPos);

        ResourceLoader archive = new ResourceLoader();
        archive.load("/df", 10991);
        // Chunk 54 of df holds the five shot-marker sequences, each chaining to -2 (hide); their x
        // offsets are all zero, so that table is written with count 0 and reads as null.
        archive.loadSection(54);
        assertEquals(5, archive.frameSequences.length);
        assertEquals(-2, archive.chains[4][0]);
        assertNull(archive.xOffsets);
    }

    @Test
    public void movingSpritesHeadForTheirTargetAndStopThere() {
        MovingSprite.clearAll();
        MovingSprite panel = new MovingSprite();
        panel.setImage(Image.createImage(10, 10));
        // the velocity is turned towards the target, and the wait comes first
        panel.startMoveFrom(20, 10, 100, 50, 30, 5, 0, 60);
        MovingSprite.register(panel);
        assertEquals(-30, panel.velX);
        assertFalse(MovingSprite.updateAll(0));
        assertFalse(MovingSprite.updateAll(20));
        // After the 20-tick wait the panel still sits at its start; 2 more ticks at velX -30 move
        // it 6 left, to 94.
        assertEquals(100, panel.posX);
        assertFalse(MovingSprite.updateAll(2));
        assertEquals(94, panel.posX);
        assertEquals(51, panel.posY);
        for (int i = 0; i < 100 && !MovingSprite.updateAll(10); i++) {
        }
        assertTrue(panel.isAtTarget());
        assertEquals(10, panel.getContentWidth());
        MovingSprite.clearAll();
    }

    @Test
    public void actorsStepThroughTheirSequencesAndFollowTheChains() throws Exception {
        // 0: frames 0, 1 moving 2 right, then 1; 1: frame 2, then hidden; a hit in 0 starts 2
        ResourceLoader tables = loader(
                3, 2, 0, 1, 1, 2, 1, 0,
                3, 2, 0, 5, 0, 5, 1, 0, 5, 1, 0, 5,
                3, 2, 1, 2, 2, -2, -1, 2, -1, -1,
                0,
                3, 2, 2, 2, 1, 0, 1, 0,
                0);
        tables.loadSection(0);
        Actor actor = new Actor(Image.createImage(30, 10), tables, 3);
        assertEquals(0, actor.sequence);
        assertEquals(2, actor.getX());
        // A step of 5 ticks has not ended after 5; the sixth tick moves to frame 1 and adds its dx
        // of 2, giving x 4.
        actor.update(5);
        assertEquals(0, actor.getFrame());
        actor.update(1);
        assertEquals(1, actor.getFrame());
        assertEquals(4, actor.getX());
        actor.update(6);
        assertEquals(1, actor.sequence);
        assertEquals(2, actor.getFrame());
        actor.update(6);
        assertEquals(-2, actor.sequence);
        assertFalse(actor.isVisible());

        actor.setSequence(0);
        assertEquals(2, actor.advance(1));
        assertEquals(-1, actor.advance(1));
        assertEquals(2, actor.sequence);

        actor.speed = 50;
        actor.frameOffset = 1;
        actor.setSequence(0);
        assertEquals(1, actor.getFrame());
        // Frame offset 1 shifts frame 0 to 1, and at speed 50 the 5-tick step becomes 10.
        assertEquals(10, actor.stepDelay);
    }

    @Test(timeout = 20000)
    public void scoresRankBelowTiesAndLayersAndRoundsAreReordered() {
        GameUtil.scores = new int[] {500, 300, 100};
        GameUtil.scoreNames = new String[] {"a", "b", "c"};
        // Ties rank below: 301 takes slot 1 above the 300, and 100, equal to the last entry, gets
        // no slot (-1).
        assertEquals(1, GameUtil.findScoreSlot(301));
        assertEquals(-1, GameUtil.findScoreSlot(100));
        GameUtil.insertScore(300, "tie");
        assertArrayEquals(new int[] {500, 300, 300}, GameUtil.scores);
        assertArrayEquals(new String[] {"a", "b", "tie"}, GameUtil.scoreNames);
        GameUtil.insertScore(900, "top");
        assertArrayEquals(new String[] {"top", "a", "b"}, GameUtil.scoreNames);

        LayerManager layers = new LayerManager();
        for (int y : new int[] {10, 30, 20}) {
            Sprite sprite = new Sprite(Image.createImage(4, 4));
            sprite.setPosition(0, y);
            layers.append(sprite);
        }
        GameUtil.sortLayersByY(layers);
        assertEquals(3, layers.getSize());
        // The sprite lowest on screen, y 30, ends at index 0, the layer LayerManager paints on
        // top.
        assertEquals(30, layers.getLayerAt(0).getY());
        assertEquals(10, layers.getLayerAt(2).getY());

        int[] rounds = {0, 1, 2, 3, 4, 5, 6, 7, 8};
        GameUtil.shuffle(rounds, 50);
        Arrays.sort(rounds);
        assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8}, rounds);
        for (int i = 0; i < 200; i++) {
            int offset = GameUtil.randomOffset(1, 9, true);
            assertTrue(offset >= 1 && offset <= 9);
        }
    }
}
