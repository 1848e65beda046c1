import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Final duel: the hero draws after a random delay, and firing while he is drawing wins the bonus.
 */
public final class ShowdownLevel extends Scene
{
    public Image finalImage;
    public Image endImage;
    public Actor hero;
    public Actor[] enemies;
    public int margin = 30;
    public int horizonY;
    public int scrollLimit;
    /**
     * The visible band is the 128-pixel view minus a black margin at top and bottom, so 68 pixels.
     */
    public int bandHeight = 128 - 2 * margin;
    public int bulletOffsetY = 31;
    public int bulletOffsetLeft = 24;
    public int bulletOffsetRight = 46;
    public int[] enemyDelay;
    public int[] enemyTimer;
    public int enemyCount;
    public int frameTimer;
    public int triggerDelay;
    public int moveSpeed;
    public boolean shotFired;
    public boolean won = false;

    public final boolean init( int level)
    {
        boolean success = false;
        // Difficulty is ignored here, so this level is the same at every setting.
        reset(0);
        try
        {
            int numEnemies = 2;
            enemyCount = numEnemies;
            moveSpeed = 1;
            shotFired = false;
            // The hero waits a random time past the base of 500 before starting to draw.
            triggerDelay = GameUtil.randomOffset(500, 500, true);
            backdrop = GameUtil.resources.loadImage(4);
            // scrollLimit is the source row where the band is cut from the backdrop, starting at
            // the image bottom.
            scrollLimit = backdrop.getHeight() - this.bandHeight;
            horizonY = margin + this.bandHeight;
            endImage = null;
            Image heroImg = GameUtil.resources.loadImage(41);
            GameUtil.resources.loadSection(42);
            hero = new Actor(heroImg, GameUtil.resources, 7);
            finalImage = GameUtil.resources.loadImage(43);
            hero.setAnchoredPosition(64, horizonY, 8);
            setAim(5,
                        hero.getX() + hero.getWidth() / 2,
                        hero.getY() + 30);
            // success is set before the enemies load, so a failure after this point still reports
            // the level as loaded.
            frameTimer = 0;
            success = true;
            Image enemyImg = GameUtil.resources.loadImage(44);
            enemies = new Actor[numEnemies];
            enemyDelay = new int[numEnemies];
            enemyTimer = new int[numEnemies];
            GameUtil.resources.loadSection(45);
            for (int e = 0; e < enemyCount; e++)
            {
                enemies[e] = new Actor(enemyImg,
                                        GameUtil.resources, 3);
                enemies[e].centerReference();
                enemies[e].setSequence(-2);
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
        // The end image loads lazily on the first winning overlay; if it fails, endImage stays
        // null.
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
        for (int e = 0; e < enemyCount; e++)
        {
            // State -2 means waiting to be scheduled; each enemy gets a staggered random delay,
            // 140 units per index.
            if (enemies[e].sequence == -2)
            {
                enemyTimer[e] = 0;
                enemyDelay[e] = GameUtil.randomOffset(140 * e, 120, true);
                enemies[e].setSequence(-3);
            }
            if (enemies[e].sequence == -3 &&
                enemyTimer[e] >= enemyDelay[e])
            {
                enemies[e].setAnchoredPosition(-20, horizonY - 18, 8);
                enemies[e].setSequence(0);
            }
            // Enemies that have moved more than 30 below the horizon are retired.
            if (enemies[e].getY() > horizonY + 30)
                enemies[e].setSequence(-1);
            enemies[e].update(deltaTime);
            enemyTimer[e] += deltaTime;
        }
        hero.update(deltaTime);
        // State 5 moves the hero sideways by a random amount, then sets state 2, where he fires.
        if (hero.sequence == 5)
        {
            int windY = 25;
            windY = GameUtil.randomOffset(windY, 16, false);
            hero.move(windY, 0);
            hero.setSequence(2);
        }
        if (hero.sequence == 2 && hero.suspended)
        {
            shotFired = true;
            GameUtil.lives = 0;
            placeMarker(0,
                         hero.getX() + bulletOffsetLeft,
                         hero.getY() + bulletOffsetY);
            placeMarker(0,
                         hero.getX() + bulletOffsetRight,
                         hero.getY() + bulletOffsetY);
            // Clearing suspended stops state 2 from firing a second pair of bullets.
            hero.suspended = false;
        }
        if (hero.sequence == 0 && frameTimer >= triggerDelay)
        {
            hero.setSequence(1);
        }
        // In state 7 the view scrolls up with rising speed until the backdrop top is reached, and
        // then the level ends.
        if (hero.sequence == 7)
        {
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
                for (int ie = 0; ie < enemyCount; ie++)
                    enemies[ie].move(0, moveSpeed);
                hero.move(0, moveSpeed);
                frameTimer = 0;
            }
        }
        // In state 6 the hero falls faster each step until he is 70 below the horizon, which
        // counts as a win.
        if (hero.sequence == 6 && frameTimer > 3)
        {
            hero.move(0, moveSpeed);
            moveSpeed++;
            if (hero.getAnchorY() > horizonY + 70)
            {
                hero.setSequence(8);
            }
            frameTimer = 0;
        }
        if (hero.sequence == 8)
        {
            finished = true;
            won = true;
        }
    }

    public final void handleKey(int key)
    {
        if (key == 5)
        {
            // Only a hit that starts sequence 3 scores the 5000 bonus; the miss effect is spawned either
            // way.
            if (hero.advance(1) == 3)
            {
                score += 5000;
                placeMarker(2, aimX[5], aimY[5]);
            }
            placeMarker(1, aimX[5], aimY[5]);
        }
    }

    public final void draw()
    {
        graphics.drawRegion(backdrop, 0, scrollLimit,
                             128, bandHeight, 0, 0, margin, Graphics.TOP | Graphics.LEFT);
        for (int e = 0; e < enemyCount; e++) enemies[e].paint(graphics);
        hero.paint(graphics);
        graphics.setColor(0);
        // The top and bottom margins are painted black over actors that move out of the band.
        graphics.fillRect(0, 0, 128, margin);
        graphics.fillRect(0, 128 - margin, 128, margin);
        if (shotFired && finalImage != null)
        {
            graphics.drawImage(finalImage, 64, 64, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public ShowdownLevel(GameCanvas owner)
    {
        super(owner);
    }
}
