/*
 * Each construction overwrites the shared static size with this canvas's width and height, so the
 * most recently built canvas wins; both byte buffers start null.
 */
package app.canvas;

import com.nokia.mid.ui.FullCanvas;

public abstract class FullScreenCanvas extends FullCanvas
{
    public static int screenWidth;
    public static int screenHeight;
    public static byte[] backBuffer;
    public static byte[] frameBuffer;

    public FullScreenCanvas() {
        FullScreenCanvas.screenWidth = this.getWidth();
        FullScreenCanvas.screenHeight = this.getHeight();
    }

    static {
        FullScreenCanvas.backBuffer = null;
        FullScreenCanvas.frameBuffer = null;
    }
}
