/*
 * Runs small flow scripts and checks the variables they leave: jumps, calls and returns, restarts,
 * expressions, conditions, ends of page, value sources and waits. Each test starts its own
 * harness, and the @After method stops the last one.
 */
import static org.junit.Assert.*;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

public class ScriptFlowTest {
    private Harness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    @Test
    public void jumpsCallsReturnsAndRestarts() throws Exception {
        h = Harness.start("FLOW.STX");
        h.await("PART2", 1);
        assertEquals("a jump skips the line", Integer.valueOf(0), h.number("SKIPPED"));
        assertEquals("a misspelt command is skipped", Integer.valueOf(1), h.number("CALLS"));
        assertEquals("the called file ran and returned", Integer.valueOf(1), h.number("INSUBR"));
        // @TRIES is global, so its count survives each restart.
        assertEquals("[RESTART] goes back to [STARTPOINT]", Integer.valueOf(3), h.number("@TRIES"));
    }

    @Test
    public void variablesAndExpressions() throws Exception {
        h = Harness.start("VALUES.STX");
        h.await("DONE", 1);
        assertEquals("a duplicate keeps its value", Integer.valueOf(12), h.number("SCORE"));
        assertEquals(Integer.valueOf(24), h.number("@BEST"));
        assertEquals("Taro-Yamada", h.string("NAME"));
        assertEquals("S=12 B=24", h.string("OUT"));
        assertEquals("left to right", Integer.valueOf(20), h.number("A"));
        assertEquals(Integer.valueOf(14), h.number("B"));
        assertEquals("an unmatched ) gives 0", Integer.valueOf(0), h.number("C"));
        assertEquals("$NAME reads the variable", "36", h.string("SUM"));
        assertEquals(Integer.valueOf(3), h.number("E"));
        assertEquals(Integer.valueOf(4096), h.number("K"));
        assertNull(h.number("GONE"));
        assertEquals("quotes keep case", "Mixed Case", h.string("LOWER"));
        assertEquals("a line ending in \\ goes on", "one", h.string("JOINED"));
        assertNull("SET/ADD/SUBVALUE on a name never created change nothing", h.number("NEVER"));
        assertEquals("a sign after an operator belongs to the number", Integer.valueOf(-6), h.number("NEG"));
        assertEquals("a division by zero fails the expression", Integer.valueOf(0), h.number("DIV"));
        assertEquals("an unclosed quote runs to the end of the line", "abc", h.string("OPEN"));
    }

    @Test
    public void conditionsPickTheirBranch() throws Exception {
        h = Harness.start("COND.STX");
        h.await("DONE", 1);
        assertEquals("IF, ELSE, IF-SAME, IF-SJIS; of two ELSEs the later counts; one-argument IF-SAME is false;"
                + " a nested IF-SJIS keeps its ENDIF", Integer.valueOf(1231), h.number("R"));
    }

    @Test
    public void aMissingTargetOrTheLastLineEndsThePage() throws Exception {
        // Each script gets its own start and is stopped inside the loop; the @After stop then also
        // runs for the last harness.
        for (String script : new String[] { "END1.STX", "END2.STX", "END3.STX", "END4.STX" }) {
            h = Harness.start(script);
            h.await("A", 1);
            h.frames(3);
            // Reaching the end must not set lastError, and B, which comes after the end, must
            // never be created.
            assertNull(script + ": " + h.get("GameScreen", "lastError"), h.get("GameScreen", "lastError"));
            assertNull(script, h.number("B"));
            h.stop();
        }
    }

    @Test
    public void valueSourcesAndWaits() throws Exception {
        h = Harness.start("SOURCES.STX");
        h.await("STEP", 1);
        // A die roll, checked to lie from 1 to 6.
        int dice = h.number("DICE");
        assertTrue(dice >= 1 && dice <= 6);
        // Compared with the local calendar's year.
        assertEquals(Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR)), h.number("YEAR"));
        assertEquals("CDE", h.string("PART"));
        assertEquals("Script Engine", h.string("APP"));
        assertEquals("an argument count error leaves it", Integer.valueOf(7), h.number("KEPT"));
        // STEP2 is still unset during the wait; SELECT then lets the script go on to STEP3.
        assertNull("[WAITTIME] waits", h.number("STEP2"));
        h.press(Harness.SELECT);
        h.await("STEP3", 1);
    }
}
