/*
 * Runs the title screen, event selection, highscore view and highscore name entry as one state
 * machine keyed by state. init(target) sets the state and builds that state's images and sliding
 * panels. update advances timers, slides and the cursor, handleKey reacts to keypad numbers, and
 * draw paints whatever the current state needs. The three event panels are registered in
 * MovingSprite.registry in slot order, and chooseEvent, handleKey and draw all read them back by
 * index 0 to 2. Name entry goes 200, then 201 while the score panel slides, then 202 for editing,
 * and ends in saveName.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuScreen extends Scene
{
	// 0 title menu, 10-12 event selection, 20 highscores, 200-202 name entry
	public int	state = 0;

	// bounty events
	public int timer;
	public Image	slot1Image;
	public Image	slot2Image;
	public Image	slot3Image;
	/**
	 * Indexed by the event id taken from display.roundOrder; the same id selects the panel picture
	 * as resource 6 + id.
	 */
	public String[]	eventNames = {"the horde", "jailbreak", "triple duel", "sniper", "buffalo massacre", "barrel hunt", "the getaway", "gun fight", "saloon rampage", "final duel"};
	public String[]	rankNames = null;
	public MovingSprite	textPanel;
	public String	underline;
	public int	nameLength;
	public int	nameX;
	public int rank;
	/**
	 * Position of the space character in alphabet, used to blank name slots.
	 */
	public byte	spaceIndex = 33;
	public StringBuffer		nameBuffer;
	public byte[]	nameIndices;
	public int cursor;
	public Image	nameEntryImage;

	public boolean	slideDone;
	/**
	 * 34 characters; index 32, '^', is the end mark tested in handleKey, and 33 is the space.
	 */
	public String	alphabet = "abcdefghijklmnopqrstuvwxyz!?.%-@^ ";

	public MenuScreen(GameCanvas gc)
	{
		super(gc);
	}

	public final void update(int elapsed)
	{
		if (state == 0 || state == 20)
		{
			timer += elapsed;
			// The timer cycles every 200 ms, and draw shows the start prompt only above 100, so
			// the prompt blinks at an even rate.
			if (timer > 200)
			{
				timer = 0;
			}

			// any key acts as the select key
			if (isFirePressed())
			{
				// In state 0 this opens the main menu; in state 20 it returns to the title.
				handleKey(5);
			}
		}

		// event panels sliding in or out
		if (state == 10 || state == 12)
		{
			// slideDone is set when updateAll reports all sprites have finished moving; the next
			// tick then advances state, 10 to 11 for selection or 12 to finished.
			if (slideDone)
			{
				// slideDone is set on one tick and acted on the next, so a finished slide always
				// gets one full frame drawn before the state changes.
				if (state == 10)
				{
					state = 11;
					// Puts the selection cursor in the middle of the 128 px screen.
					setAim(5, 64, 64);
				}
				else
				{
					super.finished = true;
				}
				slideDone = false;
			}
			else
			{
				slideDone = MovingSprite.updateAll(elapsed);
			}
		}

		if (state == 11)
		{
			// Held directions move the cursor one pixel per elapsed millisecond, with no bounds
			// applied here.
			int	keys = display.getKeys();
			// update cursor position (left, right, up, down)
			if ((keys & GameCanvas.LEFT_PRESSED) != 0)
			{
				aimX[5] -= elapsed;
			}
			if ((keys & GameCanvas.RIGHT_PRESSED) != 0)
			{
				aimX[5] += elapsed;
			}
			if ((keys & GameCanvas.UP_PRESSED) != 0)
			{
				aimY[5] -= elapsed;
			}
			if ((keys & GameCanvas.DOWN_PRESSED) != 0)
			{
				aimY[5] += elapsed;
			}

			// handle selection
			if (isFirePressed())
			{
				handleKey(5);
			}
		}

		// Once the score panel stops, it is painted into nameEntryImage, so state 202 only has to
		// blit that image.
		if (state == 201 && textPanel.advance(elapsed))
		{
			textPanel.render(nameEntryImage.getGraphics(), true);
			state = 202;
		}
	}

	/**
	 * Sends all three panels off, then gives the chosen panel n a new move that replaces the one
	 * just started and removes its label. Setting state 12 lets update finish the scene once the
	 * slide completes.
	 */
	public final void chooseEvent(int n)
	{
		// slide the events off screen
		MovingSprite	panel = MovingSprite.registry[0];
		panel.startMove(0, 4, 20, 0, 128, 0);
		panel = MovingSprite.registry[1];
		panel.startMove(5, 4, 20, 0, 128, 0);
		panel = MovingSprite.registry[2];
		panel.startMove(10, 4, 20, 0, 128, 0);

		// move the selected one and drop its label
		panel = MovingSprite.registry[n];
		panel.startMove(0, 10, 0, 15, 0, 15);
		panel.setLabel(null, 0, 0, 0, 0);

		// chosen!
		display.levelOffset = n;

		aimActive[5] = false;
		super.timeLeft = 0;
		state = 12;
	}

	/**
	 * The name saved is whatever draw last copied from nameIndices into nameBuffer.
	 */
	public final void saveName()
	{
		GameUtil.insertScore(GameUtil.totalScore, nameBuffer.toString());
		GameUtil.saveScores();
		super.finished = true;
	}

	public final void handleKey(int n)
	{
		// get name for highscore table
		if (state == 200)
		{
			// only ask for a name if the score makes the table
			int rank = GameUtil.findScoreSlot(GameUtil.totalScore);
			if (rank != -1)
			{
				state = 201;
			}
			else
			{
				super.finished = true;
			}
		}

		if (state == 202)
		{
			// backspace
			if (n == 4 || n == 102)
			{
				// Blanks the current slot and steps back; a step below 0 is pulled back by the
				// clamp further down.
				nameIndices[cursor] = spaceIndex;
				cursor--;
			}
			
			// next/done
			if (n == 6 || n == 5 || n == 108 || n == 105)
			{
				// Confirming on the end mark finishes entry; confirming on any other letter moves
				// to the next slot.
				if (nameIndices[cursor] == 32)
				{
					// the end mark finishes the name
					if (cursor == 0)
					{
						// oh come on
						nameBuffer = new StringBuffer("player             ");
					}
					else {
						// Replaces the end mark with a space so it is not saved as part of the
						// name.
						nameBuffer.setCharAt(cursor, alphabet.charAt(spaceIndex));
					}

					// done!
					saveName();
				}
				else
				{
					// move cursor
					cursor++;
					// The new slot starts on the previous letter, so nearby letters take fewer
					// presses.
					if (cursor < nameLength)
						nameIndices[cursor] = nameIndices[cursor-1];
				}
			}						
			
			// keep the cursor sane
			cursor = clamp(cursor, 0, nameLength);

			//name select
			if (n == 2 || n == 101)
			{
				nameIndices[cursor]++;
			}
			if (n == 8 || n == 106)
			{
				nameIndices[cursor]--;
			}
			// The last slot is forced to the end mark, so with nameLength 8 a name holds at most 7
			// letters.
			if (cursor == nameLength - 1)
			{
				// the last slot can only hold the end mark
				nameIndices[cursor] = 32;
			}

			// Folds the index back into the 0 to 34 bounds of the alphabet after the up or down
			// step.
			nameIndices[cursor] = (byte)wrap(nameIndices[cursor], 0, 34);
		}

		// leave the scores
		if (state == 20  && n == 5)
		{
			state = 0;
			timer = 0;
			drainKeys();
			return;
		}

		// main menu
		if (state == 0 && n == 5)
		{
			// options[2] is filled inside the loop so the sound label matches the current setting.
			String[] options = new String[6];
			options[0] = "new game";
			options[1] = "continue";
			options[2] = "";
			options[3] = "highscores";
			options[4] = "credits";
			options[5] = "exit";

			// reset the idle timer
			timer = 0;

			int cursor = 0;

			// we have a paused game
			{
				// Starts the cursor on continue when a game is paused.
				if (GameUtil.paused) {
					cursor = 1;
				}
				else {
					cursor = 0;
				}
			}

			boolean waiting = false;
			// Only the sound toggle clears waiting, so the menu reopens with its label updated;
			// every other choice leaves after one pass.
			while (!waiting) {
				waiting = true;
				options[2] = "sound " + (GameUtil.soundOn ? "off" : "on");				
				cursor = showMenu(options, 45, GameUtil.viewHeight - 58, 10, cursor);
				// new game or continue
				if (cursor == 0 || cursor == 1)
				{
					// Continue with no paused game behaves as new game.
					if (cursor == 0 || (cursor == 1 && !GameUtil.paused))
					{
						// new game, pick the difficulty
						options = new String[3];
						options[0] = "easy";
						options[1] = "normal";
						options[2] = "hard";
						// The difficulty menu opens on normal; menuResult 1 means new game, 8
						// continue and 6 credits.
						GameUtil.chosenDifficulty = showMenu(options, 45, 80, 10, 1);
						super.menuResult = 1;
					}
					else {
						// or..continue
						super.menuResult = 8;
					}

					super.finished = true;
				}
				else if (cursor == 2)
				{
					// toggle sound
					waiting = false;
					GameUtil.toggleSound();
				}
				else if (cursor == 3)
				{
					// highscores
					display.drawHighscores();
					drainKeys();
					state = 20;
				}
				else if (cursor == 4)
				{
					// credits
					super.menuResult = 6;
					super.finished = true;
				}
				else if (cursor == 5)
				{
					// exit
					display.stopGame();
				}
			}
		}

		if (state == 11)
		{
			// Keys 1 to 9 act as a 3 by 3 pad, moving the cursor 10 px, with corner keys moving
			// both axes.
			if (n >= 1 && n <= 3)
			{
				aimY[5] -= 10;
			}
			if (n >= 7 && n <= 9)
			{
				aimY[5] += 10;
			}
			if (n == 4 || n == 1 || n== 7)
			{
				aimX[5] -= 10;
			}
			if (n == 6 || n == 3 || n == 9)
			{
				aimX[5] += 10;
			}

			// look for the cursor in slots
			if (n == 5)
			{
				// Checks the three panels in order, skips any whose round already has a result,
				// and chooses the first panel under the cursor.
				for (int i=0; i<3; i++)
				{
					MovingSprite loc = MovingSprite.registry[i];
					if (display.roundResults[display.roundIndex + i] != 0)
					{
						// dont select finished slots
						continue;
					}
					if (GameUtil.inRect(aimX[5], aimY[5],
							loc.posX, loc.posY, loc.getContentWidth(), loc.getContentHeight()))
					{
						// let's get ready to rumble
						chooseEvent(i);
						break;
					}
				}
				// A marker is placed at the cursor whether or not a panel was chosen.
				placeMarker(1, aimX[5], aimY[5]);
				return;
			}
		}
	}
	
	/**
	 * Returns a new image the size of bg with disc right-aligned and centred vertically; for
	 * example, a 100x30 frame and a 20x20 disc put the disc at 80,5.
	 */
	public final Image composeImages(Image bg, Image disc)
	{
		Image result = Image.createImage(bg.getWidth(), bg.getHeight());
		Graphics g = result.getGraphics();
		
		// put the background frame in place
		g.drawImage(bg, 0, 0, Graphics.TOP|Graphics.LEFT);
		
		// place the disc at the right edge, vertically centered
		int discX = bg.getWidth() - disc.getWidth();
		int discY = (bg.getHeight() - disc.getHeight())/2;
		g.drawImage(disc, discX, discY, Graphics.TOP|Graphics.LEFT);
		
		return result;
	}
	
	public final boolean init( int target)
	{
		// reset(0) runs before state is set, and clearAll empties the registry so indexes 0 to 2
		// refer only to panels made here.
		reset(0);
		try
		{
			state = target;
			MovingSprite.clearAll();

			if (state == 200)
			{
				nameLength = 8;
				// Centres 7 px glyph cells across 128 px; for example, 8 slots give (128 - 56) / 2
				// = 36.
				nameX = (128 - 7*nameLength)/2;

				rankNames = new String[] {"road kill", "town fool", "citizen", "gun lover",
						"vandal", "gunsick man", "human stampede", "serial killer", "mass murderer", "happy trigger"};

				// display the score
				String congrats = "final score: " + GameUtil.totalScore;
				textPanel = new MovingSprite();
				textPanel.setLabel(congrats, 36, 6, 0, 0);
				// Centres the text assuming 6 px per character.
				int x = (128 - congrats.length()*6) / 2;
				textPanel.startMoveFrom(0, 2, x, GameUtil.halfHeight, 0, 2, x, 9);

				// set up for name input
				nameBuffer = new StringBuffer();
				underline = "";

				// get ready to accept the users name
				nameIndices = new byte[nameLength];
				// findScoreSlot is zero-based, so adding 1 gives the rank shown to the player.
				rank = GameUtil.findScoreSlot(GameUtil.totalScore) + 1;
				for (int i=0; i<nameLength; i++)
				{
					nameIndices[i] = spaceIndex;
					nameBuffer.append(' ');
					underline += "-";
				}
				cursor = 0;

				// kill the current screen buffer, it's consuming memory
				GameUtil.screenBuffer = null;
				
				// draw this background to its own image for later composition
				nameEntryImage = Image.createImage(128, 128);
				Graphics g = nameEntryImage.getGraphics();
				display.drawTransition(g, 1);
				g.setColor(0);
				g.fillRect(0, 0, 128, 17);
				GameUtil.drawRule(g, 18, 128);
				
				// Text that stays on screen
				GameUtil.drawText("rank " + rank, g, 64, 30, 0);
				GameUtil.drawTextWithFont(36, 7, underline, g, nameX, 44, -1);
				GameUtil.drawText("change with  U2   D8", g, 64, 90, 0);
				GameUtil.drawText("  move with  L4   R6", g, 64, 110, 0);

				GameUtil.drawBanner(70, 6, g, "your name, stranger");
			}
			
			if (state == 0)
			{
				musicIndex = 1;

				// Picks one of two boss images at random; image 3 is mirrored here and mirrored
				// again by TRANS_MIRROR below, so it ends up drawn unflipped.
				int bossFrame = GameUtil.randomOffset(0, 100, true) < 50 ? 4 : 3;
				Image boss = GameUtil.resources.loadImage(bossFrame);
				if (bossFrame == 3)
					boss = GameUtil.mirrorImage(boss);
				// get an image and copy the screen image
				slot2Image = GameUtil.getScreenBuffer();
				Graphics g = slot2Image.getGraphics();
				g.drawRegion(boss, 0, 0, boss.getWidth(), boss.getHeight(), Sprite.TRANS_MIRROR, 0, 0, Graphics.LEFT|Graphics.TOP);
				
				g.setColor(0);
				g.fillRect(0, 46, 128, 38);
				
				slot1Image = GameUtil.resources.loadImage(2);
				g.drawImage(slot1Image, 4, 28, Graphics.TOP|Graphics.LEFT);
				
				Image book = GameUtil.resources.loadImage(32);
				GameUtil.drawFrame(book, g, 0, 5, 1, 91, 40, 0, Graphics.TOP|Graphics.LEFT);
				GameUtil.drawFrame(book, g, 4, 5, 1, 90, 34, 0, Graphics.TOP|Graphics.LEFT);
				// Only slot2Image, the composed title picture, is kept for draw.
				slot1Image = null;
				
				timer = 0;
				frameCount = 0;
			}

			if (state == 10)
			{
				// the events in the current slot
				int base = display.roundIndex;
				// The three events come from consecutive roundOrder entries, and roundResults at
				// the same indices holds 0 for open, 1 for success and -1 for failure.
				int event1 = display.roundOrder[base];
				int event2 = display.roundOrder[base+1];
				int event3 = display.roundOrder[base+2];

				Image eventImage1 = GameUtil.resources.loadImage(6 + event1);
				Image eventImage2 = GameUtil.resources.loadImage(6 + event2);
				Image eventImage3 = GameUtil.resources.loadImage(6 + event3);
				Image frame = GameUtil.resources.loadImage(5);

				slot1Image = composeImages(frame, eventImage1);
				slot2Image = composeImages(frame, eventImage2);
				slot3Image = composeImages(frame, eventImage3);

				// initial event setup
				MovingSprite	info1 = new MovingSprite();
				MovingSprite	info2 = new MovingSprite();
				MovingSprite	info3 = new MovingSprite();
				info1.setImage(slot1Image);
				info2.setImage(slot2Image);
				info3.setImage(slot3Image);

				// only open events get a label
				if (display.roundResults[base] == 0)
					info1.setLabel(eventNames[event1], 36, 6, 7, 10);

				if (display.roundResults[base+1] == 0)
					info2.setLabel(eventNames[event2], 36, 6, 7, 10);

				if (display.roundResults[base+2] == 0)
					info3.setLabel(eventNames[event3], 36, 6, 7, 10);

				// Each panel starts 128 px to the left, at y 21, 56 and 91, 35 px apart.
				info1.startMoveFrom(0, 4, -128, 21, 20, 0, 0, 0);
				info2.startMoveFrom(10, 4, -128, 56, 20, 0, 0, 0);
				info3.startMoveFrom(20, 4, -128, 91, 20, 0, 0, 0);

				// Registration order fixes the registry indexes that match roundIndex + i
				// elsewhere.
				MovingSprite.register(info1);
				MovingSprite.register(info2);
				MovingSprite.register(info3);
			}
			
			slideDone = false;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}

		return true;
	}

	public final void draw()
	{
		if (state == 200)
		{
			// final score and rank title
			int index = GameUtil.totalScore/3000;
			if (index >= rankNames.length)
				index = rankNames.length-1;

			display.drawTransition(graphics, 1);
			textPanel.render(graphics, true);

			GameUtil.drawBanner(GameUtil.viewHeight - 8, 6, graphics, " ");
			GameUtil.drawText("rank: " + rankNames[index], graphics, 64, GameUtil.viewHeight - 8, 0);
		}

		if (state == 201)
		{
			display.drawTransition(graphics, 1);
			textPanel.render(graphics, true);
		}
		
		if (state == 202)
		{
			graphics.drawImage(nameEntryImage, 0, 0, Graphics.LEFT|Graphics.TOP);
			for (int i=0; i<nameLength; i++)
			{
				// nameBuffer is rebuilt from nameIndices every frame, which saveName depends on.
				nameBuffer.setCharAt(i, alphabet.charAt(nameIndices[i]));
			}
			GameUtil.drawTextWithFont(36, 7, nameBuffer.toString(), graphics, nameX, 40, -1);
			// The cursor glyph sits under slot cursor, one 7 px cell per letter.
			GameUtil.drawFontGlyph(8, 9, graphics, nameX + 4 + (7*cursor), 42, Sprite.TRANS_MIRROR_ROT90,
					Graphics.TOP | Graphics.HCENTER);
		}	
		
		if (state == 0)
		{
			// paint the boss
			graphics.setColor(0);
			graphics.fillRect(0, 0, 128, 128);
			// Centres the title picture vertically.
			graphics.drawImage(slot2Image, 0, (128 - slot2Image.getHeight())/2, Graphics.LEFT|Graphics.TOP);
			
			// instructions..
			if (timer > 100)
			{
				GameUtil.drawText("press 5 to start", graphics, 64, GameUtil.viewHeight - 14, 0);
			}
		}

		if (state >= 10 && state <= 12)
		{
			display.drawTransition(graphics, 1);
			MovingSprite.renderAll(graphics, !inMenu);

			// paint event status
			if (state == 11)
			{
				for (int i=0; i<3; i++)
				{
					MovingSprite loc = MovingSprite.registry[i];
					int status = display.roundResults[display.roundIndex + i];
					
					// Draws black bars above and below an open panel under the cursor, using the
					// same rectangle test as handleKey.
					if (status == 0 && GameUtil.inRect(aimX[5], aimY[5],
							loc.posX, loc.posY, loc.getContentWidth(), loc.getContentHeight()))
					{
						graphics.setColor(0);
						
						graphics.fillRect(loc.posX, loc.posY - 5, loc.getContentWidth(), 5);
						graphics.fillRect(loc.posX, loc.posY + loc.getContentHeight(), loc.getContentWidth(), 5);
					}
					
					if (status == 1)
					{
						GameUtil.drawTextWithFont(36, 8, "success", graphics, 64, loc.posY + loc.getContentHeight()/2, 0);
					}
					if (status == -1)
					{
						GameUtil.drawTextWithFont(36, 8, "failed", graphics, 64, loc.posY + loc.getContentHeight()/2, 0);
					}
				}
			}
			
			if (state != 12)
			{
				GameUtil.drawText("choose next event", graphics, 64, 10, 0);
			}
		}
	}

	/**
	 * This scene does all its painting in draw.
	 */
	public final void paintScreen(Graphics graphics, int repaint) {
	}
}
