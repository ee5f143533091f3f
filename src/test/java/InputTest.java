import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class InputTest {
    @Test
    public void inputBoxStoresWhatIsConfirmed() throws Exception {
        Harness h = Harness.start("INPUT.STX");
        try {
            Display display = Display.getDisplay(h.midlet);
            for (int i = 0; i < 50 && !(display.getCurrent() instanceof TextBox); i++) Thread.sleep(50);
            TextBox box = (TextBox) display.getCurrent();
            assertEquals("the argument count error is skipped", "Your name?", box.getTitle());
            assertEquals("Taro", box.getString());
            h.frames(5);
            assertNull("the command waits for the box", h.number("DONE"));
            box.setString("Hanako");
            Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
            listener.setAccessible(true);
            Command ok = (Command) ((java.util.Vector<?>) h.call(box, "getCommands")).get(0);
            ((CommandListener) listener.invoke(box)).commandAction(ok, box);
            h.await("DONE", 1);
            assertEquals("Hanako", h.string("NICK"));
            assertFalse("the game canvas is back", display.getCurrent() instanceof TextBox);
        } finally {
            h.stop();
        }
    }
}
