/*
 * Drives a championship through the menus with key presses and checks the points table after a
 * third-place finish. It then starts a new season while the first is still running, and finishes
 * round 8 to see the championship won and the next class opened. Every value is read and set
 * through GameHost's reflective field access, so the field names and state numbers here must match
 * the game's.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChampionshipTest {
    @Test
    public void roundsScorePointsAndATopThreeSeasonOpensTheNextClass() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.FIRE);
        assertEquals(94, game.state());
        game.press(GameHost.SOFT_LEFT);
        assertEquals(59, game.state());
        game.pressAll(GameHost.RIGHT, GameHost.FIRE);
        assertEquals(59, game.state());
        game.pressAll(GameHost.LEFT, GameHost.FIRE, GameHost.FIRE);
        assertEquals(88, game.state());
        // The first round runs on track 0, and later rounds follow roundIndex.
        assertEquals(0, game.getInt("selectedTrack"));
        game.pressAll(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(3);
        int[] points = (int[]) game.get("RacingCanvas.points");
        // points is the game's static table; a third place puts 15 at index 0, and the test
        // expects 30 at index 1 and 1 at index 7.
        assertEquals(15, points[0]);
        assertEquals(30, points[1]);
        assertEquals(1, points[7]);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(88, game.state());
        assertEquals(1, game.getInt("RacingCanvas.roundIndex"));
        // Finishing a round moves roundIndex to 1, and selectedTrack follows it to track 1.
        assertEquals(1, game.getInt("selectedTrack"));
        assertTrue((Boolean) game.get("RacingCanvas.championshipInProgress"));

        // A new season, begun with the first one still running, starts at round 1 with no points.
        game.pressAll(GameHost.SOFT_RIGHT, GameHost.SOFT_RIGHT, GameHost.SOFT_RIGHT);
        assertEquals(51, game.state());
        game.press(GameHost.FIRE);
        assertEquals(96, game.state());
        game.pressAll(GameHost.DOWN, GameHost.FIRE, GameHost.DOWN, GameHost.FIRE);
        assertEquals(94, game.state());
        game.pressAll(GameHost.SOFT_LEFT, GameHost.FIRE, GameHost.FIRE);
        assertEquals(88, game.state());
        assertEquals(0, game.getInt("RacingCanvas.roundIndex"));
        assertEquals(0, game.getInt("selectedTrack"));
        // points is the same array read before the new season, so this zero shows the table was
        // cleared in place rather than replaced.
        assertEquals(0, points[0]);

        // roundIndex is set straight to 8, so the next race is run as round 8 without playing the
        // rounds between.
        game.set("RacingCanvas.roundIndex", 8);
        game.pressAll(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(3);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(95, game.state());
        // 15 points: third behind 30 and 20.
        game.press(GameHost.SOFT_LEFT);
        assertEquals(92, game.state());
        // The third place at the end clears championshipLocked[1] and sets championshipWon[0].
        assertFalse(((boolean[]) game.get("RacingCanvas.championshipLocked"))[1]);
        assertTrue(((boolean[]) game.get("RacingCanvas.championshipWon"))[0]);
    }
}
