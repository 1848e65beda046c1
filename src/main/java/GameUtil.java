/*
 * Keeps the game's shared static state and drawing helpers: screen and view sizes, one shared
 * 128×128 off-screen buffer, bitmap fonts, marker actors, a random source and a high-score table
 * that is saved with the sound flag in a record store. loadAssets must run after resources is set
 * and before any text drawing, because drawTextWithFont, drawFontGlyph and drawGlyphRow index
 * fontImages and fontCharWidths. It also creates random, the score arrays and the sound player
 * that loadScores, insertScore, shuffle and toggleSound rely on. Text drawing takes lowercase
 * letters from a letter font, digits from a second font chosen by the tens digit of the font code,
 * and treats uppercase letters as control symbols.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameUtil {
	
	//---------------------------------------------------------------------------------
	public static int halfWidth, halfHeight;
	public static int screenWidth, screenHeight;
	public static int viewWidth, viewHeight;
	/**
	 * Key codes that pauseApp pushes to the current screen.
	 */
	public static int softKeyLeft = -6;
	public static int softKeyRight = -7;
	public static Image blankImage;
	public static Image screenBuffer;
	/**
	 * Indexed by font number; loadAssets fills only 1, 3, 6 and 8, and fontCharWidths uses the
	 * same indices.
	 */
	public static Image[] fontImages;
	public static int[] fontCharWidths;
	public static int savedLives;
	public static int lives;
	public static int totalScore;
	public static int currentSet;
	public static int chosenDifficulty;
	public static boolean paused;
	public static SoundPlayer soundPlayer;
	public static ResourceLoader resources;
	public static Image crosshairImage, lifeImage;
	
	//---------------------------------------------------------------------------------
	
	public static String scoreStoreName = "psscore";
	/**
	 * Kept in descending order, with scoreNames as the parallel array; soundOn is stored in the
	 * same record.
	 */
	public static int[] scores;
	public static String[] scoreNames;
	public static boolean soundOn;
	
	//---------------------------------------------------------------------------------
	
	public static Random random;

	public static LayerManager markerLayers;
	public static Actor[] markers;
	
	/**
	 * Reads record 1 as one int and one UTF name per slot, followed by the sound flag. When the
	 * store does not exist, it first seeds the zeroed table by inserting 2000, 4000 and so on,
	 * which leaves it as 12000 down to 2000, saves it with sound off and opens the store again.
	 * Read errors are only printed.
	 */
	public static final void loadScores() {
	
		RecordStore rs = null;
		
		try {
			try {
				rs = RecordStore.openRecordStore( scoreStoreName, false );
			} catch (RecordStoreNotFoundException e) {
				for ( int i = 0; i < scores.length; i++ ) {
					insertScore( 2000 * ( i + 1 ), "player    " );
				}
				GameUtil.soundOn = false;
				saveScores();
				rs = RecordStore.openRecordStore( scoreStoreName, false );
			}
			
			byte[] recData = rs.getRecord( 1 );
			DataInputStream inpStream = new DataInputStream( new ByteArrayInputStream( recData ) );
			
			for( int i = 0; i < scores.length; i++ ) {
				scores[i] = inpStream.readInt();
				scoreNames[i] = inpStream.readUTF();
			}
			soundOn = inpStream.readBoolean();
			
			inpStream.close();
			
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		
		// Closing runs in its own try so the store is closed even when reading failed.
		try { //-- cerrar
			if ( rs != null ) {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
		}
	}
	
	/**
	 * Writes the same layout loadScores reads: adds the record when the store is empty, otherwise
	 * overwrites record 1.
	 */
	public static final void saveScores() {

		RecordStore rs = null;
	
		try {
			
			rs = RecordStore.openRecordStore( scoreStoreName, true );
			
			ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream( baoStream );
			
			for( int i = 0; i < scores.length; i++ ) {
				outStream.writeInt( scores[i] );
				outStream.writeUTF( scoreNames[i] );
			}
			outStream.writeBoolean( soundOn );
			
			byte[] b = baoStream.toByteArray();
			
			if ( rs.getNumRecords() == 0 ) {
				rs.addRecord( b, 0, b.length );
			} else {
				rs.setRecord( 1, b, 0, b.length );
			}
			
			outStream.close();
			
		} catch ( Exception e ) {
			Scene.logError(e);
		}
		
		try {
			if ( rs != null ) {
				rs.closeRecordStore();
			}
		} catch ( Exception e ) {
		}
	}
	
	public static final void gcAndPause() {
		// se llama a gc para liberar memoria y se espera un momento
		System.gc();
		sleepMillis( 100 );
	}
	
	/**
	 * Returns an image twice as wide, with the original on the right and its mirror image on the
	 * left.
	 */
	public static final Image mirrorImage( Image image ) {
		int w = image.getWidth();
		Image mirrored = Image.createImage( w * 2, image.getHeight() );
		Graphics g2 = mirrored.getGraphics();
		
		g2.drawImage( image, w, 0, Graphics.TOP | Graphics.LEFT );
		g2.drawRegion( image, 0, 0, w, image.getHeight(), Sprite.TRANS_MIRROR, 0, 0, Graphics.TOP | Graphics.LEFT );
			
		return mirrored;
	}
	
	/**
	 * Fills a 13-pixel strip centred on y in the current colour, edges it top and bottom with
	 * rules, and centres the text in font 36.
	 */
	public static final void drawBanner( int y, int spacing, Graphics g, String text ) {
		g.fillRect( 0, y - 7, 128, 13 );
		drawRule( g, y - 7, 128 );
		drawRule( g, y + 6, 128 );
		
		drawTextWithFont( 36, spacing, text, g, GameUtil.halfWidth, y, 0 );
	}	
	
	/**
	 * Two-pixel line, white over gold; the caller's colour is restored afterwards.
	 */
	public static final void drawRuleSpan( Graphics g, int y, int x1, int x2 ) {
		int oldColor = g.getColor();
		g.setColor( 0xffffff );
		g.drawLine( x1, y, x2, y );
		
		g.setColor( 0xe5bc00 );
		g.drawLine( x1, y + 1, x2, y + 1 );
		
		g.setColor( oldColor );
	}
	
	/**
	 * Eight by six tiles of 22×34 pixels cover 176×204 pixels, more than the 128×128 buffer. The
	 * fixed layer uses tiles 1 to 4 on its first four rows and tile 5 below. The optional random
	 * layer is appended first, so LayerManager paints it in front. Three of its five choices are
	 * tile 0, which TiledLayer leaves empty, so it shows scattered tiles 6 and 7.
	 */
	public static final void paintTiledScene( Image tiles, Graphics g, boolean randomStrip ) {
		LayerManager lm = new LayerManager();
		int[] tiletypes = new int[] { 0, 0, 0, 6, 7 };
		
		TiledLayer backgLayer = new TiledLayer( 8, 6, tiles, 22, 34 );
		TiledLayer overlayLayer = new TiledLayer( 8, 6, tiles, 22, 34 );
		
		for ( int y = 0; y < 6; y++ ) {
			for ( int x = 0; x < 8; x++ ) {
				if ( randomStrip ) backgLayer.setCell( x, y, tiletypes[ GameUtil.randomOffset( 0, tiletypes.length, true ) ] );
				
				overlayLayer.setCell( x, y, y < 4 ? y + 1 : 5 );
			}
		}
		
		if ( randomStrip ) lm.append( backgLayer );
		lm.append( overlayLayer );
		
		lm.paint( g, 0, 0 );
	}
	
	public static final void drawRule( Graphics g, int y, int w ) {
		drawRuleSpan( g, y, 0, w );
	}
	
	/**
	 * Frames are read row by row, e.g. frame 3 in a two-column sheet is column 1, row 1.
	 */
	public static final void drawFrame( Image image, Graphics g, int frameIndex, int columns, int rows,
			int x, int y, int transform, int anchor ) {
		int singleWidth = image.getWidth() / columns;
		int singleHeight = image.getHeight() / rows;
		
		int frameX = ( frameIndex % columns ) * singleWidth;
		int frameY = ( frameIndex / columns ) * singleHeight;
		
		g.drawRegion( image, frameX, frameY, singleWidth, singleHeight, transform, x, y, anchor );
	}
	
	/**
	 * Map values are 1-based indices into a single-row tile strip, and values of 0 or less are
	 * skipped. Each cell is drawn by clipping to the cell and shifting the whole strip left, e.g.
	 * value 3 at width 16 draws the strip at cellX − 32. Only cells past the right or bottom clip
	 * edge are skipped or trimmed.
	 */
	public static final void drawTileMap( Image tiles, Graphics g, int width, short[][] map, int x, int y ) {
		int singleHeight = tiles.getHeight();
		int singleWidth = tiles.getWidth() / width;

		int minX = g.getClipX(), minY = g.getClipY();
		int cWidth = g.getClipWidth(), cHeight = g.getClipHeight();
		int maxX = minX + cWidth, maxY = minY + cHeight;
		
		for ( int j = 0; j < map.length; j++ ) {
			int tmpY = y + ( j * singleHeight );
			int cellHeight = singleHeight;
			
			if ( tmpY >= maxY ) continue;
			if ( tmpY + singleHeight > maxY ) { // última fila — cortar
				cellHeight = maxY - tmpY;
			}
			
			for ( int i = 0; i < map[j].length; i++ ) {
				if ( map[j][i] <= 0 ) continue;
				
				int tmpIndex = map[j][i] - 1;
				
				int tmpX = x + ( i * singleWidth );
				int cellWidth = singleWidth;
				
				if ( tmpX >= maxX ) continue;
				if ( tmpX + singleWidth > maxX ) { // último frame de la fila — cortar
					cellWidth = maxX - tmpX;
				}

				g.setClip( tmpX, tmpY, cellWidth, cellHeight );
				
				g.drawImage( tiles, tmpX - ( tmpIndex * singleWidth ), tmpY, Graphics.TOP | Graphics.LEFT );
			}
		}
		
		// resetear clip
		g.setClip( minX, minY, cWidth, cHeight );
	}
	
	//--- usar tiledlayer para pintar grillas de tiles
	public static final TiledLayer buildTileLayer( Image tiles, int width, short[][] map ) {
		
		// Expects map[row][col] with rows of equal length as map[0]; the values go straight to
		// TiledLayer, where 0 is empty and 1 is the first tile, as in drawTileMap.
		int spriteHeight = tiles.getHeight();
		int spriteWidth = tiles.getWidth() / width;
		
		int mapWidth = map[0].length;
		int mapHeight = map.length;
		
		TiledLayer layer = new TiledLayer( mapWidth, mapHeight, tiles, spriteWidth, spriteHeight );
		
		for ( int gi = 0; gi < mapWidth; gi++ ) {
			for ( int gj = 0; gj < mapHeight; gj++ ) {
				layer.setCell( gi, gj, map[gj][gi] );
			}
		}
		
		return layer;
	}
	
	/**
	 * Saves the new setting at once along with the scores.
	 */
	public static final boolean toggleSound() {
		soundOn = ! soundOn;
		GameUtil.soundPlayer.setMuted( !soundOn );
		saveScores();
		
		return soundOn;
	}
	
	/**
	 * Returns the first slot whose score the new one strictly beats, or −1. For example, 7000
	 * against 12000, 10000, 8000, 6000… gives slot 3, and a tie ranks below the existing entry.
	 */
	public static final int findScoreSlot( int newScore ) {
		int slot = -1;
		for ( int i = 0; i < scores.length; i++ ) {
			if ( newScore > scores[i] ) {
				slot = i;
				break;
			}
		}		
		return slot;
	}
	
	/**
	 * Shifts the entries from the insertion point down by one, so the last entry drops off; a
	 * value that beats no entry is not inserted.
	 */
	public static final void insertScore( int val, String name ) {
		for ( int i = 0; i < scores.length; i ++ ) {
			if ( val > scores[i] ) {
				for ( int j = scores.length - 2; j >= i; j-- ) {
					scores[j + 1] = scores[j];
					scoreNames[j + 1] = scoreNames[j];
				}
				scores[i] = val;
				scoreNames[i] = name;
				break;
			}
		}
	}
	
	//---
	
	public static final boolean inRect( int px, int py, int x, int y, int width, int height ) {
		// Both edges are inclusive, so the box is width + 1 pixels wide.
		return px >= x && px <= x + width && py >= y && py <= y + height;
	}
	
	public static final void sleepMillis( int millis ) {
		try{
			Thread.sleep( millis );
		} catch ( Exception e ) {
		}
	}
	
	//---------------------------------------------------------------------------------
	
	/**
	 * Carga de recursos básicos: fuentes y componentes para la interfaz.
	 */
	public static final boolean loadAssets() {
		boolean loaded = true;
		try {
			//-- imágenes para la interfaz
			crosshairImage = resources.loadImage( 48 );
			lifeImage = resources.loadImage( 49 );
			
			fontImages = new Image[9];
			fontImages[ 1 ] = resources.loadImage( 50 );
			fontImages[ 3 ] = resources.loadImage( 51 );
			fontImages[ 6 ] = resources.loadImage( 52 );
			fontImages[ 8 ] = resources.loadImage( 53 );
			
			int smallWidth = fontImages[ 1 ].getWidth() / 10;
			int bigWidth = fontImages[ 3 ].getWidth() / 10;
			// The letter font holds 33 glyphs, the 26 letters plus the seven punctuation marks
			// that drawTextWithFont maps to indices 26 to 32; the other fonts hold 10.
			int letterWidth = fontImages[ 6 ].getWidth() / 33;
			int symbolWidth = fontImages[ 8 ].getWidth() / 10;
			
			fontCharWidths = new int[] { 0, smallWidth, 0, bigWidth, 0, 0, letterWidth, 0, symbolWidth };
			
			// One-pixel light-grey image.
			blankImage = Image.createImage( 1, 1 );
			Graphics rg = blankImage.getGraphics();
			rg.setColor( 0xF0F0F0 );
			rg.fillRect( 0, 0, 1, 1 );

			//-- barriles para pintar
		    
			markers = new Actor[4];
			
			markerLayers = new LayerManager();
			
			resources.loadSection( 54 );

			for ( int i = 0; i < 4; i++ ) {
				markers[i] = new Actor( fontImages[8], resources, 10 );
				markerLayers.append( markers[i] );
				markers[i].setSequence( -2 );
			}
			
			random = new Random();
			
			// Allocated before loadScores, which fills these arrays and may call insertScore on
			// them.
			scores = new int[6];
			scoreNames = new String[scores.length];
			
			soundPlayer = new SoundPlayer();
			soundPlayer.loadPlayer( 55, 0 );
			soundPlayer.loadPlayer( 56, 0 );
			
			loadScores();
			
			// Applies the sound flag that loadScores has just read.
			soundPlayer.setMuted( !soundOn );

		} catch ( Exception e ) {
			e.printStackTrace();
			loaded = false;
		}
	    
	    return loaded;
	}
	
	/**
	 * Created on first use; every caller gets the same image, so each scene that paints a
	 * background into it replaces the previous one.
	 */
	public static final Image getScreenBuffer() {
		if ( screenBuffer == null ) {
			screenBuffer = Image.createImage( 128, 128 );
		}
		
		return screenBuffer;
	}
	
	/**
	 * Moves each layer in front of the first earlier layer with a smaller y, so layers lower on
	 * screen end up at lower indices, which LayerManager paints in front.
	 */
	public static final void sortLayersByY( LayerManager lm ) {
		for ( int i = 0; i < lm.getSize(); i++ ) {
			Layer la = lm.getLayerAt( i );
			int lY = la.getY();
			
			for ( int j = 0; j < i; j++ ) {
				Layer lb = lm.getLayerAt( j );
				if ( lY > lb.getY() ) {
					// MicroEmulator's insert does not take the layer out first, so it is removed here.
					lm.remove( la );
					lm.insert( la, j );
					break;
				}
			}
		}
	}
	
	//---------------------------------------------------------------------------------
	
	public static final void drawText( String text, Graphics g, int x, int y, int anchor ) {
		GameUtil.drawTextWithFont( 36, 6, text, g, x, y, anchor );
	}	
	
	// font: unidades = fuente de letras, decenas = fuente de dígitos; anchor: 0 centrado, 1 a la derecha
	public static final void drawTextWithFont( int font, int spacing, String text, Graphics g, int x, int y, int anchor ) {
		// Centring uses spacing times the count of non-uppercase characters, e.g. 13 such
		// characters at spacing 6 start 39 pixels left of x. Uppercase U, D, L and R draw glyph 9
		// of font 8 as rotated or mirrored arrows, F draws glyph 0, and S draws a rule; none of
		// these advance x. Other uppercase letters, and punctuation outside the letter font, draw
		// nothing and leave x unchanged.
		int tmpFont = font % 10;
		int symbolsFont = font / 10;
		int len = text.length(), tmpLen = len;
		int i, letterIndex;
		char letter;
        
        for ( i = 0; i < text.length(); i++ ) {
        	letter = text.charAt(i);
        	if ( letter >= 'A' && letter <= 'Z' ) tmpLen -= 1;
        }
        if ( anchor == 0 )
            x -= ( spacing * tmpLen ) / 2;
        if ( anchor == 1 )
            x -= spacing * tmpLen;

		for ( i = 0; i < len; i++ ) {
			tmpFont = font % 10;
			letterIndex = -1;
			
			letter = text.charAt(i);
			
			if ( letter >= 'a' && letter <= 'z' ) {
				letterIndex = letter - 'a';
			}
			
			if ( letter >= '0' && letter <= '9' ) {
				tmpFont = symbolsFont;
				letterIndex = letter - '0';
			}
			
			if ( letter == ' ' ) {
				x += spacing;
			} else {
				int singleWidth = fontCharWidths[tmpFont];
				int singleHeight = fontImages[tmpFont].getHeight();
				
				if ( letterIndex == -1 ) {
					int artIndex = -1, artTransform = 0;
					
					if ( letter == 'U' ) { artIndex = 9; artTransform = Sprite.TRANS_ROT270; }
					if ( letter == 'D' ) { artIndex = 9; artTransform = Sprite.TRANS_ROT90; }
					if ( letter == 'L' ) { artIndex = 9; artTransform = Sprite.TRANS_MIRROR; }
					if ( letter == 'R' ) { artIndex = 9; }
					if ( letter == 'F' ) { artIndex = 0; }
					if ( letter == 'S' ) { x += spacing / 2; drawRuleSpan( g, y + 7, 30, 98 ); }
									
					if ( artIndex != -1 ) {
						// los símbolos no avanzan la posición
						drawFontGlyph( 8, artIndex, g, x + singleWidth / 2, y, artTransform, Graphics.HCENTER | Graphics.VCENTER );
						continue;
					}
					if ( tmpFont == 6 ) {
						if ( letter == '!' ) letterIndex = 26;
						if ( letter == '?' ) letterIndex = 27;
						if ( letter == '.' ) letterIndex = 28;
						if ( letter == '%' ) letterIndex = 29;
						if ( letter == '-' ) letterIndex = 30;
						if ( letter == '@' ) letterIndex = 31;
						if ( letter == '^' ) letterIndex = 32;
					}
				}
				
				if ( letterIndex != -1 ) {
					int yAlign = y - ( singleHeight / 2 );
					g.drawRegion( fontImages[tmpFont], letterIndex * singleWidth, 0, singleWidth, singleHeight, Sprite.TRANS_NONE, x, yAlign, Graphics.TOP | Graphics.LEFT );
					
					x += spacing;
				}
			}
		}
		 
	}
	
	/**
	 * A glyph of −1 leaves a gap but still advances x by step; count must not exceed
	 * glyphs.length, and any exception is only printed.
	 */
	public static final void drawGlyphRow( int font, int count, int step, byte[] glyphs, Graphics g, int x, int y, int anchor ) {
		Image fontImage = fontImages[font];
		int width = fontCharWidths[font];
		int height = fontImage.getHeight();
		
		try {
			for ( int i = 0; i < count; i++ ) {
				if ( glyphs[i] != -1 ) {
					g.drawRegion( fontImage, glyphs[i] * width, 0, width, height, Sprite.TRANS_NONE, x, y, anchor );
				}
				x += step;
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}
	}
	
	public static final void drawFontGlyph( int font, int letterIndex, Graphics g, int x, int y, int transform, int anchor ) {
		Image imgActive = fontImages[font];
		int charWidth = fontCharWidths[font];
		g.drawRegion( imgActive, letterIndex * charWidth, 0, charWidth, imgActive.getHeight(), transform, x, y, anchor );
	}
	
	/**
	 * nextInt() % range lies between −(range−1) and range−1. With absolute set, the result is
	 * initial plus that value's magnitude, so 0 to range−1 above initial. Otherwise a negative
	 * value gives value − initial, e.g. initial 5 and value −3 give −8.
	 */
	public static final int randomOffset( int initial, int range, boolean absolute ) {
        int value = GameUtil.random.nextInt() % range;
        int offset;
        
		if ( value < 0 ) {
			if ( absolute ) offset = ( -value ) + initial;
			else offset = value - initial;
		} else {
			offset = initial + value;
		}
		
		return offset;
	}
	
	/* Mezcla el arreglo intercambiando pares de posiciones elegidas al azar. */	
	public static final void shuffle( int[] arr, int movementCount ) {
		// Each pass swaps two random indices, which may coincide, so the multiset of values never
		// changes.
		for ( int m = 0; m < movementCount; m++ ) {
			int origIndex = GameUtil.randomOffset( 0, arr.length, true );
			int destIndex = GameUtil.randomOffset( 0, arr.length, true );
			int val = arr[origIndex];
			arr[origIndex] = arr[destIndex];
			arr[destIndex] = val;
		}
	}
	
}
