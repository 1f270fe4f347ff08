package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ResourcesTest {
    @Test
    public void startupAndEveryTracksAndCarsRaceResourcesLoadWithoutARestart() throws Exception {
        GameHost game = GameHost.start();
        game.frame();
        game.press(GameHost.FIRE);
        int step = 0;
        while (game.state() == 0) {
            int next = game.getInt("loadStep");
            assertTrue("loading restarted at step " + step, next >= step);
            step = next;
            game.frame();
        }
        assertEquals(1, game.state());
        for (Object image : (Object[]) game.get("uiImages")) {
            assertNotNull(image);
        }
        for (String name : new String[] {"speedoImage", "smokeImage", "topSpeedImage", "brakeLightImage", "panelImage"}) {
            assertNotNull(name, game.get(name));
        }
        for (Object image : (Object[]) game.get("curveSignImages")) {
            assertNotNull(image);
        }
        int tracks = ((int[]) game.get("RacingCanvas.lapLength")).length;
        Object binData = game.get("binData");
        for (int track = 0; track < tracks; track++) {
            game.set("selectedTrack", track);
            game.set("track.trackData", game.call("readIntArray", binData,
                    ((int[]) game.get("trackDataOffsets"))[track]));
            game.set("track.sharedTrackData", game.call("readIntArray", binData, 6360));
            game.set("track.mapPoints", ((int[][]) game.get("trackPoints"))[track]);
            for (int raceStep = 3; raceStep <= 8; raceStep++) {
                game.call("loadRaceStep", raceStep);
            }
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
