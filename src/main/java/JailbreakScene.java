/*
 * Runs a timed shooting level in which the player frees men from six cells. The aim point in slot
 * 5 moves by held keys in update or by single key presses in handleKey. Firing lowers the strength
 * of a cell under the aim, and a cell at zero strength releases the men queued in it, one per
 * random wait. init lays out the cells and shares the men at random among per-cell queues. update
 * then moves the released men, stops them at walls and the floor, keeps the score and ends the
 * level when timeLeft runs out. init must run first, because every other method reads the arrays
 * it builds.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class JailbreakScene extends Scene
{
    public Image manImage;
    /**
     * Holds every man in the level, menCount entries long; the index of a man here is what
     * cellQueue stores.
     */
    public Actor[] men;
    public int menCount;
    public int freedCount;
    public int killedCount;
    public Image cellImage;
    public Sprite[] cells;
    public int cellX[];
    public int cellY[];
    /**
     * Hits each cell still takes before it breaks, set from difficulty and counted down only in
     * handleKey.
     */
    public int cellStrength[];
    /**
     * One queue of man indexes per cell; queueLength gives how many entries of each queue are
     * still in use.
     */
    public int[][] cellQueue = new int[6][];
    public int[] queueLength = new int[6];
    /**
     * Per-cell wait that spawnTimer must exceed before the next release; it is only checked once
     * the cell's strength reaches 0.
     */
    public int[] nextSpawn = new int[6];
    public int[] spawnTimer = new int[6];
    public int quota;
    public int floorY;
    public int killY;
    public int offsetX;
    public int offsetY;
    public int fallSpeed;
    public int[] gateX;
    public int[] wallX;
    /**
     * Damage frames per cell column, chosen by c % 3; the left and right columns share frames 3 to
     * 5 and the middle column uses 0 to 2.
     */
    public int[][] damageSequences = new int[][] {
        {3, 4, 5},
        {0, 1, 2},
        {3, 4, 5}
    };

    public JailbreakScene(GameCanvas gameCanvas)
    {
        super(gameCanvas);
    }

    public final boolean init( int level)
    {
        boolean success = true;
        reset(level);
        try
        {
            layers = new LayerManager();
            backdrop = GameUtil.resources.loadImage(23);
            offsetX = 4;
            offsetY = 4;
            fallSpeed = 3;
            floorY = 140;
            killY = 104;
            cellX = new int[] {18, 54, 88, 26, 54, 80};
            cellY = new int[] {29, 28, 29, 69, 68, 69};
            // Two pairs of side limits for released men: entries 0 and 1 apply above the lower row
            // of cells, entries 2 and 3 at or below it.
            wallX = new int[] {0, 114, 10, 104};
            gateX = new int[] {48, 74};
            int strength;
            if(difficulty == 1)
            {
                menCount = 15;
                quota = 10;
                strength = 15;
                timeLeft = 2500;
            } else
            if(difficulty == 2)
            {
                menCount = 20;
                quota = 15;
                strength = 18;
                timeLeft = 3000;
            } else
            {
                menCount = 25;
                quota = 20;
                strength = 20;
                timeLeft = 3000;
            }
            cellImage = GameUtil.resources.loadImage(24);
            cells = new Sprite[6];
            cellStrength = new int[6];
            for(int c = 0; c < 6; c++)
            {
                // The cell image holds six equal frames side by side, so each sprite frame is one
                // sixth of the image width.
                cells[c] = new Sprite(cellImage, cellImage.getWidth() / 6, cellImage.getHeight());
                cells[c].setPosition(cellX[c], cellY[c]);
                cells[c].setFrameSequence(damageSequences[c % 3]);
                layers.append(cells[c]);
                cellQueue[c] = new int[menCount];
                cellStrength[c] = strength;
                queueLength[c] = 0;
                nextSpawn[c] = 0;
                spawnTimer[c] = 0;
            }

            // right-hand column is mirrored
            cells[2].setTransform(Sprite.TRANS_MIRROR);
            cells[5].setTransform(Sprite.TRANS_MIRROR);
            // Mirroring turns the sprite about its reference pixel, which is at the top left by
            // default, so the image flips to the left of cellX; moving it right by one frame width
            // puts it back over its cell. Cell 5 reuses the width of cell 2, since all six cells
            // share one frame size.
            cells[2].move(cells[2].getWidth(), 0);
            cells[5].move(cells[2].getWidth(), 0);
            manImage = GameUtil.resources.loadImage(25);
            men = new Actor[menCount];
            GameUtil.resources.loadSection(26);
            for(int m = 0; m < menCount; m++)
            {
                // Picks the cell whose position and queue this man gets.
                int cell = GameUtil.randomOffset(0, 6, true);
                men[m] = new Actor(manImage, GameUtil.resources, 5);
                men[m].centerReference();
                men[m].setPosition(cellX[cell] + offsetX, cellY[cell] + offsetY);
                layers.append(men[m]);
                // Each queue has room for menCount entries, so even if every man lands in one
                // cell the queue cannot overflow.
                cellQueue[cell][queueLength[cell]] = m;
                // Only the first man queued in a cell gets sequence 0 and the rest get -2; update
                // skips both values, so no queued man moves until he is released.
                if(queueLength[cell] == 0)
                    men[m].setSequence(0);
                else
                    men[m].setSequence(-2);
                queueLength[cell]++;
            }

            // Starts aim slot 5 at x 64 and y 74, taking the y value from gateX[1].
            setAim(5, 64, gateX[1]);
            freedCount = 0;
        }
        catch(Exception e)
        {
            logError(e);
            success = false;
        }
        return success;
    }

    public final void update(int timeElapsed)
    {
        // a cell whose strength is used up releases its men one at a time
        for(int c = 0; c < 6; c++)
        {
            // A cell releases men only once its strength is 0 and its random wait has passed;
            // men leave last-in first-out from the queue.
            if(cellStrength[c] == 0 && spawnTimer[c] > nextSpawn[c] && queueLength[c] > 0)
            {
                // Counts men as freed when they leave a cell, whatever happens to them later.
                freedCount++;
                queueLength[c]--;
                // After the decrement queueLength indexes the last entry still queued, for example
                // queue {3, 7, 9} drops to length 2 and releases man 9.
                Actor e = men[cellQueue[c][queueLength[c]]];
                e.setAnchoredY(e.getY() + fallSpeed, 1);
                // Reinserting at index 0 moves the man to the front layer, so he is drawn over the
                // cells.
                layers.insert(e, 0);
                // Men from the left column (cells 0 and 3) get sequence 2 and men from the right
                // column (cells 2 and 5) get 1; the middle column picks between the two at random.
                // The wall checks below stop sequence 1 at the left limit and sequence 2 at the
                // right one.
                if(c == 0 || c == 3)
                    e.setSequence(2);
                else
                if(c == 2 || c == 5)
                    e.setSequence(1);
                else
                    e.setSequence(GameUtil.randomOffset(1, 2, true));
                nextSpawn[c] = GameUtil.randomOffset(100, 150, true);
                spawnTimer[c] = 0;
            }
            // The timer runs for every cell, even before it breaks; handleKey sets it back to 0
            // when strength reaches 5 or 0, so the first release waits 70 from the breaking shot.
            spawnTimer[c] += timeElapsed;
        }

        for(int m = 0; m < menCount; m++)
        {
            Actor man = men[m];
            int state = man.sequence;
            // Men still queued in a cell and men already taken out of play are skipped.
            if(state == 0 || state == -2)
                continue;
            man.update(timeElapsed);
            // Men whose x leaves the range -20 to 148, or whose y passes 128, are set to sequence
            // -2, so later frames skip them.
            if(man.getX() < -20 || man.getX() > 148 || man.getY() > 128)
                man.setSequence(-2);
            int w = 0;
            // A y at or below the lower cell row (68) switches to the narrower wall pair, 10 and
            // 104, in place of 0 and 114.
            if(man.getY() >= cellY[4])
                w = 2;
            // state was read before man.update, so these checks act on the sequence the man had at
            // the start of this frame.
            if(man.getX() < wallX[w] && state == 1)
            {
                man.setPosition(wallX[w], man.getY());
                man.setSequence(5);
            }
            if(man.getX() > wallX[w + 1] && state == 2)
            {
                man.setPosition(wallX[w + 1], man.getY());
                man.setSequence(6);
            }
            if(man.getY() > floorY && (state == 7 || state == 8))
            {
                man.setPosition(man.getX(), floorY);
                man.setSequence(9);
            }
            // Men stopped by a wall (sequences 5 and 6) leave play once they sink below killY,
            // while men in sequences 7 and 8 are held at floorY and switched to 9.
            if(man.getY() > killY && (state == 5 || state == 6))
                man.setSequence(-2);
        }

        int keyState = display.getKeys();
        // Held keys move the aim by timeElapsed each frame, with no limits, unlike the 4-step key
        // presses in handleKey.
        if((keyState & GameCanvas.LEFT_PRESSED) != 0)
            aimX[5] -= timeElapsed;
        if((keyState & GameCanvas.RIGHT_PRESSED) != 0)
            aimX[5] += timeElapsed;
        if((keyState & GameCanvas.UP_PRESSED) != 0)
            aimY[5] -= timeElapsed;
        if((keyState & GameCanvas.DOWN_PRESSED) != 0)
            aimY[5] += timeElapsed;
        timeLeft -= timeElapsed;
        // Recomputed each frame from the counters, for example 12 freed and 3 killed gives 900.
        score = (freedCount - killedCount) * 100;
        if(timeLeft <= 0)
        {
            if(freedCount >= quota)
                levelWon = true;
            // The accuracy bonus is added only once, on the frame the time runs out, for example
            // accuracy 80 adds 800; the level is won only if freedCount reached quota.
            score += getAccuracy() * 10;
            finished = true;
        }
    }

    public final void handleKey(int key)
    {
        if(key == 5)
        {
            int shotX = aimX[key];
            int shotY = aimY[key];
            placeMarker(1, aimX[key], aimY[key]);
            shotsFired++;
            // A shot on a cell's hit box takes one point of strength; at 5 and at 0 the cell shows
            // its next damage frame and sets a release wait of 70.
            for(int c = 0; c < 6; c++)
                if(GameUtil.inRect(shotX, shotY, cells[c].getX() + offsetX, cells[c].getY() + offsetY, men[0].getWidth(), men[0].getHeight()) && cellStrength[c] != 0)
                {
                    cellStrength[c]--;
                    placeMarker(4, aimX[key], aimY[key]);
                    shotsHit++;
                    if(cellStrength[c] == 5 || cellStrength[c] == 0)
                    {
                        cells[c].nextFrame();
                        spawnTimer[c] = 0;
                        nextSpawn[c] = 70;
                    }
                }

            // Any active man under the aim is shot as well. Queued men (sequence 0) and men out of
            // play (-2) are left out, so men still in a cell cannot be killed.
            for(int m = 0; m < menCount; m++)
            {
                Actor man = men[m];
                if(man.sequence != 0 && man.sequence != -2 && collidesAt(5, man, false))
                {
                    man.advance(1);
                    killedCount++;
                    placeMarker(2, aimX[key], aimY[key]);
                }
            }

        }
        // Key 5 matches none of these branches. Each limit is checked before the 4-pixel step, so
        // the aim can end up at -4 or 132 but goes no further.
        if(key == 4 && aimX[5] >= 0)
            aimX[5] -= 4;
        else
        if(key == 6 && aimX[5] <= 128)
            aimX[5] += 4;
        else
        if(key == 2 && aimY[5] > 0)
            aimY[5] -= 4;
        else
        if(key == 8 && aimY[5] <= 128)
            aimY[5] += 4;
    }

    public final void draw()
    {
        // No shake offset is used here, so the backdrop and the layers always stay at the origin.
        graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        layers.paint(graphics, 0, 0);
    }

    public final void paintScreen(Graphics g, int tab)
    {
        // Tab 0 shows the intro with frame 0 of the cell and man images; any other tab shows the
        // result rows, which match the score sums in update.
        if(tab == 0)
        {
            GameUtil.drawText("shoot", g, 35, GameUtil.viewHeight - 60, 0);
            GameUtil.drawText("dont", g, GameUtil.viewWidth - 35, GameUtil.viewHeight - 60, 0);
            drawIntro(g, "jailbreak", "set " + quota + " men free", "aim  U2  L4  D8  R6", "fire with  F5");
            GameUtil.drawFrame(cellImage, g, 0, 6, 1, 35, GameUtil.viewHeight - 65, 0, Graphics.BOTTOM | Graphics.HCENTER);
            GameUtil.drawFrame(manImage, g, 0, 5, 1, GameUtil.viewWidth - 35, GameUtil.viewHeight - 65, 0, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        {
            drawLabelRow(g, "" + freedCount, "men freed", "x100", "" + freedCount * 100, 20);
            drawLabelRow(g, "-" + killedCount, "men killed", "x-100", "" + -killedCount * 100, 48);
            drawLabelRow(g, "", "accuracy", "%" + getAccuracy(), String.valueOf(getAccuracy() * 10), 76);
        }
    }
}
