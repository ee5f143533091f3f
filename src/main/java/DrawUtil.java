/*
 * Static helpers, inherited from SoundPlayer, for sound, vibration and backlight calls, image
 * loading, random numbers and drawing on a MIDP Graphics. The sound and effect methods check
 * shared static flags (primaryEnabled, secondaryEnabled, soundOn) before calling the inherited
 * player methods. dispatchMode also keeps the last looping mode-0 sound in savedSoundId so that a
 * later call with id -1 can replay it. Most drawing methods pass their arguments straight to
 * Graphics, and several fix the anchor at TOP|LEFT. fillBackground paints with the colour last
 * given to setFillColor.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.SoundPlayer;

public class DrawUtil extends SoundPlayer {
    public static boolean primaryEnabled = true;
    public static boolean secondaryEnabled = true;
    private static byte savedSoundId = -1;
    public static final byte LAYER_OFF = 0;
    public static final byte LAYER_ON = 1;
    public static final byte LAYER_TOP = 2;
    public static final byte LAYER_BOTTOM = 2;
    public static boolean soundOn = true;
    private static Random random = new Random();
    public static final byte LAYER_NONE = 0;
    public static final byte LAYER_FULL = 2;
    public static final byte LAYER_PARTIAL = 1;
    public static final byte LAYER_EXTRA = 3;
    public static final byte LAYER_MAX = 6;
    public static final byte LAYER_HALF = 5;
    public static int pageIndex = 0;
    private static int fillColor = 0;
    public static final int[] palette = new int[3];
    
    /**
     * Sounds are loaded from the arguments before init runs.
     */
    public static void main(String args[]) {
        loadSounds(args);
        init();
    }
    
    /**
     * Replays or records the last mode-0 sound. A soundId of -1 replays savedSoundId, and does
     * nothing if none is saved. A mode-0 call with loopCount -1 (loop forever) stores soundId for
     * later replay, and any other mode-0 call clears it.
     */
    public static void dispatchMode(final byte mode, byte soundId, final int loopCount) {
        // The saved id is recorded or cleared before any of the flag checks below. So a looping
        // sound is remembered even while playback is turned off.
        if (soundId == -1) {
            if (savedSoundId == -1) {
                return;
            }
            soundId = savedSoundId;
        } else if (mode == 0) {
            if (loopCount == -1) {
                savedSoundId = soundId;
            } else {
                savedSoundId = -1;
            }
        }
        // Mode 0 plays only while soundOn is true, and any other mode plays only while it is
        // false. For example, with soundOn true, a mode-1 call returns here without playing.
        if (!primaryEnabled) {
            return;
        }
        if (mode == 0 && !soundOn) {
            return;
        }
        if (mode != 0 && soundOn) {
            return;
        }
        playSoundIndexed(mode, soundId, loopCount);
    }
    
    public static void stopSoundPlayback() {
        stopSound();
    }
    
    /**
     * duration is passed to vibrate only while primaryEnabled is set. Otherwise the call does
     * nothing.
     */
    public static void playPrimary(final int duration) {
        if (primaryEnabled) {
            vibrate(duration);
        }
    }
    
    /**
     * Uses the separate secondaryEnabled flag, so backlight calls can be turned off on their own.
     */
    public static void playSecondary(final int duration) {
        if (secondaryEnabled) {
            flashBacklight(duration);
        }
    }
    
    /**
     * Builds the resource path by adding a leading slash and a .png suffix, so "logo" becomes
     * "/logo.png". Any failure is swallowed and null is returned, so callers must check for null.
     */
    public static Image loadImage(final String path) {
        Image image = null;
        try {
            image = Image.createImage(new StringBuffer().append("/").append(path).append(".png").toString());
        }
        catch (Throwable t) {}
        return image;
    }
    
    /**
     * n = max - min + 1. The remainder of nextInt() % n lies between -(n-1) and n-1, and its
     * absolute value between 0 and n-1, so the result is in min..max inclusive. max must not be
     * less than min. For example, min 3 and max 5 give n 3, and nextInt -7 gives abs(-1) = 1, so
     * the result is 4.
     */
    public static int randomRange(final int min, final int max) {
        return min + Math.abs(DrawUtil.random.nextInt() % (max - min + 1));
    }
    
    /**
     * Only passes volume to setVolume and starts no playback itself.
     */
    public static void playClip(final int volume) {
        setVolume(volume);
    }

    public static void drawChars(final Graphics g, final char[] chars, final int offset, final int length, final int x, final int y) {
        g.drawChars(chars, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawStringAt(final Graphics g, final String s, final int x, final int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawAlignedString(final Graphics g, final String s, final int x, final int y, final int anchor) {
        g.drawString(s, x, y, anchor);
    }
    
    public static void drawLabel(final Graphics g, final String s, final int x, final int y) {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public static void drawTextAt(final Graphics g, final int unused, final String s, final int x, final int y, final int anchor) {
        g.drawString(s, x, y, anchor);
    }
    
    public static void drawRectangle(final Graphics g, final int x, final int y, final int width, final int height) {
        g.drawRect(x, y, width, height);
    }
    
    public static void fillRectangle(final Graphics g, final int x, final int y, final int width, final int height) {
        g.fillRect(x, y, width, height);
    }
    
    public static void fillRoundedRect(final Graphics g, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        g.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public static void drawRoundedRect(final Graphics g, final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        g.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }
    
    public static void fillArc(final Graphics g, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        g.fillArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public static void drawArc(final Graphics g, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        g.drawArc(x, y, width, height, startAngle, arcAngle);
    }
    
    public static void drawLine(final Graphics g, final int x1, final int y1, final int x2, final int y2) {
        g.drawLine(x1, y1, x2, y2);
    }
    
    public static void drawImageAt(final Graphics g, final Image image, final int x, final int y, final int anchor) {
        g.drawImage(image, x, y, anchor);
    }
    
    /**
     * If drawRegion throws, the fallback ignores the source rectangle and the transform and draws
     * the whole image at the destination point.
     */
    public static final void drawImageRegion(final Graphics g, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
        try {
            SoundPlayer.drawRegion(g, image, srcX, srcY, width, height, transform, destX, destY, anchor);
        }
        catch (Throwable t) {
            // Region drawing unsupported: draw the whole image instead
            g.drawImage(image, destX, destY, anchor);
        }
    }

    /**
     * Also joins the last point back to the first, so the outline is closed. count must be at
     * least 1, because a count of 0 reads index -1, and a count of 1 draws a single point.
     */
    public static void drawPolyline(final Graphics g, final int[] xs, final int[] ys, final int count) {
        for (int i = 0; i < count - 1; ++i) {
            g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
        g.drawLine(xs[0], ys[0], xs[count - 1], ys[count - 1]);
    }
    
    /**
     * Draws the same closed outline as drawPolyline, with the same rule on count.
     */
    public static void drawPolygon(final Graphics g, final int[] xs, final int[] ys, final int count) {
        for (int i = 0; i < count - 1; ++i) {
            g.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1]);
        }
        g.drawLine(xs[0], ys[0], xs[count - 1], ys[count - 1]);
    }
    
    /**
     * Each channel is masked to its low 8 bits before shifting, so packRgb(1, 2, 3) gives 0x010203
     * and a value of 256 becomes 0.
     */
    public static int packRgb(final int red, final int green, final int blue) {
        return (red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF);
    }
    
    public static void setPageIndex(final int index) {
        DrawUtil.pageIndex = index;
    }
    
    /**
     * A line whose two ends are the same point draws a single pixel.
     */
    public static void drawPoint(final Graphics g, final int x, final int y) {
        g.drawLine(x, y, x, y);
    }
    
    /**
     * Saves the current colour and restores it afterwards, so the caller's colour is unchanged.
     * fillColor is 0 until setFillColor is called.
     */
    public static void fillBackground(final Graphics g, final int x, final int y, final int width, final int height) {
        final int color = g.getColor();
        g.setColor(DrawUtil.fillColor);
        g.fillRect(x, y, width, height);
        g.setColor(color);
    }
    
    public static void setClipRect(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setClip(x, y, width, height);
    }
    
    public static void setFillColor(final int color) {
        DrawUtil.fillColor = color;
    }
    
    static {
        DrawUtil.palette[0] = 16777215;
        DrawUtil.palette[1] = 16711884;
        DrawUtil.palette[2] = 44783;
    }
}
