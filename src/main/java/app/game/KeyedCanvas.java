package app.game;

import app.canvas.FullScreenCanvas;

public abstract class KeyedCanvas extends FullScreenCanvas
{
    public static final int KEY_NUM0 = 12585;
    public static final int KEY_NUM1 = 12560;
    public static final int KEY_NUM2 = 12564;
    public static final int KEY_NUM3 = 12567;
    public static final int KEY_NUM4 = 12561;
    public static final int KEY_NUM5 = 12565;
    public static final int KEY_NUM6 = 12568;
    public static final int KEY_NUM7 = 12562;
    public static final int KEY_NUM8 = 12566;
    public static final int KEY_NUM9 = 12569;
    public static final int KEY_STAR = 12583;
    public static final int KEY_POUND = 12584;

    public KeyedCanvas() {
        // The 240x240 view acts as a floor. Each dimension becomes the larger of the default and
        // the real size, so a 240x320 canvas reports 240x320.
        FullScreenCanvas.screenWidth = 240;
        FullScreenCanvas.screenHeight = 240;
        FullScreenCanvas.screenWidth = ((this.getWidth() > FullScreenCanvas.screenWidth) ? this.getWidth() : FullScreenCanvas.screenWidth);
        FullScreenCanvas.screenHeight = ((this.getHeight() > FullScreenCanvas.screenHeight) ? this.getHeight() : FullScreenCanvas.screenHeight);
    }
}
