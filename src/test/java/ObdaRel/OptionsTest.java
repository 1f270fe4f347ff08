/*
 * Opens the options screen, switches off three toggles and opens the credits to check they scroll.
 * The credits move by 2 a frame, so ten frames lower creditsScroll by 20, and SOFT_RIGHT leads
 * back to state 52.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void togglesSwitchAndCreditsScroll() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(52, game.state());
        // FIRE switches the first entry, and each DOWN then FIRE switches the next, so sfxOn,
        // musicOn and autoAccelerate all end at 0.
        game.press(GameHost.FIRE);
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(0, game.getInt("RacingCanvas.sfxOn"));
        assertEquals(0, game.getInt("RacingCanvas.musicOn"));
        assertEquals(0, game.getInt("RacingCanvas.autoAccelerate"));

        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(64, game.state());
        int scroll = game.getInt("creditsScroll");
        game.frames(10);
        assertEquals(scroll - 20, game.getInt("creditsScroll"));
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(52, game.state());
    }
}
