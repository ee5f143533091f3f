/*
 * Tests for text windows, driven by scripts run through Harness. Each test starts its own script
 * and sets h, and the @After method stops it. Input comes either from h.press or from key calls
 * made directly on the applet's canvas. The tests check the state of the script's named values and
 * of the MSG window's text, flags and child sprites.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class TextWindowTest {
    private Harness h;

    /**
     * Every test must assign h before anything can fail, because this method stops whatever h
     * holds.
     */
    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void lineIsRevealedCompletedAndEndedBySelect() throws Exception {
        h = Harness.start("TEXT.STX");
        assertEquals("HELLO THERE, A LONGER FIRST LINE|WORLD", h.shown("MSG"));
        assertFalse((Boolean) h.call(h.window("MSG"), "isFinished"));
        // A single SELECT finishes revealing the text but does not end the line, so FIRST stays
        // unset until the second press.
        h.press(Harness.SELECT);
        assertTrue("the first SELECT completes the text", (Boolean) h.call(h.window("MSG"), "isFinished"));
        assertNull(h.number("FIRST"));
        h.press(Harness.SELECT);
        h.await("FIRST", 1);
        // an unknown window name keeps MSG current
        assertEquals("SECOND PAGE", h.shown("MSG"));
        assertNull(h.number("SECOND"));
    }

    @Test
    public void heldDownEndsAWaitingLine() throws Exception {
        h = Harness.start("TEXT.STX");
        Object canvas = h.get("CApplet", "canvas");
        // One keyPressed followed by twenty keyRepeated calls 40 ms apart holds DOWN for about 800
        // ms, and that hold must end the waiting line so FIRST gets set.
        h.call(canvas, "keyPressed", Harness.DOWN);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(40);
            h.call(canvas, "keyRepeated", Harness.DOWN);
        }
        h.await("FIRST", 1);
    }

    @Test
    public void noWaitLinesDoNotWait() throws Exception {
        h = Harness.start("NOWAIT.STX");
        // No SELECT is pressed in this test, so the script reaches A and C on its own.
        h.await("A", 1);
        assertEquals("COUNTING...", h.shown("MSG"));
        h.await("C", 1);
        assertEquals("LAST PAGE", h.shown("MSG"));
        h.frames(10);
        // D stays unset after ten frames, so the last page still holds the script.
        assertNull(h.number("D"));
    }

    @Test
    public void namePlateShowsTheSpeakerApartAndTheIconWaits() throws Exception {
        h = Harness.start("NAMEPLATE.STX");
        Object w = h.window("MSG");
        // The speaker's name is held by a separate sprite, and the shown text does not contain it.
        assertEquals("TARO", h.get(h.get(w, "rubySprite"), "name"));
        assertEquals("HELLO WITH A NAME PLATE", h.shown("MSG"));
        assertNotNull(h.get(w, "frameSprite"));
        h.press(Harness.SELECT);
        assertTrue((Boolean) h.call(w, "isFinished"));
        // The icon sprite exists, and it is only required to be visible once the text is finished.
        assertNotNull(h.get(w, "iconSprite"));
        assertTrue("the icon is drawn once the text waits", (Boolean) h.get(w, "iconVisible"));
    }

    @Test
    public void exchangeAndAliasReplaceWords() throws Exception {
        h = Harness.start("EXCHANGE.STX");
        // The shown text has the replacements applied, while the window's text field keeps {C} as
        // written.
        assertEquals("Taro SAYS HI (c)", h.shown("MSG"));
        assertEquals("the window keeps its text as given", "Taro SAYS HI {C}", Harness.s(h.get(h.window("MSG"), "text")));
        h.press(Harness.SELECT);
        h.press(Harness.SELECT);
        assertEquals("a duplicate alias keeps the first value", "Taro AGAIN", h.shown("MSG"));
        h.press(Harness.SELECT);
        h.press(Harness.SELECT);
        h.await("DONE", 1);
        // a is 40 characters long, so AL2 is 160 characters, which is past the 128-byte mark.
        String a = "abcdefghijabcdefghijabcdefghijabcdefghij";
        assertEquals("an alias after a longer one", "x-" + a, h.string("AL1"));
        assertEquals("more than 128 bytes added", a + a + a + a, h.string("AL2"));
    }

    @Test
    public void longWideAndEmptyTextsAreLaidOut() throws Exception {
        h = Harness.start("LAYOUT.STX");
        assertEquals("a two-byte character before the line end", "CAFé", h.shown("MSG"));
        String l = "abcdefghijabcdefghijabcdefghijabcdefghij";
        // For each step, two SELECT presses end the current page, and the script then sets the
        // step's name.
        for (String step : new String[] { "CAFE", "LONG", "MANY", "DONE" }) {
            h.press(Harness.SELECT);
            h.press(Harness.SELECT);
            h.await(step, 1);
            if (step.equals("CAFE")) assertEquals("replacements past 128 bytes", l + l + l + l, h.shown("MSG"));
            // The LONG text is laid out in at most 16 lines.
            if (step.equals("LONG")) assertEquals("16 lines at most", 16, h.get(h.window("MSG"), "lineCount"));
        }
    }

    @Test
    public void labelCallRunsTheRoutineThenShowsTheText() throws Exception {
        h = Harness.start("LABELCALL.STX");
        // FACE is already 1 when the text is shown, so the called routine ran before the text.
        assertEquals(Integer.valueOf(1), h.number("FACE"));
        assertEquals("HELLO WITH A FACE", h.shown("MSG"));
    }

    @Test
    public void windowsHideClearAndGo() throws Exception {
        h = Harness.start("WINDOWS.STX");
        // The flags are awaited in order: hidden, then shown again with empty text, then the
        // window removed.
        h.await("HIDDEN", 1);
        assertFalse((Boolean) h.get(h.window("MSG"), "visible"));
        h.await("CLEARED", 1);
        assertTrue((Boolean) h.get(h.window("MSG"), "visible"));
        assertEquals("", h.shown("MSG"));
        h.await("GONE", 1);
        assertNull(h.window("MSG"));
    }
}
