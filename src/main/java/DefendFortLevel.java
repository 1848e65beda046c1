/*
 * Runs a timed defence round in which targets fall down one of four columns, each labelled with a
 * random key from 1 to 9. Pressing the shown key clears that target. update respawns free targets
 * and adds more active targets as the timer drops. A target that passes y 108 sets breached, after
 * which a fort layer slides in, and the round ends lost once its move completes. Lasting until
 * timeLeft reaches zero with no breach wins. handleKey and draw share targetKeys and targetSlots
 * to pick shootable targets and to label them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.TiledLayer;

public final class DefendFortLevel extends Scene
{
    /**
     * One-row ground strip, drawn along the bottom of the screen in draw.
     */
    public short[][] groundTiles;
    public Actor[] targets;
    /**
     * Per target key 1 to 9, or 0 when the target has no live key. Non-zero keys are kept distinct
     * among the active targets.
     */
    public int[] targetKeys;
    /**
     * Per target column index into slotX, or -1 when the target holds no column.
     */
    public int[] targetSlots;
    public int[] slotX;
    public int   slotCount;
    public Image targetImage;
    public int   groundColumns;
    public int   activeCount;
    public int   maxTargets;
    public int   kills;
    /**
     * When timeLeft drops below phaseTwoTime and then phaseThreeTime, one more target becomes
     * active each time.
     */
    public int   phaseTwoTime;
    public int   phaseThreeTime;
    public int   deadSavages;
    public boolean breached;
    public Image   groundImage;
    public MovingSprite fortLayer;

    public DefendFortLevel( GameCanvas canvasIn )
    {
        super( canvasIn );
    }

    public final boolean init( int level )
    {
        boolean ok = true;
        reset( level );
        slotCount = 4;
        kills = 0;
        timeLeft = 3000;
        activeCount = 2;
        phaseTwoTime = 2500;
        phaseThreeTime = 1000;
        // Level 1 starts with 1 active target and its second phase comes earlier, at 2000. Level 3
        // starts with 2 and its third phase comes at 1500. Other levels keep the defaults above.
        switch( level )
        {
            case 1:
                phaseTwoTime = 2000;
                activeCount = 1;
                break;
            case 3:
                activeCount = slotCount - 2;
                phaseThreeTime = 1500;
                break;
            default:
                break;
        }
        // Two spare targets are allocated for the two phase steps. For example, level 1 has 3
        // targets: 1 at the start, 2 below time 2000 and 3 below time 1000.
        maxTargets = activeCount + 2;
        slotX = new int[slotCount];
        // Column centres are 18, 46, 74 and 102.
        for( int i = 0; i < slotCount; i++ ) slotX[i] = 18 + i * 28;
        try
        {
            layers = new LayerManager();
            short[][] fortMap =
                    { { 9, 9, 9, 9, 9 }, { 8, 8, 8, 8, 8 }, { 8, 8, 8, 8, 8 }, { 8, 8, 8, 8, 8 }, { 8, 8, 8, 8, 8 } };
            groundImage = GameUtil.resources.loadImage( 22 );
            GameUtil.paintTiledScene( groundImage, GameUtil.getScreenBuffer().getGraphics(), true );
            groundTiles = new short[][] { { 8, 8, 8, 8, 8, 8 } };
            groundColumns = 8;
            // The marker layers are appended first so they get the lowest indices, which
            // LayerManager paints on top of the targets.
            for( int i = 0; i < markerLayers.getSize(); i++ ) layers.append( markerLayers.getLayerAt( i ) );
            // Set before the sprites are created, so a failure later in this block still leaves
            // hideMarkers true.
            hideMarkers = true;
            targetImage = GameUtil.resources.loadImage( 18 );
            targets = new Actor[maxTargets];
            targetKeys = new int[maxTargets];
            targetSlots = new int[maxTargets];
            GameUtil.resources.loadSection( 19 );
            for( int i = 0; i < maxTargets; i++ )
            {
                targets[i] = new Actor( targetImage, GameUtil.resources, 4 );
                // State -2 marks a free target that update may respawn.
                targets[i].setSequence( -2 );
                layers.append( targets[i] );
                targetKeys[i] = 0;
                targetSlots[i] = -1;
            }
            fortLayer = new MovingSprite();
            TiledLayer fortTiles =
                    GameUtil.buildTileLayer( GameUtil.fontImages[8], 10, fortMap );
            fortLayer.setLayer( fortTiles );
            fortLayer.startMoveFrom( 0, 10, 0, 128, 0, 20, 0, 0 );
            breached = false;
            deadSavages = 0;
        }
        catch( Exception e )
        {
            Scene.logError( e );
            ok = false;
        }
        return ok;
    }

    public final void update( int dt )
    {
        inMenu = false;
        score = deadSavages * 35;
        // While the fort is still moving after a breach, the else branch keeps running, so targets
        // move and the timer ticks. The !breached check below blocks a win in that time.
        if( breached && fortLayer.advance( dt ) )
        {
            score += getAccuracy() * 10;
            finished = true;
        }
        else
        {
            for( int i = 0; i < activeCount; i++ )
            {
                if( targets[i].sequence == -2 )
                {
                    // Picks a column not held by another active target. Setting j to -1 restarts
                    // the scan after a clash. After 10 rerolls the spawn is skipped and retried
                    // next frame.
                    int slotAttempts = 0;
                    int slot = GameUtil.randomOffset( 0, slotCount, true );
                    for( int j = 0; j < activeCount && slotAttempts < 10; j++ ) if( slot == targetSlots[j] )
                    {
                        slotAttempts++;
                        j = -1;
                        slot = GameUtil.randomOffset( 0, slotCount, true );
                    }
                    if( slotAttempts != 10 )
                    {
                        // Speed grows with difficulty. For example, difficulty 2 gives 270 plus a
                        // random value in the range up to 130.
                        targets[i].speed = 270 + GameUtil.randomOffset( 0, 50 + 40 * difficulty, true );
                        int key = GameUtil.randomOffset( 1, 9, true );
                        // The key is rerolled until no active target shares it. There are at most
                        // four active targets and nine keys, so a free key exists.
                        for( int j = 0; j < activeCount; j++ ) if( key == targetKeys[j] )
                        {
                            j = -1;
                            key = GameUtil.randomOffset( 1, 9, true );
                        }
                        targetKeys[i] = key;
                        targets[i].setSequence( 0 );
                        targetSlots[i] = slot;
                        // The target starts 40 px above the top of the screen in its column.
                        targets[i].setAnchoredPosition( slotX[slot], -40, 5 );
                    }
                }
                else
                {
                    targets[i].update( dt );
                    // Only a target still in sequence 0 can breach. The break leaves the rest of
                    // the targets unmoved for this frame.
                    if( targets[i].getY() > 108 && targets[i].sequence == 0 )
                    {
                        targets[i].setSequence( -2 );
                        breached = true;
                        break;
                    }
                }
            }
            // Comparing against maxTargets - 2 and then maxTargets - 1 lets each step fire only
            // once and in order, even though the time checks stay true.
            if( timeLeft < phaseTwoTime && activeCount == maxTargets - 2 )
            {
                activeCount++;
            }
            if( timeLeft < phaseThreeTime && activeCount == maxTargets - 1 )
            {
                activeCount++;
            }
            // Surviving the timer with no breach wins the round. Both end paths add the same
            // accuracy bonus.
            if( timeLeft <= 0 && !breached )
            {
                score += getAccuracy() * 10;
                finished = true;
                levelWon = true;
            }
            // timeLeft is reduced after the win check, so that check sees the previous frame's
            // value.
            timeLeft -= dt;
        }
    }

    public final void handleKey( int c )
    {
        if( c >= 1 && c <= 9 )
        {
            // shotsFired counts key presses and shotsHit counts targets cleared, so accuracy
            // compares the two.
            shotsFired++;
            for( int i = 0; i < activeCount; i++ )
            {
                // Clearing the key stops a second shot from scoring this target and removes its
                // label. Resetting the slot frees its column for respawns.
                if( !breached && targetKeys[i] != 0 && c == targetKeys[i] )
                {
                    targets[i].advance(1);
                    placeMarker( 2, targets[i].getAnchorX(), targets[i].getAnchorY() );
                    targetKeys[i] = 0;
                    targetSlots[i] = -1;
                    kills++;
                    deadSavages++;
                    shotsHit++;
                }
            }
        }
    }

    public final void draw()
    {
        // Everything is drawn 1 px to the right of the origin.
        graphics.drawImage( GameUtil.getScreenBuffer(), 1, 0, Graphics.TOP | Graphics.LEFT );
        layers.paint( graphics, 1, 0 );
        graphics.setColor( 0 );
        // Key labels are hidden after a breach and while inMenu is set. update sets inMenu back to
        // false every frame.
        if( !breached && !inMenu ) for( int i = 0; i < activeCount; i++ ) if( targetKeys[i] != 0 )
        {
            GameUtil.drawFontGlyph( 3, targetKeys[i], graphics, targets[i].getAnchorX(),
                    targets[i].getAnchorY() - 24, 0, Graphics.HCENTER | Graphics.VCENTER );
        }
        GameUtil.drawTileMap( groundImage, graphics, groundColumns, groundTiles, 1,
                GameUtil.viewHeight - groundImage.getHeight() );
        // The fort is drawn last, over the targets and ground, once a breach has happened.
        if( breached )
        {
            fortLayer.render( graphics, true );
        }
    }

    public final void paintScreen( Graphics g, int phase )
    {
        if( phase == 0 )
        {
            GameUtil.drawFrame( targetImage, g, 0, 4, 1, GameUtil.viewWidth - 14, 50, 0, Graphics.TOP | Graphics.HCENTER );
            GameUtil.drawText( " shoot with  R   3", g, GameUtil.viewWidth - 10, 45, 1 );
            // With the initial timeLeft of 3000, this shows 30 seconds.
            drawIntro( g, "the horde", "defend the fort", "for " + (timeLeft / 100) + " seconds",
                    "shoot them all!!" );
        }
        else
        {
            // These rows show the two score parts: 35 per kill and accuracy times 10.
            drawLabelRow( g, String.valueOf( deadSavages ), "dead savages", "x35", String.valueOf( deadSavages * 35 ), 23 );
            drawLabelRow( g, "", "accuracy", "%" + getAccuracy(), String.valueOf( getAccuracy() * 10 ), 51 );
        }
    }
}
