/*
 * Checks the game's font wrapping and its audio players. drawWrapped takes graphics, x, y, text, a
 * width and two flags, and returns the y just below its last line. The first test derives the line
 * count from that y and the widest line from lastWidth. The second test checks that player 0 plays
 * in menus and player 1 in races, with each one dropping back to PREFETCHED when it stops.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

public class TextAndSoundTest {
    @Test
    public void wrappedTextStaysOnScreenAndEndsBelowItsLastLine() throws Exception {
        GameHost game = GameHost.toMainMenu();
        Object font = ((Object[]) game.get("fonts"))[0];
        Graphics graphics = Image.createImage(240, 320).getGraphics();
        String text = "THE QUICK GREY FOX RUNS PAST THE LAZY DOG AND ON DOWN THE LONG ROAD TO THE SEA";
        int width = (Integer) GameHost.invoke(font, "stringWidth", text);
        int lineHeight = (Integer) GameHost.field(font, "lineHeight");
        int below = (Integer) GameHost.invoke(font, "drawWrapped", graphics, 120, 60, text, 340, true, false);
        // For example, with lineHeight 10 and below 100, (100 - 60) / 10 gives 4 lines.
        int lines = (below - 60) / lineHeight;
        // Lines here are at most 232 wide although 340 was passed, so at least width / 232 lines
        // are needed, rounded up by adding 231 before dividing.
        assertTrue(lines >= (width + 231) / 232);
        assertTrue((Integer) GameHost.field(font, "lastWidth") <= 232);
        // Each '|' breaks the line, so "|AB|CD" gives three lines: an empty one, AB and CD.
        assertEquals(60 + 3 * lineHeight, GameHost.invoke(font, "drawWrapped", graphics, 120, 60, "|AB|CD", 240, true, false));
        below = (Integer) GameHost.invoke(font, "drawWrapped", graphics, 30, 60, text, 240, true, true);
        assertTrue((Integer) GameHost.field(font, "lastWidth") <= 206);
        // Wrapping narrower (206) must not give fewer lines: more than lines - 1 line heights must
        // be used.
        assertTrue(below - 60 > lines * lineHeight - lineHeight);
    }

    @Test
    public void musicPlaysInMenusAndTheEngineInRaces() throws Exception {
        GameHost game = GameHost.toMainMenu();
        Object audio = game.get("audio");
        Player[] players = (Player[]) GameHost.field(audio, "players");
        // Starting a race moves players[0] from STARTED to PREFETCHED while players[1] starts, and
        // pausing with SOFT_RIGHT stops players[1] in turn.
        assertEquals(Player.STARTED, players[0].getState());
        game.pressAll(GameHost.RIGHT, GameHost.RIGHT, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE, GameHost.FIRE);
        game.raceUntilGreen();
        assertEquals(Player.PREFETCHED, players[0].getState());
        assertEquals(Player.STARTED, players[1].getState());
        game.press(GameHost.SOFT_RIGHT);
        assertEquals(Player.PREFETCHED, players[1].getState());
    }
}
