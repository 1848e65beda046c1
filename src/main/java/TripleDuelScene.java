/*
 * Runs a level with three duelers in fixed columns. Each one waits, moves from anchor y 0 down to
 * its stopY, waits again, then acts according to a random type. Keys 4, 5 and 6 shoot the dueler
 * in slots 0, 1 and 2. shotsLeft is a budget that drops whenever a dueler of type 2 or 4 is drawn.
 * Once it reaches 0, duelers that leave are not respawned, and the level finishes when all three
 * have sequence -2. update drives each dueler's timers and sequence changes and counts gifts and
 * shots taken, handleKey counts hits, and the score is recomputed every frame.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class TripleDuelScene extends Scene
{
    public Image duelerImage;
    public int giftsGoal;
    public Actor[] duelers;
    /**
     * Per-slot type, length of the current wait, and time since that wait began.
     */
    public int[] duelerTypes = {0, 0, 0};
    public int[] duelerTimers = {0, 0, 0};
    public int[] duelerElapsed = {0, 0, 0};
    public int giftsCollected;
    public int innocentsKilled;
    public int wrongHits;
    public int shotsTaken;
    public int shotsLeft;
    public int duelSpeed;
    /**
     * Speed given on respawn and in sequence 1; duelSpeed replaces it while a dueler stands at its
     * stop.
     */
    public int idleSpeed = 100;
    public int typeCount;
    /**
     * Anchor y at which each slot's dueler stops.
     */
    public int[] stopY;

    public TripleDuelScene(GameCanvas gameCanvas)
    {
        super(gameCanvas);
    }

    public final boolean init( int level)
    {
        // Stays false unless every load and setup step below completes.
        boolean success = false;
        reset(level);
        giftsCollected = 0;
        stopY = new int[] {
            117, 122, 117
        };
        try
        {
            layers = new LayerManager();
            backdrop = GameUtil.resources.loadImage(4);
            duelerImage = GameUtil.resources.loadImage(27);
            duelers = new Actor[3];
            shotsTaken = 0;
            wrongHits = 0;
            innocentsKilled = 0;
            giftsCollected = 0;
            giftsGoal = 10;
            shotsLeft = 12;
            duelSpeed = 125;
            // Upper value passed to randomOffset when drawing types, raised to 3 on level 2 and 4
            // on level 3.
            typeCount = 2;
            if(level == 2)
            {
                typeCount = 3;
                giftsGoal = 12;
                shotsLeft = 14;
                duelSpeed = 135;
            }
            if(level == 3)
            {
                typeCount = 4;
                giftsGoal = 14;
                shotsLeft = 15;
                duelSpeed = 144;
            }
            GameUtil.resources.loadSection(28);
            for(int m = 0; m < 3; m++)
            {
                // Slots sit at x 32, 64 and 96; aim slots 4 to 6 match the shooting keys and sit
                // 41 above each stop height.
                int spawnX = 32 * (m + 1);
                duelers[m] = new Actor(duelerImage, GameUtil.resources, 8);
                duelers[m].setAnchoredPosition(spawnX, 0, 8);
                duelers[m].setSequence(-2);
                layers.append(duelers[m]);
                setAim(m + 4, spawnX, stopY[m] - 41);
            }

            // Moving the middle dueler to index 0 draws it in front of the two side ones.
            layers.insert(duelers[1], 0);
            success = true;
        }
        catch(Exception e)
        {
            logError(e);
        }
        return success;
    }

    /**
     * Puts a slot back to anchor y 0 in sequence -3, with a new type and a start wait of 0 to 120.
     * Drawing type 2 or 4 uses up one of shotsLeft.
     */
    public final void resetDueler(int slot)
    {
        duelers[slot].setAnchoredY(0, 8);
        duelers[slot].setSequence(-3);
        duelerTypes[slot] = GameUtil.randomOffset(1, typeCount, true);
        if(duelerTypes[slot] == 2 || duelerTypes[slot] == 4)
            shotsLeft--;
        duelers[slot].speed = idleSpeed;
        duelerTimers[slot] = GameUtil.randomOffset(0, 120, true);
        duelerElapsed[slot] = 0;
    }

    public final void update(int timeElapsed)
    {
        for(int m = 0; m < 3; m++)
        {
            duelerElapsed[m] += timeElapsed;
            int oldState = duelers[m].sequence;
            int newState = duelers[m].update(timeElapsed);
            // Type 2 duelers enter sequence 7 and type 4 enter 11, so one gift is counted when
            // either of those sequences ends, whatever follows.
            if(oldState != newState && (oldState == 11 || oldState == 7))
                giftsCollected++;
            if(duelers[m].sequence == 1)
            {
                duelers[m].speed = idleSpeed;
                // A dueler in sequence 1 leaves play once its anchor y is -50 or less.
                if(duelers[m].getAnchorY() <= -50)
                    duelers[m].setSequence(-2);
            }
            // Respawning stops once shotsLeft is used up; a dueler respawned here is checked
            // against its wait further down in the same frame.
            if(duelers[m].sequence == -2 && shotsLeft > 0)
                resetDueler(m);
            if(duelers[m].sequence == -3 && duelerElapsed[m] >= duelerTimers[m])
                duelers[m].setSequence(0);
            // The suspended flag is cleared here, so each time it is set during sequence 8 the
            // shot is counted once.
            if(duelers[m].sequence == 8 && duelers[m].suspended)
            {
                placeMarker(0, duelers[m].getX() + 15, duelers[m].getY() + 23);
                // Step 4 picks the view offset in shakeX and shakeY, which shakes the view when
                // a dueler fires.
                shakeStep = 4;
                shotsTaken++;
                duelers[m].suspended = false;
            }
            // On reaching its stop the dueler is clamped to stopY, starts a wait of 0 to 110 and
            // moves at duelSpeed.
            if(duelers[m].sequence == 0 && duelers[m].getAnchorY() >= stopY[m])
            {
                duelers[m].setSequence(3);
                duelers[m].setAnchoredY(stopY[m], duelers[m].anchor);
                duelerElapsed[m] = 0;
                duelerTimers[m] = GameUtil.randomOffset(0, 110, true);
                duelers[m].speed = duelSpeed;
            }
            if(duelers[m].sequence == 4 && duelerElapsed[m] > duelerTimers[m])
                switch(duelerTypes[m])
                {
                case 1:
                    duelers[m].setSequence(6);
                    break;

                case 4:
                    duelers[m].setSequence(11);
                    break;

                // A type 3 dueler draws a new type, again using up one of shotsLeft for type 2 or
                // 4, and waits 0 to 70 before the next check.
                case 3:
                    duelers[m].setSequence(5);
                    duelerTypes[m] = GameUtil.randomOffset(1, typeCount, true);
                    if(duelerTypes[m] == 2 || duelerTypes[m] == 4)
                        shotsLeft--;
                    duelerTimers[m] = GameUtil.randomOffset(0, 70, true);
                    duelerElapsed[m] = 0;
                    break;

                case 2:
                    duelers[m].setSequence(7);
                    break;
                }
        }

        if(shotsLeft <= 0)
        {
            finished = true;
            for(int m = 0; m < 3; m++)
                if(duelers[m].sequence != -2)
                    finished = false;

            // Net gifts decide the win, for example 15 gifts, 2 shots taken and 1 innocent give
            // 12, which meets the level 2 goal of 12.
            if((giftsCollected - shotsTaken) - innocentsKilled >= giftsGoal)
                levelWon = true;
        }
        // For example 15 gifts, 2 shots taken and 1 innocent give 2250 - 300 = 1950.
        score = giftsCollected * 150 - (shotsTaken + innocentsKilled) * 100;
    }

    public final void handleKey(int key)
    {
        if(key >= 4 && key <= 6)
        {
            int m = key - 4;
            int oldState = duelers[m].sequence;
            // A non-negative result counts as a hit; otherwise only a miss marker is placed.
            if(duelers[m].advance(1) >= 0)
            {
                // Types 2 and 3, and type 4 unless it was in sequence 6 or 8, count as innocents
                // and get a marker on the dueler; every other hit adds to wrongHits.
                if(duelerTypes[m] != 2 && (duelerTypes[m] != 4 || oldState == 6 || oldState == 8) && duelerTypes[m] != 3)
                    wrongHits++;
                else
                {
                    innocentsKilled++;
                    placeMarker(3, duelers[m].getX() + 18, duelers[m].getY() + 24);
                }
                placeMarker(2, aimX[key], aimY[key]);
            } else
            {
                placeMarker(1, aimX[key], aimY[key]);
            }
        }
    }

    public final void draw()
    {
        // The same shake offset moves the backdrop and the layers, so they shake together.
        graphics.drawImage(backdrop, shakeX[shakeStep], shakeY[shakeStep], Graphics.TOP | Graphics.LEFT);
        layers.paint(graphics, shakeX[shakeStep], shakeY[shakeStep]);
    }

    public final void paintScreen(Graphics g, int tab)
    {
        if(tab == 0)
        {
            GameUtil.drawText("shoot", g, 35, GameUtil.viewHeight - 47, 0);
            GameUtil.drawText("dont shoot", g, GameUtil.viewWidth - 35, GameUtil.viewHeight - 47, 0);
            drawIntro(g, "triple duel", null, "get " + giftsGoal + " gifts", "use 4-5-6 to shoot");
            // The clip cuts the two sample frames off above the captions.
            g.setClip(0, 0, 128, GameUtil.viewHeight - 55);
            GameUtil.drawFrame(duelerImage, g, 2, 8, 1, 35, GameUtil.viewHeight - 55, 0, Graphics.HCENTER | Graphics.VCENTER);
            GameUtil.drawFrame(duelerImage, g, 3, 8, 1, GameUtil.viewWidth - 35, GameUtil.viewHeight - 55, 0, Graphics.HCENTER | Graphics.VCENTER);
        } else
        {
            drawLabelRow(g, "" + giftsCollected, "gifts", "x150", "" + giftsCollected * 150, 20);
            drawLabelRow(g, "-" + shotsTaken, "shots", "x-100", "-" + shotsTaken * 100, 48);
            drawLabelRow(g, "-" + innocentsKilled, "innocents", "x-100", "-" + innocentsKilled * 100, 76);
        }
    }
}
