/*
 * Drives a career with GameHost key presses: two races in the first event, checking each state
 * reached, the rewards stored per race and the move to the next tier, then a forced last race of
 * the fifth tier that ends the career, and finally a new career begun from state 51.
 */
package ObdaRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CareerTest {
    @Test
    public void rewardsMoveTheCareerThroughEventsAndTiers() throws Exception {
        GameHost game = GameHost.toMainMenu();
        game.press(GameHost.FIRE);
        // A state check follows each press, so a wrong transition fails at the key that caused it.
        assertEquals(81, game.state());
        game.press(GameHost.SOFT_LEFT);
        assertEquals(80, game.state());
        game.press(GameHost.FIRE);
        assertEquals(82, game.state());
        game.press(GameHost.FIRE);
        assertEquals(83, game.state());
        assertEquals(1, game.getInt("selectedTrack"));
        game.press(GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(1);
        game.press(GameHost.SOFT_LEFT);
        // This array is checked again after the second race, so that race's reward must land in
        // this same array.
        int[][] rewards = (int[][]) game.get("RacingCanvas.eventRewards");
        assertEquals(30000, rewards[0][0]);
        assertEquals(82, game.state());
        assertTrue((Boolean) game.get("RacingCanvas.careerInProgress"));

        // The second race's 22000 brings the event to 52000 of its 38000: tier 1 is done.
        game.pressAll(GameHost.DOWN, GameHost.FIRE, GameHost.SOFT_LEFT);
        assertEquals(2, game.getInt("selectedTrack"));
        game.raceUntilGreen();
        game.finishRace(2);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(22000, rewards[0][1]);
        assertEquals(1, game.getInt("RacingCanvas.currentTierIndex"));
        assertEquals(86, game.state());

        // The last race of the fifth tier's only event ends the career.
        game.set("RacingCanvas.currentTierIndex", 4);
        game.set("RacingCanvas.currentEvent", 6);
        rewards[6] = new int[] {30000, 30000, 30000, -1};
        game.call("switchToState", 82);
        // Three DOWN presses reach the fourth race, the only one of event 6 still at -1.
        game.pressAll(GameHost.DOWN, GameHost.DOWN, GameHost.DOWN, GameHost.FIRE, GameHost.SOFT_LEFT);
        game.raceUntilGreen();
        game.finishRace(1);
        game.press(GameHost.SOFT_LEFT);
        assertEquals(87, game.state());

        game.call("switchToState", 51);
        game.press(GameHost.FIRE);
        assertEquals(97, game.state());

        // A new career clears the rewards and leaves the championship at its round.
        game.set("RacingCanvas.roundIndex", 3);
        game.pressAll(GameHost.DOWN, GameHost.FIRE, GameHost.DOWN, GameHost.FIRE);
        assertEquals(81, game.state());
        // Read again rather than through rewards, so the check holds whether the new career
        // refills the array or replaces it.
        assertEquals(-1, ((int[][]) game.get("RacingCanvas.eventRewards"))[0][0]);
        assertEquals(3, game.getInt("RacingCanvas.roundIndex"));
    }
}
