/*
 * Plays bundled audio resources through the MIDP media API with only one Player alive at a time,
 * and also forwards vibration, backlight flashes and image region drawing to the platform.
 * loadSounds fills a name table and a parallel format table; setSoundType can change a format
 * afterwards. playSound tears down the current player, builds a new one from a resource path and
 * applies any stored volume, while stopSound releases it. resourceClass and display are set
 * elsewhere; while either is null, the sounds or device effects that need it do nothing.
 */
package app.core;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundPlayer
{
    public static final byte PLAY_ONCE = 0;
    public static final byte PLAY_LOOP = 1;
    public static final byte PLAY_REPEAT_ALL = 2;
    public static final byte FLAG_OFF = 0;
    public static final byte NO_SOUND = -1;
    public static final byte FLAG_ON = 1;
    public static Class resourceClass = null;
    public static Display display = null;
    public static String[] soundNames;
    /**
     * The single live player; null before the first playSound, after stopSound and after a failed
     * playSound.
     */
    private static Player currentPlayer = null;
    public static final byte FORMAT_NONE = 0;
    public static final byte FORMAT_MIDI = 1;
    public static final byte FORMAT_AMR = 2;
    public static final byte FORMAT_WAV = 3;
    public static final byte FORMAT_SPF = 4;
    public static final byte FORMAT_MMF = 5;
    public static final byte FORMAT_TXT = 6;
    /**
     * Both tables are indexed by a FORMAT_ value, so FORMAT_MIDI (1) yields the extension .mid and
     * the type audio/midi.
     */
    private static final String[] FILE_EXTENSIONS;
    private static final String[] MIME_TYPES;
    /**
     * Parallel to soundNames; each entry picks the index used in both tables for that sound.
     */
    private static byte[] soundFormats;
    public static boolean soundEnabled = false;
    /**
     * -1 means no level has been set, so new players keep their default volume.
     */
    private static int volumeLevel = -1;

    /**
     * Replaces any earlier tables with fresh arrays sized to names and marks every sound as MIDI
     * until setSoundType changes it.
     */
    protected static final void loadSounds(String[] names) {
        SoundPlayer.soundNames = new String[names.length];
        SoundPlayer.soundFormats = new byte[names.length];
        for (int i = 0; i < names.length; ++i) {
            SoundPlayer.soundNames[i] = names[i];
            SoundPlayer.soundFormats[i] = FORMAT_MIDI;
        }
    }

    protected static final void init() {
    }

    /**
     * Only one player exists at a time: the current one is stopped and released first. loopCount
     * goes straight to setLoopCount. Any failure leaves currentPlayer null.
     */
    protected static final void playSound(final byte soundIndex, final int loopCount) {
        stopSound();
        try {
            SoundPlayer.currentPlayer = createPlayer(soundIndex);
            try {
                // Failures to prefetch or rewind are ignored so that playback is still attempted.
                SoundPlayer.currentPlayer.prefetch();
            } catch (Throwable t) {}
            try {
                SoundPlayer.currentPlayer.setMediaTime(0L);
            } catch (Throwable t2) {}
            SoundPlayer.currentPlayer.setLoopCount(loopCount);
            SoundPlayer.currentPlayer.start();
            // The stored level is applied only after start and only once a level has been set.
            if (SoundPlayer.volumeLevel > -1) {
                try {
                    final VolumeControl volumeControl = (VolumeControl)SoundPlayer.currentPlayer.getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(SoundPlayer.volumeLevel);
                    }
                } catch (Throwable t3) {}
            }
        }
        catch (Throwable t4) {
            // currentPlayer may be null here when creation failed; each release step has its own
            // catch so an error in one still lets the next run.
            try {
                SoundPlayer.currentPlayer.deallocate();
            } catch (Throwable t5) {}
            try {
                SoundPlayer.currentPlayer.close();
            } catch (Throwable t6) {}
            SoundPlayer.currentPlayer = null;
        }
    }

    /**
     * The mode is not used.
     */
    protected static final void playSoundIndexed(final byte mode, final byte soundIndex, final int loopCount) {
        playSound(soundIndex, loopCount);
    }

    /**
     * stop, deallocate and close are tried separately so one failure does not skip the others, and
     * the field is cleared either way.
     */
    protected static final void stopSound() {
        if (SoundPlayer.currentPlayer != null) {
            try {
                SoundPlayer.currentPlayer.stop();
            } catch (Throwable t) {}
            try {
                SoundPlayer.currentPlayer.deallocate();
            } catch (Throwable t2) {}
            try {
                SoundPlayer.currentPlayer.close();
            } catch (Throwable t3) {}
            SoundPlayer.currentPlayer = null;
        }
    }

    // true when nothing is currently started
    public static final boolean isPlaying(final byte soundIndex) {
        // soundIndex is ignored, so the answer concerns whichever sound the current player holds.
        return (SoundPlayer.currentPlayer != null) ? (SoundPlayer.currentPlayer.getState() != Player.STARTED) : true;
    }

    private static final Player createPlayer(final byte soundIndex) {
        Player player = null;
        try {
            if (SoundPlayer.resourceClass != null) {
                // Example: name "boom" with FORMAT_WAV builds the path /boom.wav and the type
                // audio/wav. With no resourceClass, or on any error while creating or realizing,
                // null is returned and playSound ends up clearing currentPlayer.
                player = Manager.createPlayer(SoundPlayer.resourceClass.getResourceAsStream(new StringBuffer().append("/").append(SoundPlayer.soundNames[soundIndex]).append(SoundPlayer.FILE_EXTENSIONS[SoundPlayer.soundFormats[soundIndex]]).toString()), SoundPlayer.MIME_TYPES[SoundPlayer.soundFormats[soundIndex]]);
                player.realize();
            }
        }
        catch (Throwable t) {}
        return player;
    }

    public static void release() {
    }

    protected static final void vibrate(final int duration) {
        if (SoundPlayer.display != null) {
            SoundPlayer.display.vibrate(duration);
        }
    }

    protected static final void flashBacklight(final int duration) {
        if (SoundPlayer.display != null) {
            SoundPlayer.display.flashBacklight(duration);
        }
    }

    /**
     * Forwards to Graphics.drawRegion with the arguments in the same order.
     */
    public static final void drawRegion(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int destX, final int destY, final int anchor) {
        graphics.drawRegion(image, srcX, srcY, width, height, transform, destX, destY, anchor);
    }

    /**
     * The level is stored even when no player exists, so the next playSound picks it up; a
     * negative value is stored but changes no volume.
     */
    protected static final void setVolume(final int volumeLevel) {
        SoundPlayer.volumeLevel = volumeLevel;
        if (SoundPlayer.volumeLevel > -1 && SoundPlayer.currentPlayer != null) {
            try {
                final VolumeControl volumeControl = (VolumeControl)SoundPlayer.currentPlayer.getControl("VolumeControl");
                if (volumeControl != null) {
                    volumeControl.setLevel(SoundPlayer.volumeLevel);
                }
            } catch (Throwable t) {}
        }
    }

    /**
     * soundIndex indexes the array built by loadSounds, so loadSounds must run first. format must
     * be a FORMAT_ value, because it indexes both tables.
     */
    public static void setSoundType(final byte soundIndex, final byte format) {
        SoundPlayer.soundFormats[soundIndex] = format;
    }

    static {
        FILE_EXTENSIONS = new String[] { "", ".mid", ".amr", ".wav", ".spf", ".mmf", ".txt" };
        MIME_TYPES = new String[] { "", "audio/midi", "audio/amr", "audio/wav", "", "", "" };
    }
}
