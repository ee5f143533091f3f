/*
 * Runs the game on a canvas driven by its own thread: each tick advances input, updates the game
 * while running, refreshes the two soft-key commands, repaints synchronously and then sleeps to
 * hold a fixed frame period. The static state field chooses between running (0) and the error
 * screen (1), and an exception caught in run or paint stores lastError and switches to 1. The
 * constructor computes sizes and centering, and init must follow to allocate the command slots,
 * set the frame rate and start the thread. Nearly all fields are static, so their values are
 * shared by every instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.canvas.FullScreenCanvas;
import app.game.KeyedCanvas;

final class GameScreen extends KeyedCanvas implements UiTextConstants, UiConstants, Runnable {
    private Image backBuffer2 = null;
    /**
     * Vertical space that init reserves below the centered game area: 0, 4 or ITEM_HEIGHT.
     */
    public static int scrollOffset = 0;
    public static final int DEFAULT_FRAME_MS = 50;
    public final static int SCENE_MAIN = 0;
    public final static int SCENE_SUB = 1;
    public static final int ACTION_NONE = 0;

    public final static int KEY_NONE = 0x00;
    public final static int KEY_LEFT = 0x01;
    public final static int KEY_RIGHT = 0x02;

    private static GameScreen screen;
    private static Thread loopThread;
    private static int viewWidth, viewHeight;
    /**
     * Offset of the game area inside the canvas, used by paint to translate game drawing.
     */
    private static int drawX, drawY;
    private static int canvasWidth, canvasHeight;
    private static boolean needsRedraw;
    private static int clearColor;
    private static long frameStart;
    private static long nextFrame;
    private static long sleepMs;
    private static long frameMs;
    private static long lastDelay;
    private static int frameCount;
    private static String[] cmdLabelsWanted;
    private static String[] cmdLabelsShown;
    private static Command[] commands;
    private static boolean[] commandDirty;
    private static boolean commandsChanged;
    //0: 运行中, 1: 错误画面
    private static int state;

    private static int pendingState;
    public static int getFrameCount() {
        return frameCount;
    }
    public final static int STATE_INIT = 0;
    public final static int STATE_PLAY = 1;
    public final static int STATE_PAUSE = 2;
    public final static int STATE_OVER = 3;
    public final static int STATE_EXIT = 4;

    public static int getFrameDelay() {
        return (int) lastDelay;
    }

    static private Exception lastError;

    public static int getViewWidth() {
        return viewWidth;
    }

    public static int getViewHeight() {
        return viewHeight;
    }

    public static int getScreenWidth() {
        return canvasWidth;
    }

    public static int getScreenHeight() {
        return canvasHeight;
    }

    static CApplet applet = null;

    //初始化游戏绘图表面
    public GameScreen(CApplet applet1) {

        applet = applet1;

        canvasWidth = FullScreenCanvas.screenWidth;
        canvasHeight = FullScreenCanvas.screenHeight;

        viewWidth = SCREEN_WIDTH;
        viewHeight = SCREEN_HEIGHT;
        // Centers the game area; e.g. a 240-wide canvas with a 176-wide view gives drawX 32, and a
        // view larger than the canvas gives a negative offset.
        drawX = (canvasWidth - viewWidth) / 2;
        drawY = (canvasHeight - viewHeight) / 2;
    }

    //初始化资源
    public void init() {
        // Space is reserved only when more than 4 rows are free below the game height: the full
        // ITEM_HEIGHT if it fits, else 4. E.g. with ITEM_HEIGHT 16, 20 free rows give 16 and 10
        // free rows give 4.
        if (FullScreenCanvas.screenHeight - SCREEN_HEIGHT > 4) {
            if (ITEM_HEIGHT <= FullScreenCanvas.screenHeight - SCREEN_HEIGHT) {
                scrollOffset = ITEM_HEIGHT;
            } else {
                scrollOffset = 4;
            }
        }
        offsetX = (FullScreenCanvas.screenWidth - SCREEN_WIDTH) / 2;
        // offsetY centers the game area in the height left after scrollOffset, unlike drawY from
        // the constructor, which ignores it.
        offsetY = (FullScreenCanvas.screenHeight - scrollOffset - SCREEN_HEIGHT) / 2;
        // Two slots each, matching the command indexes 0 and 1 that showText and updateCommands
        // use.
        cmdLabelsWanted = new String[2];
        cmdLabelsShown = new String[2];
        commands = new Command[2];
        commandDirty = new boolean[2];

        // 20 fps gives a 50 ms frame, the same as DEFAULT_FRAME_MS.
        setFps(20);
        frameCount = 0;
        state = 0;
        SysGameControl.dispatchDefault();

        // The loop thread starts last, after the fields above are set.
        loopThread = new Thread(this);
        loopThread.setPriority(Thread.MAX_PRIORITY - 5);
        loopThread.start();
    }

    //运行时
    public void run() {
        // No path leaves this loop, and an Exception in one tick is caught, so the next tick runs
        // in the error state.
        while (true) {
            try {

                // Input advances once per tick in both states, before the update reads it.
                InputState.advanceState();
                switch (state) {
                    case 0: {
                        Log.open();
                        Log.flush();
                        updateFrame();
                        Log.close();
                        break;
                    }
                    case 1: {
                        idleState();
                        break;
                    }
                }
                updateCommands();
                //将软键命令转换为按键事件
                handleSpecialKeys();
                repaint();
                // serviceRepaints blocks until the queued paint has run, so drawing finishes
                // before the frame wait starts and never overlaps the next update.
                serviceRepaints();
                waitNextFrame();
            } catch (Exception e) {

                // lastError keeps the exception, and state 1 makes later ticks skip updateFrame
                // and makes paint show Log.showErrorScreen until toggleState sets 0 again.
                lastError = e;
                state = 1;
                Log.logInfo("##loop## " + e.getClass().getName());
                Log.printException(lastError);
            }
        }
    }

    //每次更新的任务
    private void updateFrame() {
        EventLoop.run();


        // frameCount counts only completed updates, because it is incremented after EventLoop.run
        // returns.
        frameCount++;
    }

    //空闲时候
    private void idleState() {
    }

    //必要的时候绘制
    public void paint(Graphics g) {

        Painter.setBaseGraphics(g);
//绘制应用层界面
        g.setClip(0, 0, canvasWidth, canvasHeight);

        g.setColor(0x000000);

        // The whole canvas is cleared to black on every paint, before the applet's messages are
        // drawn.
        g.fillRect(0, 0, canvasWidth, canvasHeight);
        applet.paintMessages(g);

        // needsRedraw is set only by setClearColor, so the clearColor fill happens once per change
        // and the flag is then cleared.
        if (true == needsRedraw) {
            Painter.translate(0, 0);
            Painter.setColor(clearColor);
            Painter.setClipRect(0, 0, canvasWidth, canvasHeight);
            Painter.fillRectGuarded(0, 0, canvasWidth, canvasHeight);
            Painter.setClipRect(0, 0, viewWidth, viewHeight);
            needsRedraw = false;
        }
//绘制游戏层，避免超出游戏层的绘图
        Painter.translate(drawX, drawY);
        try {
            switch (state) {
                case 0: {
                    Log.clearLog();
                    //绘制游戏界面
                    EventLoop.fireAll();
                    Log.init();
                    Log.dispose();
                    break;
                }

                case 1: {
                    Log.showErrorScreen();
                    break;
                }
            }
        } catch (Exception e) {
            lastError = e;
            // A failure while drawing also switches to the error state, so the next paint shows
            // the error screen instead.
            state = 1;
            Log.logInfo("##paint## " + e.getClass().getName());
            Log.printException(lastError);
        }
    }

    //切换运行状态
    public static void toggleState() {
        // Any state other than 0 goes back to 0, so this flips between running and the error
        // screen.
        switch (state) {
            case 0: {
                state = 1;
                break;
            }
            default: {
                state = 0;
            }
        }
    }


    public Graphics getGraphics() {
        return null;
    }

    //获取按键输入
    public synchronized void keyPressed(int keyCode) {
        // Stores the raw code together with its mapped game action; being synchronized, it
        // serializes with the calls handleSpecialKeys makes from the loop thread.
        InputState.setKey(keyCode, getGameAction(keyCode));
    }

    //按住的按键每次重复时也算按下
    public synchronized void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    //开始帧计时器，记录起始时间
    public static void startFrameTimer() {
        frameStart = System.currentTimeMillis();
        // Sets the first deadline one frame ahead; waitNextFrame then moves it on by frameMs each
        // call.
        nextFrame = frameStart + frameMs;
    }

    //等待下一帧的时间
    public static void waitNextFrame() {
        frameStart = System.currentTimeMillis();
        // Deadlines step by a fixed frameMs from the previous deadline, not from now, so a short
        // overrun is absorbed by a shorter sleep.
        nextFrame += frameMs;

        sleepMs = nextFrame - frameStart;
        // On time: with frameMs 50 and the new deadline 20 ms away, it sleeps 20 and reports a 50
        // ms delay. A wait longer than one frame is cut to frameMs.
        if (sleepMs > 0L) {
            if (sleepMs > frameMs) {
                sleepMs = frameMs;
            }

            lastDelay = frameMs;
            try {
                Thread.sleep(sleepMs);
            } catch (Exception e) {
            }
        } else {
            // Late: the deadline resyncs to now instead of letting missed frames pile up, and the
            // delay is the frame plus the overrun, clamped to twice frameMs; e.g. 30 ms late gives
            // 80, and 150 ms late gives 100. The first call lands here unless startFrameTimer ran
            // first, because nextFrame starts at 0.
            nextFrame = frameStart;
            lastDelay = frameMs - sleepMs;
            if (0L > lastDelay) {
                lastDelay = frameMs;
            } else if (frameMs << 1 < lastDelay) {
                lastDelay = frameMs << 1;
            }
        }
    }

    //设置帧率
    public static void setFps(int value) {
        // Integer division: 20 gives 50 ms, 30 gives 33, and 0 throws ArithmeticException.
        frameMs = 1000 / value;
    }


    //设置帧毫秒数
    public static void setFrameMs(int value) {
        frameMs = value;
    }

    //重置帧毫秒数
    public static void resetFrameMs() {
        frameMs = DEFAULT_FRAME_MS;
    }

    //获取剩余毫秒数
    public static int getRemainingMs() {
        // With frameMs 50 and 20 ms slept this gives 30; after a late frame sleepMs is negative,
        // so the result exceeds frameMs.
        return (int) (frameMs - sleepMs);
    }

    //获取帧毫秒数
    public static int getFrameMs() {
        return (int) frameMs;
    }

    //文本命令标签
    public static void showText(int idx, String value) {
        // Indexes outside 0 and 1 are ignored; a valid one hands the label to the applet and flags
        // updateCommands to run on the next tick.
        if (0 > idx) return;
        if (2 <= idx) return;
        if (idx == 0) applet.setCommandLabel(idx, value);
        else applet.setCommandLabel(idx, value);

        commandsChanged = true;
    }

    //更新文本命令标签
    private static void updateCommands() {
        // Runs only after showText has flagged a change, and clears the flag first.
        if (!commandsChanged) return;
        commandsChanged = false;
        for (int i = 0; i < 2; ++i) {
            commandDirty[i] = false;
            // A slot is dirty when its wanted label is set and either differs from the shown one
            // or nothing is shown yet; a null wanted label never marks it dirty.
            if (null != cmdLabelsShown[i] && null != cmdLabelsWanted[i]) {
                if (!cmdLabelsShown[i].equals(cmdLabelsWanted[i])) {
                    commandDirty[i] = true;
                }
            } else if (null != cmdLabelsWanted[i]) {
                commandDirty[i] = true;
            }
        }

        int i = 0;
        for (; i < 2 && !commandDirty[i]; ++i) ;
        // Nothing changed, so the existing commands stay as they are.
        if (i >= 2) return;

        // All commands are removed and then all are added back in slot order, so slot 0 stays
        // before slot 1 even when only slot 1 changed.
        for (i = 2 - 1; i >= 0; --i) {
            if (null != commands[i]) {
                screen.removeCommand(commands[i]);
            }
        }

        for (i = 0; i < 2; ++i) {
            if (commandDirty[i]) {
                cmdLabelsShown[i] = cmdLabelsWanted[i];
                commands[i] = new Command(cmdLabelsShown[i], javax.microedition.lcdui.Command.SCREEN, 1);
            } else if (null == commands[i]) {
                commands[i] = new Command("", javax.microedition.lcdui.Command.SCREEN, 1);
            }
        }

        for (i = 0; i < 2; ++i) {
            screen.addCommand(commands[i]);
        }
    }

    public static GameScreen getScreen() {
        return screen;
    }

    public static void setClearColor(int value) {
        // Marks the next paint to fill the canvas with this color once.
        needsRedraw = true;
        clearColor = value;
    }

    public static void switchToError() {
        state = 1;
    }

    static Graphics graphics;

    static int offsetX = 0;
    static int offsetY = 0;

    public void handleSpecialKeys() {
        // Each pending soft-key state is turned into a keyPressed call with a fixed key code and
        // then reset to 0, so it fires once.
        if (applet.softKeyState == InputState.BUTTON_SOFT_LEFT) {
            keyPressed(-6);
            applet.softKeyState = 0;
        }
        if (applet.softKeyState == InputState.BUTTON_SOFT_RIGHT) {
            keyPressed(-7);
            applet.softKeyState = 0;
        }
    }
}
