package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuickRaceTest {
    @Test
    public void classCarAndOpenTrackStartARaceAndALockedTrackDoesNot() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(59, game.state());
        game.press(GameHost.FIRE);
        assertEquals(60, game.state());
        game.press(GameHost.FIRE);
        assertEquals(54, game.state());
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        assertTrue(((boolean[]) game.get("RacingCanvas.trackLocked"))[2]);
        assertEquals(54, game.state());
        game.pressAll(GameHost.LEFT, GameHost.LEFT, GameHost.FIRE);
        assertEquals(5, game.state());
        game.raceUntilGreen();
        assertEquals(0, game.getInt("selectedTrack"));
        game.hold(GameHost.UP);
        game.frames(20);
        game.release(GameHost.UP);
        assertTrue(((int[]) game.get("RacingCanvas.speed"))[0] > 0);
        assertTrue(((int[]) game.get("RacingCanvas.distance"))[0] > -1050);

        // Full damage wrecks the car: once it has stopped, the wreck screen leads back.
        game.set("damage", 42);
        game.frames(40);
        assertEquals(0, ((int[]) game.get("RacingCanvas.speed"))[0]);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(51, game.state());
    }
}
