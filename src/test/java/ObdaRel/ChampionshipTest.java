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
        assertEquals(0, game.getInt("selectedTrack"));
        game.pressAll(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(3);
        int[] points = (int[]) game.get("RacingCanvas.points");
        assertEquals(15, points[0]);
        assertEquals(30, points[1]);
        assertEquals(1, points[7]);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(88, game.state());
        assertEquals(1, game.getInt("RacingCanvas.roundIndex"));
        assertEquals(1, game.getInt("selectedTrack"));
        assertTrue((Boolean) game.get("RacingCanvas.championshipInProgress"));

        game.set("RacingCanvas.roundIndex", 8);
        game.pressAll(GameHost.SOFT_LEFT, GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(1);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(95, game.state());
        // 45 points: second behind car 1's 50.
        game.press(GameHost.SOFT_LEFT);
        assertEquals(92, game.state());
        assertFalse(((boolean[]) game.get("RacingCanvas.championshipLocked"))[1]);
        assertTrue(((boolean[]) game.get("RacingCanvas.championshipWon"))[0]);
    }
}
