import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.SoundPlayer;

public class DrawUtil extends SoundPlayer {
    public static boolean primaryEnabled = true;
    public static boolean secondaryEnabled = true;
    /**
     * -1 means no mode-0 sound is saved for replay.
     */
    private static byte savedMode = -1;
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
    
    public static void main(String args[]) {
        loadSounds(args);
        init();
    }
    
    /**
     * Replays or records the last mode-0 sound. A soundId of -1 replays savedMode, and does
     * nothing if none is saved. A mode-0 call with clipIndex -1 stores soundId for later replay,
     * and any other mode-0 clip clears it.
     */
    public static void dispatchMode(final byte mode, byte soundId, final int clipIndex) {
        if (soundId == -1) {
            if (savedMode == -1) {
                return;
            }
            soundId = savedMode;
        } else if (mode == 0) {
            if (clipIndex == -1) {
                savedMode = soundId;
            } else {
                savedMode = -1;
            }
        }
        // primaryEnabled gates all playback, including replays.
        if (!primaryEnabled) {
            return;
        }
        // Mode 0 plays only while soundOn is true, and every other mode plays only while it is
        // false, so the two kinds never sound together.
        if (mode == 0 && !soundOn) {
            return;
        }
        if (mode != 0 && soundOn) {
            return;
        }
        playSoundIndexed(mode, soundId, clipIndex);
    }
    
    public static void stopSoundPlayback() {
        stopSound();
    }
    
    public static void playPrimary(final int duration) {
        if (primaryEnabled) {
            vibrate(duration);
        }
    }
    
    public static void playSecondary(final int duration) {
        if (secondaryEnabled) {
            flashBacklight(duration);
        }
    }
    
    /**
     * Prefixes "/" and appends ".png", so "logo" loads "/logo.png". Returns null on any failure,
     * so callers must check before drawing.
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
     * Result lies in min..max inclusive. For example, min 2 and max 5 gives nextInt() % 4 in
     * -3..3, whose absolute value 0..3 lands on 2..5.
     */
    public static int randomRange(final int min, final int max) {
        return min + Math.abs(DrawUtil.random.nextInt() % (max - min + 1));
    }
    
    public static void playClip(final int volume) {
        setVolume(volume);
    }

    public static void drawChars(final Graphics g, final char[] array, final int n, final int n2, final int n3, final int n4) {
        // Anchor 20 is Graphics.TOP | LEFT (16 | 4).
        g.drawChars(array, n * 1 / 1, n2 * 1 / 1, n3, n4, 20);
    }
    
    public static void drawStringAt(final Graphics g, final String s, final int n, final int n2) {
        g.drawString(s, n * 1 / 1, n2 * 1 / 1, 20);
    }
    
    public static void drawAlignedString(final Graphics g, final String s, final int n, final int n2, final int n3) {
        g.drawString(s, n * 1 / 1, n2 * 1 / 1, n3);
    }
    
    public static void drawLabel(final Graphics g, final String s, final int n, final int n2) {
        g.drawString(s, n, n2, 20);
    }
    
    public static void drawTextAt(final Graphics g, final int n, final String s, final int n2, final int n3, final int n4) {
        g.drawString(s, n2, n3, n4);
    }
    
    public static void drawRectangle(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        g.drawRect(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1);
    }
    
    public static void fillRectangle(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        g.fillRect(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1);
    }
    
    public static void fillRoundedRect(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        g.fillRoundRect(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1, n5 * 1 / 1, n6 * 1 / 1);
    }
    
    public static void drawRoundedRect(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        g.drawRoundRect(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1, n5 * 1 / 1, n6 * 1 / 1);
    }
    
    public static void fillArc(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        g.fillArc(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1, n5, n6);
    }
    
    public static void drawArc(final Graphics g, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        g.drawArc(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1, n5, n6);
    }
    
    public static void drawLine(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        g.drawLine(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1);
    }
    
    public static void drawImageAt(final Graphics g, final Image image, final int n, final int n2, final int n3) {
        g.drawImage(image, n * 1 / 1, n2 * 1 / 1, n3);
    }
    
    /**
     * Arguments map as source x, y, width, height, then transform, destination x, y and anchor.
     */
    public static final void drawImageRegion(final Graphics g, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
        final int n9 = n * 1 / 1;
        final int n10 = n2 * 1 / 1;
        final int n11 = n3 * 1 / 1;
        final int n12 = n4 * 1 / 1;
        final int n13 = n6 * 1 / 1;
        final int n14 = n7 * 1 / 1;
        try {
            SoundPlayer.drawRegion(g, image, n9, n10, n11, n12, n5, n13, n14, n8);
        }
        catch (Throwable t) {
            // Region drawing unsupported: draw the whole image instead
            g.drawImage(image, n13, n14, n8);
        }
    }

    /**
     * Also joins the last point back to the first, so the outline is closed. n must be at least 1,
     * because n of 0 reads index -1, and n of 1 draws a single point.
     */
    public static void drawPolyline(final Graphics g, final int[] array, final int[] array2, final int n) {
        for (int i = 0; i < n - 1; ++i) {
            g.drawLine(array[i] * 1 / 1, array2[i] * 1 / 1, array[i + 1] * 1 / 1, array2[i + 1] * 1 / 1);
        }
        g.drawLine(array[0] * 1 / 1, array2[0] * 1 / 1, array[n - 1] * 1 / 1, array2[n - 1] * 1 / 1);
    }
    
    public static void drawPolygon(final Graphics g, final int[] array, final int[] array2, final int n) {
        for (int i = 0; i < n - 1; ++i) {
            g.drawLine(array[i] * 1 / 1, array2[i] * 1 / 1, array[i + 1] * 1 / 1, array2[i + 1] * 1 / 1);
        }
        g.drawLine(array[0] * 1 / 1, array2[0] * 1 / 1, array[n - 1] * 1 / 1, array2[n - 1] * 1 / 1);
    }
    
    /**
     * Each channel is masked to 8 bits before shifting, so (1, 2, 3) packs to 0x010203 and
     * out-of-range values cannot spill into another channel.
     */
    public static int packRgb(final int n, final int n2, final int n3) {
        return (n & 0xFF) << 16 | (n2 & 0xFF) << 8 | (n3 & 0xFF);
    }
    
    public static void setPageIndex(final int n) {
        DrawUtil.pageIndex = n;
    }
    
    public static void drawPoint(final Graphics g, final int n, final int n2) {
        // A zero-length line draws one pixel.
        g.drawLine(n * 1 / 1, n2 * 1 / 1, n * 1 / 1, n2 * 1 / 1);
    }
    
    public static void fillBackground(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        final int n5 = n * 1 / 1;
        final int n6 = n2 * 1 / 1;
        final int n7 = n3 * 1 / 1;
        final int n8 = n4 * 1 / 1;
        // Saves the caller's color and restores it after filling, so the fill leaves no lasting
        // color change.
        final int color = g.getColor();
        g.setColor(DrawUtil.fillColor);
        g.fillRect(n5, n6, n7, n8);
        g.setColor(color);
    }
    
    public static void setClipRect(final Graphics g, final int n, final int n2, final int n3, final int n4) {
        g.setClip(n * 1 / 1, n2 * 1 / 1, n3 * 1 / 1, n4 * 1 / 1);
    }
    
    public static void setFillColor(final int n) {
        DrawUtil.fillColor = n;
    }
    
    static {
        DrawUtil.palette[0] = 16777215;
        DrawUtil.palette[1] = 16711884;
        DrawUtil.palette[2] = 44783;
    }
}
