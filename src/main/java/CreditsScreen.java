/*
 * Shows the staff list scrolling upward over a background band that scrolls sideways and wraps,
 * until key 5 or fire ends it or the list runs out. init resets the scene and paints the tiled
 * background into the shared screen buffer, which serves as both halves of the band. update turns
 * elapsed time into whole pixel steps and moves both the band and the text. draw works out the
 * visible lines from scrollY, and exitMode chooses whether the end of the list finishes the scene
 * or leaves a thank-you message.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CreditsScreen extends Scene {

	public Image imageLeft;
	public Image imageRight;
	
	public String[] creditLines;

	/**
	 * The two halves sit 128 pixels apart and each one jumps ahead by 256 when it leaves the left
	 * edge, so together they form an endless strip.
	 */
	public int offsetLeft, offsetRight;
	public int scrollY;
	/**
	 * Carries the time left over below one 5-unit step into the next update.
	 */
	public int scrollRemainder = 0;
	public int exitMode;
	
	public CreditsScreen( GameCanvas canvas ) {
		super( canvas );
		
		String nameA = "alex p. morgan";
		String nameB = "sam r. morgan";
		
		// Lines starting with an uppercase S are headings: drawTextWithFont turns that S into a
		// rule under the line and leaves it out of the centring width.
		creditLines = new String[] {
			"Sstaff",
			"",
			"Sproducer",
			"dana lee rivers",
			"",
			"Sgame design",
				nameB,
				nameA,
			"",
			"Scoding",
				nameA,
			"",
			"Sconcept art",
				nameB,
			"",
			"Spixel art",
				nameB,
			"",
			"Senduring",
				"nora vale",
			"",
			"Splaytesting",
				"bobo grumpy jester",
				"lina perez soto",
			"",
			"Sthanks to",
				"tomas reed",
				"pablo wren",
				"martin hale",
			"",
			"copyright 2005",
			"rivers",
			"",
			"all rights reserved",
			"contact@rivers.example",
		};
		
	}
	
	public final void paintScreen( Graphics g, int side ) {
	}

	public final void update( int elapsed ) {
		elapsed += scrollRemainder;
		// One pixel per 5 time units, e.g. elapsed 12 plus remainder 3 gives 3 pixels and
		// remainder 0.
		int add = elapsed / 5;
		scrollRemainder = elapsed % 5;

		offsetLeft -= add;
		offsetRight -= add;
		
		if ( offsetLeft < -128 ) offsetLeft += 256;
		if ( offsetRight < -128 ) offsetRight += 256;
		
		scrollY += add;
		
		// Fire acts exactly like key 5.
		if ( isFirePressed() ) handleKey( 5 );
	}
	
	public final void handleKey( int key ) {
		if ( key == 5 ) {
			super.finished = true;
		}
	}
	
    /**
     * Returns false on every path, whether or not loading the background fails.
     */
    public final boolean init( int exitMode ) {
    	this.exitMode = exitMode;
    	
		reset( 0 );
		
	    offsetLeft = 0;
		offsetRight = 128;
	    scrollY = 0;
	    
	    super.menuState = 1;
	    super.musicIndex = 1;

		try {
			// cachear imagen de fondo dentro de la imagen de la pantalla de juego
			Image backg = GameUtil.resources.loadImage( 22 );
			Graphics backg_g = GameUtil.getScreenBuffer().getGraphics();
			GameUtil.paintTiledScene( backg, backg_g, true );
			
			// Both halves are the same buffer image, so the band shows one background twice side
			// by side.
			imageLeft = GameUtil.getScreenBuffer();
			imageRight = GameUtil.getScreenBuffer();

		} catch ( Exception e ) {
			Scene.logError(e);
		}
		
		return false;
	}

	public final void draw() {
		int i, y;
		
        // Restricts everything drawn here to the band from y 30 to y 98.
        graphics.setClip( 0, 30, 128, 68 );
        graphics.drawImage( imageLeft, offsetLeft, 30, Graphics.TOP | Graphics.LEFT );
        graphics.drawImage( imageRight, offsetRight, 30, Graphics.TOP | Graphics.LEFT );
		
		int start = ( scrollY - 170 + 30 ) / 20;
		int end = ( scrollY + 180 - 170 + 30 ) / 20;
        
		if ( ! super.finished ) {
			for ( i = start; i < end; i++ ) {
				y = 170 + ( i * 20 ) - scrollY;
				if ( i >= 0 && i < creditLines.length ) {
					GameUtil.drawTextWithFont( 36, 6, creditLines[i], graphics, GameUtil.halfWidth, y, 0 );
				}
			}
		}
		
		// Once start passes the last index the whole list has scrolled away; exitMode 0 ends the
		// scene at once, any other mode keeps showing the thank-you text until a key ends it.
		if ( start > creditLines.length ) {
			if ( this.exitMode == 0 ) {
				super.finished = true;
				return;
			}
			if ( ! super.finished ) {
		        GameUtil.drawText( "thank you", graphics, GameUtil.halfWidth, GameUtil.halfHeight - 10, 0 );
		        GameUtil.drawText( "for playing", graphics, GameUtil.halfWidth, GameUtil.halfHeight + 10, 0 );
			}
		}
	}
	
}
