/*
 * Checks through GameHost that showing the canvas after a hide restarts a living frame thread
 * whose frame count rises, and that hiding it clears threadOwner and lets that thread end.
 */
package ObdaRel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BaseCanvasTest {
    @Test
    public void theFrameLoopStopsOnHideAndRunsAgainOnShow() throws Exception {
        GameHost game = GameHost.start();
        game.hide();
        game.show();
        Thread loop = (Thread) game.get("threadOwner");
        assertTrue(loop.isAlive());
        int frames = game.getInt("RacingCanvas.frameCount");
        Thread.sleep(300);
        assertTrue(game.getInt("RacingCanvas.frameCount") > frames);
        game.hide();
        // The loop runs only while it is threadOwner, so clearing it makes the old thread stop
        // within the one-second join.
        assertNull(game.get("threadOwner"));
        loop.join(1000);
        assertFalse(loop.isAlive());
    }
}
