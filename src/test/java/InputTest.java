/*
 * Runs INPUT.STX and checks that two text-input commands in a row each show a TextBox, block the
 * script until confirmed, store the confirmed text in their variables and return the display to
 * the game canvas.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class InputTest {
    @Test
    public void inputBoxesInARowStoreWhatIsConfirmed() throws Exception {
        Harness h = Harness.start("INPUT.STX");
        try {
            Display display = Display.getDisplay(h.midlet);
            // The first box's initial text shows that the script went past the command with the
            // wrong argument count.
            TextBox box = box(display, "Your name?");
            assertEquals("the argument count error is skipped", "Taro", box.getString());
            h.frames(5);
            // DONE is still unset while the box is open, so the script is held on it.
            assertNull("the command waits for the box", h.number("DONE"));
            confirm(h, box, "Hanako");
            confirm(h, box(display, "Pet name?"), "Pochi");
            h.await("DONE", 1);
            assertEquals("Hanako", h.string("NICK"));
            assertEquals("Pochi", h.string("PET"));
            h.frames(5);
            assertSame("the game canvas is back", h.get("CApplet", "canvas"), display.getCurrent());
        } finally {
            h.stop();
        }
    }

    /**
     * Polls up to 50 times at 50 ms, 2.5 s in all, for a current TextBox with this title.
     */
    private static TextBox box(Display display, String title) throws Exception {
        for (int i = 0; i < 50; i++) {
            Displayable d = display.getCurrent();
            if (d instanceof TextBox && title.equals(d.getTitle())) return (TextBox) d;
            Thread.sleep(50);
        }
        throw new AssertionError("no box " + title + ", shown: " + display.getCurrent());
    }

    /** Types the text and presses OK as the host delivers it, through the Display's accessor. */
    private static void confirm(Harness h, TextBox box, String text) throws Exception {
        box.setString(text);
        DisplayAccess host = MIDletBridge.getMIDletAccess(h.midlet).getDisplayAccess();
        // The box's first command is taken as its OK command.
        Command ok = (Command) ((java.util.Vector<?>) h.call(box, "getCommands")).get(0);
        // The command goes through the host's display access, the way a real key press on the box
        // is delivered.
        host.commandAction(ok, host.getCurrent());
    }
}
