/*
 * Starts the MIDlet and follows it from the music prompt (state 10) through loading and the
 * splashes to the main menu (state 51). RIGHT turns music off, LEFT turns it on again, and FIRE
 * moves on to state 0. The splash index is recorded while in state 1, and the last one seen must
 * be 1.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void musicPromptLoadsThroughTheSplashesToTheMainMenu() throws Exception {
        GameHost game = GameHost.start();
        game.frame();
        assertEquals(10, game.state());
        game.press(GameHost.RIGHT);
        assertEquals(0, game.getInt("musicOn"));
        game.press(GameHost.LEFT);
        assertEquals(1, game.getInt("musicOn"));
        game.press(GameHost.FIRE);
        assertEquals(0, game.state());
        int splashes = 0;
        long end = System.currentTimeMillis() + 20000;
        // Frames run without sleeping until the main menu shows or 20 s pass; the assertion below
        // then reports which.
        while (game.state() != 51 && System.currentTimeMillis() < end) {
            game.frame();
            if (game.state() == 1) {
                splashes = game.getInt("splashIndex");
            }
        }
        assertEquals(51, game.state());
        assertEquals(1, splashes);
        assertEquals("MAIN MENU", ((String[]) game.get("strings"))[28]);
    }
}
