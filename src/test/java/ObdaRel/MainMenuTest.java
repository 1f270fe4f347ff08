/*
 * Visits each main-menu entry and checks the screen it opens. Each visit resets to state 51 with
 * selection 0, presses RIGHT once per entry index, then FIRE. Afterwards it opens the exit prompt,
 * cancels once, confirms, and runs the canvas loop to its end to see the audio released and ready
 * cleared.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void entriesLeadToTheirScreensAndExitEndsTheMidlet() throws Exception {
        GameHost game = GameHost.toMainMenu();
        // screens[i] is the state the i-th entry opens, in menu order.
        int[] screens = {81, 94, 59, 52, 90, 84};
        for (int entry = 0; entry < screens.length; entry++) {
            // Resetting both state and menuSelection makes each entry's count of RIGHT presses
            // start from the first entry.
            game.call("switchToState", 51);
            game.set("menuSelection", (byte) 0);
            for (int step = 0; step < entry; step++) {
                game.press(GameHost.RIGHT);
            }
            game.press(GameHost.FIRE);
            assertEquals(screens[entry], game.state());
        }
        game.call("switchToState", 51);
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(65, game.state());
        game.press(GameHost.FIRE);
        assertEquals(51, game.state());
        game.press(GameHost.SOFT_RIGHT);
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertTrue((Boolean) game.get("exitRequested"));
        // runLoop returns when the loop ends, which exitRequested brings about; only then is the
        // teardown checked.
        game.runLoop();
        assertNull(game.get("audio"));
        assertFalse((Boolean) game.get("ready"));
    }
}
