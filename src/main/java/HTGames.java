/*
 * Entry point for the application. startApp measures the canvas, caps the view at 128×128 and
 * derives the centre point. On the first start only, it loads the first resource pack, panels and
 * assets, shows the splash, loads the second pack and starts the canvas thread. resources must
 * exist before loadAssets, which loads its images through it. pauseApp forwards the left soft key
 * to the current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The main MIDlet.
 */
public class HTGames extends MIDlet {
	
	private Display display;
	private GameCanvas gameCanvas;
	
	/**
	 * startApp can run again after a pause, so this limits loading and thread start to the first
	 * call.
	 */
	public boolean firstStart = true;
	
	public HTGames() {
		gameCanvas = new GameCanvas();
	}

	public void startApp() {
		display = Display.getDisplay(this);
		display.setCurrent(gameCanvas);
		gameCanvas.setFullScreenMode(true);
		gameCanvas.midlet = this;
		
		GameUtil.screenHeight = gameCanvas.getCanvasGraphics().getClipHeight();
		GameUtil.screenWidth = gameCanvas.getCanvasGraphics().getClipWidth();
		
		// Screens larger than 128 pixels still use a 128-pixel view.
		if ( 128 > GameUtil.screenWidth ) {
			GameUtil.viewWidth = GameUtil.screenWidth;
		} else {
			GameUtil.viewWidth = 128;
		}
		if ( 128 > GameUtil.screenHeight ) {
			GameUtil.viewHeight = GameUtil.screenHeight;
		} else {
			GameUtil.viewHeight = 128;
		}
		GameUtil.halfWidth = GameUtil.viewWidth / 2;
		GameUtil.halfHeight = GameUtil.viewHeight / 2;
		
		System.out.println("w: " + GameUtil.screenWidth + ", h: " + GameUtil.screenHeight);
		
		try {
			if ( firstStart ) {
				GameUtil.resources = new ResourceLoader();
				GameUtil.resources.load( "/df", 10991 );
				
				gameCanvas.loadPanels();
				GameUtil.loadAssets();
				gameCanvas.drawSplash();
				
				GameUtil.gcAndPause();
				
				GameUtil.sleepMillis( 1500 );
				
				GameUtil.resources.load( "/dv", 34837 );
				
				firstStart = false;
				
				// Starts the canvas's run loop once, after all assets are loaded.
				new Thread(gameCanvas).start();
			}
			
		} catch (Exception e) {
			Scene.logError(e);
		}
	}
	
	
	public void pauseApp() {
		if ( gameCanvas.currentScreen != null ) {
			gameCanvas.currentScreen.pushKey( GameUtil.softKeyLeft );
		}
	}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	
}
