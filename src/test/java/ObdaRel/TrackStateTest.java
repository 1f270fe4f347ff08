/*
 * Races on a chosen track with every track open, to check lap counting and the road projection.
 * raceOnTrack replaces trackLocked with a fresh array, steps RIGHT to the track and frames until
 * the green light. The tests then set speed or distance directly before each frame. One test
 * counts laps at a fixed speed with bends turned off. The other checks that depthToScreen never
 * rises with depth and that a right-hand bend pushes the player's screenX by a computed amount.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrackStateTest {
    private static GameHost raceOnTrack(int track) throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        // A new boolean[27] is all false, so all 27 tracks are open for the RIGHT presses that
        // follow.
        game.set("RacingCanvas.trackLocked", new boolean[27]);
        for (int step = 0; step < track; step++) {
            game.press(GameHost.RIGHT);
        }
        game.press(GameHost.FIRE);
        game.raceUntilGreen();
        return game;
    }

    @Test
    public void theGantryCountsEachLapAndTheRaceEndsAfterTheLast() throws Exception {
        GameHost game = raceOnTrack(7);
        // Bends are left out so the player holds its lane at a steady 1500 a frame.
        game.set("track.curveStrength", 0);
        int[] laps = (int[]) game.get("lapCount");
        int[] speed = (int[]) game.get("RacingCanvas.speed");
        // lapFrames is the number of frames per lap at 1500 a frame; the loop allows three laps'
        // worth and stops early once raceEndTime is set.
        int lapFrames = ((int[]) game.get("RacingCanvas.lapLength"))[7] / 1500;
        int seen = 0;
        for (int frame = 0; frame < 3 * lapFrames && (Long) game.get("raceEndTime") == 0L; frame++) {
            // speed is set again before every frame, so the game's own speed changes cannot alter
            // the lap time.
            speed[0] = 1500;
            game.frame();
            if (laps[0] != seen) {
                // Laps must count up by one at a time, never skipping.
                assertEquals(seen + 1, laps[0]);
                seen = laps[0];
            }
        }
        assertEquals(3, laps[0]);
        assertTrue((Long) game.get("raceEndTime") > 0L);
        assertTrue((Long) game.get("bestLapTime") > 0L);
    }

    @Test
    public void depthsMapToRowsAndABendPushesThePlayerOutward() throws Exception {
        GameHost game = raceOnTrack(0);
        Class<?> track = game.gameClass("TrackState");
        int[] depthToScreen = (int[]) track.getField("depthToScreen").get(null);
        int[] distance = (int[]) game.get("RacingCanvas.distance");
        int[] speed = (int[]) game.get("RacingCanvas.speed");
        int[] screenX = (int[]) game.get("RacingCanvas.screenX");
        // depthToScreen is indexed by 469 minus the depth, so a depth of 20 is read at index 449
        // and maps to row 130.
        assertEquals(130, depthToScreen[469 - 20]);
        // From depth 21 to 299, each deeper entry is at most the one before it, and the farthest
        // stays at row 0 or more.
        for (int z = 21; z < 300; z++) {
            assertTrue(depthToScreen[469 - z] <= depthToScreen[470 - z]);
        }
        assertTrue(depthToScreen[469 - 299] >= 0);
        // Drive on to the first right-hand bend.
        for (int step = 0; game.getInt("track.curve") <= 30; step++) {
            assertTrue("no right-hand bend", step < 200);
            distance[0] += 1500;
            game.frame();
        }
        int[] curveX = (int[]) track.getField("curveX").get(null);
        assertTrue(curveX[5] - curveX[120] > 0);
        int bend = game.getInt("track.curve");
        // The expected push follows the same integer steps; for example, bend 40 with
        // curveStrength -22 gives 40 * -22 / 110 = -8, then -8 * 200 / 800 = -2.
        int push = bend * game.getInt("track.curveStrength") / 110 * 200 / 800;
        assertTrue(push < 0);
        // Clearing screenX and steer and fixing speed at 200 leaves the bend as the only push for
        // one frame; the tolerance of 2 allows for rounding.
        screenX[0] = 0;
        speed[0] = 200;
        game.set("steer", 0);
        game.frame();
        assertEquals(push, screenX[0], 2);
    }
}
