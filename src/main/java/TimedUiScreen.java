/**
 * Base for timed UI screens. start sets the remaining time, fixes the total at 60000, loads four
 * textures and sets running; stop releases those textures and clears running. advanceTimer counts
 * the remaining time down by the frame delay. getProgress scales it to 0..256, and drawProgressBar
 * turns that into a fill width. Subclasses supply layout, onEnter, onTick and isFinished, and
 * process forwards each scheduled call to onTick. start must run before any draw method, since the
 * draw methods use the loaded images.
 */
abstract class TimedUiScreen extends ScheduledItem implements UiTextConstants, UiConstants {
    protected boolean running;
    protected int screenState;
    protected int itemCount;
    protected ImageHolder timerImage;
    protected ImageHolder tileImage;
    protected ImageHolder barImage;
    protected ImageHolder frameImage;
    protected int remainingTicks;
    protected int totalTicks;

    public abstract void layout(int first, int second, int third);

    public abstract void onEnter();

    public abstract void onTick();

    public abstract boolean isFinished();

    /**
     * The delta is ignored and the result is always 0.
     */
    public int process(int delta) {
        this.onTick();
        return 0;
    }

    public void scheduleRefresh() {
        // Only queues a refresh while running, so after stop this method schedules nothing.
        if (!this.running) {
            return;
        }
        EventLoop.schedule(this, 0, 10000);
    }

    public void start(int totalMillis) {
        this.remainingTicks = totalMillis;
        // The total is 60000 whatever the argument, so start(30000) gives getProgress() =
        // 30000*256/60000 = 128 at first.
        this.totalTicks = 60000;
        this.running = true;
        // Each name becomes a C string and goes through normalizeImage, which appends the PNG
        // marker when it is absent, before loading.
        this.timerImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("UI_TIMER")));
        this.frameImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("UI_FRAME")));
        this.tileImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("BG_TILE")));
        this.barImage = TextureManager.loadTexture(ResourceLoader.normalizeImage(CStrings.toCString("UI_BAR")));
    }

    public void stop() {
        TextureManager.release(this.timerImage);
        TextureManager.release(this.frameImage);
        TextureManager.release(this.tileImage);
        TextureManager.release(this.barImage);
        this.running = false;
    }

    public boolean advanceTimer() {
        this.remainingTicks -= GameScreen.getFrameDelay();
        // Clamps at zero and returns true on the call that reaches zero and on every later call.
        if (0 >= this.remainingTicks) {
            this.remainingTicks = 0;
            return true;
        }
        return false;
    }

    // Remaining time as a fraction of 256
    public int getProgress() {
        // For example, 15000 remaining of 60000 gives 15000*256/60000 = 64.
        return (this.remainingTicks << 8) / this.totalTicks;
    }

    public void drawTileGrid(int x, int y) {
        // Sets colour 0 and resets the clip to the screen only when drawn away from the origin.
        if (0 != x || 0 != y) {
            Painter.setColor(0);
            Painter.resetClipToScreen();
        }
        // Draws a 4x3 grid of 60x83 tiles with the last row cut to 74 high, so it covers 240x240
        // (83+83+74), the same size as drawFrame.
        SpriteRegion region = new SpriteRegion(0, 0, 60, 83, 0, 0);
        Painter.drawFrameAt(this.tileImage.getImage(), x, y, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 60, y, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 120, y, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 180, y, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x, y + 83, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 60, y + 83, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 120, y + 83, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 180, y + 83, region);
        // Mutates the shared region, so only the third row uses height 74.
        region.height = 74;
        Painter.drawFrameAt(this.tileImage.getImage(), x, y + 166, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 60, y + 166, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 120, y + 166, region);
        Painter.drawFrameAt(this.tileImage.getImage(), x + 180, y + 166, region);
    }

    public void drawFrame(int x, int y) {
        Painter.drawFrameAt(this.frameImage.getImage(), x, y, new SpriteRegion(0, 0, 240, 240, 0, 0));
    }

    public void drawTitleBar(String title, int x, int y) {
        Painter.drawFrameAt(this.barImage.getImage(), x, y, new SpriteRegion(0, 0, 222, 26, 0, 0));
        Painter.setColor(14660451);
        Painter.drawTextAt(title, x + 100, y + 13, 3, 14660451);
    }

    public void drawDualLabel(String first, String second, int x, int y) {
        // Takes the strip at y 26, 43 high, just below the 26-high strip that drawTitleBar uses.
        Painter.drawFrameAt(this.barImage.getImage(), x, y, new SpriteRegion(0, 26, 222, 43, 0, 0));
        Painter.setColor(14660451);
        Painter.drawTextAt(first, x + 25, y, 20, 14660451);
        // The second line sits one TEXT_HEIGHT below the first.
        Painter.drawTextAt(second, x + 25, y + UiConstants.TEXT_HEIGHT, 20, 14660451);
    }

    // The fill width scales with progress (0..256)
    public void drawProgressBar(int x, int y, int progress) {
        Painter.drawFrameAt(this.timerImage.getImage(), x, y, new SpriteRegion(0, 0, 28, 13, 0, 0));
        Painter.drawFrameAt(this.timerImage.getImage(), x, y, new SpriteRegion(28, 0, 210, 8, 2, -14));
        // Fill width is 200*progress>>8, so progress 256 gives 200 and 128 gives 100.
        Painter.drawFrameAt(this.timerImage.getImage(), x, y, new SpriteRegion(28, 8, 200 * progress >> 8, 2, -3, -17));
    }
}
