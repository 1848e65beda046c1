/*
 * Runs a shooting-gallery level in which three shelves of bottles scroll past a fixed aim point
 * and the player breaks them with the lane keys. init loads the art, draws the wall backdrop and
 * fills bottleGrid from random bit patterns through fillPatterns and setCell, and it must run
 * before update, draw or handleKey. update advances scrollPos, which draw uses to pick the visible
 * rows and handleKey uses to find the row under the aim. Each cell of bottleGrid is -1 for empty,
 * even for an intact bottle and odd once broken, and that value also selects the sprite frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SaloonLevel extends Scene
{
    public Image wallImage, spriteSheet;
    public short[][] shelfLayout;
    public short[][] patterns;
    public int tileWidth;
    public int variantCount;
    public int[] laneX;
    public int laneOffset;
    /**
     * One byte array per lane, indexed by row, sized to rowCount in init and filled by
     * fillPatterns.
     */
    public byte[][] bottleGrid;
    public int blockCount;
    public int rowSpacing;
    public int rowCount;
    public int spriteWidth;
    public int spriteHeight;
    public int hitOffset;
    /**
     * Scroll distance before row 0 reaches the left edge; draw and handleKey both subtract it from
     * scrollPos.
     */
    public int shelfTop = 128;
    public int scrollPos;
    /**
     * Leftover numerator below scrollRate[1], carried between update calls so short frames still
     * add up to movement.
     */
    public int timeAccum = 0;
    /**
     * Numerator and denominator of the scroll speed; init sets them to 5 and 8.
     */
    public int[] scrollRate = {5, 4};
    public int bottlesGoal;
    public int bottleCount;
    public int patternIndex;

    public final boolean init( int level)
    {
        boolean success = false;
        reset(level);
        try
        {
            wallImage = GameUtil.resources.loadImage(37);
            // The wall image holds two tiles side by side, so each tile is half its width.
            tileWidth = wallImage.getWidth() / 2;
            variantCount = 2;
            shelfLayout = new short[][]{
                {1, 1, 1, 1, 1},
                {1, 1, 1, 1, 1},
                {2, 2, 2, 2, 2},
                {1, 1, 1, 1, 1},
                {2, 2, 2, 2, 2},
                {1, 1, 1, 1, 1},
                {2, 2, 2, 2, 2},
                {1, 1, 1, 1, 1}
            };
            // The backdrop is one wall tile wide per layout column and 128 high, so it can be
            // drawn shifted by up to tileWidth and still cover the view.
            backdrop = Image.createImage((tileWidth *
                                          shelfLayout[0].length),
                                          128);
            GameUtil.drawTileMap(wallImage,
                                 backdrop.getGraphics(),
                                 2, shelfLayout, 0, 0);
            laneX = new int[]{7, 43, 79};
            laneOffset = 14;
            bottleGrid = new byte[3][];
            blockCount = 5;
            rowSpacing = 30;
            scrollRate[0] = 5;
            scrollRate[1] = 8;
            // Each difficulty sets the bottle goal, the x of the aim point (hitOffset) and which
            // group of three pattern rows fillPatterns reads: 0, 3 or 6.
            if (difficulty == 1)
            {
                bottlesGoal = 60;
                hitOffset = 30;
                patternIndex = 0;
            }
            if (difficulty == 2)
            {
                bottlesGoal = 90;
                hitOffset = 50;
                patternIndex = 3;
            }
            if (difficulty == 3)
            {
                bottlesGoal = 110;
                hitOffset = 55;
                patternIndex = 6;
            }
            // One row per bit of a 16-bit pattern word, so 5 blocks give 80 rows.
            rowCount = 16 * blockCount;
            for (int laneIndex = 0; laneIndex < 3; laneIndex++)
            {
                bottleGrid[laneIndex] = new byte[rowCount];
                // Aim points are set at 1, 4 and 7, the same key slots handleKey uses for each
                // lane.
                setAim(laneIndex * 3 + 1,
                            hitOffset, laneX[laneIndex] + laneOffset);
            }
            patterns = GameUtil.resources.readShortMatrix(2);
            fillPatterns();
            spriteSheet = GameUtil.resources.loadImage(39);
            // The sheet holds variantCount variants in two states each, so with 2 variants it is
            // split into 4 equal frames.
            spriteWidth = spriteSheet.getWidth() / (variantCount * 2);
            spriteHeight = spriteSheet.getHeight();
            success = true;
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        return success;
    }

    public final void update(int deltaTime)
    {
        // scroll speed is scrollRate[0] / scrollRate[1] pixels per time unit; the remainder is carried over
        int scrollNumer =
        deltaTime * scrollRate[0] + timeAccum;
        timeAccum = scrollNumer;
        // With deltaTime 10 and timeAccum 3, scrollNumer is 53, scrollPos grows by 6 and 5 is kept
        // for the next call.
        scrollPos += scrollNumer / scrollRate[1];
        timeAccum %= scrollRate[1];
        score = shotsHit * 10;
        // The level ends once the last row has scrolled past, at 128 + 80 * 30 = 2528.
        if (scrollPos > shelfTop + rowCount * rowSpacing)
        {
            finished = true;
            score += getAccuracy() * 10;
            if (shotsHit >= bottlesGoal)
            {
                levelWon = true;
            }
        }
    }

    public final void paintScreen(Graphics g, int mode)
    {
        // Mode 0 is the intro card with four sample bottles, frames 0, 1, 2 and 2 of the
        // four-frame sheet; any other mode shows the result rows, hits and accuracy each times 10.
        if (mode == 0)
        {
            int hudY = GameUtil.viewHeight - 85;
            int[] frameXs = {34, 54, 74, 94};
            int[] frameIdx = {0, 1, 2, 2};
            drawIntro(graphics,
                       "saloon rampage",
                       "break " + bottlesGoal + " bottles",
                       "use 1-5-9 to shoot", "top-mid-lower shelves");
            for (int k = 0; k < frameXs.length; k++)
            {
                GameUtil.drawFrame(spriteSheet, graphics, frameIdx[k],
                                    variantCount * 2, 1, frameXs[k],
                                    hudY, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            drawLabelRow(graphics, "" + shotsHit, "bottles", "x10", "" + (shotsHit * 10), 23);
            drawLabelRow(graphics, "", "accuracy",
                      "%" + getAccuracy(), "" + (getAccuracy() * 10), 51);
        }
    }

    public final void handleKey(int key)
    {
        int lane = -1;
        // Each key group 1-3, 4-6 or 7-9 picks a lane and is folded onto that lane's aim slot 1, 4
        // or 7.
        if (key >= 1 && key <= 3) { lane = 0; key = 1; }
        if (key >= 4 && key <= 6) { lane = 1; key = 4; }
        if (key >= 7 && key <= 9) { lane = 2; key = 7; }
        if (lane == -1) return;
        // depth is the row-space position under the aim; scrollPos 200, shelfTop 128 and hitOffset
        // 30 give depth 102, row 3 and remainder 12, a hit only if 12 <= spriteWidth and that
        // bottle is intact.
        int depth = scrollPos - shelfTop + hitOffset;
        int row = depth / rowSpacing;
        // Counted before the hit test, so shots at gaps, empty cells or broken bottles count too.
        shotsFired++;
        // even values are intact bottles, odd values are broken ones
        if (row >= 0 && row < rowCount &&
            (depth % rowSpacing) <= spriteWidth &&
            bottleGrid[lane][row] % 2 == 0 &&
            bottleGrid[lane][row] != -1)
        {
            // Adding 1 turns the intact even value into the odd broken frame next to it, so a
            // second shot at it misses.
            bottleGrid[lane][row] += 1;
            shotsHit++;
            placeMarker(4, aimX[key], aimY[key]);
        }
        else
        {
            placeMarker(1, aimX[key], aimY[key]);
        }
    }

    public final void setCell(int value, int laneIdx, int idx)
    {
        // value is a masked pattern bit, so any nonzero value places a bottle.
        if (value == 0)
        {
            bottleGrid[laneIdx][idx] = -1;
            return;
        }
        bottleCount += 1;
        // Picks a variant from 0 to variantCount - 1, which is doubled to give an intact even
        // value.
        int variant = GameUtil.randomOffset(0, variantCount, true);
        bottleGrid[laneIdx][idx] = (byte)(variant * 2);
    }

    public final void fillPatterns()
    {
        bottleCount = 0;
        for (int b = 0; b < blockCount; b++)
        {
            // each pattern word holds one bit per column, highest bit first
            int mask = 0x8000;
            int start = b * 16;
            // One pattern column is picked at random per block, and each lane reads it from its
            // own row patternIndex + lane.
            int patIdx = GameUtil.randomOffset(0, patterns[patternIndex].length, true);
            for (int row = start; row < start + 16; row++)
            {
                for (int lane = 0; lane < 3; lane++)
                {
                    setCell(mask & patterns[patternIndex + lane][patIdx],
                             lane, row);
                }
                // The first row of a block takes the highest bit and each later row the next lower
                // one.
                mask >>= 1;
            }
        }
    }

    public final void draw()
    {
        graphics.drawImage(backdrop,
                            -(scrollPos % tileWidth), 0, Graphics.TOP | Graphics.LEFT);
        // Only rows that can be on screen are drawn: from the first row whose left edge has passed
        // 0 to one spacing beyond the 128-pixel view, clamped to the grid.
        int startRow = (scrollPos - shelfTop) / rowSpacing;
        int endRow =
            (scrollPos - shelfTop + 128 + rowSpacing) /
             rowSpacing;
        if (startRow < 0) startRow = 0;
        if (endRow > rowCount) endRow = rowCount;
        int r = startRow;
        while (r < endRow)
        {
            // rowY goes in as the destination x and laneX as the y, so rows run left to right and
            // the lanes are the three shelves from top to bottom.
            int rowY = shelfTop + rowSpacing * r - scrollPos;
            for (int c = 0; c < 3; c++)
            {
                if (bottleGrid[c][r] != -1)
                {
                    // The cell value is the frame index, so intact variants use even frames and
                    // their broken forms the odd frame after.
                    int sx = bottleGrid[c][r] * spriteWidth;
                    graphics.drawRegion(spriteSheet, sx, 0, spriteWidth,
                                         spriteHeight, 0, rowY, laneX[c], Graphics.TOP | Graphics.LEFT);
                }
            }
            r++;
        }
    }

    public SaloonLevel(GameCanvas owner)
    {
        super(owner);
    }
}
