/*
 * Plays two puzzle screens that the scripts start and follows their screenState field by
 * reflection: an item shuffle on a board, and a 3x3 lights-out grid. The lights-out test finds a
 * set of cells to select by trying all 512 subsets, then moves the cursor to each and selects it.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class PuzzleTest {
    private Harness h;

    @After
    public void stop() throws Exception {
        h.stop();
    }

    private int state(Object game) throws Exception {
        return (Integer) h.get(game, "screenState");
    }

    private void awaitState(Object game, int state) throws Exception {
        // Up to 300 polls of 50 ms, fifteen seconds in all.
        for (int i = 0; i < 300 && state(game) != state; i++) Thread.sleep(50);
        assertEquals(state, state(game));
    }

    @Test
    public void itemShuffleRotatesTheBlockAndEndsWithItsResult() throws Exception {
        h = Harness.start("PUZZLE.STX");
        Object game = h.get("AudioScriptEngine", "saveStore");
        awaitState(game, 5);
        // Cloned so the old layout survives changes made to the field's array.
        int[] before = ((int[]) h.get(game, "board")).clone();
        h.press(Harness.SELECT);
        // Waits up to two seconds while the state is 6.
        for (int i = 0; i < 40 && state(game) == 6; i++) Thread.sleep(50);
        // The rotation is checked only if the state went back to 5; indices 0, 1, 5 and 6 form the
        // 2x2 block, with 5 cells per row, and a clockwise turn puts old 5 at 0, old 0 at 1, old 6
        // at 5 and old 1 at 6.
        if (state(game) == 5) {
            int[] after = (int[]) h.get(game, "board");
            assertArrayEquals("the 2x2 block turns clockwise",
                    new int[] { before[5], before[0], before[6], before[1] },
                    new int[] { after[0], after[1], after[5], after[6] });
        }
        // Any other state means the move ended the round, and MONEY is then left unchecked.
        boolean banked = state(game) != 5;
        awaitState(game, 8);
        h.press(Harness.SELECT);
        h.press(Harness.SELECT);
        h.await("DONE", 1);
        assertEquals(Integer.valueOf(0), h.number("GOAL"));
        if (!banked) assertEquals(Integer.valueOf(0), h.number("MONEY"));
        assertFalse("[DESTROYPUZZLE] stops it", (Boolean) h.get(game, "running"));
    }

    @Test
    public void lightsOutIsSolvedBySelectingCells() throws Exception {
        h = Harness.start("PUZZLE2.STX");
        Object game = h.get("AudioScriptEngine", "globalStore");
        awaitState(game, 5);
        int[] cells = (int[]) h.get("LightsOutScreen", "cells");
        int solution = 0;
        // Bit i of presses selects cell i, which flips that cell and its neighbours above, below,
        // left and right inside the grid; presses = 1 flips cells 0, 1 and 3.
        for (int presses = 0; presses < 512 && solution == 0; presses++) {
            int[] b = cells.clone();
            for (int i = 0; i < 9; i++) {
                if ((presses >> i & 1) == 0) continue;
                b[i] ^= 1;
                if (i % 3 > 0) b[i - 1] ^= 1;
                if (i % 3 < 2) b[i + 1] ^= 1;
                if (i >= 3) b[i - 3] ^= 1;
                if (i < 6) b[i + 3] ^= 1;
            }
            int lit = 0;
            for (int c : b) lit += c;
            // The first subset that lights all 9 cells is kept; if none does, solution stays 0 and
            // nothing is selected.
            if (lit == 9) solution = presses;
        }
        // For each chosen cell the cursor, read as row*3+column, is moved column first, then row,
        // one key press at a time.
        for (int i = 0; i < 9; i++) {
            if ((solution >> i & 1) == 0) continue;
            while ((Integer) h.get("LightsOutScreen", "cursor") % 3 < i % 3) h.press(Harness.RIGHT);
            while ((Integer) h.get("LightsOutScreen", "cursor") % 3 > i % 3) h.press(Harness.LEFT);
            while ((Integer) h.get("LightsOutScreen", "cursor") / 3 < i / 3) h.press(Harness.DOWN);
            while ((Integer) h.get("LightsOutScreen", "cursor") / 3 > i / 3) h.press(Harness.UP);
            h.press(Harness.SELECT);
        }
        awaitState(game, 6);
        h.press(Harness.SELECT);
        h.await("DONE", 1);
        assertEquals(Integer.valueOf(1), h.number("SOLVED"));
    }
}
