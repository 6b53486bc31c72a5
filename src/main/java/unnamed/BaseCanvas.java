package unnamed;

import javax.microedition.lcdui.Canvas;

/* Name: BaseCanvas
 * Function: The canvas the game draws on; full screen, since the game draws its own soft key labels
 */
public abstract class BaseCanvas extends Canvas
{
    protected BaseCanvas()
    {
        // Set in the constructor, so subclasses read the full screen size from getWidth and
        // getHeight.
        setFullScreenMode(true);
    }
}
