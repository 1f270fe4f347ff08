/*
 * Enters the key sequence from CODE on the main menu and checks that it opens every track and
 * championship, yet saving afterwards leaves the progress store empty. A wrong key inside the
 * sequence, or a four-second gap, sets secretProgress back to 0.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SecretCodeTest {
    private static final int[] CODE = {'7', '8', '6', '1'};

    @Test
    public void theSequenceUnlocksEverythingForThisRunOnly() throws Exception {
        GameHost game = GameHost.toMainMenu();
        // The stray '2' breaks the sequence, so these five keys open nothing.
        game.pressAll('7', '2', '8', '6', '1');
        assertFalse((Boolean) game.get("RacingCanvas.secretUnlocked"));
        game.press('7');
        // Moving secretTime four seconds into the past makes the next frame treat the started
        // entry as timed out.
        game.set("RacingCanvas.secretTime", System.currentTimeMillis() - 4000);
        game.frame();
        assertEquals(0, game.getInt("RacingCanvas.secretProgress"));
        game.pressAll(CODE);
        assertTrue((Boolean) game.get("RacingCanvas.secretUnlocked"));
        for (boolean locked : (boolean[]) game.get("RacingCanvas.trackLocked")) {
            assertFalse(locked);
        }
        for (boolean locked : (boolean[]) game.get("RacingCanvas.championshipLocked")) {
            assertFalse(locked);
        }
        game.call("saveProgress");
        RecordStore progress = RecordStore.openRecordStore("toca3g", true);
        // With the unlock active, saveProgress writes no record, so the unlock lasts for this run
        // only.
        assertEquals(0, progress.getNumRecords());
        progress.closeRecordStore();
    }
}
