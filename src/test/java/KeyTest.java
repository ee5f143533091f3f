/*
 * Drives KEYS.STX with key presses and checks that bound keys jump to or call their labels, how
 * the two soft-key labels change, and that clearing the bindings stops every key.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class KeyTest {
    private Harness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    /**
     * The static soft-key labels: index 0 left, index 1 right.
     */
    private String[] labels() throws Exception {
        return (String[]) h.get("core.text.StatusMessages", "messages");
    }

    @Test
    public void boundKeysJumpAndCallAndSoftLabelsShow() throws Exception {
        h = Harness.start("KEYS.STX");
        h.await("READY", 1);
        assertArrayEquals("a key that is no soft key sets no label", new String[] { "Menu", "Back" }, labels());
        // '5' is delivered as char code 53.
        h.press('5');
        h.await("FIVE", 1);
        assertArrayEquals(new String[] { "Menu", "" }, labels());
        // The second press must do nothing, so FIVE stays 1.
        h.press('5');
        h.frames(3);
        assertEquals("KEY_5 is unbound and its second binding was refused", Integer.valueOf(1), h.number("FIVE"));
        h.press(Harness.SOFT1);
        h.await("HELP", 1);
        h.press(Harness.SOFT2);
        h.await("HELP", 2);
        h.press(Harness.UP);
        h.await("UPS", 1);
        assertArrayEquals(new String[] { "", "" }, labels());
        // After the bindings are cleared the left soft key no longer reaches the HELP label, so
        // HELP stays 2.
        h.press(Harness.SOFT1);
        h.frames(3);
        assertEquals("[CLEARKEYOPERATE] removes every binding", Integer.valueOf(2), h.number("HELP"));
    }
}
