package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseCanvasTest {
    @Test
    public void everyKeySetsAndClearsItsBitAndTheLoopFollowsShowAndHide() throws Exception {
        GameHost game = GameHost.start();
        int[] codes = {GameHost.UP, GameHost.DOWN, GameHost.LEFT, GameHost.RIGHT, GameHost.FIRE, GameHost.SOFT_LEFT,
                GameHost.SOFT_RIGHT};
        int[] bits = {1, 2, 4, 8, 0x10, 0x100, 0x200};
        for (int key = 0; key < codes.length; key++) {
            game.hold(codes[key]);
            assertEquals(bits[key], game.getInt("keyState"));
            assertEquals(codes[key], game.getInt("lastKeyCode"));
            game.release(codes[key]);
            assertEquals(0, game.getInt("keyState"));
        }
        game.hide();
        game.show();
        Thread loop = (Thread) game.get("threadOwner");
        assertTrue(loop.isAlive());
        int frames = game.getInt("RacingCanvas.frameCount");
        Thread.sleep(300);
        assertTrue(game.getInt("RacingCanvas.frameCount") > frames);
        game.hide();
        assertNull(game.get("threadOwner"));
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
