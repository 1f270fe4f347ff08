/*
 * Changes settings and progress, saves them, and ends the MIDlet through the exit prompt. It then
 * starts the MIDlet again and checks that each value came back. GameHost.start keeps the in-memory
 * record stores between starts in one run, so the second start reads what the first one saved.
 * Options are changed by key, while progress is written straight into the static fields.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SavingTest {
    @Test
    public void settingsAndProgressComeBackOnTheNextStart() throws Exception {
        GameHost first = GameHost.toMainMenu();
        first.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE, GameHost.FIRE, GameHost.DOWN,
                GameHost.FIRE, GameHost.DOWN, GameHost.FIRE);
        assertEquals(0, first.getInt("RacingCanvas.autoAccelerate"));
        ((int[][]) first.get("RacingCanvas.eventRewards"))[1][2] = 18000;
        first.set("RacingCanvas.currentTierIndex", 2);
        first.set("RacingCanvas.careerInProgress", true);
        first.set("RacingCanvas.roundIndex", 4);
        ((int[]) first.get("RacingCanvas.points"))[3] = 42;
        ((boolean[]) first.get("RacingCanvas.championshipLocked"))[1] = false;
        ((boolean[]) first.get("RacingCanvas.trackLocked"))[26] = false;
        first.call("saveProgress");
        first.call("switchToState", 65);
        // On the exit prompt, DOWN then FIRE confirms the exit, and runLoop runs the loop until
        // the MIDlet has shut down, before the second start.
        first.pressAll(GameHost.DOWN, GameHost.FIRE);
        first.runLoop();

        GameHost second = GameHost.start();
        // One frame of the new MIDlet is enough for the saved values to be in place.
        second.frame();
        assertEquals(0, second.getInt("RacingCanvas.sfxOn"));
        assertEquals(0, second.getInt("RacingCanvas.musicOn"));
        assertEquals(0, second.getInt("RacingCanvas.autoAccelerate"));
        assertEquals(18000, ((int[][]) second.get("RacingCanvas.eventRewards"))[1][2]);
        assertEquals(2, second.getInt("RacingCanvas.currentTierIndex"));
        assertTrue((Boolean) second.get("RacingCanvas.careerInProgress"));
        assertEquals(4, second.getInt("RacingCanvas.roundIndex"));
        assertEquals(42, ((int[]) second.get("RacingCanvas.points"))[3]);
        assertFalse(((boolean[]) second.get("RacingCanvas.championshipLocked"))[1]);
        assertFalse(((boolean[]) second.get("RacingCanvas.trackLocked"))[26]);
        // trackLocked[25] was never changed and comes back locked, so loading restores each entry
        // rather than opening them all.
        assertTrue(((boolean[]) second.get("RacingCanvas.trackLocked"))[25]);
    }
}
