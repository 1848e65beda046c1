/*
 * Runs a shooting round in which buffalo sprites roam a 3x3 grid of aim points bound to keys 1 to
 * 9. init builds the grid, places each buffalo on a random point and paints the background once.
 * handleKey tests the pressed point against every buffalo and, on a hit, moves that buffalo to the
 * point and sends it off in a new direction. update moves the buffalo and ends the round when any
 * leaves the 128x128 screen or when all reach state 9. draw and paintScreen show the field and the
 * intro or result text.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;

public final class BuffaloLevel extends Scene
{
    public byte[] lastHitKey;
    public int[][] spawnPositions;
    public int[] hitsPerTarget;
    public Image targetImage;
    public int   hitLimit;
    public Actor[] targets;
    /**
     * Row k lists the sequence values a buffalo may take when it leaves aim point k. Rows 1 to 9
     * match the keys, and row 5, the centre, allows all eight values 0 to 7.
     */
    public int[][] exitDirections
            = new int[][]{ { 0 }, { 0, 4, 2 }, { 1, 6, 2, 4, 0 }, { 1, 6, 2 }, { 3, 5, 0, 4, 2 },
            { 0, 1, 2, 3, 4, 5, 6, 7 }, { 3, 7, 1, 6, 2 }, { 3, 5, 0 }, { 1, 7, 3, 5, 0 }, { 1, 7, 3 } };

    public BuffaloLevel( GameCanvas canvasIn )
    {
        super( canvasIn );
        hitLimit = 10;
    }

    /**
     * Draws random entries from row origin until one differs from exclude. This stops a hit from
     * sending a buffalo on in the sequence it already had.
     */
    public final int pickDirection( int exclude, int origin )
    {
        int pick;
        do
        {
            pick = GameUtil.randomOffset( 0, exitDirections[origin].length, true );
        }
        while( exitDirections[origin][pick] == exclude );
        return exitDirections[origin][pick];
    }

    public final boolean init( int level )
    {
        boolean ok = false;
        reset( level );
        // Fixed at 3 entries, so level must not exceed 3.
        hitsPerTarget = new int[3];
        try
        {
            targetImage =  GameUtil.resources.loadImage( 20 );
            targets =  new Actor[level];
            lastHitKey = new byte[level];
            spawnPositions =
                    new int[][]{ { 23, 63, 102 }, { 21, 62, 102 } };
            // Fills aim points 1 to 9 row by row from the 3x3 table. For example, i = 4 gives
            // setAim(5, 63, 62), the centre.
            for( int i = 0; i < spawnPositions[0].length * spawnPositions[1].length; i++ )
            {
                setAim( i + 1, spawnPositions[0][i % 3], spawnPositions[1][i / 3] );
            }
            for( int i = 0; i < 3; i++ ) hitsPerTarget[i] = 0;
            layers = new LayerManager();
            GameUtil.resources.loadSection( 21 );
            for( int i = 0; i < level; i++ )
            {
                targets[i] = new Actor( targetImage, GameUtil.resources, 4 );
                targets[i].centerReference();
                // The value indexes both the aim arrays and exitDirections, so it must fall in 1
                // to 9. Each buffalo starts in the first direction listed for its spawn point.
                int spawn = GameUtil.randomOffset( 1, 9, true );
                targets[i].setAnchoredPosition( aimX[spawn], aimY[spawn], 5 );
                targets[i].setSequence( exitDirections[spawn][0] );
                // Each extra buffalo raises the range of the random part by 10.
                targets[i].speed = 100 + GameUtil.randomOffset( 0, 10 * level, true );
                layers.append( targets[i] );
            }
            Image bg =  GameUtil.resources.loadImage( 22 );
            // The background is painted once into the shared screen buffer, and draw copies that
            // buffer as the backdrop every frame.
            GameUtil.paintTiledScene( bg, GameUtil.getScreenBuffer().getGraphics(), true );
            backdrop = GameUtil.getScreenBuffer();
            ok = true;
        }
        catch( Exception e )
        {
            Scene.logError( e );
        }
        return ok;
    }

    public final void handleKey( int c )
    {
        if( c >= 1 && c <= 9 )
        {
            shotsFired++;
            int marker = 1;
            // difficulty is used here as the number of targets, as init made them.
            for( int i = 0; i < difficulty; i++ )
            {
                if( targets[i] == null ) continue;
                // A buffalo is not hit twice in a row by the same key, because after a hit it sits
                // on that key's aim point.
                if( lastHitKey[i] == c ) continue;
                if( !collidesAt( c, targets[i], false ) ) continue;
                shotsHit++;
                hitsPerTarget[i]++;
                // Marker 2 is shown when at least one buffalo is hit; otherwise marker 1 is
                // shown.
                marker = 2;
                // The buffalo is moved to the aim point that was hit and given a new direction
                // from that point's row. Its speed also rises with each hit.
                int nextState = pickDirection( targets[i].sequence, c );
                targets[i].setSequence( nextState );
                targets[i].setAnchoredPosition( aimX[c], aimY[c], 5 );
                targets[i].speed += GameUtil.randomOffset( 0, 14, true );
                // With hitLimit 10, the 11th hit on a buffalo switches it to sequence 8.
                if( hitsPerTarget[i] > hitLimit )
                {
                    targets[i].setSequence( 8 );
                }
                lastHitKey[i] = (byte)c;
            }
            // One marker is placed per key press, whether or not anything was hit.
            placeMarker( marker, aimX[c], aimY[c] );
        }
    }

    public final void update( int dt )
    {
        // The score is rebuilt from shotsHit every frame, so the accuracy bonus is only added in
        // the frame where finished is set.
        score = shotsHit * 100;
        for( int i = 0; i < difficulty; i++ )
        {
            if( targets[i] == null ) continue;
            targets[i].update( dt );
            // Any buffalo leaving the screen ends the round without a win.
            if( targets[i].getX() > 128
                    || targets[i].getX() < -targets[i].getWidth()
                    || targets[i].getY() > 128
                    || targets[i].getY() < -targets[i].getHeight() )
                finished = true;
            boolean allDead = true;
            // The round is won only if every buffalo has reached state 9.
            for( int j = 0; j < difficulty; j++ ) if( targets[j].sequence != 9 ) allDead = false;
            if( allDead )
            {
                finished = true;
                levelWon = true;
            }
        }
        if( finished )
            score += getAccuracy() * 10;
    }

    public final void draw()
    {
        graphics.drawImage( backdrop, 0, 0, Graphics.TOP | Graphics.LEFT );
        // Buffalo move each frame, so the layers are re-sorted by Y before painting to keep their
        // overlap in step.
        GameUtil.sortLayersByY( layers );
        layers.paint( graphics, 0, 0 );
    }

    public final void paintScreen( Graphics g, int phase )
    {
        if( phase == 0 )
        {
            drawIntro( g, "buffalo massacre", "shoot the buffalos", "use 1-9 to shoot", "kill them all!!!" );
            GameUtil.drawFrame( targetImage, g, 0, 4, 1, 35, 55, 0, Graphics.HCENTER | Graphics.VCENTER );
            GameUtil.drawFrame( targetImage, g, 0, 4, 1, GameUtil.viewWidth - 35, 55, 0, Graphics.HCENTER | Graphics.VCENTER );
        }
        else
        {
            // These rows show the two parts of the final score: landed shots times 100 and
            // accuracy times 10.
            drawLabelRow( g, String.valueOf( shotsHit ), "landed shots", "x100",
                    String.valueOf( shotsHit * 100 ), 23 );
            drawLabelRow( g, "", "accuracy", "%" + getAccuracy(), String.valueOf( getAccuracy() * 10 ), 51 );
        }
    }
}
