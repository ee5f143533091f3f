/*
 * Checks saving and loading. SAVE.STX's load must restore variables, a sprite and a soft-key
 * label, and keys must read saved values from a slot. SYSDATA.STX, run twice with record stores
 * kept in files, must find its global variables from the first run.
 */
import static org.junit.Assert.*;

import java.nio.file.Files;

import org.junit.Test;

public class SaveLoadTest {
    @Test
    public void loadBringsBackTheSavedGameAndResumesAfterTheSave() throws Exception {
        Harness h = Harness.start("SAVE.STX");
        try {
            h.await("DONE", 1);
            assertEquals(Integer.valueOf(100), h.number("GOLD"));
            assertTrue("the slot holds a save", h.number("USED") > 0);
            assertEquals("slot 1 was never written", Integer.valueOf(0), h.number("EMPTY"));
            assertEquals("a key reads its saved number", Integer.valueOf(100), h.number("PEEK"));
            assertEquals("a key reads its saved text", "x", h.string("TEXT"));
            assertNotNull("the sprite is back", h.call(h.call(h.screen(), "getSprites"), "findStage", Harness.c("T")));
            assertEquals("Menu", ((String[]) h.get("core.text.StatusMessages", "messages"))[0]);
        } finally {
            h.stop();
        }
    }

    @Test
    public void globalsPersistAcrossStarts() throws Exception {
        String home = System.getProperty("user.home");
        // A fresh user.home gives the file record store an empty start, so the first run finds no
        // saved globals; the old value is put back in finally.
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        try {
            // Each start counts one more run, so @RUNS and SAVED are 1, then 2.
            for (int run = 1; run <= 2; run++) {
                Harness h = Harness.start("SYSDATA.STX", "--rms", "file");
                try {
                    h.await("DONE", 1);
                    h.frames(2);
                    assertEquals(Integer.valueOf(run), h.number("@RUNS"));
                    assertEquals("a key reads a global from the saved slot", Integer.valueOf(run), h.number("SAVED"));
                } finally {
                    h.stop();
                }
            }
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
