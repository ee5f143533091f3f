/*
 * Runs MENU.STX and checks a menu window: the items it built and its position, that a focus move
 * alone doesn't confirm, that confirmations and moves drive the script's variables, and that the
 * menu is gone once the script finishes.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void focusMovesConfirmBranchesAndTheStateIsRead() throws Exception {
        Harness h = Harness.start("MENU.STX");
        try {
            h.await("READY", 1);
            Object menu = h.call(h.call(h.screen(), "getMenus"), "findWindow", Harness.c("M1"));
            // Only two items must be in the menu.
            assertEquals("the wrong items were not added", 2, h.call(h.get(menu, "items"), "getCount"));
            assertEquals(30, h.get(menu, "posX"));
            h.press(Harness.UP);
            h.frames(2);
            // UP moves the focus but confirms nothing, so PICKED stays 0.
            assertEquals("the menu waits", Integer.valueOf(0), h.number("PICKED"));
            // '5' confirms the focused item; the script then stores its index, name, label and key
            // value.
            h.press('5');
            h.await("PICKED", 1);
            assertEquals(Integer.valueOf(0), h.number("IDX"));
            assertEquals("Red", h.string("NAM"));
            assertEquals("#RED", h.string("LBL"));
            assertEquals(Integer.valueOf(32), h.number("KEYS"));
            h.press(Harness.DOWN);
            h.await("PICKED", 2);
            assertEquals("a focus move calls the move label", Integer.valueOf(1), h.number("MOVES"));
            // '0' makes the third pick, after which the script finishes and M1 is no longer found.
            h.press('0');
            h.await("PICKED", 3);
            h.await("DONE", 1);
            assertNull(h.call(h.call(h.screen(), "getMenus"), "findWindow", Harness.c("M1")));
        } finally {
            h.stop();
        }
    }
}
