package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void eachTopicOpensItsTextWhichScrollsAndAboutScrolls() throws Exception {
        GameHost game = GameHost.toMainMenu();
        int[] titles = {173, 174, 175, 177, 29, 30, 33};
        for (int topic = 0; topic < titles.length; topic++) {
            game.call("switchToState", 90);
            for (int step = 0; step < topic; step++) {
                game.press(GameHost.DOWN);
            }
            game.press(GameHost.FIRE);
            assertEquals(91, game.state());
            assertEquals(topic, game.getInt("helpTopic"));
            assertEquals(titles[topic], game.getInt("helpTitle"));
            assertScrolls(game);
        }
        game.call("switchToState", 51);
        game.call("menuAction", -21);
        assertEquals(84, game.state());
        assertScrolls(game);
    }

    private static void assertScrolls(GameHost game) throws Exception {
        game.hold(GameHost.DOWN);
        game.frames(3);
        game.release(GameHost.DOWN);
        assertEquals(-12, game.getInt("textScroll"));
        game.hold(GameHost.UP);
        game.frames(10);
        game.release(GameHost.UP);
        assertTrue(game.getInt("textScroll") == 0);
    }
}
