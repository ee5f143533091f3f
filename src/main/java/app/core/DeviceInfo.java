/*
 * Holds fixed constants for one target device, including a model string and a 240 by 240 screen,
 * plus a test of whether a fragment occurs inside that model string.
 */
package app.core;

public abstract class DeviceInfo
{
    public static final byte KIND_ZERO = 0;
    public static final byte KIND_ONE = 1;
    public static final byte KIND_TWO = 2;
    public static final byte MODE_ZERO = 0;
    public static final byte MODE_ONE = 1;
    public static final byte MODE_TWO = 2;
    public static final byte SIZE_ONE = 1;
    public static final byte TYPE_ONE = 1;
    public static final byte TYPE_TWO = 2;
    public static final byte LEVEL_ONE = 1;
    public static final byte LEVEL_ZERO = 0;
    public static final byte LEVEL_TWO = 2;
    public static final String DEVICE_MODEL = "NOKIAS60v3-320";
    public static final int SCREEN_WIDTH = 240;
    public static final int SCREEN_HEIGHT = 240;
    public static final byte CODE_ZERO = 0;
    public static final byte CODE_FIVE = 5;
    public static final byte CODE_THREE = 3;
    public static final byte CODE_SIX = 6;
    public static final byte CODE_TWO = 2;
    public static final byte CODE_SEVEN = 7;
    public static final byte CODE_ONE = 1;
    public static final byte CODE_FOUR = 4;

    /**
     * Matches by substring through indexOf, so a partial fragment such as "S60" returns true, any
     * text absent from the model string returns false, and a null fragment throws from indexOf.
     */
    public static boolean isDeviceModel(final String fragment) {
        return DEVICE_MODEL.indexOf(fragment) >= 0;
    }
}
