/*
 * Drives the closing duel through Slim's sequence numbers, which update and handleKey read and
 * change. init places Slim on the horizon inside a letterboxed band of the backdrop and creates
 * two riders that update schedules, releases from the left and retires. frameTimer is shared: it
 * counts toward the draw trigger while Slim idles, and then it paces the camera pan of sequence 7
 * and the fall of sequence 6. Sequence 2 fires back and sets lives to 0, while reaching sequence 8
 * marks the level won.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final duel: Slim draws after a random delay, and firing while he is drawing wins the bonus.
 */
public final class ShowdownLevel extends Scene
{
    public Image shotImage;
    public Image endImage;
    public Actor slim;
    public Actor[] riders;
    /**
     * Height of the black bars above and below the view; bandHeight is the 68-pixel strip between
     * them in a 128-high view.
     */
    public int margin = 30;
    public int horizonY;
    /**
     * Top row of the backdrop shown in the band; it starts near the bottom of the image and
     * shrinks to 0 in sequence 7.
     */
    public int scrollLimit;
    public int bandHeight = 128 - 2 * margin;
    /**
     * Offsets from Slim's position of the two bullet markers, one per gun.
     */
    public int bulletOffsetY = 31;
    public int bulletOffsetLeft = 24;
    public int bulletOffsetRight = 46;
    /**
     * Per-rider wait before release, compared against that rider's elapsed time in riderTimer.
     */
    public int[] riderDelay;
    public int[] riderTimer;
    public int riderCount;
    public int frameTimer;
    public int triggerDelay;
    /**
     * Pixels per step for the pan and the fall; it grows by 1 each step, so both speed up.
     */
    public int moveSpeed;
    public boolean shotFired;
    public boolean won = false;

    public final boolean init( int level)
    {
        boolean success = false;
        // reset gets 0 whatever level is passed.
        reset(0);
        try
        {
            riderCount = 2;
            moveSpeed = 1;
            shotFired = false;
            // Slim waits a random time past the base of 500 before starting to draw.
            triggerDelay = GameUtil.randomOffset(500, 500, true);
            backdrop = GameUtil.resources.loadImage(4);
            // The first view shows the last bandHeight rows of the backdrop; horizonY, 30 + 68 =
            // 98, is the bottom edge of the band.
            scrollLimit = backdrop.getHeight() - this.bandHeight;
            horizonY = margin + this.bandHeight;
            endImage = null;
            Image slimImage = GameUtil.resources.loadImage(41);
            GameUtil.resources.loadSection(42);
            slim = new Actor(slimImage, GameUtil.resources, 7);
            shotImage = GameUtil.resources.loadImage(43);
            // Slim is placed at x 64 on horizonY with anchor 8, and key slot 5 aims at the middle
            // of his width, 30 below his y.
            slim.setAnchoredPosition(64, horizonY, 8);
            setAim(5,
                        slim.getX() + slim.getWidth() / 2,
                        slim.getY() + 30);
            // success is set before the riders load, so a failure after this point still reports
            // the level as loaded.
            frameTimer = 0;
            success = true;
            Image riderImage = GameUtil.resources.loadImage(44);
            riders = new Actor[riderCount];
            riderDelay = new int[riderCount];
            riderTimer = new int[riderCount];
            GameUtil.resources.loadSection(45);
            for (int e = 0; e < riderCount; e++)
            {
                riders[e] = new Actor(riderImage,
                                        GameUtil.resources, 3);
                riders[e].centerReference();
                // -2 marks each rider as unscheduled so update gives it a delay on the first tick.
                riders[e].setSequence(-2);
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }
        return success;
    }

    public final void paintScreen(Graphics g, int mode)
    {
        if (mode == 0)
        {
            GameUtil.drawText("use  F5",
                               graphics, GameUtil.halfWidth, 43, 0);
            GameUtil.drawText("Sfinal showdown",
                               graphics, GameUtil.halfWidth, 20, 0);
            GameUtil.drawText("to shoot slim",
                               graphics, GameUtil.halfWidth, 55, 0);
            GameUtil.drawText("when he is drawing",
                               graphics, GameUtil.halfWidth, 67, 0);
            GameUtil.drawText("otherwise",
                               graphics, GameUtil.halfWidth, 79, 0);
            GameUtil.drawText("he will dodge",
                               graphics, GameUtil.halfWidth, 91, 0);
            return;
        }
        // endImage loads on the first paint after a win; if loading fails it stays null and the
        // next paint tries again.
        if (won && endImage == null)
        {
            try
            {
                endImage = GameUtil.resources.loadImage(32);
            }
            catch (Exception ignored) {}
        }
        if (won)
        {
            GameUtil.drawText("congratulations!!!",
                               graphics, GameUtil.halfWidth, 30, 0);
            GameUtil.drawText("you survived",
                               graphics, GameUtil.halfWidth, 50, 0);
            GameUtil.drawText("dusty spur",
                               graphics, GameUtil.halfWidth, 60, 0);
            GameUtil.drawText("studio",
                               graphics, GameUtil.halfWidth, 70, 0);
            // Frames 3 and 2 of the five-frame endImage sit at x 10 and at viewWidth - 10, on
            // either side of the text.
            GameUtil.drawFrame(endImage, graphics, 3, 5, 1,
                                10, 65, 0, Graphics.HCENTER | Graphics.VCENTER);
            GameUtil.drawFrame(endImage, graphics, 2, 5, 1,
                                GameUtil.viewWidth - 10, 65, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            GameUtil.drawText("you got killed",
                               graphics, GameUtil.halfWidth, 50, 0);
        }
    }

    public final void update(int deltaTime)
    {
        frameTimer += deltaTime;
        for (int e = 0; e < riderCount; e++)
        {
            // State -2 means waiting to be scheduled; each rider gets a staggered random delay,
            // 140 units per index.
            if (riders[e].sequence == -2)
            {
                riderTimer[e] = 0;
                riderDelay[e] = GameUtil.randomOffset(140 * e, 120, true);
                riders[e].setSequence(-3);
            }
            if (riders[e].sequence == -3 &&
                riderTimer[e] >= riderDelay[e])
            {
                // A released rider enters at x -20, 18 above the horizon, and starts sequence 0.
                riders[e].setAnchoredPosition(-20, horizonY - 18, 8);
                riders[e].setSequence(0);
            }
            // Riders that have moved more than 30 below the horizon are retired.
            if (riders[e].getY() > horizonY + 30)
                riders[e].setSequence(-1);
            riders[e].update(deltaTime);
            // The timer grows after the checks, so a rider is released on the tick after its delay
            // is reached.
            riderTimer[e] += deltaTime;
        }
        slim.update(deltaTime);
        // State 5 moves Slim sideways by a random amount, then sets state 2, where he fires.
        if (slim.sequence == 5)
        {
            int dodgeX = GameUtil.randomOffset(25, 16, false);
            slim.move(dodgeX, 0);
            slim.setSequence(2);
        }
        // While state 2 is suspended, two bullet markers are placed, one at each gun offset, and
        // shotFired makes draw overlay shotImage.
        if (slim.sequence == 2 && slim.suspended)
        {
            shotFired = true;
            GameUtil.lives = 0;
            placeMarker(0,
                         slim.getX() + bulletOffsetLeft,
                         slim.getY() + bulletOffsetY);
            placeMarker(0,
                         slim.getX() + bulletOffsetRight,
                         slim.getY() + bulletOffsetY);
            // Clearing suspended stops state 2 from firing a second pair of bullets.
            slim.suspended = false;
        }
        // Slim idles in sequence 0 until frameTimer reaches triggerDelay, then sequence 1 starts
        // his draw, the window in which handleKey can hit.
        if (slim.sequence == 0 && frameTimer >= triggerDelay)
        {
            slim.setSequence(1);
        }
        if (slim.sequence == 7)
        {
            // Each step after more than 5 time units raises the band by moveSpeed and moves the
            // horizon, riders and Slim down by the same amount so they stay fixed to the backdrop;
            // from moveSpeed 1 the steps are 2, 3, 4 and so on. When scrollLimit reaches 0 the
            // level finishes without setting won.
            if (scrollLimit <= 0)
            {
                finished = true;
            }
            else if (frameTimer > 5)
            {
                moveSpeed++;
                scrollLimit -= moveSpeed;
                if (scrollLimit < 0) scrollLimit = 0;
                horizonY += moveSpeed;
                for (int ie = 0; ie < riderCount; ie++)
                    riders[ie].move(0, moveSpeed);
                slim.move(0, moveSpeed);
                frameTimer = 0;
            }
        }
        // In state 6 Slim falls faster each step until he is 70 below the horizon, which
        // counts as a win.
        if (slim.sequence == 6 && frameTimer > 3)
        {
            // moveSpeed carries over from any earlier pan, so the fall starts at that speed.
            slim.move(0, moveSpeed);
            moveSpeed++;
            if (slim.getAnchorY() > horizonY + 70)
            {
                slim.setSequence(8);
            }
            frameTimer = 0;
        }
        if (slim.sequence == 8)
        {
            finished = true;
            won = true;
        }
    }

    public final void handleKey(int key)
    {
        // Every key but 5 is ignored.
        if (key == 5)
        {
            // Only a hit that starts sequence 3 scores the 5000 bonus; the miss effect is spawned either
            // way.
            if (slim.advance(1) == 3)
            {
                score += 5000;
                placeMarker(2, aimX[5], aimY[5]);
            }
            placeMarker(1, aimX[5], aimY[5]);
        }
    }

    public final void draw()
    {
        // Copies backdrop rows scrollLimit to scrollLimit + bandHeight into the band at y =
        // margin.
        graphics.drawRegion(backdrop, 0, scrollLimit,
                             128, bandHeight, 0, 0, margin, Graphics.TOP | Graphics.LEFT);
        for (int e = 0; e < riderCount; e++) riders[e].paint(graphics);
        slim.paint(graphics);
        // The bars are painted after the actors, so any part of them outside the band is hidden.
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, margin);
        graphics.fillRect(0, 128 - margin, 128, margin);
        // Once Slim has fired, shotImage covers the middle of the view.
        if (shotFired && shotImage != null)
        {
            graphics.drawImage(shotImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public ShowdownLevel(GameCanvas owner)
    {
        super(owner);
    }
}
