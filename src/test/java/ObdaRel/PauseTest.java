/*
 * Starts a quick race and checks the pause menu. Resuming adds the paused time to timeOffset,
 * restarting reloads from loadStep 0, and quitting returns to the main menu through a
 * confirmation. Hiding the canvas then sends the main menu to state 9 and a running race to state
 * 8. Because show starts the canvas's own loop, stopLoop has to follow it before the test drives
 * frames again.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseResumesWithoutThePausedTimeRestartsQuitsAndFollowsHiding() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        game.raceUntilGreen();
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(8, game.state());
        // The 300 ms spent paused must appear in timeOffset after resuming, so race time leaves it
        // out.
        long offset = (Long) game.get("timeOffset");
        Thread.sleep(300);
        game.frame();
        game.press(GameHost.FIRE);
        assertEquals(2, game.state());
        assertTrue((Long) game.get("timeOffset") - offset >= 300);

        game.press(GameHost.SOFT_RIGHT);
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(7, game.state());
        // Confirming on state 7 gives state 5 with loadStep 0, a fresh load of the same race.
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(5, game.state());
        assertEquals(0, game.getInt("loadStep"));
        game.raceUntilGreen();

        game.press(GameHost.SOFT_RIGHT);
        game.pressAll(GameHost.DOWN, GameHost.DOWN, GameHost.FIRE);
        assertEquals(66, game.state());
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(51, game.state());

        // Hiding the canvas parks a menu in state 9 and pauses a race.
        game.hide();
        assertEquals(9, game.state());
        game.show();
        // show started the canvas's own thread, and stopping it keeps two loops from painting at
        // once.
        game.stopLoop();
        game.press(GameHost.FIRE);
        assertEquals(51, game.state());
        // Back on the main menu, the quick race entry is the selected one.
        game.pressAll(GameHost.FIRE, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        game.raceUntilGreen();
        game.hide();
        assertEquals(8, game.state());
    }
}
