/*
 * Runs a scope-shooting round in which a square view window over a 128x128 backdrop drifts on its
 * own toward random points near an old man's head. The player counters the drift with held
 * direction keys or with 2, 4, 6 and 8, and fires with 5. Firing ends aiming and tests the shot
 * point against the hat first, then the old man, and scores the level's hat bonus or half of it,
 * plus the time left. update ends the round when the hat rises above the screen top (won), when
 * the old man reaches sequence 3, when the timer runs out, or right after a miss.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class SniperLevel extends Scene
{
    public Image spriteSheet;
    public int   sheetFrames;
    public Actor hatSprite;
    public Actor oldManSprite;
    public Image overlayImage;
    /**
     * Top-left corner of the view window in backdrop coordinates.
     */
    public int   viewX;
    public int   viewY;
    public int   targetX;
    public int   targetY;
    public int   viewSize;
    public int   spread;
    public int   speed;
    public int   hatBonus;
    public boolean aiming;
    public int   hatOffsetX;
    public int   hatOffsetY;
    /**
     * The old man's fixed position in backdrop coordinates. The sprites are placed relative to it.
     */
    public int   mapX;
    public int   mapY;
    /**
     * Screen corner where the view window is drawn.
     */
    public int   screenX;
    public int   screenY;
    /**
     * Accumulates dt from construction. init does not reset it, and handleKey uses it to ignore
     * early fire presses.
     */
    public int   age;
    public int   retargetTimer;
    public int   moveTimer;
    public int   hitResult;

    public SniperLevel( GameCanvas canvasIn )
    {
        super( canvasIn );
        aiming = true;
        age = 0;
    }

    public final boolean init( int level )
    {
        boolean ok = true;
        reset( level );
        try
        {
            aiming = true;
            layers = new LayerManager();
            mapX = GameUtil.randomOffset( 55, 18, true );
            mapY = 97;
            backdrop = GameUtil.resources.loadImage( 3 );
            sheetFrames = 5;
            hatOffsetX = -1;
            hatOffsetY = -6;
            // Levels 1 to 3 load images 29 to 31. The image's width sets the window size.
            overlayImage = GameUtil.resources.loadImage( 29 + level - 1 );
            viewSize = overlayImage.getWidth();
            // Centres the window on the 128 px screen. For example, viewSize 64 gives screenX 32.
            screenX = (128 - viewSize) / 2;
            screenY = (128 - viewSize) / 2;
            spriteSheet = GameUtil.resources.loadImage( 32 );
            GameUtil.resources.loadSection( 33 );
            hatSprite = new Actor( spriteSheet, GameUtil.resources, sheetFrames );
            GameUtil.resources.loadSection( 34 );
            oldManSprite = new Actor( spriteSheet, GameUtil.resources, sheetFrames );
            oldManSprite.setSequence( 0 );
            hatSprite.setSequence( 0 );
            // Starts the view centred on the old man's map position.
            viewX = mapX - (viewSize / 2);
            viewY = mapY - (viewSize / 2);
            hatSprite.defineReferencePixel( hatSprite.getWidth() / 2, 0 );
            oldManSprite.defineReferencePixel( 12, 33 );
            switch( level )
            {
                case 1:
                    spread = 15;
                    speed = 1;
                    hatBonus = 600;
                    timeLeft = 1500;
                    break;
                case 2:
                    spread = 20;
                    speed = 1;
                    hatBonus = 1000;
                    timeLeft = 1250;
                    break;
                default:
                    spread = 25;
                    speed = 2;
                    hatBonus = 1500;
                    timeLeft = 1000;
                    break;
            }
        }
        catch( Exception e )
        {
            Scene.logError( e );
            ok = false;
        }
        return ok;
    }

    public final void retarget()
    {
        // The drift target lies around mapX and 30 px above mapY. A larger spread makes the aim
        // harder to hold.
        targetX = GameUtil.randomOffset( 10, spread, false ) + mapX;
        targetY = GameUtil.randomOffset( 10, spread, false ) + mapY - 30;
    }

    public final void update( int dt )
    {
        age += dt;
        retargetTimer += dt;
        moveTimer += dt;
        int held = 0;
        if( aiming )
        {
            int cy = viewY + viewSize / 2;
            int cx = viewX + viewSize / 2;
            timeLeft -= dt;
            // A new target is picked once retargetTimer passes 20 or when the view centre is
            // within 4 px of the current target on both axes.
            if( retargetTimer > 20 || (Math.abs( targetX - cx ) < 4 && Math.abs( targetY - cy ) < 4) )
            {
                retargetTimer = 0;
                retarget();
            }
            // Drift is added up over time in moveTimer, which is reset only when a step is made.
            // For example, at speed 1, moveTimer must reach 5 before a 1 px step, while speed 2
            // gets there by 3.
            int step = speed * moveTimer / 5;
            if( step > 0 )
            {
                if( targetX > cx )
                {
                    viewX += step;
                }
                else if( targetX < cx )
                {
                    viewX -= step;
                }
                if( targetY > cy )
                {
                    viewY += step;
                }
                else if( targetY < cy )
                {
                    viewY -= step;
                }
                // Only the upper bounds are clamped here. draw clamps the lower bounds as
                // well.
                if( viewY + viewSize > 128 )
                {
                    viewY = 128 - viewSize;
                }
                if( viewX + viewSize > 128 )
                {
                    viewX = 128 - viewSize;
                }
                moveTimer = 0;
            }
            // Held keys move the view by dt per frame against the drift.
            held = display.getKeys();
            if( (held & GameCanvas.LEFT_PRESSED) != 0 )
            {
                viewX -= dt;
            }
            if( (held & GameCanvas.RIGHT_PRESSED) != 0 )
            {
                viewX += dt;
            }
            if( (held & GameCanvas.UP_PRESSED) != 0 )
            {
                viewY -= dt;
            }
            if( (held & GameCanvas.DOWN_PRESSED) != 0 )
            {
                viewY += dt;
            }
            // Moves the old man's map position into screen space for the current view. For
            // example, screenX 32, viewX 28 and mapX 60 give 64.
            int sx = screenX - viewX + mapX;
            int sy = screenY - viewY + mapY;
            oldManSprite.setAnchoredPosition( sx, sy, 8 );
            hatSprite.setAnchoredPosition( sx + hatOffsetX, sy + hatOffsetY, 8 );
        }
        // The sprites keep animating after the shot, because only the aiming part above stops.
        oldManSprite.update( dt );
        hatSprite.update( dt );
        // The hat rising above the top of the screen ends the round as won.
        if( hatSprite.getY() < 0 )
        {
            levelWon = true;
            finished = true;
        }
        // Reaching sequence 3 ends the round without setting levelWon.
        if( oldManSprite.sequence == 3 )
        {
            finished = true;
        }
        if( timeLeft <= 0 )
        {
            finished = true;
        }
    }

    public final void handleKey( int k )
    {
        // Key code 108 is handled the same as 5.
        if( k == 108 )
            k = 5;
        if( aiming && k == 5 && age > 70 )
        {
            int vx = viewX + viewSize / 2 - mapX;
            int vy = viewY + viewSize / 2 - mapY;
            aiming = false;
            int sx = vx + hatSprite.getAnchorX();
            int sy = vy + hatSprite.getAnchorY();
            // The hat is tested before the old man, so a point over both counts as a hat hit.
            // timeLeft stops falling once aiming is false, so the time added here is the same
            // value the results screen shows.
            if( hatSprite.collidesWith( GameUtil.blankImage, sx, sy, true ) )
            {
                hitResult = 1;
                hatSprite.advance(1);
                oldManSprite.setSequence( 1 );
                score += hatBonus + timeLeft;
            }
            else if( oldManSprite.collidesWith( GameUtil.blankImage, sx, sy, true ) )
            {
                hitResult = 2;
                oldManSprite.advance(1);
                // Moving the hat far off screen keeps it below the win check in update, so hitting
                // the old man never wins.
                hatSprite.move( 1000, 1000 );
                score += hatBonus / 2 + timeLeft;
                placeMarker( 2, sx, sy );
            }
            else
            {
                hitResult = 0;
                finished = true;
            }
            placeMarker( 1, sx, sy );
        }
        // Once aiming is false after a shot, the direction keys no longer move the view.
        if( aiming )
        {
            if( k == 4 )
            {
                viewX -= 2;
            }
            if( k == 6 )
            {
                viewX += 2;
            }
            if( k == 2 )
            {
                viewY -= 2;
            }
            if( k == 8 )
            {
                viewY += 2;
            }
        }
    }

    public final void draw()
    {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 128, 128 );
        // Clamps all four edges and writes them back to viewX and viewY, so draw also corrects
        // view state that update left past the lower bounds.
        if( viewY + viewSize > 128 )
        {
            viewY = 128 - viewSize;
        }
        if( viewX + viewSize > 128 )
        {
            viewX = 128 - viewSize;
        }
        if( viewY < 0 )
        {
            viewY = 0;
        }
        if( viewX < 0 )
        {
            viewX = 0;
        }
        // Clips to the window so the backdrop region and sprites stay inside it. The overlay image
        // is drawn over them, and the clip is then reset to the full screen.
        graphics.setClip( screenX, screenY, viewSize, viewSize );
        graphics.drawRegion( backdrop, viewX, viewY, viewSize, viewSize, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT );
        oldManSprite.paint( graphics );
        hatSprite.paint( graphics );
        graphics.drawImage( overlayImage, screenX, screenY, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 0, 0, 128, 128 );
    }

    public final void paintScreen( Graphics g, int phase )
    {
        if( phase == 0 )
        {
            drawIntro( g, "sniper", "take his hat off", "aim  U2  L4  D8  R6", "fire with  F5" );
            GameUtil.drawText( "shoot", g, 35, GameUtil.viewHeight - 57, 0 );
            GameUtil.drawText( "dont", g, GameUtil.viewWidth - 35, GameUtil.viewHeight - 57, 0 );
            GameUtil.drawFrame( spriteSheet, g, 4, 5, 1, 35, GameUtil.viewHeight - 74, 0, Graphics.HCENTER | Graphics.VCENTER );
            GameUtil.drawFrame( spriteSheet, g, 0, 5, 1, GameUtil.viewWidth - 35, GameUtil.viewHeight - 77, 0, Graphics.HCENTER | Graphics.VCENTER );
        }
        else if( hitResult == 0 )
        {
            drawLabelRow( g, null, "no hit", null, null, 23 );
        }
        else
        {
            // These rows show the score parts added in handleKey: the full or half hat bonus and
            // the time left.
            if( hitResult == 1 )
                drawLabelRow( g, null, "hat", null, "" + hatBonus, 23 );
            else
                drawLabelRow( g, null, "old man", null, "" + hatBonus / 2, 23 );
            drawLabelRow( g, null, "time remaining", null, "" + timeLeft, 51 );
        }
    }
}
