/**
 * Implements the script commands that create and configure text windows, plus the command that
 * shows a line of text in the current window. parseOnce takes the current script from
 * AudioScriptEngine and dispatches on the command index to a handler. Each handler reads its
 * arguments starting at argument 1, applies them to a TextWindow found by name, and logs an error
 * when the argument count does not match. Any index outside 0 to 13 is treated as a text line:
 * parseOnce loads it into the current window, and execute then handles the prefix, the (NOWAIT)
 * option and fire-button input. Both methods report progress by setting state to 1, 2, 3 or 4.
 */
public class TextWindowCommands extends ScriptCommand
{
    private static final int CMD_CREATE_TEXT_WINDOW = 0;
    private static final int CMD_DESTROY_TEXT_WINDOW = 1;
    private static final int CMD_CURRENT_TEXT_WINDOW = 2;
    private static final int CMD_VISIBLE_TEXT_WINDOW = 3;
    private static final int CMD_SET_FONT = 4;
    private static final int CMD_SET_ICON = 5;
    private static final int CMD_SET_STYLE = 6;
    private static final int CMD_SET_FRAME = 7;
    private static final int CMD_SET_NAME_FONT = 8;
    private static final int CMD_SET_NAME_STYLE = 9;
    private static final int CMD_SET_EXCHANGE = 10;
    private static final int CMD_SET_BACKLOG = 11;
    private static final int CMD_SET_LABEL_CALL = 12;
    private static final int CMD_CLEAR_TEXT_WINDOW = 13;
    private static final int THRESHOLD_NOWAIT = 128;
    public static final int STYLE_FLAGS = 65776;
    /**
     * Returned by getNames; filled in the static initializer.
     */
    public static byte[][] commandNames;
    public static byte[] noWaitOption;
    /**
     * A single RenderState that setWindowStyle changes in place and that createWindow and
     * setWindowStyle pass to windows through setTextStyle.
     */
    public static RenderState sharedStyle;
    public static RenderState currentStyle;
    /**
     * Reloaded from AudioScriptEngine.getCurrentScript at the start of parseOnce and again in
     * execute, so handlers act on the script that is current at that moment.
     */
    private SceneContext windowManager;
    /**
     * Scratch value that holds the window name and, in the sprite handlers, the sprite name as
     * well.
     */
    private byte[] windowName;
    /**
     * Set by the text-line path of parseOnce when the line contains (NOWAIT), and read by execute
     * to finish the text without waiting for input.
     */
    private boolean noWaitFlag;
    
    @Override
    public int getClassId() {
        return flagTextWindowBase;
    }
    
    @Override
    public byte[][] getNames() {
        return TextWindowCommands.commandNames;
    }
    
    public TextWindowCommands() {
    }
    
    public TextWindowCommands(final int nCommand, final TextFile textInfo, final int iLine) {
        super(nCommand, textInfo, iLine);
    }
    
    @Override
    protected void parseOnce() {
        this.windowManager = AudioScriptEngine.getCurrentScript();
        this.unsetMask = 98304;
        switch (this.index) {
            case 0: {
                this.createWindow();
                break;
            }
            // Cases 1 and 2 act only when readWindowName accepted its single argument; a wrong
            // count has already been logged.
            case 1: {
                if (this.readWindowName()) {
                    this.windowManager.getTexts().removeWindow(this.windowName);
                    break;
                }
                break;
            }
            case 2: {
                if (this.readWindowName()) {
                    this.windowManager.getTexts().setCurrentWindow(this.windowName);
                    break;
                }
                break;
            }
            case 3: {
                this.setWindowVisible();
                break;
            }
            case 4: {
                this.setWindowStyle();
                break;
            }
            case 5: {
                this.setWindowFont();
                break;
            }
            case 6: {
                this.setWindowFrame();
                break;
            }
            case 7: {
                this.setWindowIcon();
                break;
            }
            case 8: {
                this.setWindowStyleEx();
                break;
            }
            case 9: {
                this.setWindowPosition();
                break;
            }
            case 10: {
                this.setWindowText();
                break;
            }
            case 11: {
                this.setWindowNewLine();
                break;
            }
            case 12: {
                this.setWindowLabel();
                break;
            }
            case 13: {
                this.clearWindow();
                break;
            }
            // Text-line path: with no current window the command ends with state 3, and so does a
            // line that is empty after its leading spaces.
            default: {
                final TextWindow d = (TextWindow)this.windowManager.getTexts().getCurrentWindow();
                if (null == d) {
                    this.state = 3;
                    return;
                }
                final byte[] data = this.sourceLine;
                int textStart = 0;
                int textEnd = data.length - 1;
                // Skips leading spaces (byte 32) and stops at the NUL terminator if the line holds
                // nothing else.
                while (data[textStart] != 0 && data[textStart] == 32) {
                    ++textStart;
                }
                if (data[textStart] == 0) {
                    this.state = 3;
                    return;
                }
                // When (NOWAIT) is present, the text is cut where it starts and the icon is
                // hidden; for "  Hello(NOWAIT)", textStart is 2 and the cut falls at 7, which
                // leaves Hello.
                final int hasNowait = CStrings.indexOfBytes(data, TextWindowCommands.noWaitOption);
                if (hasNowait >= 0) {
                    textEnd = hasNowait;
                    this.noWaitFlag = true;
                    d.setIconVisible(false);
                }
                else {
                    this.noWaitFlag = false;
                    d.setIconVisible(true);
                }
                // Writes a terminator into sourceLine itself, so the line's bytes are changed in
                // place; without (NOWAIT) it lands on the last byte.
                data[textEnd] = 0;
                d.reset();
                d.setText(data, textStart);
                d.startIconAnimation();
                // State 1 marks the text as showing, and execute takes over from here.
                this.state = 1;
                break;
            }
        }
    }
    
    @Override
    protected void execute() {
        // One-shot commands, whose index is below 128, end here with state 3; only text lines go
        // further.
        if (128 > this.index) {
            this.state = 3;
            return;
        }
        this.windowManager = AudioScriptEngine.getCurrentScript();
        final TextWindow d = (TextWindow)this.windowManager.getTexts().getCurrentWindow();
        if (null == d) {
            this.state = 3;
            return;
        }
        // State 1 is set first so each early return below can replace it; a call that sees no fire
        // press leaves it at 1.
        this.state = 1;
        // A pending prefix is handled before any input: it is parsed once, cleared so it does not
        // repeat, and state 4 is set.
        if (0 != d.getPrefix()[0]) {
            this.parseLine(1, d.getPrefix(), true);
            d.clearPrefix();
            this.state = 4;
            return;
        }
        // Text marked (NOWAIT) is completed at once, and the command ends without waiting for
        // input.
        if (this.noWaitFlag) {
            d.finishAll();
            this.state = 3;
            return;
        }
        int pressed = InputState.getPressedState();
        // Holding DOWN counts as a fresh press of FIRE each frame.
        if (0 != (InputState.getHeldState() & InputState.BUTTON_DOWN)) {
            pressed |= InputState.BUTTON_FIRE;
        }
        // Fire acts twice: while text is still being revealed, a press shows all of it through
        // finishAll; once the text is finished, the next press sets state 2.
        if (d.isFinished()) {
            if (0 != (pressed & InputState.BUTTON_FIRE)) {
                this.state = 2;
            }
        }
        else if (0 != (pressed & InputState.BUTTON_FIRE)) {
            d.finishAll();
        }
    }
    
    /**
     * Needs exactly six arguments: name, type, x, y, width and height. The text area starts at 0,
     * 0, is windowWidth / UiConstants.CHAR_WIDTH wide (rounded down) and one line height plus 4
     * tall, and uses the SLIDECLIP_L effect. The window gets sharedStyle before it is added under
     * its name.
     */
    private void createWindow() {
        int curArg = 1;
        switch (this.argCount) {
            case 6: {
                this.windowName = this.readStringArg(curArg++);
                final int windowType = this.readIntArg(curArg++);
                final int windowX = this.readIntArg(curArg++);
                final int windowY = this.readIntArg(curArg++);
                final int windowWidth = this.readIntArg(curArg++);
                final int windowHeight = this.readIntArg(curArg);
                final TextWindow window = new TextWindow(windowX, windowY, windowWidth, windowHeight, windowType);
                window.setTextArea(0, 0, windowWidth / UiConstants.CHAR_WIDTH, Painter.getLineHeight() + 4, Effect.analyze("SLIDECLIP_L\0".getBytes()));
                window.setTextStyle(TextWindowCommands.sharedStyle);
                this.windowManager.getTexts().addWindow(this.windowName, window);
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Accepts exactly one argument, stores it in windowName and returns true; any other count is
     * logged and returns false.
     */
    private boolean readWindowName() {
        final int currentArg = 1;
        switch (this.argCount) {
            case 1: {
                this.windowName = this.readStringArg(currentArg);
                return true;
            }
            default: {
                this.logArgCountError();
                return false;
            }
        }
    }
    
    /**
     * Needs a window name and an on/off value.
     */
    private void setWindowVisible() {
        int curArg = 1;
        switch (this.argCount) {
            case 2: {
                this.windowName = this.readStringArg(curArg++);
                this.windowManager.getTexts().findWindow(this.windowName).setVisible(this.readOnOff(curArg));
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Needs five arguments: name, on/off, color, outline color and alignment. The on/off value
     * picks flags 5 with the extra bits 0x8A0000, or plain flags 1. Every field is written into
     * sharedStyle, which is then applied to the named window.
     */
    private void setWindowStyle() {
        int curArg = 1;
        switch (this.argCount) {
            case 5: {
                this.windowName = this.readStringArg(curArg++);
                if (true == this.readOnOff(curArg++)) {
                    TextWindowCommands.sharedStyle.flags = 5;
                    TextWindowCommands.sharedStyle.flags |= 0x8A0000;
                }
                else {
                    TextWindowCommands.sharedStyle.flags = 1;
                }
                TextWindowCommands.sharedStyle.color = this.readColor(curArg++);
                TextWindowCommands.sharedStyle.outlineColor = this.readColor(curArg++);
                TextWindowCommands.sharedStyle.anchor = this.readAlign(curArg);
                ((TextWindow)this.windowManager.getTexts().findWindow(this.windowName)).setTextStyle(TextWindowCommands.sharedStyle);
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * With two arguments, setIcon gets 2 and offsets 0, 0; with four, it gets 1 and the last two
     * arguments as offsets. The window is looked up before windowName is overwritten with the
     * sprite name, and a sprite that is not active in the current script is created through
     * DefinitionRegistry.
     */
    private void setWindowFont() {
        int curArg = 1;
        switch (this.argCount) {
            case 2: {
                this.windowName = this.readStringArg(curArg++);
                final TextWindow window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                this.windowName = this.readStringArg(curArg++);
                Sprite sprite = this.windowManager.getSprites().activate(this.windowName);
                if (null == sprite) {
                    sprite = DefinitionRegistry.createEntry(this.windowName, 0, 0, 0);
                }
                window.setIcon(sprite, 2, 0, 0);
                break;
            }
            case 4: {
                this.windowName = this.readStringArg(curArg++);
                final TextWindow window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                this.windowName = this.readStringArg(curArg++);
                Sprite sprite = this.windowManager.getSprites().activate(this.windowName);
                if (null == sprite) {
                    sprite = DefinitionRegistry.createEntry(this.windowName, 0, 0, 0);
                }
                window.setIcon(sprite, 1, this.readIntArg(curArg++), this.readIntArg(curArg));
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Needs name, x, y, width and height; the area is set with the same SLIDECLIP_L effect that
     * createWindow uses.
     */
    private void setWindowFrame() {
        int curArg = 1;
        switch (this.argCount) {
            case 5: {
                this.windowName = this.readStringArg(curArg++);
                final int frameX = this.readIntArg(curArg++);
                final int frameY = this.readIntArg(curArg++);
                final int frameWidth = this.readIntArg(curArg++);
                final int frameHeight = this.readIntArg(curArg++);
                final int doClip = Effect.analyze("SLIDECLIP_L\0".getBytes());
                final TextWindow window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                window.setTextArea(frameX, frameY, frameWidth, frameHeight, doClip);
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Looks up the window first and then reuses windowName for the sprite name; a sprite that is
     * not active is created through DefinitionRegistry before it is set as the frame sprite.
     */
    private void setWindowIcon() {
        int curArg = 1;
        switch (this.argCount) {
            case 2: {
                this.windowName = this.readStringArg(curArg++);
                final TextWindow window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                this.windowName = this.readStringArg(curArg++);
                Sprite sprite = this.windowManager.getSprites().activate(this.windowName);
                if (null == sprite) {
                    sprite = DefinitionRegistry.createEntry(this.windowName, 0, 0, 0);
                }
                window.setFrameSprite(sprite);
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Unlike setWindowStyle, this builds a new RenderState on each call and leaves sharedStyle
     * untouched. On selects flags 5 with bit 0x800000, off selects flags 1, and the result goes to
     * setRubyStyle.
     */
    private void setWindowStyleEx() {
        int curArg = 1;
        switch (this.argCount) {
            case 5: {
                this.windowName = this.readStringArg(curArg++);
                final TextWindow window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                final RenderState style = new RenderState();
                if (true == this.readOnOff(curArg++)) {
                    style.flags = 5;
                    style.flags |= 0x800000;
                }
                else {
                    style.flags = 1;
                }
                style.color = this.readColor(curArg++);
                style.outlineColor = this.readColor(curArg++);
                style.anchor = this.readAlign(curArg);
                window.setRubyStyle(style);
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Needs five arguments: a name, then two integers and two strings passed to setRuby. Java
     * evaluates call arguments left to right, so the curArg++ reads take arguments 2 to 5 in
     * order.
     */
    private void setWindowPosition() {
        int curArg = 1;
        switch (this.argCount) {
            case 5: {
                this.windowName = this.readStringArg(curArg++);
                ((TextWindow)this.windowManager.getTexts().findWindow(this.windowName)).setRuby(this.readIntArg(curArg++), this.readIntArg(curArg++), this.readStringArg(curArg++), this.readStringArg(curArg));
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * Needs a name and two strings, which are passed in order to addReplace.
     */
    private void setWindowText() {
        int curArg = 1;
        switch (this.argCount) {
            case 3: {
                this.windowName = this.readStringArg(curArg++);
                ((TextWindow)this.windowManager.getTexts().findWindow(this.windowName)).addReplace(this.readStringArg(curArg++), this.readStringArg(curArg));
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    /**
     * With no arguments the current window is reset, and with one the named window is reset; any
     * other count is logged and nothing is reset.
     */
    private void clearWindow() {
        TextWindow window = (TextWindow)this.windowManager.getTexts().getCurrentWindow();
        int curArg = 1;
        switch (this.argCount) {
            case 0: {
                break;
            }
            case 1: {
                this.windowName = this.readStringArg(curArg);
                window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                break;
            }
            default: {
                this.logArgCountError();
                return;
            }
        }
        window.reset();
    }
    
    /**
     * The on/off value is argument 1 when it is given alone and the current window is used, or
     * argument 2 when it follows a window name.
     */
    private void setWindowNewLine() {
        TextWindow window = (TextWindow)this.windowManager.getTexts().getCurrentWindow();
        int curArg = 1;
        switch (this.argCount) {
            case 1: {
                break;
            }
            case 2: {
                this.windowName = this.readStringArg(curArg++);
                window = (TextWindow)this.windowManager.getTexts().findWindow(this.windowName);
                break;
            }
            default: {
                this.logArgCountError();
                return;
            }
        }
        window.setRedrawPending(this.readOnOff(curArg));
    }
    
    /**
     * Needs a window name and a string, which is passed to setPrefixMarker.
     */
    private void setWindowLabel() {
        int curArg = 1;
        switch (this.argCount) {
            case 2: {
                this.windowName = this.readStringArg(curArg++);
                ((TextWindow)this.windowManager.getTexts().findWindow(this.windowName)).setPrefixMarker(this.readStringArg(curArg));
                break;
            }
            default: {
                this.logArgCountError();
                break;
            }
        }
    }
    
    static {
        // Fourteen names, listed in the same order as the CMD_ constants 0 to 13, each ending in
        // an explicit NUL byte.
        TextWindowCommands.commandNames = new byte[][] { "[CREATETEXTWINDOW]\0".getBytes(), "[DESTROYTEXTWINDOW]\0".getBytes(), "[CURRENTTEXTWINDOW]\0".getBytes(), "[VISIBLETEXTWINDOW]\0".getBytes(), "[SETTEXTWINDOWFONT]\0".getBytes(), "[SETTEXTWINDOWICON]\0".getBytes(), "[SETTEXTWINDOWSTYLE]\0".getBytes(), "[SETTEXTWINDOWFRAME]\0".getBytes(), "[SETTEXTWINDOWNAMEFONT]\0".getBytes(), "[SETTEXTWINDOWNAMESTYLE]\0".getBytes(), "[SETTEXTWINDOWEXCHANGE]\0".getBytes(), "[SETTEXTWINDOWBACKLOG]\0".getBytes(), "[SETTEXTWINDOWLABELCALL]\0".getBytes(), "[CLEARTEXTWINDOW]\0".getBytes() };
        // The marker that the text-line path searches for; like the names, it carries a trailing
        // NUL.
        TextWindowCommands.noWaitOption = "(NOWAIT)\0".getBytes();
        TextWindowCommands.sharedStyle = new RenderState();
    }
}
