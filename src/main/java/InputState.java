/*
 * Keeps the keypad as one bit per button in static masks. setKey and clearKey set and clear bits
 * of a pending mask as key events arrive. Each advanceState call moves pending into the current
 * mask, clears pending, and compares the result with the previous mask to derive the pressed,
 * released and held masks that the getters return. setKey and the copy inside advanceState both
 * lock InputState.class. Digits, star and pound are matched by character code, soft keys by the
 * key codes -6 and -7, and any other key by its game action.
 */
import javax.microedition.lcdui.Canvas;

/**
 * All button state is static and shared by every instance. Each bit is one button: BUTTON_0 through
 * BUTTON_SOFT_RIGHT cover bits 0 to 18.
 */
public abstract class InputState implements InputHandler {

    public static final int BUTTON_0 = (1 << 0);
    public static final int BUTTON_1 = (1 << 1);
    public static final int BUTTON_2 = (1 << 2);
    public static final int BUTTON_3 = (1 << 3);
    public static final int BUTTON_4 = (1 << 4);
    public static final int BUTTON_5 = (1 << 5);
    public static final int BUTTON_6 = (1 << 6);
    public static final int BUTTON_7 = (1 << 7);
    public static final int BUTTON_8 = (1 << 8);
    public static final int BUTTON_9 = (1 << 9);
    public static final int BUTTON_STAR = (1 << 10);
    public static final int BUTTON_POUND = (1 << 11);
    public static final int BUTTON_UP = (1 << 12);
    public static final int BUTTON_LEFT = (1 << 13);
    public static final int BUTTON_RIGHT = (1 << 14);
    public static final int BUTTON_DOWN = (1 << 15);
    public static final int BUTTON_FIRE = (1 << 16);
    public static final int BUTTON_SOFT_LEFT = (1 << 17);
    public static final int BUTTON_SOFT_RIGHT = (1 << 18);

    /**
     * Integer.MAX_VALUE sets bits 0 to 30, so it covers all nineteen button bits.
     */
    public static final int MASK_ALL = Integer.MAX_VALUE;

    private static volatile int previousState;
    private static volatile int changedState;
    private static volatile int currentState;
    private static volatile int pressedState;
    private static volatile int releasedState;
    private static volatile int heldState;
    private static volatile int pendingState = 0;

    static CApplet applet = null;
    static GameScreen context = null;

    public static void advanceState() {
        // ボタンの状態を更新します
        previousState = currentState;
        // Pending is cleared after the copy, so a key stays down only if setKey is called again
        // before each advanceState. Both run under setKey's lock, so no press falls between them.
        synchronized (InputState.class) {
            currentState = pendingState;
            pendingState = 0;
        }
        // Example: previous BUTTON_0|BUTTON_UP and current BUTTON_UP|BUTTON_FIRE give changed
        // BUTTON_0|BUTTON_FIRE, pressed BUTTON_FIRE and released BUTTON_0.
        changedState = (previousState ^ currentState);
        pressedState = currentState & changedState;
        releasedState = previousState & changedState;
        // changedState is reused to hold the buttons down in both the previous and current masks,
        // so after this line it no longer holds the XOR.
        changedState = previousState & currentState;
        // For a button down in both masks, the held bit flips on each call; for any other button
        // it is cleared. A key kept down across four calls therefore reads pressed, then held,
        // then not held, then held.
        heldState = (heldState ^ changedState) & changedState;
    }

    public static void resetAll() {
        // Clears pending too, so keys set before the reset are lost.
        pendingState = previousState = currentState = changedState = pressedState = releasedState = heldState = 0;
    }

    public static void clearEdgeStates() {
        // The current and previous masks are kept, so the next advanceState derives edges from
        // them as usual.
        pressedState = releasedState = heldState = 0;
    }

    public static int getCurrentState() {
        return currentState;
    } // ボタンの状態を返します

    public static int getPressedState() {
        return pressedState;
    } // 直前に押したボタンを返します

    public static int getReleasedState() {
        return releasedState;
    } // 直前に離したボタンを返します

    public static int getHeldState() {
        return heldState;
    }

    /**
     * Static synchronized, so it takes the same InputState.class lock as the block in
     * advanceState. A zero key code is ignored.
     */
    public static synchronized void setKey(int inputKey, int sourceType) {
        if (inputKey == 0) {
            return;
        }

        // 負のキーコードはそれぞれ専用のフラグに割り当てる
        if (inputKey == -6) {
            // -6 and -7 match no digit or symbol case, so they also reach the default branch,
            // where a matching sourceType adds a direction or fire bit as well.
            pendingState |= BUTTON_SOFT_LEFT;
        }
        if (inputKey == -7) {
            pendingState |= BUTTON_SOFT_RIGHT;
        }

        switch (inputKey) {
            case '0':
                pendingState |= BUTTON_0;
                break;
            case '1':
                pendingState |= BUTTON_1;
                break;
            case '2':
                pendingState |= BUTTON_2;
                break;
            case '3':
                pendingState |= BUTTON_3;
                break;
            case '4':
                pendingState |= BUTTON_4;
                break;
            case '5':
                pendingState |= BUTTON_5;
                break;
            case '6':
                pendingState |= BUTTON_6;
                break;
            case '7':
                pendingState |= BUTTON_7;
                break;
            case '8':
                pendingState |= BUTTON_8;
                break;
            case '9':
                pendingState |= BUTTON_9;
                break;

            case '*':
                pendingState |= BUTTON_STAR;
                break;
            case '#':
                pendingState |= BUTTON_POUND;
                break;

            default:
                // Any other key is flagged by its game action, sourceType. Other actions set
                // nothing.
                switch (sourceType) {
                    case Canvas.UP:
                        pendingState |= BUTTON_UP;
                        break;
                    case Canvas.LEFT:
                        pendingState |= BUTTON_LEFT;
                        break;
                    case Canvas.RIGHT:
                        pendingState |= BUTTON_RIGHT;
                        break;
                    case Canvas.DOWN:
                        pendingState |= BUTTON_DOWN;
                        break;
                    case Canvas.FIRE:
                        pendingState |= BUTTON_FIRE;
                        break;
                }
        }
    }

    /**
     * Takes no game action. Instead, the key codes 1, 2, 5, 6 and 8, which equal the values of
     * Canvas.UP, LEFT, RIGHT, DOWN and FIRE, clear those direction and fire bits.
     */
    public void clearKey(int inputKey) {
        if (inputKey == 0) {
            return;
        }
        if (inputKey == -6) {
            pendingState &= ~BUTTON_SOFT_LEFT;
        }
        if (inputKey == -7) {
            pendingState &= ~BUTTON_SOFT_RIGHT;
        }
        switch (inputKey) {
            case 1:
                pendingState &= ~BUTTON_UP;
                break;
            case 2:
                pendingState &= ~BUTTON_LEFT;
                break;
            case 5:
                pendingState &= ~BUTTON_RIGHT;
                break;
            case 6:
                pendingState &= ~BUTTON_DOWN;
                break;
            case 8:
                pendingState &= ~BUTTON_FIRE;
                break;
            case '0':
                pendingState &= ~BUTTON_0;
                break;
            case '1':
                pendingState &= ~BUTTON_1;
                break;
            case '2':
                pendingState &= ~BUTTON_2;
                break;
            case '3':
                pendingState &= ~BUTTON_3;
                break;
            case '4':
                pendingState &= ~BUTTON_4;
                break;
            case '5':
                pendingState &= ~BUTTON_5;
                break;
            case '6':
                pendingState &= ~BUTTON_6;
                break;
            case '7':
                pendingState &= ~BUTTON_7;
                break;
            case '8':
                pendingState &= ~BUTTON_8;
                break;
            case '9':
                pendingState &= ~BUTTON_9;
                break;
            case '*':
                pendingState &= ~BUTTON_STAR;
                break;
            case '#':
                pendingState &= ~BUTTON_POUND;
                break;
        }
    }

}
