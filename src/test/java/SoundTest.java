/*
 * Runs SOUND.STX and checks the sound player's static fields at each STEP: the current Player and
 * its state, the sound names, the volume, and vibration. The Device is wrapped in a proxy that
 * records each vibrate duration and forwards every call. The real device is restored in finally.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
    @Test
    public void musicEffectsVibrationAndQuit() throws Exception {
        Harness h = Harness.start("SOUND.STX");
        final Device device = DeviceFactory.getDevice();
        final List<Integer> vibrations = new ArrayList<Integer>();
        // Installed after start, so only vibrations from then on are recorded.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
                new Class<?>[] { Device.class }, new InvocationHandler() {
                    public Object invoke(Object p, Method m, Object[] a) throws Throwable {
                        if (m.getName().equals("vibrate")) vibrations.add((Integer) a[0]);
                        return m.invoke(device, a);
                    }
                }));
        try {
            h.await("STEP", 1);
            assertNull("an unknown pack plays nothing", h.get("app.core.SoundPlayer", "currentPlayer"));
            h.await("STEP", 2);
            Player bgm = (Player) h.get("app.core.SoundPlayer", "currentPlayer");
            // STARTED is the state of a Player that is playing.
            assertEquals(Player.STARTED, bgm.getState());
            assertEquals("THEME", ((String[]) h.get("app.core.SoundPlayer", "soundNames"))[0]);
            assertEquals("[SETVOLUME] sets the level", 50, h.get("app.core.SoundPlayer", "volumeLevel"));
            h.await("STEP", 3);
            assertNull(h.get("app.core.SoundPlayer", "currentPlayer"));
            h.await("STEP", 4);
            bgm = (Player) h.get("app.core.SoundPlayer", "currentPlayer");
            assertEquals("a stopped BGM plays again", Player.STARTED, bgm.getState());
            h.await("STEP", 5);
            Player se = (Player) h.get("app.core.SoundPlayer", "currentPlayer");
            assertEquals(Player.STARTED, se.getState());
            assertEquals("an effect pack hands on all its names", "BEEP",
                    ((String[]) h.get("app.core.SoundPlayer", "soundNames"))[1]);
            h.await("STEP", 6);
            assertNull(h.get("app.core.SoundPlayer", "currentPlayer"));
            // Two vibrate calls: 222 from the script, then 0, which stops the vibration.
            assertEquals("only while enabled; [STOPVIBRATION] stops it", "[222, 0]", vibrations.toString());
            // Twenty-five frames, 1.5 s, for [GAMEEND] to take effect.
            h.frames(25);
            assertNotSame("[GAMEEND] destroys the MIDlet", h.midlet, MIDletBridge.getCurrentMIDlet());
        } finally {
            DeviceFactory.setDevice(device);
            h.stop();
        }
    }
}
