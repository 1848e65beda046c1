/*
 * Keeps a static registry of up to ten items. Each item draws either an image or a Layer at an
 * integer position, with an optional text label, and slides toward a target over time. Callers
 * register items, start each one with startMove or startMoveFrom, then call updateAll each frame
 * until it returns true, and renderAll to draw. kind records which content was set last (1 for an
 * image, 2 for a layer), and setImage and setLayer clear the other content through reset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Layer;

public final class MovingSprite
{
    /**
     * Fixed at ten slots, and register does not check the bound, so an eleventh registration
     * throws ArrayIndexOutOfBoundsException; clearAll frees the slots again.
     */
    public static MovingSprite[] registry = new MovingSprite[10];
    public static int count = 0;
    public String label;
    public int fontId;
    public int fontStyle;
    public int labelOffsetX;
    public int labelOffsetY;
    public Layer layer;
    public Image image;
    public int kind;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int targetX;
    public int targetY;
    public int duration;
    public int delay;
    public int elapsed;

    public static final void clearAll()
    {
        for(int i = 0; i < count; i++)
            registry[i] = null;

        count = 0;
    }

    public static final void register(MovingSprite sprite)
    {
        registry[count] = sprite;
        count++;
    }

    public static final boolean updateAll(int timeElapsed)
    {
        // Zero elapsed time reports not done, even if every item has stopped; with nothing
        // registered any positive time returns true.
        if(timeElapsed == 0)
            return false;
        boolean allDone = true;
        for(int c = 0; c < count; c++)
            if(!registry[c].advance(timeElapsed))
                allDone = false;

        return allDone;
    }

    public static final void renderAll(Graphics g, boolean withLabels)
    {
        for(int c = 0; c < count; c++)
            registry[c].render(g, withLabels);

    }

    public final void reset()
    {
        // This also clears the label, so setLabel must be called after setImage or setLayer.
        layer = null;
        image = null;
        label = null;
    }

    public MovingSprite()
    {
        reset();
        posX = 0;
        posY = 0;
        // kind -1 draws no content; only a label can show.
        kind = -1;
    }

    public final void setLabel(String text, int fontIndex, int style, int offX, int offY)
    {
        fontId = fontIndex;
        fontStyle = style;
        label = text;
        labelOffsetX = offX;
        labelOffsetY = offY;
    }

    public final void setImage(Image img)
    {
        reset();
        image = img;
        kind = 1;
    }

    public final void setLayer(Layer lyr)
    {
        reset();
        layer = lyr;
        kind = 2;
    }

    /**
     * posX and posY must already hold the start position, which startMoveFrom sets. Only the signs
     * of vx and vy are changed, for example posX 100, target 40 and vx 5 give -5. duration must be
     * non-zero before advance runs, because it is used as a divisor.
     */
    public final void startMove(int wait, int dur, int vx, int vy, int tx, int ty)
    {
        delay = wait;
        duration = dur;
        targetX = tx;
        targetY = ty;
        // make the velocity point towards the target
        if((posX > targetX && vx > 0) || (posX < targetX && vx < 0))
            vx = -vx;
        if((posY > targetY && vy > 0) || (posY < targetY && vy < 0))
            vy = -vy;
        velX = vx;
        velY = vy;
        elapsed = 0;
    }

    public final void startMoveFrom(int wait, int dur, int x, int y, int vx, int vy, int tx, int ty)
    {
        posX = x;
        posY = y;
        startMove(wait, dur, vx, vy, tx, ty);
    }

    public final boolean isAtTarget()
    {
        return posX == targetX && posY == targetY;
    }

    /**
     * Returns true once each axis with non-zero velocity has passed its target and been clamped to
     * it; an axis that lands exactly on the target still reports moving for one more call. With
     * both velocities 0 and no delay, the first call returns true.
     */
    public final boolean advance(int timeElapsed)
    {
        boolean stopped = true;
        elapsed += timeElapsed;
        // wait out the delay before moving
        if(delay > 0)
        {
            stopped = false;
            if(elapsed > delay)
            {
                // Time past the end of the delay carries into movement in the same call.
                elapsed -= delay;
                delay = 0;
            }
        }
        if(delay <= 0)
        {
            // Moves velX units per duration of time, with integer division. Example: velX 3,
            // duration 100 and elapsed 50 give 150 / 100 = 1 unit.
            int diffX = (elapsed * velX) / duration;
            if(velX != 0)
            {
                posX += diffX;
                if((posX > targetX && velX > 0) || (posX < targetX && velX < 0))
                    posX = targetX;
                else
                    stopped = false;
            }
            int diffY = (elapsed * velY) / duration;
            if(velY != 0)
            {
                posY += diffY;
                if((posY > targetY && velY > 0) || (posY < targetY && velY < 0))
                    posY = targetY;
                else
                    stopped = false;
            }
            // keep the time not yet turned into movement
            if(!stopped)
                if(diffX != 0)
                    elapsed -= (diffX * duration) / velX;
                else
                if(diffY != 0)
                    elapsed -= (diffY * duration) / velY;
        }
        return stopped;
    }

    public final int getContentHeight()
    {
        // An image takes precedence over a layer; with neither set, the size is 0.
        if(image != null)
            return image.getHeight();
        if(layer != null)
            return layer.getHeight();
        else
            return 0;
    }

    public final int getContentWidth()
    {
        if(image != null)
            return image.getWidth();
        if(layer != null)
            return layer.getWidth();
        else
            return 0;
    }

    public final void render(Graphics graphics, boolean withLabel)
    {
        if(kind == 1)
            graphics.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
        if(kind == 2)
        {
            layer.setPosition(posX, posY);
            // The layer is moved to the item position before each paint, so any position set
            // elsewhere is overwritten.
            layer.paint(graphics);
        }
        if(label != null && withLabel)
            GameUtil.drawTextWithFont(fontId, fontStyle, label, graphics, posX + labelOffsetX, posY + labelOffsetY, -1);
    }
}
