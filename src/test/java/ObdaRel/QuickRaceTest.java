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
        // The third track is locked, so FIRE on it leaves the selection screen as it was.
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
        int[] speed = (int[]) game.get("RacingCanvas.speed");
        int[] distance = (int[]) game.get("RacingCanvas.distance");
        assertTrue(speed[0] > 0);
        assertTrue(distance[0] > -1050);

        // An opponent just ahead in the player's lane, and slower, is run into.
        int damage = game.getInt("damage");
        // The opponent is put speed[0] + 30 × 16 ahead at half the player's speed, in the player's
        // lane, so the next frame brings the two together.
        speed[1] = speed[0] / 2;
        distance[1] = distance[0] + speed[0] + 30 * 16;
        ((int[]) game.get("laneOffset"))[1] = ((int[]) game.get("RacingCanvas.screenX"))[0];
        game.frame();
        assertTrue(speed[0] < speed[1]);
        assertTrue(game.getInt("damage") > damage);

        // Full damage wrecks the car: once it has stopped, the wreck screen shows and leads back.
        game.set("damage", 42);
        // The 40 frames give the wrecked car time to stop before its speed is checked.
        game.frames(40);
        assertEquals(0, speed[0]);
        // The wreck screen draws its one-line message (string 176); the results screen wraps none.
        Object font = ((Object[]) game.get("fonts"))[0];
        game.frame();
        assertEquals(GameHost.invoke(font, "stringWidth", ((String[]) game.get("strings"))[176]),
                GameHost.field(font, "lastWidth"));
        game.press(GameHost.SOFT_LEFT);
        assertEquals(51, game.state());
    }
}
