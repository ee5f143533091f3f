/*
 * Tests that run sprite scripts through Harness and check sprites and drawn pixels. Each test
 * starts a script, then uses h.await on a named value to sync with the script's progress before
 * asserting. It reads sprite state by calling the screen's getters and reading fields, and it
 * reads drawn output with h.pixel. Every test stops the harness in a finally block, so a failed
 * assertion still shuts it down.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest {
    /**
     * Assigned by each test when it starts its script; the sprite helper reads it.
     */
    private Harness h;

    /**
     * Looks up a stage by name in the current screen's sprite collection. The tests treat a null
     * result as the sprite not existing, which is how they check both removal and failed creation.
     */
    private Object sprite(String name) throws Exception {
        return h.call(h.call(h.screen(), "getSprites"), "findStage", Harness.c(name));
    }

    @Test
    public void spritesAreMadeMovedAnimatedBoxedAndRemoved() throws Exception {
        h = Harness.start("SPRITES.STX");
        try {
            // Waiting for PLACED keeps the lookups below from running before the script has
            // created its sprites.
            h.await("PLACED", 1);
            Object title = sprite("TITLE");
            assertEquals(10, h.call(title, "getPosX"));
            assertEquals(200, h.call(title, "getPosY"));
            assertNull("an argument count error makes no sprite", sprite("BAD"));
            assertNull("[DESTROYSPRITE] removes it", sprite("L1"));
            // S1 is defined more than once, and its frame width must be 16, the first definition's
            // value.
            assertEquals("the first definition is kept", 16,
                    h.get(h.call(sprite("S1"), "getFrame"), "width"));
            assertNull("[INCASESPRITE] moves the sprite into the container", sprite("INNER"));
            assertNotNull(h.get(sprite("BOX"), "child"));
            Object anim = sprite("A2");
            // The animation time is taken before any frames run, so the later comparison shows
            // that time advanced.
            int t0 = (Integer) h.get(anim, "currentTime");
            assertNull("[WAITEFFECTSPRITE] waits for the effect", h.number("EFFECTDONE"));
            // Three frames is enough for currentTime to grow past t0 while EFFECTDONE is still
            // unset.
            h.frames(3);
            assertTrue("the animation advances", (Integer) h.get(anim, "currentTime") > t0);
            h.await("EFFECTDONE", 1);
            assertTrue((Boolean) h.call(sprite("SQ"), "isActionDone"));
            // After ALLGONE, TITLE and BOX must both be gone from the stage lookup.
            h.await("ALLGONE", 1);
            assertNull(sprite("TITLE"));
            assertNull(sprite("BOX"));
        } finally {
            h.stop();
        }
    }

    @Test
    public void effectsDrawTheSpriteWhereItStandsAndAnUnknownDefinitionMakesNothing() throws Exception {
        // Every expected y is written as top plus an offset inside the view, and the colours are
        // packed 0xRRGGBB ints.
        final int top = 40, white = 0xFFFFFF, green = 0x00FF00;
        h = Harness.start("EFFECTS.STX");
        try {
            h.await("MID", 1);
            // After MID, ten more frames put each effect partway through, so the partial strips
            // and bands can be checked.
            h.frames(10);
            assertEquals("the blind's first strip stands on the square", white, h.pixel(120, top + 74, white));
            // Zero is expected wherever nothing is drawn, as in the "and not" checks.
            assertEquals("nothing is drawn at the view's corner", 0, h.pixel(30, top + 14));
            assertEquals("the growing strip stands on the fill at (100,0)", green, h.pixel(114, top + 20, green));
            assertEquals("the FILTER_ cover's first band stands on the square", 0xFF0000, h.pixel(30, top + 199, 0xFF0000));
            assertEquals("and not at the view's corner", 0, h.pixel(20, top + 9));
            assertEquals("a right slide keeps the right part", 0xFFFF00, h.pixel(225, top + 210, 0xFFFF00));
            assertEquals("and cuts from the left", 0, h.pixel(191, top + 210));
            assertEquals("a bottom slide shows the bottom part first", 0x00FFFF, h.pixel(210, top + 168, 0x00FFFF));
            assertEquals("and not the top", 0, h.pixel(210, top + 131));
            assertEquals("a FILTER_BLIND_V cover has a band on the fill", 0xFF0000, h.pixel(69, top + 210, 0xFF0000));
            assertEquals("and none past it", 0, h.pixel(109, top + 210));
            assertEquals("a polygon whose first vertex is not the top is filled whole", 0xFF0000, h.pixel(218, top + 90, 0xFF0000));
            assertNull(sprite("GHOST"));
            h.await("ENDED", 1);
            // Two frames after ENDED let the effects' final state be drawn before the pixels are
            // read.
            h.frames(2);
            assertEquals("OUT ends with the square gone", 0, h.pixel(120, top + 74));
            assertEquals("IN ends with the fill whole", green, h.pixel(100, top, green));
            h.await("DONE", 1);
            // The screen must have recorded no script error over the whole run.
            assertNull(h.get("GameScreen", "lastError"));
        } finally {
            h.stop();
        }
    }
}
