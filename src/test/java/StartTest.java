/*
 * Starts the default script with a null name, then checks that a current screen exists, that its
 * current text window is MSG, and that the text line holds until SELECT is pressed twice.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void startScriptShowsItsLineAndWaitsForSelect() throws Exception {
        Harness h = Harness.start(null);
        try {
            Object screen = h.screen();
            assertNotNull("a screen is current", screen);
            Object window = h.window("MSG");
            assertNotNull("the text window exists", window);
            assertSame(window, h.call(h.call(screen, "getTexts"), "getCurrentWindow"));
            int line = h.line();
            h.frames(10);
            // The line is the same after ten frames, so the script is waiting on the text.
            assertEquals("the text line waits", line, h.line());
            // The first SELECT completes the text and the second ends the line.
            h.press(Harness.SELECT);
            h.press(Harness.SELECT);
            h.frames(2);
            assertNotEquals("SELECT ends the text line", line, h.line());
        } finally {
            h.stop();
        }
    }
}
