/*
 * Runs screen scripts and checks them by reading pixels of the host's rendered screen at each STEP
 * the scripts set. It covers which screen is drawn, waits for effects and field transitions,
 * releasing screens, and where field text lands.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ScreenTest {
    /**
     * Added to every y sampled below.
     */
    private static final int TOP = 40;
    private Harness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void onlyTheCurrentActiveScreenIsDrawnAndEffectsAreWaitedFor() throws Exception {
        h = Harness.start("SCREENS.STX");
        h.await("STEP", 1);
        h.frames(2);
        assertEquals("an unknown screen for [VISIBLESCREEN] changes nothing", 0x0000FF, h.pixel(100, TOP + 100));
        h.await("STEP", 2);
        h.frames(2);
        assertEquals(0xFF0000, h.pixel(100, TOP + 100));
        h.await("STEP", 3);
        h.frames(2);
        // 0 is black at the sampled point.
        assertEquals("an inactive screen is not drawn", 0, h.pixel(100, TOP + 100));
        h.await("STEP", 4);
        // Four frames (240 ms) after STEP 4, STEP must still be 4 because the effect is still
        // running.
        h.frames(4);
        assertEquals("[EFFECTSCREEN] waits while the effect runs", Integer.valueOf(4), h.number("STEP"));
        h.await("STEP", 6);
        // By STEP 6 SECOND is gone; MAIN and THIRD are looked up to be checked after STEP 7.
        assertNull(h.call("AudioScriptEngine", "findScript", Harness.c("SECOND")));
        Object main = h.call("AudioScriptEngine", "findScript", Harness.c("MAIN"));
        Object third = h.call("AudioScriptEngine", "findScript", Harness.c("THIRD"));
        h.await("STEP", 7);
        assertNull("[DESTROYSCREEN] releases every screen", h.call(main, "getSprites"));
        assertNull(h.call(third, "getSprites"));
    }

    @Test
    public void fieldHoldsAndShowsWhatIsPutInAndOut() throws Exception {
        h = Harness.start("FIELD.STX");
        h.await("STEP", 1);
        Object field = h.call(h.screen(), "getLayers");
        // The array is read once; later checks see its slots change in place.
        Object[] sprites = (Object[]) h.get(field, "sprites");
        h.frames(2);
        // The three-argument pixel retries for up to half a second until it reads red.
        assertEquals(0xFF0000, h.pixel(30, TOP + 60, 0xFF0000));
        assertNotNull(sprites[1]);
        assertEquals("[FIELDIN] waits for its transition", Integer.valueOf(1), h.number("STEP"));
        h.await("STEP", 3);
        assertEquals("Hi", h.get(sprites[0], "name"));
        assertEquals(0x0000FF, h.pixel(190, TOP + 60, 0x0000FF));
        h.await("STEP", 4);
        assertNull(sprites[1]);
        h.await("STEP", 5);
        assertNull(sprites[0]);
        assertEquals(1, h.get(field, "fieldCount"));
    }

    @Test
    public void fieldTextIsDrawnInsideTheField() throws Exception {
        h = Harness.start("FIELDTEXT.STX");
        h.await("STEP", 1);
        h.frames(4);
        assertTrue("the text stands at its slot inside the field", yellowIn(100, TOP + 130));
        assertFalse("nothing above the field", yellowIn(100, TOP + 30));
    }

    /** Looks several times, as a frame may be read mid-paint. */
    private boolean yellowIn(int left, int top) throws Exception {
        // Five passes one frame apart, each scanning a 30x20 block for pure yellow.
        for (int pass = 0; pass < 5; pass++) {
            for (int y = top; y < top + 20; y++) {
                for (int x = left; x < left + 30; x++) {
                    if (h.pixel(x, y) == 0xFFFF00) return true;
                }
            }
            h.frames(1);
        }
        return false;
    }
}
