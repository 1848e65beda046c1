import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GunFightScreen extends Scene
{
	// action level pieces
	public Image targetSheet;
	public Image currentSheet;

	// action level position, size, and animation info
	public int	 sheetFrames;
	public short[][]	clipRects;
	public short[][]	spawnPositions;
	public short[][]	moveLimits;
	public Actor[]		targets;
	public int[] waitTime;
	public int[] waited;
	public int sheetColumns;
	public int	groundY;
	
	// level specific
	public int shotsNeeded;
	public int banditsShot;
	public int innocentsShot;
	public int shotsTaken;
	public int hitChance;
	public int	maxDelay;

	public GunFightScreen(GameCanvas gc)
	{
		super(gc);
	}

	public final boolean init( int target)
	{
		reset(target);
		try
		{
			backdrop = GameUtil.resources.loadImage(3);
			targetSheet = GameUtil.resources.loadImage(35);
			groundY = 92;
			currentSheet = targetSheet;

			// Row 0 is a placeholder so rows 1 to 9 match the keypad keys; rows 1-3 are the top
			// row, 4-6 middle, 7-9 bottom.
			clipRects = new short[][] {
					{0},
					{12, 9, 13, 18},
					{56, 9, 13, 18},
					{101, 8, 13, 18},
					
					{4, 64, 25, 15},
					{54, 61, 18, 30},
					{96, 64, 19, 14},
					{3, 0, 0, 128},
					{45, 0, 0, 128},
					{90, 0, 0, 128}
					// clip
					// x, y, width, height
					};

			// spawn
			// (x, y)
			spawnPositions = new short[][] {
					{0},
					{20, 24},
					{64, 24},
					{108, 24},

					{18, 73},
					{62, 73},
					{107, 73},

					{19, 113},
					{62, 113},
					{106, 113}
					};
			// moving
			// 0       1          2          3       4       5       6
			// anchor, xVelocity, yVelocity, spawnX, limitX, spawnY, limitY
			moveLimits = new short[][] {
					{0},
					{2,0,-4, 20,20, 24,7},

					{2,0,-4, 62,62, 26,7},
					{2,0,-4, 107,107, 24,7},
					{2,0,-4, 18,18, 77,62},
					{7,-7,0, 63,51, 89,89},
					{2,0,-4, 108,108, 70,60},
					{2,0,-4, 20,20, 128,100},
					{2,0,-4, 62,62, 128,100},
					{2,0,-4, 106,106, 128,100}
					};
			sheetFrames = 6;
			sheetColumns = 6;

			banditsShot = 0;

			targets = new Actor[10];	// all our targets
			waitTime = new int[10];	// when to make this target ready to shoot
			waited = new int[10];	// how long this target has been waiting

			GameUtil.resources.loadSection(36);
			for (int i=1; i<=9; i++) {
				if (i <= 6)
				{
					targets[i] = new Actor(targetSheet, GameUtil.resources, sheetFrames);
				}
				else
					targets[i] = new Actor(currentSheet, GameUtil.resources, sheetColumns);

				targets[i].setSequence(-3);
				targets[i].centerReference();
			}

			// level time and difficulty settings
			super.timeLeft = 30*100;
			// Any other difficulty leaves hitChance, shotsNeeded and maxDelay at zero, so no
			// target fires and none need be shot.
			if (difficulty == 1)
			{
				hitChance = 20;	// %
				shotsNeeded = 20;
				maxDelay = 650;
			}
			if (difficulty == 2)
			{
				shotsNeeded = 24;
				hitChance = 50;	// %
				maxDelay = 550;
			}
			if (difficulty == 3)
			{
				shotsNeeded = 28;
				hitChance = 90;	// %
				maxDelay = 300;
			}

			// per target offsets, currently all zero
			for (int i=1; i<=9; i++) {
				int targetType = 0;
				clipRects[i][1] += targetType;
				moveLimits[i][5] += targetType;
				moveLimits[i][6] += targetType;
				spawnPositions[i][1] += targetType;
			}
			
			// place targets
			for (int i=1; i<=9; i++) {
				setAim(i, spawnPositions[i][0], spawnPositions[i][1]);
			}
			
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	public final void paintScreen(Graphics g, int phase)	{
		if (phase == 0)
		{
			int	w = currentSheet.getWidth();
			int h = currentSheet.getHeight();
			
			// show the hit and miss regions
			GameUtil.drawText("shoot", graphics, 32, GameUtil.viewHeight - 60, 0);
			GameUtil.drawText("dont shoot", graphics, 96, GameUtil.viewHeight - 60, 0);
			
			drawIntro(graphics, "gun fight", "shoot " + shotsNeeded + " bandits", "in " + (timeLeft/100) + " seconds", "use 1 thru 9 to shoot");

			// draw a sample bandit and innocent
			GameUtil.drawFrame(currentSheet, graphics, 0, sheetColumns, 1, 35, GameUtil.viewHeight - 80, 0, Graphics.HCENTER | Graphics.VCENTER);
			GameUtil.drawFrame(currentSheet, graphics, sheetColumns - 3, sheetColumns, 1, GameUtil.viewWidth - 35, GameUtil.viewHeight - 80, 0, Graphics.HCENTER | Graphics.VCENTER);
			return;
		}

		// show runtime bonuses
		Scene.drawLabelRow(graphics, "" + banditsShot, "bandits", "x50", "" + banditsShot*50, 20);
		Scene.drawLabelRow(graphics, "-" + (innocentsShot), "innocents", "x-50", "-" + innocentsShot*50, 48);
		Scene.drawLabelRow(graphics, "-" + shotsTaken, "shots", "x-50", "-" + shotsTaken*50, 76);
	}

	public final boolean isInnocent(int targetNumber, int frameOffset)
	{
		// targets whose frames are offset past the bandit frames are innocents
		return frameOffset >= sheetFrames - 3;
	}

	public final void update(int elapsed)
	{
	    // adjust based on new stats
		score = (banditsShot - innocentsShot - shotsTaken)*50;
		
        timeLeft -= elapsed;
        if (timeLeft <= 0) {
            // run out of time,
            if (banditsShot - innocentsShot - shotsTaken >= shotsNeeded)
            {
                levelWon = true;
            }
            super.finished = true;
            return;
        }
		
		// update the targets
		for (int i=1; i<=9; i++) {
			Actor c = targets[i];
			c.update(elapsed);

			int	t = c.sequence;

			// moving out: stop at the limit and advance the state
			if (t == 0 || t == 5 || t == 10)
			{
				short xVelocity = moveLimits[i][1];
				short yVelocity = moveLimits[i][2];

				if ((xVelocity < 0 && c.getAnchorX() < moveLimits[i][4]) || (xVelocity > 0 && c.getAnchorX() > moveLimits[i][4])) {
					c.setAnchoredX(moveLimits[i][4], moveLimits[i][0]);
					// When both axes pass their limits in one tick the state rises by two, not
					// one.
					c.setSequence(c.sequence + 1);
				}
				
				if ((yVelocity < 0 && c.getAnchorY() < moveLimits[i][6]) || (yVelocity > 0 && c.getAnchorY() > moveLimits[i][6])) {
					c.setAnchoredY(moveLimits[i][6], moveLimits[i][0]);
					c.setSequence(c.sequence + 1);
				}
			}

			if (t == -2)
			{
				// count sitting time
				waited[i] += elapsed;

				if (waitTime[i] <= waited[i])
				{
					// reset the position
					c.setAnchoredPosition(moveLimits[i][3], moveLimits[i][5], moveLimits[i][0]);

					// half the time the frame offset turns the target into an innocent
					c.frameOffset = 3 * (GameUtil.randomOffset(0, 100, true) < 50 ? (GameUtil.randomOffset(0, sheetFrames/3, true)) : 0);
					c.setSequence(0);
					c.setOffset(moveLimits[i][1], moveLimits[i][2]);
				}
			}
			if (t == -3)
			{
				// Hidden targets wait a random 50 to maxDelay before moving out, so harder levels
				// reappear sooner.
				waitTime[i] = GameUtil.randomOffset(50, maxDelay, true);
				waited[i] = 0;

				c.setSequence(-2);
			}
			
			// knocked off target falls down
			if (t == 14) {
				c.setOffset(0, 15);
				
				// The target falls until below groundY, then parks in state 15, where no branch
				// moves it again.
				if (c.getY() > groundY)
				{
					// landed
					c.setSequence(15);
				}
			}
			
			// moving back: hide once past the spawn point
			if (t == 3 || t == 8 || t == 13)
			{
				int xReverse = -moveLimits[i][1];
				int yReverse = -moveLimits[i][2];
				c.setOffset(xReverse, yReverse);

				// Crossing back past the spawn point sends the target to -3, which on the next
				// tick draws a new wait.
				if ((xReverse < 0 && c.getAnchorX() < moveLimits[i][3]) || (xReverse > 0 && c.getAnchorX() > moveLimits[i][3])) {
					c.setSequence(-3);
				}
				
				if ((yReverse < 0 && c.getAnchorY() < moveLimits[i][5]) || (yReverse > 0 && c.getAnchorY() > moveLimits[i][5])) {
					c.setSequence(-3);
				}
			}
			
			if (t == 2 || t == 12)
			{
				// we're trying to shoot
				if (c.suspended) {
					if (isInnocent(i, c.frameOffset))
					{
						// innocents advance instead of shooting
						c.update(100);
					}
					else
					{
						// hitChance is the percent chance that a ready bandit actually fires; each
						// shot it fires costs 50 points.
						if (hitChance > GameUtil.randomOffset(0, 100, true))
						{
							if (t == 12)
								placeMarker(1, c.getX()+18, c.getY()+3);
							else
								placeMarker(1, c.getX()+3, c.getY()+18);
							shotsTaken++;

							// shake the screen
							super.shakeStep = 4;
						}
						// suspended is cleared whether or not it fired, so each ready window allows at
						// most one shot.
						c.suspended = false;
					}
				}
			}
			
			if (t == 7) {
				if (c.suspended) {
					if (isInnocent(i, c.frameOffset))
					{
						// innocents advance instead of shooting
						c.update(100);
					}
					else {
						if (hitChance > GameUtil.randomOffset(0, 100, true))
						{
							placeMarker(0, c.getX()+17, c.getY() + 33);
							shotsTaken++;
							
							// shake the screen
							super.shakeStep = 4;
						}
						c.suspended = false;
					}
				}
			}
		}
	}

	public final void handleKey(int n)
	{
		if (n >= 1 && n <= 9) {
			placeMarker(1, aimX[n], aimY[n]);

			// The hit must succeed before any state change; advance returning -1 means no hit.
			if (collidesAt(n, targets[n], false) && targets[n].advance(1) != -1)
			{
				{
					// top row targets are sometimes knocked off
					boolean groundHit = n <= 3 && GameUtil.randomOffset(0, 100, true) < 10;
					if (groundHit)
						targets[n].setSequence(14);
				}

				// Innocent is decided by the frame offset, so a knocked-off target still scores by it.
				if (isInnocent(n, targets[n].frameOffset))
				{
					innocentsShot++;
					placeMarker(3, aimX[n], aimY[n]);
				}
				else {
					banditsShot++;
				}

				placeMarker(2, aimX[n], aimY[n]);
			}
		}
	}

	public final void draw()
	{
		// apply the shake offset to the backdrop and targets
		int x = shakeX[shakeStep], y = shakeY[shakeStep];
		graphics.drawImage(this.backdrop, x, y, Graphics.TOP|Graphics.LEFT);

		// skip inactive targets
		for (int i=1; i<=9; i++)
		{
			Actor c = targets[i];
			
			if (c.sequence < 0)
				continue;
			
			// Middle and top targets are clipped to their windows until they fall; bottom row and
			// falling targets draw unclipped.
			if (i < 7 && c.sequence < 14)
				graphics.setClip(clipRects[i][0] + x, clipRects[i][1] + y, clipRects[i][2], clipRects[i][3]);
			else
				graphics.setClip(0, 0, 128, 128);

			// The shake offset is applied to actors only when both x and y are non-zero.
			if (x != 0 && y != 0)
			{
				c.move(x, y);
				c.paint(graphics);
				c.move(-x, -y);
			}
			else
				c.paint(graphics);
		}
		
		// restore clip
		graphics.setClip(0, 0, 128, 128);
	}
}
