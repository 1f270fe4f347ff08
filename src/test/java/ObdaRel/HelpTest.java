/*
 * Opens a help topic and then the About text from the main menu, and checks that both scroll.
 * Holding DOWN for three frames moves textScroll to -12, and holding UP for ten frames brings it
 * back to 0 and no further.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
    @Test
    public void aTopicAndAboutOpenTheirTextsWhichScroll() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(90, game.state());
        game.pressAll(GameHost.DOWN, GameHost.FIRE);
        assertEquals(91, game.state());
        // The second entry of the topic list opens topic 1, whose title string is 174.
        assertEquals(1, game.getInt("helpTopic"));
        assertEquals(174, game.getInt("helpTitle"));
        assertScrolls(game);
        game.pressAll(GameHost.SOFT_RIGHT, GameHost.SOFT_RIGHT);
        assertEquals(51, game.state());
        // Back on the main menu the first entry is selected again; About is the last.
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE);
        assertEquals(84, game.state());
        assertScrolls(game);
    }

    /**
     * DOWN gives 4 a frame (-12 over three frames), so ten frames of UP would reach +28 if
     * unchecked; the assertion of 0 needs the scroll to stop at its top.
     */
    private static void assertScrolls(GameHost game) throws Exception {
        game.hold(GameHost.DOWN);
        game.frames(3);
        game.release(GameHost.DOWN);
        assertEquals(-12, game.getInt("textScroll"));
        game.hold(GameHost.UP);
        game.frames(10);
        game.release(GameHost.UP);
        assertEquals(0, game.getInt("textScroll"));
    }
}
