/*
 * Runs a timed minigame in which nine barrels on a three-by-three grid carry the numbers 1 to 9 in
 * shuffled order, and the player must shoot them in ascending order with keys 1 to 9. init paints
 * the tiled background into the shared screen buffer, fixes barrel positions, shuffles the numbers
 * and sets the time by level. update counts the time down and derives the score from nextTarget.
 * handleKey either advances nextTarget or ends the round when a number is skipped. draw and
 * paintScreen render the grid, the intro and the results from that same shared state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BarrelHuntScreen extends Scene {
	
	/**
	 * Pixel centres of the barrels, indexed by key minus one, so key 1 is top-left and key 9
	 * bottom-right.
	 */
	public int[] barrelXs;
	public int[] barrelYs;
    /**
     * Number shown on each barrel; after init it is a permutation of 1 to 9.
     */
    public int[] barrelOrder;
    /**
     * Nonzero once the barrel is broken; draw uses it to pick the frame and to hide the number.
     */
    public int[] barrelHits;
    public Image barrelImage;
    public int bonusScore;
    /**
     * Next number to shoot, so nextTarget minus one is the count of broken barrels and reaching 10
     * means all nine are done.
     */
    public int nextTarget;
    
	public BarrelHuntScreen( GameCanvas canvas ) {
		super( canvas );
	}
	
	public final boolean init( int level ) {
		reset( level );
		
		boolean report = true;
		
		try {
			// cachear imagen de fondo dentro de la imagen de la pantalla de juego
			Image backg = GameUtil.resources.loadImage( 22 );
			Graphics backg_g = GameUtil.getScreenBuffer().getGraphics();
			GameUtil.paintTiledScene( backg, backg_g, true );
			
			barrelXs = new int[] { 23, 65, 106, 18, 60, 101, 23, 65, 106 };
			barrelYs = new int[] { 30, 30, 30, 66, 66, 66, 102, 102, 102 };
			
			barrelImage = GameUtil.resources.loadImage( 15 );
			
			nextTarget = 1;
			barrelOrder = new int[9];
			barrelHits = new int[9];
		    
		    // Fills 1 to 9 before shuffling; shuffle only swaps entries, so each number stays
		    // present exactly once.
		    for ( byte i = 0; i < 9; i++ ) {
		        barrelOrder[i] = i + 1; barrelHits[i] = 0;
		    }
		    
			// timeLeft is counted in hundredths of a second, as the intro divides it by 100. So
			// 1000 is 10 s. Levels 2 and 3 give 7 s and 5 s.
			super.timeLeft = 1000;
			if ( level == 2 ) super.timeLeft = 700;
			if ( level == 3 ) super.timeLeft = 500;

		    bonusScore = 0;
			
			GameUtil.shuffle( barrelOrder, 50 );
			
		} catch ( Exception e ) {
			Scene.logError(e);
			report = false;
		}
		
		return report;
	}
	
	public final void update( int elapsed ) {
		// Rebuilt every frame from the broken count, e.g. four broken gives 600.
		super.score = ( nextTarget - 1 ) * 150;
		super.inMenu = false;
		
		super.timeLeft -= elapsed;
		if ( super.timeLeft <= 0 ) super.finished = true;
	}
	
	public final void handleKey( int index ) {
		if ( index < 1 || index > 9 ) return;
		int barrel = index - 1;
		
		placeMarker( 1, barrelXs[barrel], barrelYs[barrel] );
		
		// A matching number breaks the barrel, a higher one ends the round as a wrong shot, and a
		// lower one (already broken) is ignored.
		if ( barrelOrder[barrel] == nextTarget ) {
			nextTarget++;
			barrelHits[barrel]++;
			if ( nextTarget == 10 ) { // todos los barriles fueron destruidos
				// Bonus scales with remaining time and difficulty, e.g. timeLeft 300 at difficulty
				// 1 gives 3000 / 5 = 600.
				bonusScore = ( timeLeft * 10 ) / ( 7 - 2 * super.difficulty );
				// Adds 150 for the ninth barrel, since the score from update still counts only
				// eight (1200).
				super.score += bonusScore + 150;
				levelWon = true;
				
				super.finished = true;
			}
		} else if ( barrelOrder[barrel] > nextTarget ) {
			super.finished = true;
		}
	}
	
	public final void draw() {
        graphics.drawImage( GameUtil.getScreenBuffer(), 0, 0, Graphics.TOP | Graphics.LEFT );
        		
        for ( int index = 0; index < 9; index++ ) {
        	// The barrel image holds two frames side by side: 0 intact, 1 broken.
        	int barrelFrame = barrelHits[index] == 0 ? 0 : 1;
			GameUtil.drawFrame( barrelImage, graphics, barrelFrame, 2, 1, barrelXs[index] + 3, barrelYs[index], Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER );

			if ( ! inMenu && barrelHits[index] == 0 ) { //-- número sobre el barril todavía no roto
				GameUtil.drawFontGlyph( 3, barrelOrder[index], graphics, barrelXs[index], barrelYs[index], Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
	}
	
	public final void paintScreen( Graphics g, int state ) {
		if ( state == 0 ) {
			// timeLeft / 100 turns 1000 into "10" seconds.
			drawIntro( g, "barrel hunt", "destroy them in order", "in " + ( timeLeft / 100 ) + " seconds", "use 1 thru 9 to shoot" );
		
			// Draws a sample row of barrels numbered 1 to 3, with the first one broken and marked
			// by a symbol glyph.
			int[] xs = new int[] { 24, 64, 104 };
			int y = GameUtil.viewHeight - 73;
			for ( int col = 0; col < 3; col++ ) {
				int frame = col == 0 ? 1 : 0;
				
				GameUtil.drawFrame( barrelImage, g, frame, 2, 1, xs[col] + 3, y, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER );
				if ( col == 0 ) GameUtil.drawFontGlyph( 8, 0, g, xs[col], y, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER );
				GameUtil.drawFontGlyph( 3, col + 1, g, xs[col], y, Sprite.TRANS_NONE, Graphics.HCENTER | Graphics.VCENTER );
			}
		} else {
			// Results rows: broken barrels at 150 each, then the time bonus.
			int broken = nextTarget - 1;
			
			Scene.drawLabelRow( g, "" + broken, "broken barrels", "x150", "" + ( broken * 150 ), 23 );
			Scene.drawLabelRow( g, "", "time bonus", "", "" + bonusScore, 51 );
		}
	}
	
}
