import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

public final class JailbreakScene extends Scene
{
    public Image enemyImage;
    public Actor[] enemies;
    public int enemyCount;
    public int freedCount;
    public int killedCount;
    public Image cannonImage;
    public Sprite[] cannons;
    public int cannonX[];
    public int cannonY[];
    public int cannonAmmo[];
    public int[][] enemySlots = new int[6][];
    public int[] slotCount = new int[6];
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
    public int[][] frameSequences = new int[][] {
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
            cannonX = new int[] {18, 54, 88, 26, 54, 80};
            cannonY = new int[] {29, 28, 29, 69, 68, 69};
            wallX = new int[] {0, 114, 10, 104};
            gateX = new int[] {48, 74};
            int ammo;
            if(difficulty == 1)
            {
                enemyCount = 15;
                quota = 10;
                ammo = 15;
                timeLeft = 2500;
            } else
            if(difficulty == 2)
            {
                enemyCount = 20;
                quota = 15;
                ammo = 18;
                timeLeft = 3000;
            } else
            {
                enemyCount = 25;
                quota = 20;
                ammo = 20;
                timeLeft = 3000;
            }
            cannonImage = GameUtil.resources.loadImage(24);
            cannons = new Sprite[6];
            cannonAmmo = new int[6];
            for(int c = 0; c < 6; c++)
            {
                // The strip holds six frames of equal width, and each column is given a
                // three-frame sequence.
                cannons[c] = new Sprite(cannonImage, cannonImage.getWidth() / 6, cannonImage.getHeight());
                cannons[c].setPosition(cannonX[c], cannonY[c]);
                cannons[c].setFrameSequence(frameSequences[c % 3]);
                layers.append(cannons[c]);
                enemySlots[c] = new int[enemyCount];
                cannonAmmo[c] = ammo;
                slotCount[c] = 0;
                nextSpawn[c] = 0;
                spawnTimer[c] = 0;
            }

            // right-hand column is mirrored
            cannons[2].setTransform(Sprite.TRANS_MIRROR);
            cannons[5].setTransform(Sprite.TRANS_MIRROR);
            // Mirroring flips the frame around its own origin, so the sprite is moved one frame
            // width to the right to stay over its cell.
            cannons[2].move(cannons[2].getWidth(), 0);
            cannons[5].move(cannons[2].getWidth(), 0);
            enemyImage = GameUtil.resources.loadImage(25);
            enemies = new Actor[enemyCount];
            GameUtil.resources.loadSection(26);
            for(int m = 0; m < enemyCount; m++)
            {
                int slot = GameUtil.randomOffset(0, 6, true);
                enemies[m] = new Actor(enemyImage, GameUtil.resources, 5);
                enemies[m].centerReference();
                enemies[m].setPosition(cannonX[slot] + offsetX, cannonY[slot] + offsetY);
                layers.append(enemies[m]);
                // Each slot row has room for enemyCount entries, so even if every man lands in one
                // cell the row cannot overflow.
                enemySlots[slot][slotCount[slot]] = m;
                if(slotCount[slot] == 0)
                    enemies[m].setSequence(0);
                else
                    enemies[m].setSequence(-2);
                slotCount[slot]++;
            }

            // The aim marker for fire state 5 starts at x 64, at the height of the right-hand
            // gate.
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
        // a cell whose ammo is used up releases its men one at a time
        for(int c = 0; c < 6; c++)
        {
            // A cell releases men only once its ammo has reached 0 and its random wait has passed;
            // men leave last-in first-out from the queue.
            if(cannonAmmo[c] == 0 && spawnTimer[c] > nextSpawn[c] && slotCount[c] > 0)
            {
                freedCount++;
                slotCount[c]--;
                Actor e = enemies[enemySlots[c][slotCount[c]]];
                // A released man steps down by fallSpeed and moves in front of every other layer.
                e.setAnchoredY(e.getY() + fallSpeed, 1);
                layers.insert(e, 0);
                // Men in the left column always run right (state 2), men in the right column
                // always run left (state 1), and men in the middle column pick a side at random.
                if(c == 0 || c == 3)
                    e.setSequence(2);
                else
                if(c == 2 || c == 5)
                    e.setSequence(1);
                else
                    e.setSequence(GameUtil.randomOffset(1, 2, true));
                // After the first release, each later man waits between 100 and 150 time units.
                nextSpawn[c] = GameUtil.randomOffset(100, 150, true);
                spawnTimer[c] = 0;
            }
            spawnTimer[c] += timeElapsed;
        }

        for(int m = 0; m < enemyCount; m++)
        {
            Actor enemy = enemies[m];
            int state;
            if((state = enemy.sequence) == 0 || state == -2)
                continue;
            enemy.update(timeElapsed);
            // Men that leave the 128-pixel playfield by a margin are parked at -2 and no longer
            // updated.
            if(enemy.getX() < -20 || enemy.getX() > 148 || enemy.getY() > 128)
                enemy.setSequence(-2);
            // The upper floor uses wallX[0..1] and the lower floor, from the y of the middle lower
            // cell, uses wallX[2..3].
            int w = 0;
            if(enemy.getY() >= cannonY[4])
                w = 2;
            if(enemy.getX() < wallX[w] && state == 1)
            {
                enemy.setPosition(wallX[w], enemy.getY());
                enemy.setSequence(5);
            }
            if(enemy.getX() > wallX[w + 1] && state == 2)
            {
                enemy.setPosition(wallX[w + 1], enemy.getY());
                enemy.setSequence(6);
            }
            if(enemy.getY() > floorY && (state == 7 || state == 8))
            {
                enemy.setPosition(enemy.getX(), floorY);
                enemy.setSequence(9);
            }
            // A man that climbs down below killY from a wall state is treated as lost and is not
            // counted as freed.
            if(enemy.getY() > killY && (state == 5 || state == 6))
                enemy.setSequence(-2);
        }

        int keyState;
        if(((keyState = display.getKeys()) & GameCanvas.LEFT_PRESSED) != 0)
            aimX[5] -= timeElapsed;
        if((keyState & GameCanvas.RIGHT_PRESSED) != 0)
            aimX[5] += timeElapsed;
        if((keyState & GameCanvas.UP_PRESSED) != 0)
            aimY[5] -= timeElapsed;
        if((keyState & GameCanvas.DOWN_PRESSED) != 0)
            aimY[5] += timeElapsed;
        timeLeft -= timeElapsed;
        // The score is recomputed from the counters every frame; the accuracy bonus is added only
        // once, when time runs out.
        score = (freedCount - killedCount) * 100;
        if(timeLeft <= 0)
        {
            if(freedCount >= quota)
                levelWon = true;
            score += getAccuracy() * 10;
            finished = true;
        }
    }

    public final void handleKey(int fireState)
    {
        if(fireState == 5)
        {
            int shotX = aimX[fireState];
            int shotY = aimY[fireState] - 0;
            placeMarker(1, aimX[fireState], aimY[fireState]);
            shotsFired++;
            // A shot on a cell's hit box takes one ammo; at 5 ammo and at 0 ammo the cell shows
            // its next damage frame and sets a release wait of 70.
            for(int c = 0; c < 6; c++)
                if(GameUtil.inRect(shotX, shotY, cannons[c].getX() + offsetX, cannons[c].getY() + offsetY, enemies[0].getWidth(), enemies[0].getHeight()) && cannonAmmo[c] != 0)
                {
                    cannonAmmo[c]--;
                    placeMarker(4, aimX[fireState], aimY[fireState]);
                    shotsHit++;
                    if(cannonAmmo[c] == 5 || cannonAmmo[c] == 0)
                    {
                        cannons[c].nextFrame();
                        spawnTimer[c] = 0;
                        nextSpawn[c] = 70;
                    }
                }

            for(int m = 0; m < enemyCount; m++)
            {
                Actor enemy = enemies[m];
                // A hit on any visible man counts as a kill and lowers the score by 100.
                if(enemy.sequence != 0 && enemy.sequence != -2 && collidesAt(5, enemy, false))
                {
                    enemy.advance(1);
                    killedCount++;
                    placeMarker(2, aimX[fireState], aimY[fireState]);
                }
            }

        }
        // Moves from the aim keys are 4 pixels each, and the checks keep the marker roughly inside
        // the 128-pixel view.
        if(fireState == 4 && aimX[5] >= 0)
            aimX[5] -= 4;
        else
        if(fireState == 6 && aimX[5] <= 128)
            aimX[5] += 4;
        else
        if(fireState == 2 && aimY[5] > 0)
            aimY[5] -= 4;
        else
        if(fireState == 8 && aimY[5] <= 128)
            aimY[5] += 4;
    }

    public final void draw()
    {
        graphics.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        layers.paint(graphics, 0, 0);
    }

    public final void paintScreen(Graphics g, int tab)
    {
        if(tab == 0)
        {
            GameUtil.drawText("shoot", g, 35, GameUtil.viewHeight - 60, 0);
            GameUtil.drawText("dont", g, GameUtil.viewWidth - 35, GameUtil.viewHeight - 60, 0);
            drawIntro(g, "jailbreak", (new StringBuffer()).append("set ").append(quota).append(" men free").toString(), "aim  U2  L4  D8  R6", "fire with  F5");
            GameUtil.drawFrame(cannonImage, g, 0, 6, 1, 35, GameUtil.viewHeight - 65, 0, Graphics.BOTTOM | Graphics.HCENTER);
            GameUtil.drawFrame(enemyImage, g, 0, 5, 1, GameUtil.viewWidth - 35, GameUtil.viewHeight - 65, 0, Graphics.BOTTOM | Graphics.HCENTER);
        } else
        {
            drawLabelRow(g, (new StringBuffer()).append("").append(freedCount).toString(), "men freed", "x100", (new StringBuffer()).append("").append(freedCount * 100).toString(), 20);
            drawLabelRow(g, (new StringBuffer()).append("-").append(killedCount).toString(), "men killed", "x-100", (new StringBuffer()).append("").append(-killedCount * 100).toString(), 48);
            drawLabelRow(g, "", "accuracy", (new StringBuffer()).append("%").append(getAccuracy()).toString(), String.valueOf(getAccuracy() * 10), 76);
        }
    }
}
