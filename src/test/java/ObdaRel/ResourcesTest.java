/*
 * Checks that every image the game loads is present. The menu images are read at startup. The race
 * images of each track and each car are loaded by calling loadRaceStep directly, with no race run.
 * Steps 2 to 8 load a track's backdrops and its road, edge and roadside images, and steps 9 and 10
 * load the player's car and the opponents.
 */
package ObdaRel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void everyTracksAndCarsRaceResourcesLoad() throws Exception {
        GameHost game = GameHost.toMainMenu();
        for (Object image : (Object[]) game.get("uiImages")) {
            assertNotNull(image);
        }
        for (String name : new String[] {"speedoImage", "smokeImage", "topSpeedImage", "brakeLightImage", "panelImage"}) {
            assertNotNull(name, game.get(name));
        }
        for (Object image : (Object[]) game.get("curveSignImages")) {
            assertNotNull(image);
        }
        // The track count is the length of lapLength, which has one entry per track.
        int tracks = ((int[]) game.get("RacingCanvas.lapLength")).length;
        for (int track = 0; track < tracks; track++) {
            game.set("selectedTrack", track);
            for (int raceStep = 2; raceStep <= 8; raceStep++) {
                game.call("loadRaceStep", raceStep);
            }
            // A set loadInterrupted fails with the track number, so the track whose load broke can
            // be seen.
            assertFalse("track " + track, (Boolean) game.get("loadInterrupted"));
            assertNotNull(game.get("nearBackdrop"));
            assertNotNull(game.get("farBackdrop"));
            assertAllLoaded((Image[]) game.get("track.roadImages"));
            assertAllLoaded((Image[]) game.get("track.edgeImages"));
            assertAllLoaded((Image[]) game.get("track.roadsideImages"));
        }
        for (int car = 0; car < 6; car++) {
            game.set("selectedCar", car);
            game.call("loadRaceStep", 9);
            game.call("loadRaceStep", 10);
            assertFalse("car " + car, (Boolean) game.get("loadInterrupted"));
            assertAllLoaded((Image[]) game.get("playerCarImages"));
            // Opponent images come in groups of nine, and the car picks how many are checked: 9
            // for car 0, 18 for cars 1 and 2, 27 for cars 3 to 5.
            int group = car == 0 ? 1 : car < 3 ? 2 : 3;
            for (int image = 0; image < group * 9; image++) {
                assertNotNull(((Image[]) game.get("opponentImages"))[image]);
            }
        }
    }

    private static void assertAllLoaded(Image[] images) {
        for (Image image : images) {
            assertNotNull(image);
        }
    }
}
