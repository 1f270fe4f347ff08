/*
 * Runs the whole game on one canvas. A frame loop repaints at most once every 40 ms, and once
 * ready each paint dispatches on the integer state to a loading screen, the splash sequence, a
 * race frame or a data-driven menu. Assets come from packed resource files made of length-prefixed
 * chunks and are decoded one step per frame, so the progress bar can redraw and an interruption
 * can restart the sequence. A race frame draws the sky and parallax backdrops and lets TrackState
 * advance and draw the road. It then moves cars and roadside objects through static arrays indexed
 * by slot, draws them far to near, and applies the player's input and the HUD. Menus are rows of
 * menuDefs looked up by state id, whose negative actions run commands in menuAction; settings and
 * career and championship progress live in two record stores.
 */
package ObdaRel;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import Coral.BaseCanvas;

public final class RacingCanvas extends BaseCanvas {
    /**
     * Cars grouped by class. Loading a race finds the group that holds selectedCar and builds
     * opponent sprites for every car in that group. For car 4 the group is {3, 4, 5}, so models 3,
     * 4 and 5 fill opponentImages 0-8, 9-17 and 18-26.
     */
    public static final int[][] carGroups = {{0}, {1, 2}, {3, 4, 5}};
    /**
     * Track ids for each championship in round order; roundIndex picks the current entry. The
     * middle championship has 13 rounds and the others 9, which is why the round title in
     * drawScreen passes 13 or 9 as the total.
     */
    public static final int[][] championshipTracks = {{0, 1, 2, 3, 4, 5, 6, 7, 8},
            {9, 10, 5, 3, 11, 12, 13, 14, 4, 15, 16, 17, 18}, {0, 19, 20, 21, 22, 23, 24, 25, 26}};
    /**
     * Byte offsets of the player car frames inside carSpriteData, eight per car, read as
     * carSpriteOffsets[frame + car * 8]; the 48 entries cover the six cars of topSpeed.
     */
    static final int[] carSpriteOffsets = {4, 1579, 2896, 4406, 6000, 7364, 8847, 10224, 11744, 13362, 14743, 16378,
            17995, 19450, 21018, 22442, 24113, 26044, 27703, 29711, 31658, 33428, 35361, 37096, 39065, 40934, 42535,
            44569, 46543, 48260, 50185, 51905, 53816, 55645, 57232, 59108, 61002, 62673, 64565, 66206, 68179, 69923,
            71480, 73217, 74979, 76553, 78326, 79935};
    /**
     * Player sprite by speed band and steering: row 0 for speeds below 128, row 1 otherwise,
     * column (steer + 16) >> 1 in 0..16. With steer 0 the column is 8, giving frame 0 when slow
     * and frame 1 when fast; full lock at steer -16 gives column 0, frame 2 or 5.
     */
    private static final int[][] steerFrames = {{2, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3, 3, 3},
            {5, 5, 5, 5, 4, 4, 4, 4, 1, 1, 1, 1, 6, 6, 6, 6, 7, 7, 7, 7}};
    /**
     * Offsets of opponent sprites in carSpriteData, nine scaled sizes per car model read as 9 *
     * model + size, size 0 being the largest. Some entries equal carSpriteOffsets values, so the
     * nearest size shares bytes with a player frame.
     */
    static final int[] opponentSpriteOffsets = {4, 1579, 81772, 82909, 83873, 84657, 85313, 85816, 86180, 11744, 13362,
            86449, 87713, 88762, 89624, 90296, 90828, 91237, 24113, 26044, 91507, 92951, 94121, 95083, 95875, 96486,
            96925, 39065, 40934, 97247, 98600, 99715, 100669, 101433, 102006, 102431, 53816, 55645, 102719, 104069,
            105191, 106139, 106887, 107476, 107896, 68179, 69923, 108196, 109550, 110667, 111570, 112326, 112912,
            113316};
    /**
     * Offset of each car's palette chunk within paletteData; the player frames and the opponent
     * sizes of a model are both built with the palette of that model.
     */
    static final int[] paletteOffsets = {4, 1056, 2108, 3160, 4212, 5264};
    /**
     * Left edge of each player frame before the steering shift, indexed by sprite + selectedCar *
     * 8 like carSpriteOffsets.
     */
    public static final int[] carSpriteX = {80, 83, 83, 83, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82,
            82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85, 85, 85, 80, 82, 82, 82, 85, 85,
            85, 85};
    /**
     * Championship being played, 0 to 2; it selects the row of championshipTracks and the entry of
     * championshipLocked and championshipWon.
     */
    public static int championship;
    /**
     * Round within the current championship; the results screen advances it after each race and
     * sets it back to 0 after the last round.
     */
    public static int roundIndex;
    /**
     * Only the first championship is open at first; command -22 opens the next one after a
     * top-three overall finish, and the key sequence in handleMenuInput opens all of them.
     */
    public static boolean[] championshipLocked = {false, true, true};
    /**
     * Set for a championship once the player ends it in the top three of the standings; saved and
     * restored with progress.
     */
    public static boolean[] championshipWon = {false, false, false};
    /**
     * True while a championship has rounds left; command -18 then resumes it through state 96
     * instead of starting fresh at state 94.
     */
    public static boolean championshipInProgress = false;
    /**
     * Championship points for places 1 to 8; scoring in updateCars, the results screen and the
     * round screen all read it by place minus one.
     */
    public static final int[] pointsTable = {30, 20, 15, 10, 6, 4, 2, 1};
    /**
     * Lock flag for each of the 27 tracks. A lock only blocks picking a track in single race mode
     * (gameMode 2); a top-three finish in a career or championship race unlocks the track raced.
     */
    public static boolean[] trackLocked = {false, false, true, true, true, true, true, true, true, false, false, true,
            true, true, true, true, true, true, true, false, true, true, true, true, true, true, true};
    /**
     * Index into tierEvents of the career tier being played; reaching 5 means all tiers are done
     * and leads to state 87.
     */
    public static int currentTierIndex;
    /**
     * Index into eventData and eventRewards of the career event currently chosen.
     */
    public static int currentEvent;
    /**
     * Best reward reached in each race of each event, built by initPlayerTables and saved with
     * progress; eventScore leaves out the -1 entries.
     */
    public static int[][] eventRewards;
    /**
     * Whether a career has been started; the career entry then goes to state 97 (continue or
     * reset) instead of the intro at state 81.
     */
    public static boolean careerInProgress = false;
    /**
     * Career reward for finishing places 1 to 6; places 7 and 8 record 0 for that race.
     */
    public static final int[] positionRewards = {30000, 22000, 20000, 18000, 15000, 10000};
    /**
     * Each tier lists event indices into eventData and eventRewards.
     */
    public static final int[][] tierEvents = {{0}, {1, 2}, {3}, {4, 5}, {6}};
    /**
     * One row per career event: target total, number of races, title string id, then one (track,
     * car, laps) triple per race. The first row needs 38000 from 2 races: track 1 with car 0 for 2
     * laps and track 2 with car 1 for 2 laps. The race counts add up to 21 reward slots.
     */
    public static final int[][] eventData = {{38000, 2, 115, 1, 0, 2, 2, 1, 2},
            {62000, 3, 115, 9, 1, 2, 4, 1, 2, 5, 1, 3}, {70000, 3, 115, 6, 0, 2, 7, 0, 2, 8, 0, 1},
            {74000, 3, 115, 24, 5, 2, 0, 4, 1, 23, 5, 2}, {82000, 3, 115, 3, 2, 2, 13, 1, 2, 18, 2, 2},
            {82000, 3, 115, 20, 4, 2, 21, 4, 1, 22, 4, 2}, {110000, 4, 115, 1, 5, 3, 11, 3, 3, 16, 0, 3, 26, 0, 3}};
    // Menu definitions; the first column is the state id the entry belongs to.
    private static final int[][] menuDefs = {{51, 28, 6, 0, 5, -29, 20, 6, 0, 29, -15, 30, -18, 33, -14, 31, -27, 172,
            -28, 12, -21}, {81, 29, 7, 80, 0, 0, 22, 0, 0}, {80, 29, 6, -16, 4, 51, 22, 2, 0, 0, -16, 0, -16},
            {82, 29, 6, -17, 4, 80, 23, 10, 0, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17, 0, -17,
            0, -17}, {83, 29, 44, 4, 4, 82, 24, 0, 0}, {86, 29, 0, 0, 7, 80, 25, 0, 0}, {87, 29, 0, 0, 7, 51, 25, 0, 0},
            {97, 29, 6, 0, 4, 51, 0, 2, 0, 7, -26, 36, 99}, {99, 29, 6, 0, 4, 97, 35, 2, 0, 2, 97, 1, -25},
            {94, 30, 7, 59, 0, 0, 32, 0, 0}, {88, 30, 112, 89, 4, -30, 27, 0, 0}, {95, 30, 7, -22, 0, 0, 34, 0, 0},
            {89, 30, 44, 4, 4, 88, 28, 0, 0}, {92, 30, 7, 59, 0, 0, 30, 0, 0},
            {96, 30, 6, 0, 4, 51, 0, 2, 0, 7, 59, 37, 98}, {98, 30, 6, 0, 4, 96, 35, 2, 0, 2, 96, 1, -23},
            {65, 15, 6, 0, 0, 0, 0, 2, 0, 2, 51, 1, -8}, {66, 15, 6, 0, 0, 0, 0, 2, 0, 2, -9, 1, -10},
            {54, 45, 44, -2, 4, -30, 2, 9, 0, 0, -2, 1, -2, 2, -2, 3, -2, 4, -2, 5, -2, 6, -2, 7, -2, 8, -2},
            {55, 45, 44, -2, 4, -30, 2, 13, 0, 9, -2, 10, -2, 5, -2, 3, -2, 11, -2, 12, -2, 13, -2, 14, -2, 4, -2, 15,
            -2, 16, -2, 17, -2, 18, -2},
            {56, 45, 44, -2, 4, -30, 2, 9, 0, 0, -2, 19, -2, 20, -2, 21, -2, 22, -2, 23, -2, 24, -2, 25, -2, 26, -2},
            {52, 31, 6, 0, 4, 51, 0, 4, 0, 41, -7, 40, -19, 177, -24, 131, 64}, {64, 131, 0, 0, 4, 52, 18, 0, 0},
            {84, 12, 0, 0, 4, 51, 26, 0, 0},
            {90, 172, 6, -20, 4, 51, 0, 7, 0, 173, -20, 174, -20, 175, -20, 177, -20, 29, -20, 30, -20, 33, -20},
            {91, 172, 0, 0, 4, 90, 29, 0, 0}, {63, 41, 6, 0, 4, 52, 0, 2, 0, 108, -7, 109, -7},
            {59, 0, 6, -13, 4, 51, 20, 3, 1, 57, -13, 58, -13, 59, -13}, {60, 0, 6, -4, 4, 59, 20, 1, 0, 0, -4},
            {61, 0, 6, -4, 4, 59, 20, 2, 0, 1, -4, 2, -4}, {62, 0, 6, -4, 4, 59, 20, 3, 0, 3, -4, 4, -4, 5, -4},
            {6, 10, 6, 0, 0, 0, 0, 2, 0, 11, -6, 14, 66}, {9, 10, 6, 0, 0, 0, 0, 1, 0, 11, -6},
            {8, 10, 6, 0, 0, 0, 0, 3, 0, 11, -6, 13, 7, 14, 66}, {7, 13, 6, 0, 0, 0, 0, 2, 0, 2, 8, 1, -11}};
    /**
     * Row of menuDefs in use. A row holds the state id, title string, left soft-key label (0 for
     * none), left soft-key action (0 to use the selected item's action), right soft-key label,
     * right soft-key action (0 to go back with restoreMenuState), a drawScreen id (0 for none),
     * the item count, one more value, then from index 9 a (string id or value, action) pair for
     * each item.
     */
    private static byte menuIndex;
    /**
     * Selected item of the current row; handleMenuInput keeps it between 0 and the row's item
     * count minus one.
     */
    private static byte menuSelection;
    private static int marginX;
    private static int marginY;
    /**
     * One saved level of menu position, written by saveMenuState when menuAction opens a state and
     * read back by restoreMenuState when the right soft key has no action of its own.
     */
    private static byte savedMenuIndex;
    private static byte savedMenuSelection;
    private static int savedState;
    /**
     * State the -9 command returns to (the pause menu, 8) and state the -10 command quits to;
     * openPauseMenu sets both.
     */
    private static int pauseReturnState;
    private static int quitTargetState;
    /**
     * Vertical offset of the credits; the credits screen moves it up 2 pixels per frame and
     * restarts it at the screen bottom after it passes -300.
     */
    private static int creditsScroll;
    /**
     * Offset of scrolling text, zero or negative, moved 4 pixels per frame while up or down is
     * held; switchToState sets it back to 0.
     */
    private static int textScroll;
    private static String currentText;
    /**
     * State to return to after a pause, or -1 when nothing is paused. The race and main menu
     * states set it to -1 on every frame, while the pause states 6 to 9 and 66 leave it, so
     * resumeRace still finds the race state.
     */
    private volatile int pausedScreen;
    /**
     * Road geometry and track data, advanced and drawn through TrackState's own methods and static
     * tables.
     */
    private final TrackState track = new TrackState();
    public final Random random = new Random();
    private static GameMidlet midlet;
    private static Thread gameThread;
    public static boolean paused;
    public static int frameCount;
    /**
     * 32768-byte work area used for the raw string file in loadStrings and for assembling images
     * in buildPalettedImage; neither keeps data in it between calls.
     */
    public static final byte[] scratchBuffer = new byte[32768];
    /**
     * Holds the 4-byte little-endian length that starts every chunk in the packed data.
     */
    private static final byte[] lengthBytes = new byte[4];
    /**
     * Raw bytes of the packed resource files, kept from loading until releaseResources or the
     * first startup step drops them; images and tables are decoded from them by offset.
     */
    private static byte[] carSpriteData;
    private static byte[] uiData;
    private static byte[] binData;
    private static byte[] paletteData;
    private static byte[] roadData;
    private static byte[] backData;
    public static byte[] edgeData;
    /**
     * When set, the backdrop position wraps modulo the screen width and a third copy is drawn to
     * cover the gap.
     */
    private static boolean wrapNearBackdrop;
    private static boolean wrapFarBackdrop;
    private static Image nearBackdrop;
    private static Image farBackdrop;
    private static Image logoImage;
    /**
     * Mini map dot colour per car: white for the player, one grey for all opponents.
     */
    private static final int[] mapDotColors = {16777215, 12632256, 12632256, 12632256, 12632256, 12632256, 12632256,
            12632256};
    /**
     * Body length of the chunk copied by the latest copyChunk call; buildPalettedImage reads it
     * right after each copy.
     */
    public static int chunkLength;
    /**
     * Eight player frames built for selectedCar; steerFrames picks one per frame.
     */
    static Image[] playerCarImages = new Image[8];
    private static Image[] curveSignImages = new Image[6];
    private static Image speedoImage;
    private static final Image[] splashImages = new Image[3];
    /**
     * Per-slot arrays shared by updateCars and drawObjects: slot 0 is the player, 1 to 7 the
     * opponents, 8 to 29 roadside objects placed by setupRace or spawnObstacle. An objectType of
     * -1 marks a free slot.
     */
    private static final int[] previousX = new int[30];
    /**
     * Crossings of the lap banner; only the player's entry is counted. Lap times are recorded from
     * the second crossing on, and the race ends at maxLaps + 1 crossings.
     */
    private static final int[] lapCount = new int[30];
    /**
     * Copy of distance used only to sort drawOrder; the player's key is raised so it sorts nearer
     * than an object level with it.
     */
    private static final int[] sortKeys = new int[30];
    /**
     * Sideways position on the road for opponents and roadside objects; negative values lie left
     * of the centre line.
     */
    private static final int[] laneOffset = new int[30];
    /**
     * Kind of object in each slot: 0 player, 1 opponent, 2 and 4 banners across the road (2 also
     * counts laps), 7, 8, 12, 35 and 36 wall strips, 38 and 39 barrier blocks, -1 free.
     */
    public static final int[] objectType = new int[30];
    /**
     * Horizontal position; for the player it is the sideways road position, kept within -610 to
     * 610, which the camera follows.
     */
    public static final int[] screenX = new int[30];
    /**
     * Slot numbers sorted from farthest to nearest, rebuilt by updateCars every race frame.
     */
    public static final int[] drawOrder = new int[30];
    /**
     * Distance added per frame for each slot; the speedometer shows half of it.
     */
    public static final int[] speed = new int[30];
    /**
     * Distance along the track, in units 16 times finer than relativeZ.
     */
    public static final int[] distance = new int[30];
    /**
     * Depth of each object ahead of the camera: (distance - distance[0]) >> 4 for most objects and
     * 20 to 35 for the player; drawObjects only draws depths 20 to 299.
     */
    public static final int[] relativeZ = new int[30];
    /**
     * Laps in the race; single races and championship rounds use 2, career races take the value
     * from eventData.
     */
    public static byte maxLaps;
    /**
     * Index skipped when naming opponents on the results screen.
     */
    public static byte playerSlot;
    /**
     * Track being raced or previewed, 0 to 26; it indexes the per-track tables.
     */
    public static int selectedTrack;
    /**
     * Class chosen on the class screen, 0 to 2; it picks the car list (states 60 to 62) and the
     * track list (states 54 to 56).
     */
    public static byte raceClass;
    /**
     * Track and car whose images are loaded, or -1; loadRaceStep skips the track assets when the
     * track is unchanged.
     */
    private static int loadedTrack;
    private static int loadedCar;
    /**
     * Finish time shown for each place on the results screen, filled by initFinishTimes; the index
     * is a place, not a car.
     */
    public static final int[] finishTimes = new int[8];
    /**
     * Characters of the player's name, taken from string 19 when the strings load.
     */
    public static char[] playerNameChars = new char[12];
    public static int selectedCar;
    /**
     * Clock values in gameTime milliseconds: race and lap start, the frozen race total and last
     * lap, and the best lap, 0 meaning none yet.
     */
    private static long raceStartTime;
    private static long raceTime;
    private static long lapStartTime;
    private static long lastLapTime;
    private static long bestLapTime;
    /**
     * Player's place, 1 to 8; set to 8 before each race so the player starts at the back of the
     * grid.
     */
    private static int playerPosition;
    /**
     * Speedometer needle angle in degrees, used as an index into TrackState.sinTable.
     */
    private static int needleAngle;
    /**
     * 0 career, 1 championship, 2 single race, -1 for menus outside any mode; it decides where the
     * results and pause screens lead.
     */
    public static int gameMode;
    /**
     * Set for championship results so the results screen shows points instead of times.
     */
    private static int showPoints;
    /**
     * Championship points per car, slot 0 being the player; rankOrder lists the cars by these
     * points, highest first.
     */
    public static int[] points = {0, 0, 0, 0, 0, 0, 0, 0};
    public static int[] rankOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Starting grid in place order: two cars per row, rows 40 units apart, alternating left and
     * right lanes. Opponent distances are scaled by 16, so grid place 1 starts at 1280.
     */
    private static final int[] gridDistance = {80, 80, 40, 40, 0, 0, -40, -40};
    private static final int[] gridLane = {-190, 170, -190, 170, -190, 170, -190, 170};
    /**
     * Holds off painting until initGame has run; exitRequested makes run leave the loop and exit
     * the midlet, and loadInterrupted makes a loading screen start again from step 0.
     */
    private static boolean ready = false;
    private static boolean exitRequested = false;
    private static boolean loadInterrupted = false;
    private static final String[] selectLabels;
    private static final String[] exitLabels;
    /**
     * Current loading step: 0 to 29 on the startup screen, 0 to 12 on the race loading screen.
     */
    private static int loadStep;
    /**
     * Drawn steering, moved one unit per frame toward steer so the sprite turns smoothly.
     */
    private static int steerDisplay;
    /**
     * Steering amount, limited to speed / 4 and never beyond -16 to 16 after input.
     */
    private static int steer;
    /**
     * Vertical shake of the car when off the road or spinning; bounceAccum grows with speed to
     * time it.
     */
    private static int bounce;
    private static int bounceAccum;
    /**
     * Mini map segment and progress per car; each 1500 units of accumulated speed moves a car one
     * segment.
     */
    public static final int[] carRoadIndex;
    public static final int[] lapProgress;
    /**
     * Colours of the 23 sky bands, built per race by buildSkyGradient.
     */
    public static final int[] skyGradient;
    /**
     * Frames to wait after the start before the shown position follows the computed one.
     */
    private static int positionDelay;
    /**
     * 0 when not spinning; otherwise counts frames up to 30 while the car is slowed.
     */
    private static int spinTimer;
    /**
     * Damage from 0 to 42; above 30 the car smokes, at 20 and 36 the brake lights go out one by
     * one, and at 42 the race ends.
     */
    private static int damage;
    /**
     * 0 while the race runs; once set the player decelerates and the HUD waits for speed 0 before
     * showing results.
     */
    private static long raceEndTime;
    private static long frameStart;
    private static long frameEnd;
    /**
     * gameTime is the wall clock minus timeOffset; resumeRace adds each pause's length to
     * timeOffset so race times skip the paused period.
     */
    private static long gameTime;
    private static long timeOffset;
    private static long pauseStart;
    /**
     * Time the current splash image ends and which of the three images is shown, counting 3 down
     * to 1.
     */
    private static long splashDeadline;
    /**
     * A new best lap stays on the HUD until this time, 4 seconds after it was set.
     */
    private static long bestLapDeadline;
    private static int splashIndex;
    /**
     * Scratch corners for the wall quadrilaterals drawn by drawObjects.
     */
    private static final int[] polygonX;
    private static final int[] polygonY;
    /**
     * Position and size of the strip under the last type 2 banner drawn: x, y, width, height.
     */
    public static final int[] bannerStrip;
    /**
     * Frames of start countdown, 50 per race; the player cannot brake or accelerate until it
     * reaches 0.
     */
    private static byte countdownTimer;
    /**
     * Stored settings bytes; languageId also indexes selectLabels and exitLabels, which hold one
     * entry each.
     */
    public static byte languageId;
    public static byte sfxOn;
    public static byte musicOn;
    /**
     * Engine mode: 1 keeps accelerating every frame with no key held, 2 coasts down to a stop, 3
     * is braking, 0 idle.
     */
    public static byte engineState;
    /**
     * 1: pressing up switches the engine to accelerating, which then continues by itself; 0: the
     * car only accelerates while up is held.
     */
    public static byte autoAccelerate;
    /**
     * 1 adds the shading and outlines of barrier blocks; set to 1 by initGame and not stored.
     */
    public static byte detailLevel;
    /**
     * Bitmap text renderers: index 0 built with size 10 for body text, index 1 with size 15 for
     * titles.
     */
    TextRenderer[] fonts;
    /**
     * Six values per track, read as the red, green and blue of the top and bottom of the sky.
     */
    static int[] skyColors;
    /**
     * Per-track offsets of the backdrop images in backData; the far one scrolls at a quarter and
     * the near one at half the road scroll.
     */
    static final int[] farBackdropOffsets;
    static final int[] nearBackdropOffsets;
    /**
     * Five entries per track: road image chunks at base and base + 1 and their palette chunk at
     * base + 2, where base is track * 5.
     */
    static final int[] roadTextureOffsets;
    /**
     * Palette chunks in paletteData: entries 0 to 5 for the road edge images, 6 to 15 for the
     * roadside images.
     */
    static final int[] edgePaletteOffsets;
    /**
     * Track colours; the checker blocks of type 2 banners use trackColors[track + 27].
     */
    public static final int[] trackColors;
    /**
     * Eight colours per track for barrier blocks: the first four for type 38, the next four for
     * type 39.
     */
    public static final int[] barrierColors;
    /**
     * Per-car top speed and acceleration bonus; the bonus lowers the divisor of the acceleration
     * formula, so a larger bonus accelerates faster.
     */
    public static final int[] topSpeed;
    public static final int[] accelerationBonus;
    /**
     * Lap length per track in distance units; updateCars uses it to wrap opponent depth across
     * laps.
     */
    public static final int[] lapLength;
    /**
     * Type 4 banner colours chosen through slot & 3, so banners in different slots can differ.
     */
    public static final int[] colorIndex;
    public static final int[] lightColors;
    public static final int[] darkColors;
    /**
     * Per-car change of steer per frame while a steering key is held.
     */
    public static final int[] steeringStep;
    /**
     * Outline points of each track map as x, y pairs; trackBounds holds half the largest x and y
     * per track.
     */
    public static int[][] trackPoints;
    public static int[] trackBounds;
    /**
     * Race slot within currentEvent being raced, set when a career race is chosen.
     */
    public static int eventSlot;
    /**
     * Opponent sprites, nine sizes for each of up to three models from the selected car's group.
     */
    public static Image[] opponentImages;
    public static Image smokeImage;
    public static Image topSpeedImage;
    public static Image brakeLightImage;
    public static Image panelImage;
    static int helpTopic;
    private static int helpTitle;
    /**
     * Key codes that must arrive in order on the main menu; secretProgress counts matches and
     * secretTime records the latest match.
     */
    public static int[] secretCode;
    public static int secretProgress;
    public static long secretTime;
    public static boolean secretUnlocked;
    /**
     * String id shown as the credits and about title.
     */
    public static int creditsTitle;
    /**
     * Brake light placement, six values per car: y, left x and right x for the slow band, then the
     * same for the fast band.
     */
    static final int[] brakeLightOffsets;
    /**
     * Smoke offsets, 16 per car: an x and y pair for each of the eight player sprites.
     */
    static final int[] smokeOffsets;
    /**
     * Set when the game was hidden during loading or splash, so the splash screen then waits for a
     * key.
     */
    private static boolean waitForKey;
    /**
     * Which loaded model each opponent slot draws, 0 to 2; slot 0 is never assigned.
     */
    private static int[] opponentLivery;
    /**
     * Extra downward shift of the car while cornering; it takes the steering column's distance
     * from centre and decays by one per frame on straights.
     */
    private static int tiltOffset;
    /**
     * braking lights the brake lights; brakeHold counts frames the brake is held and clears
     * braking once no key is pressed.
     */
    private static boolean braking;
    private static int brakeHold;
    /**
     * Offsets in binData of each track's data and map outline.
     */
    static final int[] trackDataOffsets;
    static final int[] trackMapOffsets;
    /**
     * Frames since the countdown ended; player input starts once it passes 1.
     */
    static int startDelay;
    /**
     * Sound player; sound effects, loops and music all go through it.
     */
    AudioPlayer audio;

    static {
        selectLabels = new String[]{"SELECT"};
        exitLabels = new String[]{"EXIT"};
        // Mini map counters exist for the eight cars only, while the slot arrays cover thirty
        // objects.
        carRoadIndex = new int[8];
        lapProgress = new int[8];
        skyGradient = new int[23];
        polygonX = new int[4];
        polygonY = new int[4];
        bannerStrip = new int[4];
        autoAccelerate = 1;
        farBackdropOffsets = new int[]{1730, 12371, 12371, 2781, 1730, 7689, 1730, 5765, 5765, 4, 7689, 2781, 7689,
                1730, 1730, 2781, 8543, 11389, 7689, 11389, 2781, 4577, 5765, 4, 7689, 11389, 7689};
        nearBackdropOffsets = new int[]{24204, 21059, 17904, 14011, 16825, 16825, 24204, 18998, 16825, 14011, 20377,
                16825, 20377, 16825, 17904, 24204, 15434, 18998, 20377, 18998, 21059, 17904, 18998, 20377, 16825,
                16825, 20377};
        roadTextureOffsets = new int[]{4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761,
                4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316,
                7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 7121, 7121, 7505, 4, 3147, 7185,
                7185, 7569, 4, 3147, 7249, 7249, 7633, 4, 3147, 7313, 7313, 7697, 4, 3147, 7377, 7377, 7761, 4, 3147,
                7441, 7441, 7825, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4,
                3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316,
                7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 6316, 6316, 7761, 4, 3147, 7121, 7121, 7505, 4, 3147, 7377,
                7377, 7761, 4, 3147, 7441, 7441, 7825};
        edgePaletteOffsets = new int[]{8561, 8561, 7889, 7889, 7889, 7889, 8001, 8001, 8113, 8113, 8225, 8225, 8337,
                8337, 8449, 8449};
        trackColors = new int[]{-5000960, -8355712, -4144960, -8355712, -4145152, -4144960, -4144960, -4145152,
                -4144960, -8355712, -8355712, -4144960, -8355712, -4144960, -16777024, -5000960, -8355712, -4144960,
                -8355712, -4145152, -4144960, -4144960, -4145152, -4144960, -8355712, -8355712, -4144960, -16772956,
                -16744448, -16727872, -4161536, -16777024, -16727872, -16777024, -16728064, -16728064, -8355712,
                -8355712, -4144960, -10461088, -4144960, -16777088, -16772956, -16744448, -16727872, -4161536,
                -16777024, -16727872, -16777024, -16728064, -16728064, -8355712, -8355712, -16777088, -16763612,
                -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088,
                -10461088, -10461088, -10461088, -10461088, -16777120, -16763612, -10461088, -10461088, -10461088,
                -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -10461088, -16777120};
        barrierColors = new int[]{4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 4194304,
                8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752, 8421504,
                12632256, 4210752, 1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376, 4194304,
                8388608, 12582912, 4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448, 4210752,
                8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
                16384, 32768, 49152, 16384, 4210688, 8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752,
                8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
                4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64, 4210752,
                8421504, 12632256, 4210752, 1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064, 2105376,
                4194304, 8388608, 12582912, 4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448,
                4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256,
                4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64, 128, 192, 64,
                4210752, 8421504, 12632256, 4210752, 1052688, 2105376, 3158064, 2105376, 1052688, 2105376, 3158064,
                2105376, 4194304, 8388608, 12582912, 4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896,
                49344, 16448, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752,
                8421504, 12632256, 4210752, 16384, 32768, 49152, 16384, 4210688, 8421376, 12632064, 4210688, 16384,
                32768, 49152, 16384, 4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304,
                4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256,
                4210752, 64, 128, 192, 64, 4210752, 8421504, 12632256, 4210752};
        topSpeed = new int[]{300, 370, 370, 400, 420, 410};
        accelerationBonus = new int[]{0, 10, 10, 20, 20, 20};
        lapLength = new int[]{722900, 760200, 758600, 884700, 595000, 515900, 720000, 488600, 700000, 680400, 560000,
                1038000, 651000, 836400, 655200, 686200, 724000, 557500, 739100, 660000, 922200, 761600, 806700,
                554100, 828700, 980000, 828900};
        colorIndex = new int[]{0, 1, 2, 3};
        lightColors = new int[]{16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
        darkColors = new int[]{0, 10535136, 0, 255, 10535136, 255};
        steeringStep = new int[]{6, 2, 2, 4, 4, 4};
        // Two entries per track, filled by computeBounds at startup step 23.
        trackBounds = new int[54];
        eventSlot = 0;
        // 27 entries: three models times nine sizes.
        opponentImages = new Image[27];
        secretCode = new int[]{55, 56, 54, 49};
        secretUnlocked = false;
        brakeLightOffsets = new int[]{24, -3, 45, 20, -3, 41, 20, 0, 45, 17, 0, 43, 24, -2, 52, 18, -2, 48, 21, 7, 50,
                16, 5, 44, 23, 6, 53, 20, 4, 48, 24, -1, 53, 20, -1, 49};
        smokeOffsets = new int[]{17, 16, 17, 14, 17, 16, 17, 16, 17, 14, 21, 14, 17, 14, 13, 14, 17, 9, 17, 7, 17, 9,
                20, 9, 17, 7, 20, 7, 17, 7, 19, 7, 19, 9, 17, 7, 19, 9, 21, 9, 17, 7, 20, 7, 17, 7, 20, 7, 23, 12, 20, 8,
                23, 12, 23, 12, 20, 9, 20, 9, 20, 9, 20, 9, 24, 12, 22, 9, 22, 12, 26, 12, 20, 8, 22, 8, 22, 8, 22, 8,
                24, 12, 22, 9, 22, 12, 26, 12, 20, 8, 22, 8, 22, 8, 22, 8};
        waitForKey = false;
        opponentLivery = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
        tiltOffset = 0;
        braking = false;
        brakeHold = 0;
        trackDataOffsets = new int[]{4, 240, 452, 776, 972, 1168, 1324, 1584, 1852, 2120, 2348, 2488, 2700, 2880, 3004,
                3264, 3556, 3816, 3980, 4240, 4452, 4856, 5100, 5336, 5492, 5776, 6116};
        trackMapOffsets = new int[]{6608, 6820, 7096, 7340, 7664, 7788, 7976, 8228, 8408, 8660, 8848, 9028, 9344,
                9516, 9712, 9900, 10136, 10324, 10512, 10796, 11024, 11324, 11536, 11788, 11920, 12148, 12496};
    }

    /**
     * Sound starts before initGame: the player is created and loop 1 started here, while ready
     * stays false so paint draws nothing until initGame sets it.
     */
    public RacingCanvas(GameMidlet owner) {
        midlet = owner;
        gameThread = null;
        createAudio();
        audio.playLooped(1);
        exitRequested = false;
        ready = false;
        paused = false;
        pausedScreen = -1;
    }

    /**
     * Called when the canvas is hidden. loadInterrupted makes any loading screen start over when
     * painting resumes.
     */
    protected final void onHide() {
        loadInterrupted = true;
        try {
            pauseAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // paused is true while the frame loop runs, since onShow sets it before startLoop. Loading
        // and splash states only set waitForKey, the race opens the pause menu, and any other
        // state is kept in pausedScreen before switching to pause state 9, whose single item
        // resumes it.
        if (paused) {
            switch (state) {
                case 0:
                case 1:
                case 3:
                case 10:
                    waitForKey = true;
                    break;
                case 2:
                    openPauseMenu();
                    break;
                default:
                    // Keeps the first saved state if the canvas is hidden again while already in
                    // state 9.
                    if (pausedScreen == -1) {
                        pausedScreen = state;
                        switchToState(9);
                    }
                    break;
            }
            paused = false;
            stopLoop();
        }
    }

    /**
     * Sets loadInterrupted again, so a loading screen restarts when the canvas returns, then
     * restarts the loop unless it is already running.
     */
    protected final void onShow() {
        loadInterrupted = true;
        if (!paused) {
            paused = true;
            startLoop();
        }
    }

    /**
     * The layout is built for a fixed 240 by 320 screen; several draws use these sizes as
     * literals.
     */
    public final int getScreenWidth() {
        return 240;
    }

    public final int getScreenHeight() {
        return 320;
    }

    /**
     * Sets defaults, then loads stored settings and progress over them; state 3 passes straight to
     * the music prompt, state 10, on the first paint.
     */
    public final void initGame() {
        screenWidth = getWidth();
        screenHeight = getDisplayHeight();
        setTextSize(18);
        state = 3;
        // Margins of 4 and 3 pixels, used by the soft-key labels and the mini map.
        setLayout((byte) 13, 4, 3, 0);
        track.init();
        maxLaps = 2;
        playerSlot = 0;
        selectedTrack = 0;
        loadedTrack = -1;
        loadedCar = -1;
        selectedCar = 0;
        steerDisplay = 0;
        steer = 0;
        bounce = 0;
        bounceAccum = 0;
        // resetSession clears scores and career tables before loading saved progress, so a missing
        // or short record leaves the cleared values in place.
        resetSession();
        languageId = 0;
        sfxOn = 1;
        musicOn = 1;
        detailLevel = 1;
        // Runs after the default settings are assigned, so values in the record replace them and a
        // missing record keeps them.
        loadSettings();
        logoImage = loadImage("logo");
        // The renderer array starts empty and is filled at startup steps 26 and 27.
        fonts = new TextRenderer[2];
        creditsTitle = 134;
        // Set last, since paint draws nothing until this flag is true.
        ready = true;
    }

    /**
     * Frame loop: it keeps going while threadOwner refers to this thread and leaves through
     * midlet.exit once exitRequested is set.
     */
    public final void run() {
        gameThread = Thread.currentThread();
        while (gameThread == threadOwner) {
            runFrame();
            if (exitRequested) {
                midlet.exit();
                break;
            }
        }
    }

    /**
     * Repaints and sleeps for the rest of a 40 ms frame, about 25 frames per second. When a frame
     * takes longer than 40 ms the sleep time is negative, Thread.sleep throws
     * IllegalArgumentException and the catch returns at once.
     */
    public final void runFrame() {
        frameStart = System.currentTimeMillis();
        repaint(0, 0, screenWidth, screenHeight);
        frameCount++;
        frameEnd = System.currentTimeMillis();
        int sleepTime = 40 - (int) (frameEnd - frameStart);
        try {
            Thread.sleep(sleepTime);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * All game logic runs inside paint through drawGameFrame, so state advances at the repaint
     * rate.
     */
    public final void paint(Graphics graphics) {
        if (ready) {
            drawGameFrame(graphics);
        }
    }

    /**
     * Stops sound, closes the audio player, stops the loop and drops every image and data array so
     * they can be collected.
     */
    public final void releaseResources() {
        try {
            pauseAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (audio != null) {
            audio.close();
            audio = null;
        }
        ready = false;
        stopLoop();
        clearImages(playerCarImages);
        clearImages(curveSignImages);
        clearImages(track.roadsideImages);
        clearImages(track.edgeImages);
        clearImages(uiImages);
        clearImages(track.roadImages);
        nearBackdrop = null;
        farBackdrop = null;
        clearImages(curveSignImages);
        speedoImage = null;
        paletteData = null;
        roadData = null;
        backData = null;
        carSpriteData = null;
        edgeData = null;
        track.mapPoints = null;
        track.curveTable = null;
        track.trackData = null;
        track.sharedTrackData = null;
        strings = null;
        releaseBase();
        collectGarbage();
    }

    /**
     * Sets every entry to null; the array itself stays for reuse.
     */
    private final void clearImages(Image[] images) {
        for (int index = 0; index < images.length; index++) {
            images[index] = null;
        }
    }

    /**
     * Starts a new championship: all eight point totals, the round and the race end time are
     * cleared, and track and car go back to 0.
     */
    private final void resetScore() {
        selectedTrack = 0;
        for (int car = 0; car < 8; car++) {
            points[car] = 0;
        }
        raceEndTime = 0L;
        selectedCar = 0;
        roundIndex = 0;
    }

    /**
     * Rebuilds eventRewards from eventData and returns to the first career tier, replacing any
     * earlier rewards.
     */
    private final void initPlayerTables() {
        eventRewards = new int[eventData.length][];
        for (int event = 0; event < eventData.length; event++) {
            int count;
            // -1 in every slot marks races not yet run; each event gets eventData[event][1] slots.
            int[] rewards = new int[count = eventData[event][1]];
            for (int slot = 0; slot < count; slot++) {
                rewards[slot] = -1;
            }
            eventRewards[event] = rewards;
        }
        currentTierIndex = 0;
    }

    /**
     * Clears scores and career tables, then loads saved progress over them.
     */
    private final void resetSession() {
        resetScore();
        initPlayerTables();
        playerPosition = 8;
        engineState = 0;
        loadProgress(false);
    }

    /**
     * Resets race timers, damage and the 50-frame countdown, then lays out the grid and roadside
     * objects in the slot arrays.
     */
    private final void setupRace() {
        playerPosition = 8;
        raceEndTime = 0L;
        spinTimer = 0;
        damage = 0;
        countdownTimer = 50;
        bestLapTime = 0L;
        raceTime = 0L;
        raceStartTime = 0L;
        showPoints = 0;
        positionDelay = 10;
        // track.reset runs before the slots are filled, because sceneryIndex is read from it
        // below.
        track.reset(this);
        // -1 marks the banner strip as not yet drawn this race.
        bannerStrip[0] = -1;
        // Mini map counters restart for all eight cars.
        for (int car = 0; car < 8; car++) {
            carRoadIndex[car] = 0;
            lapProgress[car] = 0;
        }
        screenX[0] = 0;
        // All thirty slots are freed and stopped before slot 0 becomes the player.
        for (int slot = 0; slot < 30; slot++) {
            distance[slot] = 0;
            speed[slot] = 0;
            objectType[slot] = -1;
            lapCount[slot] = 0;
        }
        objectType[0] = 0;
        // The player starts 1050 units before 0; screenX then becomes gridLane[7] + 70 = 240 for
        // position 8.
        distance[0] = -1050;
        screenX[0] = gridLane[playerPosition - 1] + 70;
        // Opponents take the grid places other than playerPosition in slot order. With the player
        // at 8, opponents 1 to 7 get places 1 to 7, and opponent 1 starts at 80 << 4 = 1280 on
        // lane -190.
        int grid = 1;
        for (int car = 1; car < 8; car++) {
            if (grid == playerPosition) {
                grid++;
            }
            distance[car] = gridDistance[grid - 1] << 4;
            laneOffset[car] = gridLane[grid - 1];
            objectType[car] = 1;
            grid++;
        }
        // Roadside objects come from (type, distance, lane) triples and fill slots from 8 upward.
        // Distance is scaled by 16 and shifted by the player's start, so a placement at 0 starts
        // 1050 units ahead of the player.
        int placed = 0;
        int scenery = track.sceneryIndex[0];
        for (int entry = 0; entry < TrackState.sceneryPlacements[scenery].length; entry += 3) {
            objectType[8 + placed] = TrackState.sceneryPlacements[scenery][entry];
            distance[8 + placed] = (TrackState.sceneryPlacements[scenery][entry + 1] << 4) - distance[0];
            laneOffset[8 + placed] = TrackState.sceneryPlacements[scenery][entry + 2];
            placed++;
        }
        // skyColors holds 6 values per track: top and bottom sky RGB.
        int colorBase = selectedTrack * 6;
        buildSkyGradient(skyColors[colorBase], skyColors[colorBase + 1], skyColors[colorBase + 2],
                skyColors[colorBase + 3], skyColors[colorBase + 4], skyColors[colorBase + 5]);
    }

    // Pushes the player back from a roadside barrier it has driven into.
    private final void pushFromBarrier(int nearY, int farY, int side, int limit, int push) {
        // Only the size of limit matters; side alone tells which wall was hit.
        if (limit < 0) {
            limit = -limit;
        }
        // Acts only when either end of the wall is more than 60 rows down the screen, that is
        // close to the car. With limit 190, a wall on the left (side below 0) pushes the player
        // right by push once screenX is below -180, and turns the steering to at least 4 away from
        // it.
        if (farY > 60 || nearY > 60) {
            if (screenX[0] < -(limit - 10) && side < 0) {
                screenX[0] += push;
                if (steer < 4) {
                    steer = 4;
                }
                // Hitting a wall above speed 210 starts a spin unless one is already running.
                if (speed[0] > 210 && spinTimer == 0) {
                    spinTimer = 1;
                }
            }
            // Right-hand wall: the mirror case, pushing left and turning the steering to at most
            // -4.
            if (screenX[0] > limit - 10 && side > 0) {
                screenX[0] -= push;
                if (steer > -4) {
                    steer = -4;
                }
                if (speed[0] > 210 && spinTimer == 0) {
                    spinTimer = 1;
                }
            }
        }
    }

    /**
     * Puts an object in the first free roadside slot (8 to 29) and moves its lane 130 toward the
     * centre: lane -200 becomes -70 and 200 becomes 70. With no free slot the object is dropped.
     */
    public final void spawnObstacle(int type, int objectDistance, int lane) {
        for (int slot = 8; slot < 30; slot++) {
            if (objectType[slot] == -1) {
                objectType[slot] = type;
                distance[slot] = objectDistance;
                if (lane < 0) {
                    laneOffset[slot] = lane + 130;
                    return;
                }
                laneOffset[slot] = lane - 130;
                return;
            }
        }
    }

    /**
     * Draws each live slot in drawOrder, far to near, at the screen row given by its depth. It
     * also runs the player's spin timer and the wall pushes, so it must run once per race frame
     * after updateCars has built drawOrder.
     */
    private final void drawObjects(Graphics graphics, int offsetX, int horizon) {
        int drawn = 0;
        int[] curveX = TrackState.curveX;
        int[] depthToScreen = TrackState.depthToScreen;
        int[][] laneX = TrackState.laneX;
        int[] hillY = TrackState.hillY;
        int[] screenYTable = TrackState.screenYTable;
        int cameraX = TrackState.cameraX;
        int horizonY = TrackState.horizonY;
        // Half of the screen row table value at depth 80, used to place the player sprite.
        int halfScreenY = TrackState.screenYTable[80] >> 1;
        int width = this.screenWidth;
        int trackIndex = selectedTrack;
        int spriteBase = selectedCar * 8;
        for (int order = 0; order < 30; order++) {
            int slot = drawOrder[order];
            if (objectType[slot] != -1) {
                int z = relativeZ[slot];
                int y = -1;
                // Depths outside 20 to 299 are not drawn; 469 - z turns depth into a depthToScreen
                // index, so depth 20 reads entry 449.
                if (z >= 20 && z < 300) {
                    y = depthToScreen[469 - z];
                }
                if (y != -1) {
                    int hill = hillY[y];
                    switch (objectType[slot]) {
                        case 0:
                            {
                                // steerDisplay lags steer by one unit per frame.
                                if (steerDisplay > steer) {
                                    steerDisplay--;
                                } else if (steerDisplay < steer) {
                                    steerDisplay++;
                                }
                                // Column 0 to 16 from steering -16 to 16. While cornering the car
                                // is lowered by the column's distance from 8, and on a straight
                                // that lowering decays by one per frame.
                                int frame = steer + 16 >> 1;
                                if (track.curve != 0) {
                                    tiltOffset = Math.abs(8 - frame);
                                }
                                if (track.curve == 0 && tiltOffset > 0) {
                                    tiltOffset--;
                                }
                                int speedBand;
                                // Speeds of 128 and above use the fast row of steerFrames and lift
                                // the car 4 pixels.
                                if ((speedBand = speed[0] >> 7) > 1) {
                                    speedBand = 1;
                                }
                                int lift = 0;
                                if (speedBand == 1) {
                                    lift = -4;
                                }
                                int baseY = horizonY + lift + tiltOffset + 20;
                                // On a straight or while braking the column stays within 4 to 12,
                                // so full-lock frames only appear in corners.
                                if (track.curve == 0 || braking) {
                                    if (frame < 4) {
                                        frame = 4;
                                    }
                                    if (frame > 12) {
                                        frame = 12;
                                    }
                                }
                                int carY = y;
                                // During a spin the car loses 10 speed per frame down to 40; after
                                // 30 frames the spin ends and adds 4 damage, capped at 42.
                                if (spinTimer > 0 && raceEndTime == 0L) {
                                    if (speed[0] > 0) {
                                        speed[0] -= 10;
                                    }
                                    if (speed[0] < 40) {
                                        speed[0] = 40;
                                    }
                                    spinTimer++;
                                    if (spinTimer == 30) {
                                        spinTimer = 0;
                                        damage += 4;
                                        if (damage > 42) {
                                            damage = 42;
                                        }
                                    }
                                }
                                int sprite = steerFrames[speedBand][frame];
                                // The sprite is bottom aligned by subtracting its height; x is
                                // carSpriteX less the drawn steering, plus 12.
                                graphics.drawImage(playerCarImages[sprite], carSpriteX[sprite + spriteBase] - steerDisplay - 20 + 32,
                                        baseY + carY + halfScreenY + bounce - playerCarImages[sprite].getHeight(), 0);
                                // Smoke appears once damage passes 30, offset by this sprite's
                                // pair in smokeOffsets.
                                if (damage > 30) {
                                    int smoke = (sprite << 1) + selectedCar * 16;
                                    graphics.drawImage(smokeImage,
                                            carSpriteX[sprite + spriteBase] - steerDisplay - 20 + smokeOffsets[smoke] + 32,
                                            baseY + carY + halfScreenY + bounce - playerCarImages[sprite].getHeight()
                                                    + smokeOffsets[smoke + 1], 0);
                                }
                                // Brake lights use the band's (y, left x, right x) triple; the
                                // left one goes out at damage 20 and the right one at 36.
                                if (braking && speed[0] > 0) {
                                    int light = selectedCar * 6;
                                    if (speedBand == 1) {
                                        light += 3;
                                    }
                                    int lightY = brakeLightOffsets[light];
                                    int leftX = brakeLightOffsets[light + 1];
                                    int rightX = brakeLightOffsets[light + 2];
                                    if (damage < 20) {
                                        graphics.drawImage(brakeLightImage,
                                                carSpriteX[steerFrames[speedBand][frame] + spriteBase] - steerDisplay + leftX - 20 + 32,
                                                baseY + lightY + carY + halfScreenY + bounce
                                                        - playerCarImages[steerFrames[speedBand][frame]].getHeight(), 0);
                                    }
                                    if (damage < 36) {
                                        graphics.drawImage(brakeLightImage,
                                                carSpriteX[steerFrames[speedBand][frame] + spriteBase] - steerDisplay + rightX - 20 + 32,
                                                baseY + lightY + carY + halfScreenY + bounce
                                                        - playerCarImages[steerFrames[speedBand][frame]].getHeight(), 0);
                                    }
                                }
                                break;
                            }
                        case 1:
                            {
                                // Opponent size from its screen row: rows over 70 use size 0, the
                                // largest, and rows 2 and 1 use sizes 7 and 8 lifted by 7 and 8
                                // pixels. A row of 40 gives size 2.
                                if (y < 1) {
                                    break;
                                }
                                int lift = 0;
                                int size;
                                if (y > 70) {
                                    size = 0;
                                } else if (y > 45 && y <= 70) {
                                    size = 1;
                                } else if (y > 35 && y <= 45) {
                                    size = 2;
                                } else if (y > 28 && y <= 35) {
                                    size = 3;
                                } else if (y > 21 && y <= 28) {
                                    size = 4;
                                } else if (y > 10 && y <= 21) {
                                    size = 5;
                                } else if (y > 2 && y <= 10) {
                                    size = 6;
                                } else if (y > 1 && y <= 2) {
                                    size = 7;
                                    lift = -7;
                                } else {
                                    size = 8;
                                    lift = -8;
                                }
                                // Each model owns nine images, so opponentLivery picks the block
                                // of nine.
                                int livery = 9 * opponentLivery[slot];
                                Image image = opponentImages[size + livery];
                                int height = image.getHeight();
                                graphics.drawImage(image, screenX[slot], horizonY + y + hill - height + 20 + lift, 0);
                                break;
                            }
                        case 2:
                        case 4:
                            {
                                // The two posts spread apart as the row grows: left = 131 - 7y and
                                // right = 218 + 7y, so at row 10 they stand at 61 and 288 before
                                // the curve and camera shifts. Each post is 2 + y / 8 wide and 2y
                                // + 10 tall.
                                int left = 175 + y * -700 / 100 - 44;
                                int right = 175 + y * 700 / 100 + 43;
                                graphics.setColor(4210752);
                                graphics.fillRect(left + cameraX + curveX[y], horizonY + y + hill - (y << 1) - 10, 2 + (y >> 3),
                                        (y << 1) + 10);
                                graphics.fillRect(right + cameraX + curveX[y], horizonY + y + hill - (y << 1) - 10, 2 + (y >> 3),
                                        (y << 1) + 10);
                                graphics.setColor(8421504);
                                graphics.fillRect(left + cameraX + curveX[y] + 2, horizonY + y + hill - (y << 1) - 10, y >> 3,
                                        (y << 1) + 10);
                                graphics.fillRect(right + cameraX + curveX[y] + 2, horizonY + y + hill - (y << 1) - 10, y >> 3,
                                        (y << 1) + 10);
                                // Type 2 draws a grey board with track-coloured checker blocks at
                                // both ends and records its bottom strip; type 4 draws a board in
                                // slot colours with a black strip under it.
                                if (objectType[slot] == 2) {
                                    graphics.setColor(10526880);
                                    graphics.fillRect(left + cameraX + curveX[y] - 8,
                                            horizonY + y + hill - (y << 1) - 10 - (y >> 1) - (y >> 1) - 4,
                                            right - left + 2 + (y >> 4) + 16, y + 8);
                                    graphics.setColor(13684944);
                                    graphics.fillRect(left + cameraX + curveX[y] - 6,
                                            horizonY + y + hill - (y << 1) - 8 - (y >> 1) - (y >> 1) - 4,
                                            right - left + 2 + (y >> 4) + 12, y + 4);
                                    graphics.setColor(trackColors[trackIndex + 27]);
                                    int checker = (right - left + 2 + (y >> 4) + 12) / 7;
                                    graphics.fillRect(left + cameraX + curveX[y] - 6,
                                            horizonY + y + hill - (y << 1) - 8 - (y >> 1) - (y >> 1) - 4, checker, y + 4);
                                    graphics.fillRect(right + cameraX + curveX[y] - 6 - checker + 16,
                                            horizonY + y + hill - (y << 1) - 8 - (y >> 1) - (y >> 1) - 4, checker, y + 4);
                                    // The bottom strip of the type 2 banner is kept in
                                    // bannerStrip. setupRace resets bannerStrip[0] to -1
                                    // before any banner is drawn.
                                    bannerStrip[0] = left + cameraX + curveX[y] - 6;
                                    bannerStrip[1] = horizonY + y + hill;
                                    bannerStrip[2] = right - left + 2 + (y >> 4) + 12;
                                    bannerStrip[3] = (y >> 3) + 1;
                                    break;
                                }
                                graphics.setColor(lightColors[colorIndex[slot & 3]]);
                                graphics.fillRect(left + cameraX + curveX[y] - 8,
                                        horizonY + y + hill - (y << 1) - 10 - (y >> 1) - (y >> 1) - 4,
                                        right - left + 2 + (y >> 4) + 16, y + 8);
                                graphics.setColor(darkColors[colorIndex[slot & 3]]);
                                graphics.fillRect(left + cameraX + curveX[y] - 6,
                                        horizonY + y + hill - (y << 1) - 8 - (y >> 1) - (y >> 1) - 4,
                                        right - left + 2 + (y >> 4) + 12, y + 4);
                                graphics.setColor(0);
                                graphics.fillRect(left + cameraX + curveX[y] - 6, horizonY + y + hill,
                                        right - left + 2 + (y >> 4) + 12, (y >> 3) + 1);
                                break;
                            }
                        case 7:
                        case 8:
                        case 12:
                        case 35:
                        case 36:
                            {
                                int farZ;
                                // The far end of the wall is 100 units deeper, but no less than
                                // depth 10.
                                if ((farZ = relativeZ[slot] - 100) < 10) {
                                    farZ = 10;
                                }
                                int farY = depthToScreen[469 - farZ];
                                // Walls fewer than track.minDepth rows down are skipped and do not
                                // push the player.
                                if (y < track.minDepth) {
                                    break;
                                }
                                int lane = laneOffset[slot];
                                // The lane scales with the row the same way as opponents: 175 + y
                                // * lane / 150 + lane / 8.
                                int nearX = 175 + y * lane / 150 + (lane >> 3);
                                int farX = 175 + farY * lane / 150 + (lane >> 3);
                                polygonX[0] = nearX + curveX[y] + cameraX;
                                polygonX[1] = polygonX[0];
                                polygonX[2] = farX + curveX[farY] + cameraX;
                                polygonX[3] = polygonX[2];
                                // Corners 0 and 3 sit on the road at the near and far rows;
                                // corners 1 and 2 are raised by half the row plus 2, so the wall
                                // grows taller as it nears.
                                polygonY[0] = horizonY + y + screenYTable[y + track.hillOffset];
                                polygonY[3] = horizonY + farY + screenYTable[farY + track.hillOffset];
                                polygonY[1] = polygonY[0] - (y >> 1) - 2;
                                polygonY[2] = polygonY[3] - (farY >> 1) - 2;
                                // Drawn unless both ends are left of 0 or both are at or past the
                                // screen width.
                                if ((polygonX[0] >= 0 || polygonX[2] >= 0) && (polygonX[0] < width || polygonX[2] < width)) {
                                    int shade;
                                    // y * 65793 adds y to each of the red, green and blue bytes,
                                    // capped at 63 each, so nearer walls are lighter.
                                    if ((shade = y * 65793) > 4144959) {
                                        shade = 4144959;
                                    }
                                    if (objectType[slot] == 36) {
                                        fillPolygon(graphics, polygonX, 0, polygonY, 0, 4, -8355712 + shade);
                                    } else if (objectType[slot] == 7) {
                                        fillPolygon(graphics, polygonX, 0, polygonY, 0, 4, -8355712 + shade);
                                    } else if (objectType[slot] != 8 && objectType[slot] != 35) {
                                        fillPolygon(graphics, polygonX, 0, polygonY, 0, 4, -8355712 + shade);
                                    } else {
                                        fillPolygon(graphics, polygonX, 0, polygonY, 0, 4, -8355712 + shade);
                                    }
                                }
                                // The wall's lane serves as both the side and the push limit.
                                pushFromBarrier(y, farY, laneOffset[slot], laneOffset[slot], 30);
                                break;
                            }
                        case 38:
                        case 39:
                            {
                                int colorOffset = 0;
                                int segmentY = 0;
                                if (y < track.minDepth) {
                                    break;
                                }
                                if (objectType[slot] == 39) {
                                    colorOffset = 4;
                                }
                                // Five blocks at 10-unit steps nearer than the object's depth;
                                // each sits at laneX[2] of its own row and is sized from a quarter
                                // and a half of that row, plus 2.
                                for (int step = 0; step < 50; step += 10) {
                                    int segmentZ;
                                    if ((segmentZ = relativeZ[slot] - step) < 10) {
                                        segmentZ = 10;
                                    }
                                    segmentY = depthToScreen[469 - segmentZ];
                                    int blockX = laneX[2][segmentY];
                                    int quarter = (segmentY >> 2) + 2;
                                    int half = (segmentY >> 1) + 2;
                                    // A block is drawn only when its left edge lies between 0 and
                                    // the screen width.
                                    if (blockX + cameraX + curveX[segmentY] - half <= width
                                            && blockX + cameraX + curveX[segmentY] - half - (half >> 3) >= 0) {
                                        // detailLevel 1 adds a dark back, a mid face and two
                                        // lines; otherwise only the light centre is drawn.
                                        if (detailLevel == 1) {
                                            graphics.setColor(barrierColors[colorOffset + 0 + (trackIndex << 3)]);
                                            graphics.fillRect(blockX + cameraX + curveX[segmentY] - half,
                                                    horizonY + segmentY + hill - quarter - quarter - quarter, half,
                                                    quarter + quarter + quarter);
                                            graphics.setColor(barrierColors[colorOffset + 1 + (trackIndex << 3)]);
                                            graphics.fillRect(blockX + cameraX + curveX[segmentY] - half + (half >> 3),
                                                    horizonY + segmentY + hill - quarter - quarter - quarter + 1,
                                                    half - (half >> 2), quarter + quarter + quarter);
                                        }
                                        graphics.setColor(barrierColors[colorOffset + 2 + (trackIndex << 3)]);
                                        graphics.fillRect(blockX + cameraX + curveX[segmentY] - half + (half >> 2),
                                                horizonY + segmentY + hill - quarter - quarter - quarter + 2, half - (half >> 1),
                                                quarter + quarter + quarter);
                                        if (detailLevel == 1) {
                                            graphics.setColor(barrierColors[colorOffset + 3 + (trackIndex << 3)]);
                                            graphics.drawLine(blockX + cameraX + curveX[segmentY] - half,
                                                    horizonY + segmentY + hill - quarter - quarter,
                                                    blockX + cameraX + curveX[segmentY],
                                                    horizonY + segmentY + hill - quarter - quarter);
                                            graphics.drawLine(blockX + cameraX + curveX[segmentY] - half,
                                                    horizonY + segmentY + hill - quarter, blockX + cameraX + curveX[segmentY],
                                                    horizonY + segmentY + hill - quarter);
                                        }
                                    }
                                }
                                // Blocks push the player 50 units sooner than their lane: a lane
                                // of -250 gives a limit of 200. The second row passed is that of
                                // the last block, 40 units nearer.
                                int limit;
                                if ((limit = laneOffset[slot]) < 0) {
                                    limit = -limit;
                                }
                                limit -= 50;
                                pushFromBarrier(y, segmentY, laneOffset[slot], limit, 30);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Linear blend in 23 steps with 8 fractional bits. For a red channel from 0 to 230 the step is
     * 230 * 256 / 23 = 2560, so red rises by 10 per band; the last band stops one step short of
     * the bottom colour.
     */
    private final void buildSkyGradient(int topRed, int topGreen, int topBlue, int bottomRed, int bottomGreen,
            int bottomBlue) {
        int red = topRed << 8;
        int green = topGreen << 8;
        int blue = topBlue << 8;
        int endRed = bottomRed << 8;
        int endGreen = bottomGreen << 8;
        int endBlue = bottomBlue << 8;
        int redStep = (endRed - red) / 23;
        int greenStep = (endGreen - green) / 23;
        int blueStep = (endBlue - blue) / 23;
        for (int band = 0; band < 23; band++) {
            skyGradient[band] = (red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8);
            red += redStep;
            green += greenStep;
            blue += blueStep;
        }
    }

    /**
     * Applies one frame of player input: steering, braking and acceleration, grip, curve drift and
     * off-road slowdown, then points the camera. It runs after the road and objects are drawn, so
     * changes show on the next frame.
     */
    private final void updatePlayer() {
        int turnRate;
        // steeringStep is the change of steer per frame. Steering against the current direction adds
        // twice that amount, so the car recentres faster than it turns.
        int returnRate = (turnRate = steeringStep[selectedCar]) << 1;
        // Steering lock grows with speed: at speed 40 it is 10, from 64 up it is 16, and at rest
        // it is 0.
        int maxSteer = speed[0] / 4;
        // After the finish the player has no control and slows by 10 per frame with the brake
        // lights on.
        if (raceEndTime > 0L) {
            if (speed[0] > 0) {
                speed[0] -= 10;
            }
            if (speed[0] < 0) {
                speed[0] = 0;
            }
            braking = true;
            return;
        }
        if (maxSteer > 16) {
            maxSteer = 16;
        } else if (maxSteer < -16) {
            maxSteer = -16;
        }
        previousX[0] = screenX[0];
        // Holding left moves steer by turnRate toward the lock, and by twice that more while steer
        // still points right, then clamps it. Car 0 (step 6) goes from 12 to 0 in one frame: 12 -
        // 6 = 6, minus 12 gives -6, clamped to 0.
        if ((keyState & KEY_LEFT) == KEY_LEFT) {
            if (steer > -maxSteer) {
                steer -= turnRate;
            }
            if (steer > 0) {
                steer -= returnRate;
                if (steer < 0) {
                    steer = 0;
                }
            }
            if (steer < -maxSteer) {
                steer = -maxSteer;
            }
            braking = false;
        } else if ((keyState & KEY_RIGHT) == KEY_RIGHT) {
            if (steer < maxSteer) {
                steer += turnRate;
            }
            if (steer < 0) {
                steer += returnRate;
                if (steer > 0) {
                    steer = 0;
                }
            }
            if (steer > maxSteer) {
                steer = maxSteer;
            }
            braking = false;
        } else if (steer > 0) {
            steer--;
        } else if (steer < 0) {
            steer++;
        }
        // Brakes only after the countdown: 6 speed per frame, never below 0.
        if ((keyState & KEY_DOWN) == KEY_DOWN && countdownTimer == 0) {
            braking = true;
            speed[0] -= 6;
            if (speed[0] < 0) {
                speed[0] = 0;
            }
            engineState = 3;
            brakeHold++;
        } else if ((keyState & KEY_UP) == KEY_UP && countdownTimer == 0 && autoAccelerate == 1) {
            braking = false;
            if (speed[0] <= 0) {
                speed[0] = 1;
            }
            engineState = 1;
        } else if ((keyState & KEY_UP) == KEY_UP && countdownTimer == 0 && autoAccelerate == 0 && spinTimer == 0) {
            int step;
            // Acceleration is fast below three quarters of top speed and slow above it. For car 0
            // (top 300, bonus 0), the step is 6 at speed 0. At 225 it is (300 - 225) / 100 =
            // 0, raised to the minimum of 1.
            if (speed[0] < topSpeed[selectedCar] - (topSpeed[selectedCar] >> 2)) {
                step = (topSpeed[selectedCar] - speed[0]) / (50 - accelerationBonus[selectedCar]);
            } else {
                step = (topSpeed[selectedCar] - speed[0]) / (100 - accelerationBonus[selectedCar]);
            }
            if (step == 0) {
                step = 1;
            }
            braking = false;
            speed[0] += step;
            if (speed[0] > topSpeed[selectedCar]) {
                speed[0] = topSpeed[selectedCar];
                // At top speed, during the first half of every 256 ms of gameTime the speed
                // jitters 0 to 2 below the maximum; >>> 1 keeps the random value non-negative
                // before % 3.
                if ((gameTime & 0xffL) < 128L) {
                    speed[0] = topSpeed[selectedCar] - (random.nextInt() >>> 1) % 3;
                }
            }
        }
        // Releasing every key after braking ends the brake state.
        if (keyState == 0 && brakeHold > 0) {
            brakeHold = 0;
            braking = false;
        }
        // engineState 2 coasts down 6 per frame to a stop and then idles; engineState 1 adds the
        // same acceleration as the manual branch, so with autoAccelerate on the car keeps speeding
        // up until the brake sets state 3.
        if (speed[0] > 0 && countdownTimer == 0) {
            if (engineState == 2) {
                speed[0] -= 6;
                braking = true;
                if (speed[0] < 0) {
                    speed[0] = 0;
                    engineState = 0;
                    braking = false;
                }
            } else if (engineState == 1 && spinTimer == 0) {
                int step;
                if (speed[0] < topSpeed[selectedCar] - (topSpeed[selectedCar] >> 2)) {
                    step = (topSpeed[selectedCar] - speed[0]) / (50 - accelerationBonus[selectedCar]);
                } else {
                    step = (topSpeed[selectedCar] - speed[0]) / (100 - accelerationBonus[selectedCar]);
                }
                if (step == 0) {
                    step = 1;
                }
                braking = false;
                speed[0] += step;
                if (speed[0] > topSpeed[selectedCar]) {
                    speed[0] = topSpeed[selectedCar];
                    if ((gameTime & 0xffL) < 128L) {
                        speed[0] = topSpeed[selectedCar] - (random.nextInt() >>> 1) % 3;
                    }
                }
            }
        }
        int grip;
        // Steering response falls with speed: grip is (600 - speed) / 2 with a floor of 150, and 0
        // at rest. At speed 100 full lock moves the car 16 * 250 / 100 = 40 units per frame; at
        // speed 300 it moves 24.
        if ((grip = 600 - speed[0] >> 1) < 150) {
            grip = 150;
        }
        if (speed[0] == 0) {
            grip = 0;
        }
        int shift = steer * grip / 100;
        screenX[0] += shift;
        // Corners push the car sideways by curve * curveStrength / 110, scaled by speed / 800.
        if (track.curve != 0) {
            int drift = track.curve * track.curveStrength / 110;
            screenX[0] += drift * speed[0] / 800;
        }
        bounce = 0;
        // Beyond ±320 or while spinning the car shakes by 1 to 4 pixels and loses 2 percent of its
        // speed per frame while above 40.
        if (screenX[0] < -320 || screenX[0] > 320 || spinTimer > 0) {
            bounceAccum += speed[0];
            bounce = (bounceAccum >> 6 & 3) + 1;
            if (speed[0] > 40) {
                speed[0] -= speed[0] / 50;
            }
        }
        if (speed[0] == 0) {
            braking = false;
        }
        // The camera moves one unit per 20 of sideways position: at screenX 240 it is -92. It uses
        // the value before the ±610 clamp below.
        TrackState.cameraX = -80 - screenX[0] / 20;
        if (screenX[0] < -610) {
            screenX[0] = -610;
        }
        if (screenX[0] > 610) {
            screenX[0] = 610;
        }
    }

    /**
     * Race loading, one step per frame from state 5; steps 0, 1 and 6 do nothing. Any exception
     * sends loading back to its start.
     */
    private final void loadRaceStep(int step) {
        int trackIndex = selectedTrack;
        int car = selectedCar;
        try {
            switch (step) {
                case 2:
                    try {
                        pauseAudio();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Same track as last time: the race is reset and loadStep jumps to 8, which
                    // the caller's increment turns into 9, skipping the backdrops and road images
                    // still loaded.
                    if (loadedTrack == trackIndex) {
                        loadStep = 8;
                        setupRace();
                        track.prepare();
                        break;
                    }
                    // Old track images and data are dropped and collected before the new ones are
                    // decoded, so the two are not held together.
                    nearBackdrop = null;
                    farBackdrop = null;
                    clearImages(track.roadImages);
                    clearImages(track.edgeImages);
                    clearImages(track.roadsideImages);
                    track.trackData = null;
                    track.sharedTrackData = null;
                    track.mapPoints = null;
                    collectGarbage();
                    // Track data comes from the bindata package loaded at startup.
                    track.trackData = readIntArray(binData, trackDataOffsets[trackIndex]);
                    // Data shared by all tracks sits at offset 6360 of binData.
                    track.sharedTrackData = readIntArray(binData, 6360);
                    track.mapPoints = trackPoints[trackIndex];
                    break;
                case 3:
                    setupRace();
                    track.prepare();
                    break;
                case 4:
                    // Both backdrops wrap; drawGameFrame adds a third copy to cover the wrap gap.
                    nearBackdrop = readImage(backData, nearBackdropOffsets[trackIndex]);
                    farBackdrop = readImage(backData, farBackdropOffsets[trackIndex]);
                    wrapNearBackdrop = true;
                    wrapFarBackdrop = true;
                    break;
                case 5:
                    {
                        // Two road images share the palette chunk at base + 2.
                        int base = trackIndex * 5;
                        track.roadImages[0] = buildPalettedImage(roadData, roadTextureOffsets[0 + base], paletteData,
                                roadTextureOffsets[2 + base]);
                        track.roadImages[1] = buildPalettedImage(roadData, roadTextureOffsets[1 + base], paletteData,
                                roadTextureOffsets[2 + base]);
                        break;
                    }
                case 7:
                    // Six edge images come from four chunks of edgeData with six palettes; the
                    // roadside images below reuse the same chunks with palettes 6 to 15.
                    track.edgeImages[0] = buildPalettedImage(edgeData, 157, paletteData, edgePaletteOffsets[0]);
                    track.edgeImages[1] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[1]);
                    track.edgeImages[2] = buildPalettedImage(edgeData, 4, paletteData, edgePaletteOffsets[2]);
                    track.edgeImages[3] = buildPalettedImage(edgeData, 80, paletteData, edgePaletteOffsets[3]);
                    track.edgeImages[4] = buildPalettedImage(edgeData, 157, paletteData, edgePaletteOffsets[4]);
                    track.edgeImages[5] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[5]);
                    break;
                case 8:
                    track.roadsideImages[0] = buildPalettedImage(edgeData, 4, paletteData, edgePaletteOffsets[6]);
                    track.roadsideImages[1] = buildPalettedImage(edgeData, 157, paletteData, edgePaletteOffsets[7]);
                    track.roadsideImages[2] = buildPalettedImage(edgeData, 80, paletteData, edgePaletteOffsets[8]);
                    track.roadsideImages[3] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[9]);
                    track.roadsideImages[4] = buildPalettedImage(edgeData, 80, paletteData, edgePaletteOffsets[10]);
                    track.roadsideImages[5] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[11]);
                    track.roadsideImages[6] = buildPalettedImage(edgeData, 80, paletteData, edgePaletteOffsets[12]);
                    track.roadsideImages[7] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[13]);
                    track.roadsideImages[8] = buildPalettedImage(edgeData, 80, paletteData, edgePaletteOffsets[14]);
                    track.roadsideImages[9] = buildPalettedImage(edgeData, 234, paletteData, edgePaletteOffsets[15]);
                    break;
                case 9:
                    // Frames are rebuilt on every race load; a car change only adds a clear and a
                    // collection first.
                    if (car != loadedCar) {
                        clearImages(playerCarImages);
                        collectGarbage();
                    }
                    for (int frame = 0; frame < 8; frame++) {
                        playerCarImages[frame] = buildPalettedImage(carSpriteData, carSpriteOffsets[frame + car * 8],
                                paletteData, paletteOffsets[car]);
                    }
                    break;
                case 10:
                    {
                        clearImages(opponentImages);
                        collectGarbage();
                        // Finds the group holding the car, then loads nine sizes for each member
                        // in order from the group's first model, each with that model's palette.
                        int found = 0;
                        int group;
                        for (group = 0; group < carGroups.length; group++) {
                            for (int member = 0; member < carGroups[group].length; member++) {
                                if (carGroups[group][member] == car) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found != 0) {
                                break;
                            }
                        }
                        int model = carGroups[group][0];
                        for (int member = 0; member < carGroups[group].length; member++) {
                            int base = 9 * model;
                            for (int size = 0; size < 9; size++) {
                                opponentImages[9 * member + size] = buildPalettedImage(carSpriteData,
                                        opponentSpriteOffsets[base + size], paletteData, paletteOffsets[model]);
                            }
                            model++;
                        }
                        // Eight liveries per selected car; slot 0, the player, is skipped, so
                        // opponents 1 to 7 read liveries[car * 8 + 1] to liveries[car * 8 + 7].
                        // For car 0 every opponent uses model 0.
                        int[] liveries = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 1, 0, 0, 1, 1, 0, 0, 0, 1,
                                2, 0, 1, 2, 0, 1, 0, 2, 0, 1, 2, 0, 1, 2, 0, 0, 1, 2, 0, 1, 2, 0};
                        for (int slot = 1; slot < opponentLivery.length; slot++) {
                            opponentLivery[slot] = liveries[car * 8 + slot];
                        }
                        break;
                    }
                case 11:
                    // The last step starts sound loop 1.
                    playLoopedEffect(1);
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            loadStep = 0;
            loadInterrupted = true;
            return;
        }
    }

    /**
     * Entry of every paint. gameTime is taken once here so all parts of a frame share it; state 2
     * draws a race frame and other states go to drawState.
     */
    private final void drawGameFrame(Graphics graphics) {
        int current = this.state;
        gameTime = System.currentTimeMillis() - timeOffset;
        if (current == 2) {
            pausedScreen = -1;
            int horizonY;
            // backdropLift follows the horizon and the depth-80 row, so the backdrops move with
            // hills.
            int backdropLift = ((horizonY = TrackState.horizonY) + 30 + TrackState.screenYTable[80]) / 3 - 38;
            // A 20-pixel band of the last sky colour at y 110, then 5-pixel bands from y 205 up to
            // 0 stepping from band 22 down; bands beyond the 23rd keep colour 0.
            int band = 22;
            graphics.setColor(skyGradient[22]);
            graphics.fillRect(0, 110, screenWidth, 20);
            for (int y = 205; y >= 0; y -= 5) {
                graphics.setColor(skyGradient[band]);
                graphics.fillRect(0, y, screenWidth, 5);
                if (--band < 0) {
                    band = 0;
                }
            }
            // The road position at row 50 drives the parallax: the near backdrop moves half as far
            // and the far one a quarter.
            int scroll = TrackState.laneX[0][50] + TrackState.curveX[50] + TrackState.cameraX;
            int nearX;
            if (wrapNearBackdrop) {
                nearX = (scroll >> 1) % screenWidth;
            } else {
                nearX = scroll >> 1;
            }
            int farX;
            if (wrapFarBackdrop) {
                farX = (scroll >> 2) % screenWidth;
            } else {
                farX = scroll >> 2;
            }
            // The far backdrop sits 20 pixels and the near one 25 below the lifted horizon, each
            // drawn twice 160 pixels apart.
            int farY = horizonY - backdropLift - farBackdrop.getHeight() + 20;
            graphics.drawImage(farBackdrop, farX - 80, farY, 0);
            graphics.drawImage(farBackdrop, farX + 80, farY, 0);
            // A negative wrapped x leaves a gap on the right, so the copy goes one screen width
            // right; otherwise it goes one width left.
            if (wrapFarBackdrop) {
                if (farX + screenWidth < screenWidth) {
                    graphics.drawImage(farBackdrop, farX + screenWidth, farY, 0);
                } else {
                    graphics.drawImage(farBackdrop, farX - screenWidth, farY, 0);
                }
            }
            int nearY = horizonY - backdropLift - nearBackdrop.getHeight() + 25;
            graphics.drawImage(nearBackdrop, nearX - 80, nearY, 0);
            graphics.drawImage(nearBackdrop, nearX + 80, nearY, 0);
            if (wrapNearBackdrop) {
                if (nearX + screenWidth < screenWidth) {
                    graphics.drawImage(nearBackdrop, nearX + screenWidth, nearY, 0);
                } else {
                    graphics.drawImage(nearBackdrop, nearX - screenWidth, nearY, 0);
                }
            }
            // Order matters: track.update runs first, updateCars fills relativeZ and drawOrder,
            // track.draw draws the road, drawObjects draws over it, and player input comes last.
            track.update(this);
            updateCars(graphics);
            track.draw(graphics, this);
            drawObjects(graphics, 0, track.horizon);
            if (countdownTimer == 0) {
                // Input starts on the third frame after the countdown ends.
                if (startDelay > 1) {
                    updatePlayer();
                } else {
                    startDelay++;
                }
            }
            drawHud(graphics);
            return;
        }
        drawState(graphics, current);
    }

    /**
     * Draws and advances every state except the race.
     */
    private final void drawState(Graphics graphics, int current) {
        switch (current) {
            case 0:
                {
                    // Startup loading: one loadStartupStep per frame for steps 0 to 28 under a
                    // 29-step bar. On a 240-pixel screen with margin 4 the bar is 230 wide and a
                    // step 8, so at step 29 the fill is capped at 229.
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    applyFont(graphics);
                    graphics.drawImage(logoImage, screenWidth >> 1, 32, Graphics.HCENTER | Graphics.TOP);
                    drawCentered(graphics, "(c) Northwind Games 2005", screenHeight - 64, 16777215);
                    int left = getMarginX();
                    int barY = (screenHeight >> 1) - 9;
                    int barWidth;
                    int stepWidth = (barWidth = screenWidth - left - left - 2) / 29 + 1;
                    int filled;
                    if ((filled = loadStep * stepWidth) > barWidth) {
                        filled = barWidth - 1;
                    }
                    graphics.setColor(16777215);
                    graphics.drawRect(left + 1, barY, barWidth, 19);
                    graphics.setColor(255);
                    graphics.fillRect(left + 2, barY + 1, filled, 18);
                    int labelY = screenHeight - getFontHeight() - getMarginY();
                    drawText(graphics, "v 0.2.0", 2, labelY, 16777215);
                    drawText(graphics, exitLabels[languageId],
                            screenWidth - graphics.getFont().stringWidth(exitLabels[languageId]) - getMarginX(), labelY,
                            16777215);
                    // The right soft key quits at any point during loading.
                    if ((keyState & KEY_SOFT_RIGHT) == KEY_SOFT_RIGHT) {
                        loadStep = 0;
                        loadInterrupted = false;
                        exitRequested = true;
                        return;
                    }
                    // An interruption restarts from step 0; step 1 then frees everything loaded so
                    // far.
                    if (loadInterrupted) {
                        loadStep = 0;
                        loadInterrupted = false;
                        return;
                    }
                    if (loadStep < 29) {
                        loadStartupStep(loadStep);
                        loadStep++;
                        return;
                    }
                    // All steps done: move to the splash sequence, the first image lasting 1300
                    // ms.
                    if (loadStep == 29 && !loadInterrupted) {
                        collectGarbage();
                        state = 1;
                        splashDeadline = System.currentTimeMillis() + 1300L;
                        splashIndex = 3;
                        return;
                    }
                    break;
                }
            case 1:
                // The first splash image is shown on white and the others on black; splashIndex 3,
                // 2, 1 shows splashImages 0, 1, 2, and the last one also shows the logo.
                if (splashIndex == 3) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                if (splashIndex == 1) {
                    if (splashImages[3 - splashIndex] != null) {
                        graphics.drawImage(splashImages[3 - splashIndex], screenWidth >> 1, (screenHeight >> 1) + 25,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (logoImage != null) {
                        graphics.drawImage(logoImage, screenWidth >> 1, 5, Graphics.HCENTER | Graphics.TOP);
                    }
                } else if (splashImages[3 - splashIndex] != null) {
                    graphics.drawImage(splashImages[3 - splashIndex], screenWidth >> 1, screenHeight >> 1,
                            Graphics.HCENTER | Graphics.VCENTER);
                }
                // Each image lasts 1300 ms. After the last one the main menu opens, at once unless
                // waitForKey asks for the left soft key or fire.
                if (splashDeadline < gameTime) {
                    if (splashIndex > 1) {
                        splashIndex--;
                        splashDeadline = System.currentTimeMillis() + 1300L;
                        return;
                    }
                    if (waitForKey) {
                        currentText = strings[7];
                        fonts[0].drawString(graphics, marginX, screenHeight - fonts[0].lineHeight - marginY, currentText);
                    }
                    if ((keyState & KEY_SOFT_LEFT) != KEY_SOFT_LEFT && (keyState & KEY_FIRE) != KEY_FIRE && waitForKey) {
                        break;
                    }
                    // Entering the main menu frees the logo and splash images.
                    state = 51;
                    saveMenuState();
                    playMusic();
                    keyState = 0;
                    logoImage = null;
                    clearImages(splashImages);
                    collectGarbage();
                    return;
                }
                break;
            case 3:
                // The initial state passes straight to the music prompt.
                state = 10;
                return;
            case 4:
                // Starts race loading from step 0.
                loadStep = 0;
                loadInterrupted = false;
                state = 5;
                return;
            case 5:
                {
                    // Race loading screen with a 12-step bar: the step is 230 / 12 + 2 = 21, so
                    // the fill reaches the cap of 229 at step 11.
                    drawBackdrop(graphics);
                    drawTitle(graphics, strings[9]);
                    int left = getMarginX();
                    int barY = screenHeight / 2 - 9;
                    int barWidth;
                    int stepWidth = (barWidth = screenWidth - left - left - 2) / 12 + 2;
                    int filled;
                    if ((filled = loadStep * stepWidth) > barWidth) {
                        filled = barWidth - 1;
                    }
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16777215);
                    graphics.drawRect(left + 1, barY, barWidth, 19);
                    graphics.setColor(255);
                    graphics.fillRect(left + 2, barY + 1, filled, 18);
                    // On an interruption the loaded track and car are forgotten, so every step
                    // runs again.
                    if (loadInterrupted) {
                        loadStep = 0;
                        loadInterrupted = false;
                        loadedTrack = -1;
                        loadedCar = -1;
                        return;
                    }
                    if (loadStep < 12) {
                        loadRaceStep(loadStep);
                        loadStep++;
                        return;
                    }
                    // Records what is loaded, runs one update and draw so the slot arrays and road
                    // tables hold the starting grid, clears steering and enters the race.
                    if (loadStep == 12 && !loadInterrupted) {
                        collectGarbage();
                        loadedTrack = selectedTrack;
                        loadedCar = selectedCar;
                        track.update(this);
                        updateCars(graphics);
                        track.draw(graphics, this);
                        updatePlayer();
                        steerDisplay = 0;
                        steer = 0;
                        startDelay = 0;
                        state = 2;
                    }
                    break;
                }
            // Pause screens draw like menus but leave pausedScreen alone, so resuming still knows
            // the race state.
            case 6:
            case 7:
            case 8:
            case 9:
            case 66:
                drawBackdrop(graphics);
                drawMenu(graphics);
                handleMenuInput();
                return;
            case 10:
                {
                    // Music prompt before loading: left or right toggles music once per key press,
                    // fire or the left soft key starts loading, and the right soft key exits.
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    applyFont(graphics);
                    int lineHeight = getFontHeight();
                    int top = (screenHeight >> 1) - (lineHeight + 3 >> 1);
                    graphics.setColor(0);
                    String label = "MUSIC";
                    String option;
                    if (musicOn == 0) {
                        option = label + " OFF";
                    } else {
                        option = label + " ON";
                    }
                    int stringWidth = graphics.getFont().stringWidth(option);
                    drawCentered(graphics, option, top - 3, 0);
                    drawArrows(graphics, (screenWidth - stringWidth) / 2 - 32, (screenWidth + stringWidth) / 2 + 32, top, 0);
                    int labelY = screenHeight - lineHeight - getMarginY();
                    drawText(graphics, selectLabels[languageId], getMarginX(), labelY, 0);
                    drawText(graphics, exitLabels[languageId],
                            screenWidth - graphics.getFont().stringWidth(exitLabels[languageId]) - getMarginX(), labelY, 0);
                    if (keyPressed == 1 && ((keyState & KEY_LEFT) == KEY_LEFT || (keyState & KEY_RIGHT) == KEY_RIGHT)) {
                        keyPressed = 0;
                        musicOn = musicOn == 0 ? (byte) 1 : (byte) 0;
                    }
                    if ((keyState & KEY_FIRE) != KEY_FIRE && (keyState & KEY_SOFT_LEFT) != KEY_SOFT_LEFT) {
                        if ((keyState & KEY_SOFT_RIGHT) == KEY_SOFT_RIGHT) {
                            exitRequested = true;
                            return;
                        }
                        break;
                    }
                    state = 0;
                    loadInterrupted = false;
                    return;
                }
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 59:
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98:
            case 99:
                // Menu states clear pausedScreen, which lets a later pause open again.
                pausedScreen = -1;
                drawBackdrop(graphics);
                drawMenu(graphics);
                handleMenuInput();
                return;
            default:
                break;
        }
    }

    /**
     * Race HUD. Once the race has ended and the car has stopped it shows the results screen, or
     * the wreck screen if damage reached 42; otherwise it draws the map, times, speedometer, lap
     * and position.
     */
    private final void drawHud(Graphics graphics) {
        if (raceEndTime > 0L && speed[0] == 0) {
            if (damage >= 42) {
                drawScreen(graphics, 33);
            } else {
                if (gameMode == 1) {
                    showPoints = 1;
                }
                drawScreen(graphics, 16);
            }
        } else {
            if ((keyState & KEY_SOFT_RIGHT) == KEY_SOFT_RIGHT) {
                openPauseMenu();
            }
            drawMiniMap(graphics);
            // An opponent counts as ahead only when it leads by at least 16 times the player's
            // depth: with relativeZ[0] at 20 it must be 320 units ahead.
            int playerZ = -(relativeZ[0] << 4);
            if (countdownTimer == 0 && raceEndTime == 0L) {
                int position = 1;
                for (int car = 1; car < 8; car++) {
                    if (distance[car] + playerZ >= distance[0]) {
                        position++;
                    }
                }
                // For 10 frames after the start the shown place stays 8.
                if (positionDelay == 0) {
                    playerPosition = position;
                } else {
                    positionDelay--;
                }
            }
            applyFont(graphics);
            int lineHeight = getFontHeight();
            // Values start 8 pixels after the widest of the three labels.
            int labelWidth = textFont.stringWidth(strings[104]);
            int lapWidth;
            if ((lapWidth = textFont.stringWidth(strings[16])) > labelWidth) {
                labelWidth = lapWidth;
            }
            int bestWidth;
            if ((bestWidth = textFont.stringWidth(strings[18])) > labelWidth) {
                labelWidth = bestWidth;
            }
            int valueOffset = labelWidth + 8;
            int lapY = 30 + lineHeight;
            drawText(graphics, strings[104], 5, 30, 16777215);
            drawText(graphics, strings[16], 5, lapY, 16777215);
            // During the countdown the clocks show zero; after the finish they freeze at the race
            // total and the last lap.
            if (countdownTimer == 0) {
                if (raceEndTime == 0L) {
                    drawText(graphics, formatTime(gameTime - raceStartTime),
                            5 + valueOffset, 30, 16777215);
                    drawText(graphics, formatTime(gameTime - lapStartTime),
                            5 + valueOffset, lapY, 16777215);
                } else {
                    drawText(graphics, formatTime(raceTime),
                            5 + valueOffset, 30, 16777215);
                    drawText(graphics, formatTime(lastLapTime),
                            5 + valueOffset, lapY, 16777215);
                }
            } else {
                drawText(graphics, formatTime(0L), 5 + valueOffset, 30,
                        16777215);
                drawText(graphics, formatTime(0L), 5 + valueOffset, lapY,
                        16777215);
            }
            // A new best lap blinks for 4 seconds, shown in the second half of every 512 ms.
            if (bestLapTime > 0L && bestLapDeadline > gameTime && (gameTime & 0x1ffL) >= 256L) {
                lapY += 15;
                drawText(graphics, strings[18], 5, lapY, 16777215);
                drawText(graphics, formatTime(bestLapTime),
                        5 + valueOffset, lapY, 16777215);
            }
            int dialX = screenWidth - speedoImage.getWidth() - 5;
            int dialY = screenHeight - speedoImage.getHeight();
            graphics.drawImage(speedoImage, dialX, dialY, 0);
            // Speeds within 3 of the top show the top speed marker, which the jitter in
            // updatePlayer keeps lit.
            if (speed[0] > topSpeed[selectedCar] - 3) {
                graphics.drawImage(topSpeedImage, dialX + 7, dialY + 20, 0);
            }
            applyFont(graphics);
            drawText(graphics, String.valueOf(speed[0] >> 1), dialX + 20 - 3,
                    dialY + 25, 16757760);
            // Needle at 150 degrees plus half the speed, wrapping past 360 and stopping at 30:
            // speed 300 gives 300, speed 440 gives 370 - 360 = 10.
            needleAngle = 150 + (speed[0] >> 1);
            if (needleAngle >= 360) {
                needleAngle -= 360;
                if (needleAngle > 30) {
                    needleAngle = 30;
                }
            }
            graphics.setColor(16728128);
            // The damage bar reaches 21 pixels at full damage.
            graphics.fillRect(dialX + 18, dialY + 43, damage >> 1, 2);
            dialX += 20;
            dialY += 20;
            // The needle tip's x offset reads the table 90 entries later than its y offset, each
            // divided by 16, from the dial centre.
            int needleX = dialX + (TrackState.sinTable[needleAngle + 90] >> 4);
            int needleY = dialY + (TrackState.sinTable[needleAngle] >> 4);
            graphics.drawLine(dialX, dialY, needleX, needleY);
            graphics.drawLine(dialX + 1, dialY + 1, needleX, needleY);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE));
            // Finishing leaves lapCount at maxLaps + 1, so the lap display is held at maxLaps.
            if (lapCount[0] > maxLaps) {
                drawText(graphics,
                        strings[16] + " " + maxLaps + "/" + maxLaps, 5, 5, 16777215);
            } else {
                drawText(graphics,
                        strings[16] + " " + lapCount[0] + "/" + maxLaps, 5, 5, 16777215);
            }
            // Position shown with a leading 0 over /08.
            drawText(graphics, "0" + playerPosition, screenWidth - 38 - 22, 9,
                    16777215);
            applyFont(graphics);
            drawText(graphics, "   /08", screenWidth - 20 - 22, 13, 16777215);
        }
        // At full damage raceEndTime is set each frame, ending the race; updatePlayer then brakes
        // the car to a stop.
        if (damage >= 42) {
            raceEndTime = gameTime + 5000L;
        }
    }

    /**
     * Opens the pause menu once; later calls return until pausedScreen is cleared. Quitting then
     * leads to the career race list, the championship round screen or the main menu by gameMode.
     */
    private final void openPauseMenu() {
        if (pausedScreen != -1) {
            return;
        }
        try {
            pauseAudio();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pausedScreen = state;
        int quitTarget;
        if (gameMode == 0) {
            quitTarget = 82;
        } else if (gameMode == 1) {
            quitTarget = 88;
        } else {
            quitTarget = 51;
        }
        pauseReturnState = 8;
        quitTargetState = quitTarget;
        switchToState(8);
        // pauseStart lets resumeRace take the pause out of race times.
        pauseStart = gameTime;
    }

    /**
     * Returns to the saved state; states above 50 are menus and get music, anything else gets loop
     * 1. The pause length is then added to timeOffset.
     */
    private final void resumeRace() {
        switchToState(pausedScreen);
        if (pausedScreen > 50) {
            playMusic();
        } else {
            playLoopedEffect(1);
        }
        timeOffset += gameTime - pauseStart;
    }

    private void drawTitle(Graphics graphics, String title) {
        fonts[0].drawString(graphics, marginX, 33, title);
    }

    /**
     * Draws a track outline at half scale by joining consecutive points, then a red square at the
     * first point.
     */
    private final void drawTrackOutline(Graphics graphics, int x, int y, int trackId, int color) {
        graphics.setColor(color);
        int prevX = trackPoints[trackId][0] >> 1;
        int prevY = trackPoints[trackId][1] >> 1;
        for (int point = 2; point < trackPoints[trackId].length; point += 2) {
            graphics.drawLine(x + prevX, y + prevY, x + (trackPoints[trackId][point] >> 1),
                    y + (trackPoints[trackId][point + 1] >> 1));
            prevX = trackPoints[trackId][point] >> 1;
            prevY = trackPoints[trackId][point + 1] >> 1;
        }
        int startX = trackPoints[trackId][0] >> 1;
        int startY = trackPoints[trackId][1] >> 1;
        graphics.setColor(16711680);
        graphics.fillRect(x + startX - 2, y + startY - 2, 4, 4);
    }

    /**
     * Mini map at the bottom left, raised by the track's height. It also advances each car's map
     * segment and reports the player's completed map laps to track.lapCompleted, so it must run
     * once per race frame.
     */
    private final void drawMiniMap(Graphics graphics) {
        int mapX = marginX;
        int mapY = screenHeight - trackBounds[selectedTrack * 2 + 1] - marginY;
        drawTrackOutline(graphics, mapX, mapY, selectedTrack, 16777215);
        // Drawn from car 7 down so the player's dot is on top; it is drawn large during the first
        // half of every 256 ms.
        for (int car = 7; car >= 0; car--) {
            int dotX = TrackState.mapX[carRoadIndex[car]] >> 1;
            int dotY = TrackState.mapY[carRoadIndex[car]] >> 1;
            graphics.setColor(0);
            graphics.fillRect(mapX + dotX - 2, mapY + dotY - 2, 5, 5);
            graphics.setColor(mapDotColors[car]);
            if ((gameTime & 0xffL) < 128L && car == 0) {
                graphics.fillRect(mapX + dotX - 2, mapY + dotY - 2, 5, 5);
            } else {
                graphics.fillRect(mapX + dotX - 1, mapY + dotY - 1, 3, 3);
            }
            lapProgress[car] += speed[car];
            if (lapProgress[car] >= 1500) {
                lapProgress[car] -= 1500;
                carRoadIndex[car]++;
                if (carRoadIndex[car] == track.segmentCount) {
                    carRoadIndex[car] = 0;
                    if (car == 0) {
                        track.lapCompleted(this);
                    }
                }
            }
        }
        int curve;
        // Warning sign: negative warnings use images 0 to 2, sharpest at -90 or below; positive
        // warnings use 3 to 5, sharpest at 90 or above; 50 separates mild from medium.
        if ((curve = track.curveWarning) != 0) {
            int sign = 0;
            if (curve <= -90) {
                sign = 0;
            } else if (curve <= -50) {
                sign = 1;
            } else if (curve < 0) {
                sign = 2;
            } else if (curve >= 90) {
                sign = 5;
            } else if (curve >= 50) {
                sign = 4;
            } else if (curve > 0) {
                sign = 3;
            }
            int signX = (screenWidth >> 1) - 16;
            int signY = (screenHeight >> 1) - 48;
            graphics.drawImage(curveSignImages[sign], signX + 5, signY, 0);
        }
        // Start lights shown during the countdown.
        if (countdownTimer > 0) {
            graphics.setColor(16777215);
            graphics.fillRect(95, 60, 56, 56);
            graphics.setColor(6316128);
            graphics.fillRect(97, 62, 52, 52);
            graphics.setColor(0);
            graphics.fillRect(109, 64, 26, 48);
            int lit = 0;
            // For the first 40 of the 50 countdown frames the top lamp colours are raised by 6 *
            // 1048576 and the bottom ones lowered by 6 * 4096; for the last 10 frames lit is 0 and
            // both lamps change.
            if (countdownTimer > 10) {
                lit = 6;
            }
            graphics.setColor(6291456 + lit * 1048576);
            graphics.fillArc(117, 66, 14, 14, 0, 360);
            graphics.setColor(10420224 + lit * 1048576);
            graphics.fillArc(120, 68, 8, 8, 0, 360);
            graphics.setColor(6299648);
            graphics.fillArc(117, 82, 14, 14, 0, 360);
            graphics.setColor(8404992);
            graphics.fillArc(120, 84, 8, 8, 0, 360);
            graphics.setColor(45056 - lit * 4096);
            graphics.fillArc(117, 98, 14, 14, 0, 360);
            graphics.setColor(61440 - lit * 4096);
            graphics.fillArc(120, 100, 8, 8, 0, 360);
            countdownTimer--;
            // When the countdown reaches 0 the race and lap clocks start.
            if (countdownTimer == 0) {
                lapStartTime = gameTime;
                raceStartTime = gameTime;
            }
        }
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths with two-digit seconds and hundredths.
     * 83456 ms gives 8345 hundredths, 1 minute, 23 seconds and 45 hundredths: 1:23:45. Beyond
     * 60000 hundredths (10 minutes) the hundredths are left off.
     */
    private final String formatTime(long millis) {
        long hundredths;
        long minutes = (hundredths = millis / 10L) / 6000L;
        long seconds = hundredths / 100L - minutes * 60L;
        long fraction = hundredths - seconds * 100L - minutes * 6000L;
        String secondsText;
        if (seconds >= 10L) {
            secondsText = ":" + seconds;
        } else {
            secondsText = ":0" + seconds;
        }
        String fractionText;
        if (fraction >= 10L) {
            fractionText = ":" + fraction;
        } else {
            fractionText = ":0" + fraction;
        }
        if (hundredths > 60000L) {
            return minutes + secondsText;
        }
        return minutes + secondsText + fractionText;
    }

    /**
     * Moves every live slot one frame, works out depths for drawing, handles contact with
     * opponents, lap counting and championship scoring, then sorts drawOrder.
     */
    private final void updateCars(Graphics graphics) {
        int curve = track.curve;
        int trackIndex = selectedTrack;
        for (int slot = 0; slot < 30; slot++) {
            if (objectType[slot] != -1) {
                switch (objectType[slot]) {
                    case 0:
                        {
                            // The player's depth is 20 plus speed / 16, capped at 35, so the car
                            // is drawn further ahead at speed.
                            distance[slot] += speed[slot];
                            int lift;
                            if ((lift = speed[0] >> 4) > 15) {
                                lift = 15;
                            }
                            relativeZ[slot] = lift + 20;
                            break;
                        }
                    case 1:
                        {
                            // Depth wraps across laps: if the player leads by a lap or more the
                            // opponent sits at (2000 - (gap - lapLength)) >> 4, and if the
                            // opponent leads by one or two laps that many lap lengths are taken
                            // off first.
                            relativeZ[slot] = distance[slot] - distance[0] >> 4;
                            if (distance[0] - distance[slot] >= lapLength[trackIndex]) {
                                relativeZ[slot] = 2000 - (distance[0] - distance[slot] - lapLength[trackIndex]) >> 4;
                            }
                            if (distance[slot] - distance[0] >= lapLength[trackIndex]) {
                                relativeZ[slot] = distance[slot] - distance[0] - lapLength[trackIndex] >> 4;
                            }
                            if (distance[slot] - distance[0] >= lapLength[trackIndex] << 1) {
                                relativeZ[slot] = distance[slot] - distance[0] - (lapLength[trackIndex] << 1) >> 4;
                            }
                            // Depth is clamped to 0..300 only for finding the screen row;
                            // relativeZ keeps the unclamped value.
                            int z;
                            if ((z = relativeZ[slot]) < 0) {
                                z = 0;
                            } else if (z > 300) {
                                z = 300;
                            }
                            int y = TrackState.depthToScreen[469 - z];
                            int roadX = 175 + y * laneOffset[slot] / 150 + (laneOffset[slot] >> 3);
                            screenX[slot] = roadX + TrackState.curveX[y] + TrackState.cameraX;
                            int gap;
                            int sideGap;
                            // Contact needs the opponent within -15 to 25 depth of the player
                            // while the race runs, and its x within 26 pixels of the player's
                            // centre or of a point 30 pixels left of it.
                            if ((gap = relativeZ[slot] - relativeZ[0]) > -15 && gap < 25 && countdownTimer == 0
                                    && raceEndTime == 0L && ((sideGap = screenX[slot] - ((screenWidth >> 1) + steerDisplay)) < 26
                                    && sideGap > -26 || sideGap + 30 < 26 && sideGap + 30 > -26)) {
                                // An opponent still behind (depth below 20) jumps to the other
                                // lane, 170 or -190; one ahead caps the player's speed 5 below its
                                // own.
                                if (relativeZ[slot] < 20) {
                                    if (laneOffset[slot] < 0) {
                                        laneOffset[slot] = 170;
                                    } else {
                                        laneOffset[slot] = -190;
                                    }
                                } else if (speed[0] > speed[slot]) {
                                    speed[0] = speed[slot] - 5;
                                }
                                // Hitting an opponent ahead plays the crash sound, adds 1 damage,
                                // takes 20 speed and pushes both cars apart by one eighth of the
                                // player's last sideways move.
                                if (relativeZ[slot] >= 20) {
                                    if (raceEndTime == 0L) {
                                        playSoundEffect(1);
                                    }
                                    damage++;
                                    if (damage > 42) {
                                        damage = 42;
                                    }
                                    int drift;
                                    if ((drift = previousX[0] - screenX[0]) < 0) {
                                        drift = -drift;
                                    }
                                    int push = drift >> 3;
                                    if (sideGap >= 0) {
                                        screenX[0] -= push;
                                        laneOffset[slot] += push;
                                        speed[0] -= 20;
                                        if (speed[0] < 0) {
                                            speed[0] = 0;
                                            braking = false;
                                        }
                                    } else {
                                        screenX[0] += push;
                                        laneOffset[slot] -= push;
                                        speed[0] -= 20;
                                        if (speed[0] < 0) {
                                            speed[0] = 0;
                                            braking = false;
                                        }
                                    }
                                }
                            }
                            distance[slot] += speed[slot];
                            int accel;
                            // Opponents accelerate toward the player car's own top speed, using
                            // the player car's accelerationBonus.
                            if ((accel = (topSpeed[selectedCar] - speed[slot]) / (70 - accelerationBonus[selectedCar])) == 0) {
                                accel = 1;
                            }
                            // Target speed drops by 3 times the curve, and by 200 more when the
                            // last opponent is over 200 depth ahead, together at most 250; lower
                            // slots aim higher. Slot 1 on a straight aims at 350 + 105 = 455, slot
                            // 7 on a curve of 40 at 350 - 120 + 15 = 245, and speed never rises
                            // past the player car's top.
                            int slowdown;
                            if ((slowdown = curve * 3) < 0) {
                                slowdown = -slowdown;
                            }
                            if (relativeZ[7] > 200) {
                                slowdown += 200;
                            }
                            if (slowdown > 250) {
                                slowdown = 250;
                            }
                            int targetSpeed = 350 - slowdown + (8 - slot) * 15;
                            if (countdownTimer == 0) {
                                if (speed[slot] < targetSpeed) {
                                    speed[slot] += accel;
                                    if (speed[slot] > topSpeed[selectedCar]) {
                                        speed[slot] = topSpeed[selectedCar];
                                    }
                                } else if (speed[slot] > targetSpeed) {
                                    speed[slot] -= accel;
                                }
                            }
                            previousX[slot] = screenX[slot];
                            break;
                        }
                    case 2:
                        {
                            int previousZ = relativeZ[slot];
                            relativeZ[slot] = distance[slot] - distance[0] >> 4;
                            // A lap is crossed when the banner's depth falls from 20 or more to
                            // below 20.
                            if (relativeZ[slot] < 20 && previousZ >= 20) {
                                lapCount[0]++;
                                // Lap times start from the second crossing; a faster lap, or the
                                // first timed one, becomes the best and is shown for 4 seconds.
                                if (lapCount[0] > 1) {
                                    if (gameTime - lapStartTime < bestLapTime || bestLapTime == 0L) {
                                        bestLapTime = gameTime - lapStartTime;
                                        bestLapDeadline = gameTime + 4000L;
                                    }
                                    lastLapTime = gameTime - lapStartTime;
                                    lapStartTime = gameTime;
                                }
                                // Race over after maxLaps + 1 crossings: the time is frozen,
                                // finish times are built and raceEndTime is set 5 seconds ahead.
                                if (lapCount[0] == maxLaps + 1) {
                                    raceTime = gameTime - raceStartTime;
                                    initFinishTimes();
                                    raceEndTime = gameTime + 5000L;
                                    // Championship scoring: the player scores for its place and
                                    // opponents 1 to 7 take the other places in slot order. With
                                    // the player 3rd, car 1 gets 30, car 2 gets 20, car 3 gets 10
                                    // and so on down to car 7 with 1.
                                    if (gameMode == 1) {
                                        points[0] += pointsTable[playerPosition - 1];
                                        int place = 0;
                                        for (int car = 1; car < 8; car++) {
                                            if (place == playerPosition - 1) {
                                                place++;
                                            }
                                            points[car] += pointsTable[place];
                                            place++;
                                        }
                                        // Bubble sort of the standings by points, highest first;
                                        // only strictly smaller totals swap, so ties keep the
                                        // lower car number first.
                                        for (int car = 0; car < 8; car++) {
                                            rankOrder[car] = car;
                                        }
                                        for (int pass = 0; pass < 8; pass++) {
                                            for (int rank = 0; rank < 7; rank++) {
                                                if (points[rankOrder[rank]] < points[rankOrder[rank + 1]]) {
                                                    int swap = rankOrder[rank];
                                                    rankOrder[rank] = rankOrder[rank + 1];
                                                    rankOrder[rank + 1] = swap;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // A banner that passes behind the player frees its slot.
                            if (relativeZ[slot] < 0) {
                                objectType[slot] = -1;
                            }
                            break;
                        }
                    default:
                        // Other objects only track depth and free their slot once behind the
                        // player.
                        relativeZ[slot] = distance[slot] - distance[0] >> 4;
                        if (relativeZ[slot] < 0) {
                            objectType[slot] = -1;
                        }
                        break;
                }
            }
        }
        for (int slot = 0; slot < 30; slot++) {
            sortKeys[slot] = distance[slot];
            drawOrder[slot] = slot;
        }
        // The player's key is raised by speed + 100 so it sorts in front of objects level with it.
        sortKeys[0] += speed[0] + 100;
        // Farthest objects first so nearer ones are drawn over them.
        for (int pass = 0; pass < 30; pass++) {
            for (int order = 0; order < 29; order++) {
                // Swaps when the earlier key is not larger, so after 30 passes drawOrder runs from
                // largest distance to smallest; free slots are sorted too and skipped when
                // drawing.
                if (sortKeys[drawOrder[order]] <= sortKeys[drawOrder[order + 1]]) {
                    int swap = drawOrder[order];
                    drawOrder[order] = drawOrder[order + 1];
                    drawOrder[order + 1] = swap;
                }
            }
        }
    }

    /**
     * Finish times for places are spread around the player's race time. The gap is 638 ms times 1
     * to 4, picked by frameCount & 3: with a gap of 1276 ms and the player 3rd in 90000 ms, 1st
     * shows 87448 and 8th 96380.
     */
    private final void initFinishTimes() {
        int spacing = 638 * ((frameCount & 3) + 1);
        for (int car = 0; car < 8; car++) {
            int placeGap = car - (playerPosition - 1);
            finishTimes[car] = (int) raceTime + placeGap * spacing;
        }
    }

    /**
     * Loads a PNG from /res; on failure the path is printed and loadInterrupted makes the loading
     * screen start over.
     */
    private final Image loadImage(String name) {
        try {
            return Image.createImage("/res/" + name + ".png");
        } catch (Exception e) {
            System.out.println("/res/" + name + ".png");
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * One startup loading step; 0, 18 and 19 do nothing. On an exception loadStep is set to 0,
     * which the caller's increment turns into 1, so loading resumes at the step that frees
     * everything.
     */
    private final void loadStartupStep(int step) {
        try {
            switch (step) {
                case 1:
                    // Step 1 drops everything an earlier attempt loaded, so a restart begins from
                    // empty.
                    clearImages(splashImages);
                    clearImages(track.roadImages);
                    nearBackdrop = null;
                    farBackdrop = null;
                    clearImages(curveSignImages);
                    clearImages(uiImages);
                    speedoImage = null;
                    roadData = null;
                    backData = null;
                    paletteData = null;
                    carSpriteData = null;
                    edgeData = null;
                    uiData = null;
                    binData = null;
                    strings = null;
                    try {
                        pauseAudio();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    collectGarbage();
                    break;
                case 2:
                    strings = new String[186];
                    loadStrings(strings, languageId);
                    // The player's name is string 19; opponent names follow from 20.
                    playerNameChars = strings[19].toCharArray();
                    break;
                case 3:
                    splashImages[0] = loadImage("splash_cm");
                    break;
                case 4:
                    splashImages[1] = loadImage("splash_rgl");
                    break;
                case 5:
                    splashImages[2] = loadImage("splash_toca");
                    break;
                case 6:
                    // ui package: steps 7 to 16 decode images from it by offset, after which step
                    // 22 drops it.
                    uiData = loadPackage(uiData, 32469, "ui");
                    break;
                case 7:
                    uiImages[0] = loadImage("ui_backdrop");
                    uiImages[1] = readImage(uiData, 5629);
                    uiImages[2] = readImage(uiData, 5860);
                    break;
                case 8:
                    uiImages[3] = readImage(uiData, 6088);
                    uiImages[4] = readImage(uiData, 7702);
                    uiImages[5] = readImage(uiData, 9073);
                    uiImages[6] = readImage(uiData, 10017);
                    break;
                case 9:
                    uiImages[7] = readImage(uiData, 10682);
                    uiImages[8] = readImage(uiData, 11428);
                    panelImage = readImage(uiData, 26490);
                    break;
                case 10:
                    uiImages[9] = readImage(uiData, 12117);
                    uiImages[10] = readImage(uiData, 13649);
                    uiImages[11] = readImage(uiData, 15929);
                    break;
                case 11:
                    uiImages[12] = readImage(uiData, 17652);
                    uiImages[13] = readImage(uiData, 19194);
                    uiImages[14] = readImage(uiData, 20912);
                    break;
                case 12:
                    uiImages[15] = readImage(uiData, 22517);
                    uiImages[16] = readImage(uiData, 23442);
                    uiImages[17] = readImage(uiData, 25542);
                    break;
                case 13:
                    smokeImage = readImage(uiData, 30723);
                    break;
                case 14:
                    speedoImage = readImage(uiData, 32044);
                    break;
                case 15:
                    curveSignImages[0] = readImage(uiData, 28832);
                    curveSignImages[1] = readImage(uiData, 29155);
                    curveSignImages[2] = readImage(uiData, 29470);
                    curveSignImages[3] = readImage(uiData, 29773);
                    curveSignImages[4] = readImage(uiData, 30076);
                    curveSignImages[5] = readImage(uiData, 30393);
                    break;
                case 16:
                    topSpeedImage = readImage(uiData, 31560);
                    brakeLightImage = readImage(uiData, 30932);
                    break;
                case 17:
                    paletteData = loadPackage(paletteData, 8673, "pal");
                    break;
                case 20:
                    carSpriteData = loadPackage(carSpriteData, 113622, "car");
                    break;
                case 21:
                    roadData = loadPackage(roadData, 6427, "road");
                    break;
                case 22:
                    // All images from the ui package are decoded by now, so its bytes are dropped
                    // before bindata is read.
                    uiData = null;
                    collectGarbage();
                    binData = loadPackage(binData, 14800, "bindata");
                    track.segmentTable = readIntArray(binData, 14364);
                    track.curveTable = readIntArray(binData, 12764);
                    skyColors = readIntArray(binData, 13712);
                    break;
                case 23:
                    // Reads each track's outline and records its size for the map layouts.
                    trackPoints = new int[trackMapOffsets.length][];
                    for (int trackId = 0; trackId < trackMapOffsets.length; trackId++) {
                        trackPoints[trackId] = readIntArray(binData, trackMapOffsets[trackId]);
                        computeBounds(trackPoints[trackId], trackId);
                    }
                    break;
                case 24:
                    backData = loadPackage(backData, 25786, "back");
                    break;
                case 25:
                    edgeData = loadPackage(edgeData, 311, "edge");
                    break;
                case 26:
                    // Each font pairs a bitmap image with per-glyph values from a .bin of shorts;
                    // clipTop and clipBottom set the band used by scrolling text.
                    fonts[0] = new TextRenderer(10, 10);
                    fonts[0].font = new BitmapFont(loadImage("font10"), loadShorts("font10.bin"));
                    break;
                case 27:
                    fonts[1] = new TextRenderer(15, 15);
                    fonts[1].font = new BitmapFont(loadImage("font14"), loadShorts("font14.bin"));
                    TextRenderer.clipTop = 55;
                    TextRenderer.clipBottom = 245;
                    break;
                case 28:
                    // The audio player made in the constructor is closed and replaced here.
                    createAudio();
                    break;
                default:
                    break;
            }
            return;
        } catch (Exception e) {
            loadStep = 0;
            return;
        }
    }

    /**
     * Stores half the largest x and y of an outline. Minimum values are not subtracted, so the box
     * runs from 0; drawTrackOutline also halves points, so the stored size matches the drawn
     * outline.
     */
    static final void computeBounds(int[] points, int trackId) {
        int minimum = 0;
        int maxX = 0;
        int maxY = 0;
        for (int point = 0; point < points.length; point += 2) {
            if (maxX < points[point]) {
                maxX = points[point];
            }
            if (maxY < points[point + 1]) {
                maxY = points[point + 1];
            }
        }
        int base = trackId * 2;
        trackBounds[base] = maxX >> 1;
        trackBounds[base + 1] = maxY >> 1;
    }

    /**
     * Reads a resource of big-endian 16-bit values. The file is read twice: resourceSize counts
     * its bytes, then DataInputStream reads that many halves; an IOException leaves the rest as 0.
     * A 10-byte file gives 5 values.
     */
    public static final short[] loadShorts(String name) {
        int count;
        short[] values = new short[count = resourceSize(name) / 2];
        try {
            DataInputStream stream = new DataInputStream(name.getClass()
                    .getResourceAsStream("/res/" + name));
            for (int index = 0; index < count; index++) {
                values[index] = stream.readShort();
            }
            stream.close();
        } catch (IOException e) {}
        return values;
    }

    /**
     * Counts bytes by reading one at a time to the end of the stream.
     */
    private static int resourceSize(String name) {
        int size = 0;
        try {
            InputStream resourceAsStream = name.getClass()
                    .getResourceAsStream("/res/" + name);
            while (resourceAsStream.read() >= 0) {
                size++;
            }
            resourceAsStream.close();
        } catch (IOException e) {}
        return size;
    }

    /**
     * Reads exactly size bytes of /res/name.spg; a missing or short file returns null and sets
     * loadInterrupted, which restarts the loading screen.
     */
    private final byte[] loadPackage(byte[] previous, int size, String name) {
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("/res/" + name + ".spg");
            if (null == resourceAsStream) {
                loadInterrupted = true;
                return null;
            }
            DataInputStream stream = new DataInputStream(resourceAsStream);
            if (null == stream) {
                loadInterrupted = true;
                return null;
            }
            byte[] data = new byte[size];
            stream.readFully(data);
            stream.close();
            return data;
        } catch (Exception e) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Decodes an int array chunk: a 4-byte little-endian byte length, then that many bytes of
     * big-endian ints. A length of 8 gives two ints. Errors return null and set loadInterrupted.
     */
    private final int[] readIntArray(byte[] data, int offset) {
        try {
            System.arraycopy(data, offset, lengthBytes, 0, 4);
            int length;
            int count;
            int[] values = new int[count = (length = readIntLE(lengthBytes, 0)) >> 2];
            int index = 0;
            for (int position = 0; position < length; position += 4) {
                values[index] = readIntBE(data, position + offset + 4);
                index++;
            }
            return values;
        } catch (Exception e) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Builds an image from a chunk whose 4-byte little-endian length is followed by that many
     * bytes of encoded image.
     */
    private final Image readImage(byte[] data, int offset) {
        try {
            System.arraycopy(data, offset, lengthBytes, 0, 4);
            return Image.createImage(data, offset + 4, readIntLE(lengthBytes, 0));
        } catch (Exception e) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Copies the chunk body after its 4-byte length into target at targetOffset, leaving the body
     * length in chunkLength.
     */
    private final byte[] copyChunk(byte[] source, byte[] target, int offset, int targetOffset) {
        System.arraycopy(source, offset, lengthBytes, 0, 4);
        chunkLength = readIntLE(lengthBytes, 0);
        System.arraycopy(source, offset + 4, target, targetOffset, chunkLength);
        return target;
    }

    // Joins a palette chunk and an image chunk into one PNG in the shared buffer.
    private final Image buildPalettedImage(byte[] data, int dataOffset, byte[] palette, int paletteOffset) {
        try {
            // scratchBuffer is shared with loadStrings. P + D + 33 must fit in
            // its 32768 bytes, because the image chunk is first copied in at offset 33 + P before
            // being cut to P + D.
            copyChunk(palette, scratchBuffer, paletteOffset, 33);
            System.arraycopy(scratchBuffer, 33, scratchBuffer, 0, 33);
            int end = 33 + chunkLength;
            copyChunk(data, scratchBuffer, dataOffset, end);
            // With a palette chunk of P bytes and an image chunk of D bytes, the image spans P + D
            // bytes: the last 33 bytes of the image chunk moved to the front, then the palette
            // chunk, then the image chunk's first D - 33 bytes. P = 100 and D = 500 give a
            // 600-byte image.
            int total = end + (chunkLength - 33);
            System.arraycopy(scratchBuffer, total, scratchBuffer, 0, 33);
            return Image.createImage(scratchBuffer, 0, total);
        } catch (Exception e) {
            loadInterrupted = true;
            return null;
        }
    }

    /**
     * Reads a resource into buffer, at most buffer.length bytes. Returns 0 when read, -1 when
     * missing, -3 on a read error and -4 on any other error; loadStrings does not look at the
     * result.
     */
    private final int readResource(byte[] buffer, String name) {
        try {
            InputStream resourceAsStream = getClass()
                    .getResourceAsStream("/res/" + name);
            if (null == resourceAsStream) {
                return -1;
            }
            DataInputStream stream = new DataInputStream(resourceAsStream);
            if (null == stream) {
                return -2;
            }
            try {
                int total = 0;
                int count;
                while (total < buffer.length && (count = stream.read(buffer, total, buffer.length - total)) > 0) {
                    total += count;
                }
                stream.close();
                return 0;
            } catch (Exception e) {}
            return -3;
        } catch (Exception e) {
            return -4;
        }
    }

    /**
     * Reads 186 strings from cUItext_<code>.bin, each a little-endian 16-bit length followed by
     * that many bytes. Only the code en exists, so languageId must be 0; an error part way leaves
     * the remaining strings unset.
     */
    private final void loadStrings(String[] texts, int language) {
        String[] languageCodes = {"en"};
        int offset = 0;
        readResource(scratchBuffer, "cUItext_" + languageCodes[language] + ".bin");
        try {
            for (int index = 0; index < 186; index++) {
                short length = readShortLE(scratchBuffer, offset);
                offset += 2;
                // Bytes become a String through the platform's default encoding.
                texts[index] = new String(scratchBuffer, offset, length);
                offset += length;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Little-endian 16-bit value, low byte first: bytes 0x10, 0x01 give 272.
     */
    private final short readShortLE(byte[] data, int offset) {
        return (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
    }

    /**
     * Little-endian 32-bit value used for chunk lengths: bytes 8, 0, 0, 0 give 8.
     */
    private final int readIntLE(byte[] data, int offset) {
        return (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16)
                + ((data[offset + 3] & 0xff) << 24);
    }

    /**
     * Big-endian 32-bit value, used for the ints inside chunks.
     */
    private final int readIntBE(byte[] data, int offset) {
        return (data[offset + 3] & 0xff) + ((data[offset + 2] & 0xff) << 8) + ((data[offset + 1] & 0xff) << 16)
                + ((data[offset] & 0xff) << 24);
    }

    /**
     * Clears the fixed 240 by 320 area and draws the UI backdrop image.
     */
    public final void drawBackdrop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(uiImages[0], 0, 0, 0);
    }

    /**
     * Saves one level of menu position; a second save overwrites the first.
     */
    private final void saveMenuState() {
        savedState = state;
        savedMenuIndex = menuIndex;
        savedMenuSelection = menuSelection;
    }

    private final void restoreMenuState() {
        state = savedState;
        menuIndex = savedMenuIndex;
        menuSelection = savedMenuSelection;
    }

    /**
     * Sets the margins and resets the menu position, then moves the BaseCanvas origins by shift.
     */
    private final void setLayout(byte layout, int left, int bottom, int shift) {
        marginX = left;
        marginY = bottom;
        menuSelection = 0;
        menuIndex = 0;
        originLine += shift;
        originY += shift;
        originX += shift;
    }

    private final int getMarginX() {
        return marginX;
    }

    private final int getMarginY() {
        return marginY;
    }

    /**
     * Draws a left-pointing and a right-pointing triangle, 4 pixels wide and 7 tall, at leftX and
     * rightX.
     */
    private final void drawArrows(Graphics graphics, int leftX, int rightX, int y, int color) {
        graphics.setColor(color);
        for (int step = 0; step < 4; step++) {
            graphics.drawLine(leftX - step, y + step, leftX - step, y + 6 - step);
            graphics.drawLine(rightX + step, y + step, rightX + step, y + 6 - step);
        }
    }

    /**
     * Draws the extra content a menu row names in its drawScreen column, plus the results (16) and
     * wreck (33) screens called by drawHud; those two also handle the left soft key that leaves
     * them.
     */
    private final void drawScreen(Graphics graphics, int screen) {
        int lineHeight = fonts[0].lineHeight;
        switch (screen) {
            case 2:
                {
                    drawTitle(graphics, strings[45]);
                    // The track under the selection is drawn centred with three outlines offset by
                    // 3, 2 and 1 pixels in black, grey and white, giving a shadow.
                    int trackId = menuDefs[menuIndex][9 + 2 * menuSelection];
                    int[] outline = {16777215, 12632256, 0};
                    int halfWidth = trackBounds[trackId * 2] >> 1;
                    int halfHeight = trackBounds[trackId * 2 + 1] >> 1;
                    for (int layer = outline.length; layer > 0; layer--) {
                        drawTrackOutline(graphics, (screenWidth >> 1) - halfWidth - layer,
                                (screenHeight >> 1) - halfHeight - layer, trackId, outline[layer - 1]);
                    }
                    // Locked tracks show the locked message only in single race mode, where the
                    // lock blocks the pick.
                    if (trackLocked[trackId] && gameMode == 2) {
                        fonts[0].drawCentered(graphics, screenWidth >> 1, (screenHeight >> 1) + 45, strings[96]);
                        return;
                    }
                    break;
                }
            case 16:
                {
                    drawBackdrop(graphics);
                    currentText = strings[27];
                    fonts[1].drawString(graphics, 2, 10, currentText);
                    currentText = strings[7];
                    fonts[0].drawString(graphics, marginX, screenHeight - lineHeight - marginY, currentText);
                    // Eight rows by place with the player's row highlighted. Opponent names run
                    // through strings 20 onward, skipping string 19 + playerSlot; the last column
                    // shows points in a championship and times otherwise.
                    int rowY = 65;
                    int driver = 0;
                    for (int place = 0; place < 8; place++) {
                        if (place + 1 == playerPosition) {
                            graphics.setColor(8421504);
                            graphics.fillRect(marginX, rowY, 35, lineHeight + 2);
                            graphics.setColor(4210752);
                            graphics.fillRect(marginX + 35, rowY, 240, lineHeight + 2);
                        } else {
                            graphics.setColor(4210752);
                            graphics.fillRect(marginX, rowY, 35, lineHeight + 2);
                            graphics.setColor(2105376);
                            graphics.fillRect(marginX + 35, rowY, 240, lineHeight + 2);
                        }
                        fonts[0].drawString(graphics, marginX + 15, rowY + 1,
                                String.valueOf(place + 1));
                        if (place + 1 == playerPosition) {
                            fonts[0].drawString(graphics, marginX + 35 + 5, rowY + 1, String.valueOf(playerNameChars));
                            if (showPoints > 0) {
                                fonts[0].drawString(graphics, marginX + 35 + 85 + 5, rowY + 1,
                                        String.valueOf(pointsTable[place]));
                            } else {
                                fonts[0].drawString(graphics, marginX + 35 + 85 + 50, rowY + 1,
                                        formatTime(raceTime));
                            }
                        } else {
                            if (playerSlot == driver) {
                                driver++;
                            }
                            fonts[0].drawString(graphics, marginX + 35 + 5, rowY + 1, strings[19 + driver]);
                            if (showPoints > 0) {
                                fonts[0].drawString(graphics, marginX + 35 + 85 + 5, rowY + 1,
                                        String.valueOf(pointsTable[place]));
                            } else {
                                fonts[0].drawString(graphics, marginX + 35 + 85 + 50, rowY + 1,
                                        formatTime(finishTimes[place]));
                            }
                            driver++;
                        }
                        rowY += lineHeight + 3;
                    }
                    // On the left soft key, single races return to the main menu; otherwise a
                    // top-three finish unlocks the track, then career or championship progress is
                    // updated and saved.
                    if (keyPressed == 1) {
                        if ((keyState & KEY_SOFT_LEFT) == KEY_SOFT_LEFT) {
                            playMusic();
                            if (gameMode == 2) {
                                switchToState(51);
                            } else {
                                if (playerPosition <= 3 && trackLocked[selectedTrack]) {
                                    trackLocked[selectedTrack] = false;
                                }
                                if (gameMode == 0) {
                                    // Career: a slot keeps its best reward, so 2nd place stores
                                    // 22000 unless 22000 or more is already there; 7th or 8th
                                    // stores 0 even over an earlier result.
                                    if (playerPosition - 1 < positionRewards.length) {
                                        if (positionRewards[playerPosition - 1] > eventRewards[currentEvent][eventSlot]) {
                                            eventRewards[currentEvent][eventSlot] = positionRewards[playerPosition - 1];
                                        }
                                    } else {
                                        eventRewards[currentEvent][eventSlot] = 0;
                                    }
                                    // A completed tier moves to the next one, or to the final
                                    // screen after tier 5; if only this event's target is met the
                                    // tier's event list opens, otherwise the event's race list.
                                    if (tierComplete()) {
                                        currentTierIndex++;
                                        if (currentTierIndex >= 5) {
                                            switchToState(87);
                                        } else {
                                            switchToState(86);
                                        }
                                    } else if (eventScore(currentEvent) >= eventData[currentEvent][0]) {
                                        switchToState(80);
                                    } else {
                                        switchToState(82);
                                    }
                                    careerInProgress = true;
                                    saveProgress();
                                } else if (gameMode == 1) {
                                    // Championship: after the last round the standings close it
                                    // (state 95); otherwise the next round's track is chosen,
                                    // progress saved and the round screen shown.
                                    roundIndex++;
                                    if (roundIndex > championshipTracks[championship].length - 1) {
                                        roundIndex = 0;
                                        switchToState(95);
                                    } else {
                                        selectedTrack = championshipTracks[championship][roundIndex];
                                        championshipInProgress = true;
                                        saveProgress();
                                        switchToState(88);
                                    }
                                } else {
                                    switchToState(51);
                                }
                            }
                        }
                        keyPressed = 0;
                    }
                    break;
                }
            case 18:
                {
                    // Credits: 37 lines from string 135, with the version added to the second
                    // line. Lines above clipTop are not drawn, and drawing stops once a line falls
                    // below the screen.
                    int creditsLineHeight = fonts[0].lineHeight;
                    drawTitle(graphics, strings[creditsTitle]);
                    for (int line = 0; line < 37; line++) {
                        if (line + 135 == 136) {
                            currentText = strings[136] + " 0.2.0";
                        } else {
                            currentText = strings[135 + line];
                        }
                        if (line * creditsLineHeight + creditsScroll > TextRenderer.clipTop) {
                            fonts[0].drawWrapped(graphics, screenWidth / 2, line * creditsLineHeight + creditsScroll,
                                    currentText, screenWidth + 30, true, false);
                        }
                        if (line * creditsLineHeight + creditsScroll > screenHeight) {
                            break;
                        }
                    }
                    // Scrolls up 2 pixels per frame and starts again from the bottom after passing
                    // -300.
                    creditsScroll -= 2;
                    if (creditsScroll < -300) {
                        creditsScroll = screenHeight;
                        return;
                    }
                    break;
                }
            case 20:
                {
                    // Picture for the class screen (59) or the car screens (60 to 62): uiImages[3
                    // + offset + selection], so classes use images 15 to 17 and the car lists 9,
                    // then 10 and 11, then 12 to 14. In a championship a locked class shows the
                    // locked message.
                    int current = this.state;
                    int imageOffset = 0;
                    int locked = 0;
                    switch (current) {
                        case 59:
                            drawTitle(graphics, strings[46]);
                            imageOffset = 12;
                            if (gameMode == 1) {
                                if (championshipLocked[menuSelection]) {
                                    locked = 1;
                                    break;
                                }
                                locked = 0;
                            }
                            break;
                        case 60:
                            drawTitle(graphics, strings[48]);
                            imageOffset = 6;
                            break;
                        case 61:
                            drawTitle(graphics, strings[48]);
                            imageOffset = 7;
                            break;
                        case 62:
                            drawTitle(graphics, strings[48]);
                            imageOffset = 9;
                            break;
                        default:
                            break;
                    }
                    if (uiImages[3 + imageOffset + menuSelection] != null) {
                        graphics.drawImage(uiImages[3 + imageOffset + menuSelection], screenWidth >> 1, screenHeight >> 1,
                                Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (locked != 0) {
                        fonts[0].drawCentered(graphics, screenWidth >> 1, (screenHeight >> 1) + 40, strings[96]);
                    }
                    // For 5 seconds after the final key of the sequence a red line is drawn near
                    // the bottom.
                    if (secretUnlocked && System.currentTimeMillis() - secretTime < 5000L) {
                        graphics.setColor(16711680);
                        graphics.fillRect(0, screenHeight - 17, screenWidth, 1);
                        return;
                    }
                    break;
                }
            case 22:
                {
                    // State 81 shows the career intro text; other states show the tier panel with
                    // the tier number and 5 filled in.
                    if (this.state == 81) {
                        currentText = strings[42] + "|";
                        drawScrollText(graphics, 5);
                        return;
                    }
                    graphics.drawImage(panelImage, screenWidth >> 1, (screenHeight >> 1) + 15,
                            Graphics.HCENTER | Graphics.VCENTER);
                    currentText = fillPlaceholders(strings[39], currentTierIndex + 1, 5);
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 55, currentText, screenWidth + 50, true, false);
                    drawTitle(graphics, strings[46]);
                    return;
                }
            case 23:
                {
                    // Event title numbered from 1, then its target in thousands.
                    currentText = fillPlaceholders(strings[eventData[currentEvent][2]], currentEvent + 1, -1);
                    drawTitle(graphics, currentText);
                    currentText = fillPlaceholders(strings[118], eventData[currentEvent][0] / 1000, -1);
                    fonts[0].drawCentered(graphics, screenWidth >> 1, 60, currentText);
                    return;
                }
            case 24:
                {
                    // Race briefing: reward for places 1 to 6 in thousands, the track outline
                    // centred at 125, 115 and the track's description, string 60 + track.
                    currentText = fillPlaceholders(strings[eventData[currentEvent][2]], currentEvent + 1, -1);
                    drawTitle(graphics, currentText);
                    int[] outline = {16777215, 12632256, 0};
                    for (int place = 0; place < positionRewards.length; place++) {
                        fonts[0].drawString(graphics, 3, 80 + place * fonts[0].lineHeight, strings[119 + place]);
                        currentText = fillPlaceholders(strings[117], positionRewards[place] / 1000, -1);
                        fonts[0].drawString(graphics, 37, 80 + place * fonts[0].lineHeight, currentText);
                    }
                    int mapWidth = trackBounds[selectedTrack * 2];
                    int mapHeight = trackBounds[selectedTrack * 2 + 1];
                    int mapX = 125 - (mapWidth >> 1);
                    int mapY = 115 - (mapHeight >> 1);
                    for (int layer = outline.length; layer > 0; layer--) {
                        drawTrackOutline(graphics, mapX - layer, mapY - layer, selectedTrack, outline[layer - 1]);
                    }
                    currentText = strings[60 + selectedTrack];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 165, currentText, screenWidth, true, false);
                    return;
                }
            case 25:
                {
                    graphics.drawImage(panelImage, screenWidth >> 1, (screenHeight >> 1) + 15,
                            Graphics.HCENTER | Graphics.VCENTER);
                    // State 87 shows the end of the career; other states the tier-complete text.
                    if (this.state == 87) {
                        currentText = strings[129];
                        fonts[0].drawWrapped(graphics, screenWidth >> 1, 55, currentText, 240, true, false);
                        currentText = strings[128];
                        fonts[0].drawWrapped(graphics, screenWidth >> 1, 165, currentText, 240, true, false);
                        return;
                    }
                    currentText = strings[127];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 55, currentText, 240, true, false);
                    currentText = strings[116];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 165, currentText, 240, true, false);
                    return;
                }
            // About screen: the version line is appended to string 130 and closed with '|' so
            // drawScrollText draws the last part.
            case 26:
                drawTitle(graphics, strings[creditsTitle]);
                currentText = strings[136] + " 0.2.0";
                currentText = strings[130] + currentText + "|";
                drawScrollText(graphics, 0);
                return;
            case 27:
                drawTitle(graphics, strings[101]);
                drawStandings(graphics);
                return;
            case 28:
                {
                    // Round number out of 13 for the middle championship and 9 for the others,
                    // then the points table and the track outline.
                    if (championship == 1) {
                        drawTitle(graphics, fillPlaceholders(strings[106], roundIndex + 1, 13));
                    } else {
                        drawTitle(graphics, fillPlaceholders(strings[106], roundIndex + 1, 9));
                    }
                    int rowY = 70 + fonts[0].lineHeight;
                    for (int place = 0; place < pointsTable.length; place++) {
                        fonts[0].drawString(graphics, 10, rowY + place * fonts[0].lineHeight, strings[119 + place]);
                        fonts[0].drawString(graphics, 40, rowY + place * fonts[0].lineHeight,
                                String.valueOf(pointsTable[place]));
                    }
                    int[] outline = {16777215, 12632256, 0};
                    int mapWidth = trackBounds[selectedTrack * 2];
                    int mapHeight = trackBounds[selectedTrack * 2 + 1];
                    int mapX = 125 - (mapWidth >> 1);
                    int mapY = 115 - (mapHeight >> 1);
                    for (int layer = outline.length; layer > 0; layer--) {
                        drawTrackOutline(graphics, mapX - layer, mapY - layer, selectedTrack, outline[layer - 1]);
                    }
                    currentText = strings[60 + selectedTrack];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 165, currentText, screenWidth, true, false);
                    return;
                }
            // Help text for the topic picked in state 90; the title is that item's string.
            case 29:
                drawTitle(graphics, strings[helpTitle]);
                currentText = strings[178 + helpTopic];
                drawScrollText(graphics, 0);
                return;
            // Shown when a new championship opens; its picture is that championship's class image.
            case 30:
                {
                    currentText = strings[114];
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 55, currentText, screenWidth + 90, true, false);
                    int imageOffset = 12 + championship;
                    graphics.drawImage(uiImages[3 + imageOffset], screenWidth >> 1, (screenHeight >> 1) + 15,
                            Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
            case 32:
                currentText = strings[43];
                drawScrollText(graphics, 0);
                return;
            // Wreck screen after damage reached 42; the left soft key returns to the main menu,
            // the career race list or the championship round by mode.
            case 33:
                {
                    drawBackdrop(graphics);
                    currentText = strings[175];
                    fonts[1].drawString(graphics, 2, 10, currentText);
                    currentText = strings[7];
                    fonts[0].drawString(graphics, marginX, screenHeight - lineHeight - marginY, currentText);
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 100, strings[176], screenWidth, true, false);
                    if (keyPressed == 1) {
                        if ((keyState & KEY_SOFT_LEFT) == KEY_SOFT_LEFT) {
                            playMusic();
                            if (gameMode == 2) {
                                switchToState(51);
                            } else if (gameMode == 0) {
                                switchToState(82);
                            } else {
                                switchToState(88);
                            }
                        }
                        keyPressed = 0;
                        return;
                    }
                    break;
                }
            case 34:
                drawTitle(graphics, strings[102]);
                drawStandings(graphics);
                return;
            // Confirmation text before a reset; the title differs for championship and career.
            case 35:
                {
                    fonts[0].drawWrapped(graphics, screenWidth >> 1, 70, strings[15], screenWidth, true, false);
                    if (gameMode == 1) {
                        drawTitle(graphics, strings[37]);
                        return;
                    }
                    drawTitle(graphics, strings[36]);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Championship table: eight rows in rankOrder with name and points.
     */
    private void drawStandings(Graphics graphics) {
        int rowY = 65;
        int lineHeight = fonts[0].lineHeight;
        for (int place = 0; place < 8; place++) {
            // rankOrder entry 0 is the player, shown with playerNameChars and its own points.
            if (rankOrder[place] == 0) {
                graphics.setColor(8421504);
                graphics.fillRect(marginX, rowY, 35, lineHeight + 2);
                graphics.setColor(4210752);
                graphics.fillRect(marginX + 35, rowY, 185, lineHeight + 2);
            } else {
                graphics.setColor(4210752);
                graphics.fillRect(marginX, rowY, 35, lineHeight + 2);
                graphics.setColor(2105376);
                graphics.fillRect(marginX + 35, rowY, 185, lineHeight + 2);
            }
            fonts[0].drawString(graphics, marginX + 15, rowY + 1, String.valueOf(place + 1));
            if (rankOrder[place] == 0) {
                fonts[0].drawString(graphics, marginX + 35 + 5, rowY + 1, String.valueOf(playerNameChars));
                fonts[0].drawString(graphics, marginX + 35 + 100 + 5, rowY + 1,
                        String.valueOf(points[0]));
            } else {
                fonts[0].drawString(graphics, marginX + 35 + 5, rowY + 1, strings[19 + rankOrder[place]]);
                fonts[0].drawString(graphics, marginX + 35 + 100 + 5, rowY + 1,
                        String.valueOf(points[rankOrder[place]]));
            }
            rowY += lineHeight + 3;
        }
    }

    // Draws currentText split at '|' and handles scrolling with the up/down keys.
    private void drawScrollText(Graphics graphics, int arrowShift) {
        // Segments between '|' marks are drawn wrapped one after another; text after the last '|'
        // is not drawn, which is why callers end their texts with one.
        int y = TextRenderer.clipTop + textScroll;
        int start = 0;
        for (int index = 0; index < currentText.length(); index++) {
            if (currentText.charAt(index) == '|') {
                y = fonts[0].drawWrapped(graphics, screenWidth >> 1, y, currentText.substring(start, index),
                        screenWidth + 85 + 15, true, false);
                start = index;
            }
        }
        graphics.setColor(16777200);
        int arrowX = (screenWidth >> 1) + 5 + arrowShift;
        int arrowY = screenHeight - 10;
        // A down arrow and down scrolling appear while text runs past clipBottom; an up arrow and
        // up scrolling while textScroll is below 0. At 4 pixels a step, scrolling stops once the
        // end fits or the top is back.
        if (y > TextRenderer.clipBottom) {
            if ((keyState & KEY_DOWN) == KEY_DOWN) {
                textScroll -= 4;
            }
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(arrowX - 10 + step, arrowY + 4 - step, arrowX - 10 - step, arrowY + 4 - step);
            }
        }
        if (textScroll < 0) {
            if ((keyState & KEY_UP) == KEY_UP) {
                textScroll += 4;
            }
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(arrowX + step, arrowY + step, arrowX - step, arrowY + step);
            }
        }
    }

    /**
     * Sum of an event's recorded rewards, with unraced slots (-1) left out.
     */
    private static int eventScore(int event) {
        int total = 0;
        for (int slot = 0; slot < eventRewards[event].length; slot++) {
            if (eventRewards[event][slot] != -1) {
                total += eventRewards[event][slot];
            }
        }
        return total;
    }

    /**
     * True when every event of the current tier has met its target; tier 1 needs 62000 in event 1
     * and 70000 in event 2.
     */
    private static boolean tierComplete() {
        boolean complete = true;
        for (int index = 0; index < tierEvents[currentTierIndex].length; index++) {
            int event;
            if (eventScore(event = tierEvents[currentTierIndex][index]) < eventData[event][0]) {
                complete = false;
            }
        }
        return complete;
    }

    /**
     * Draws the title and items of the current row, then soft-key labels and any drawScreen
     * content. Horizontal menus show one item with arrows at y 214, vertical ones list all items,
     * and options (52) and the career race list (82) have their own layouts. Some cases write into
     * the menuDefs row, and those changes last.
     */
    private final void drawMenu(Graphics graphics) {
        int[] menu = menuDefs[menuIndex];
        int rowHeight = fonts[0].lineHeight + 1;
        fonts[1].drawString(graphics, 2, 10, strings[menu[1]]);
        int y = 100;
        if (menu[7] != 0) {
            int current = this.state;
            int textBase = 0;
            int single = 0;
            int list = 1;
            switch (current) {
                case 51:
                    currentText = strings[menu[9 + 2 * menuSelection]];
                    single = 1;
                    break;
                case 52:
                    list = 0;
                    y = 90;
                    for (int item = 0; item < menu[7]; item++) {
                        // Options rows 0 to 2 add the string 108 + flag for sound, music and auto
                        // accelerate.
                        if (item == 0) {
                            currentText = strings[menu[9 + 2 * item]] + " " + strings[108 + sfxOn];
                        } else if (item == 1) {
                            currentText = strings[menu[9 + 2 * item]] + " " + strings[108 + musicOn];
                        } else if (item == 2) {
                            currentText = strings[menu[9 + 2 * item]] + " " + strings[108 + autoAccelerate];
                        } else {
                            currentText = strings[menu[9 + 2 * item]];
                        }
                        fonts[0].stringWidth(currentText);
                        y = fonts[0].drawWrapped(graphics, screenWidth >> 1, y, currentText, screenWidth + 40, true, false);
                        if (item == menuSelection) {
                            int width = fonts[0].lastWidth;
                            int left = (screenWidth >> 1) - (width >> 1);
                            graphics.setClip(0, 0, 240, 320);
                            graphics.drawImage(uiImages[1], left - uiImages[1].getWidth() - 5, y - rowHeight,
                                    Graphics.TOP | Graphics.LEFT);
                            graphics.drawImage(uiImages[2], left + width + 5, y - rowHeight,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                        y += 3;
                    }
                    break;
                case 53:
                    currentText = strings[menu[9 + 2 * menuSelection]];
                    single = 1;
                    break;
                case 54:
                case 55:
                case 56:
                    // The title changes with mode on the track, class and car lists; the row keeps
                    // the change.
                    if (gameMode == 1) {
                        menu[1] = 30;
                    } else if (gameMode == 2) {
                        menu[1] = 33;
                    }
                    textBase = 60;
                    currentText = strings[60 + menu[9 + 2 * menuSelection]];
                    single = 1;
                    break;
                case 59:
                    if (gameMode == 1) {
                        menu[1] = 30;
                    } else if (gameMode == 2) {
                        menu[1] = 33;
                    }
                    currentText = strings[menu[9 + 2 * menuSelection]];
                    single = 1;
                    break;
                case 60:
                case 61:
                case 62:
                    if (gameMode == 1) {
                        menu[1] = 30;
                    } else if (gameMode == 2) {
                        menu[1] = 33;
                    }
                    textBase = 90;
                    currentText = strings[90 + menu[9 + 2 * menuSelection]];
                    single = 1;
                    break;
                case 80:
                    {
                        // The item count follows the current tier, one entry per event in
                        // tierEvents.
                        menu[7] = tierEvents[currentTierIndex].length;
                        int event = tierEvents[currentTierIndex][menuSelection];
                        currentText = fillPlaceholders(strings[eventData[event][2]], event + 1, -1);
                        single = 1;
                        break;
                    }
                case 82:
                    {
                        list = 0;
                        // The race list row is rewritten each frame from eventData: item count and
                        // track name strings (60 + track).
                        int eventCount = eventData[currentEvent][1];
                        menu[7] = eventCount;
                        y = 125;
                        for (int slot = 0; slot < eventCount; slot++) {
                            menu[9 + 2 * slot] = 60 + eventData[currentEvent][3 + slot * 3];
                            currentText = strings[menu[9 + 2 * slot]];
                            fonts[0].stringWidth(currentText);
                            int lineY = y + rowHeight;
                            // Event 5's third race is drawn wrapped; each row shows the track name
                            // with its reward below, or --- while unraced.
                            if (currentEvent == 5 && slot == 2) {
                                fonts[0].drawWrapped(graphics, 30, lineY, currentText, screenWidth, true, true);
                            } else {
                                fonts[0].drawString(graphics, 30, lineY, currentText);
                            }
                            y = lineY + (rowHeight + 1);
                            if (eventRewards[currentEvent][slot] == -1) {
                                fonts[0].drawString(graphics, 115, y, "---");
                            } else {
                                fonts[0].drawString(graphics, 115, y,
                                        String.valueOf(eventRewards[currentEvent][slot]));
                            }
                            if (menuSelection == slot) {
                                graphics.drawImage(uiImages[1], 30 - uiImages[1].getWidth() - 5, y - rowHeight, 0);
                                graphics.drawImage(uiImages[2], screenWidth - 25, y - rowHeight, 0);
                            }
                            y += 4;
                        }
                        break;
                    }
                case 90:
                    y = 70;
                    break;
                default:
                    break;
            }
            if (single != 0) {
                int textWidth;
                // Arrow positions use the text width capped at 180; the left arrow is hidden on
                // the first item and the right on the last.
                if ((textWidth = fonts[0].stringWidth(currentText)) > screenWidth - 60) {
                    textWidth = screenWidth - 60;
                }
                int left = (screenWidth >> 1) - (textWidth >> 1);
                fonts[0].drawWrapped(graphics, screenWidth >> 1, 214, currentText, screenWidth + 25, true, false);
                if (menuSelection != 0) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(uiImages[1], left - uiImages[1].getWidth() - 5, 214,
                            Graphics.TOP | Graphics.LEFT);
                }
                if (menuSelection != menu[7] - 1) {
                    graphics.setClip(0, 0, 240, 320);
                    graphics.drawImage(uiImages[2], left + textWidth + 5, 214, Graphics.TOP | Graphics.LEFT);
                }
            } else if (list != 0) {
                for (int item = 0; item < menu[7]; item++) {
                    currentText = strings[textBase + menu[9 + 2 * item]];
                    y = fonts[0].drawWrapped(graphics, screenWidth >> 1, y, currentText, screenWidth + 40, true, false);
                    int width = fonts[0].lastWidth;
                    int left = (screenWidth >> 1) - (width >> 1);
                    if (menuSelection == item) {
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(uiImages[1], left - uiImages[1].getWidth() - 5, y - rowHeight, 0);
                        graphics.drawImage(uiImages[2], left + width + 5, y - rowHeight, 0);
                    }
                    y += 5;
                }
            }
        }
        // Left and right soft-key labels, when the row has them.
        if (menu[2] != 0) {
            fonts[0].drawString(graphics, marginX, screenHeight - rowHeight - marginY, strings[menu[2]]);
        }
        if (menu[4] != 0) {
            currentText = strings[menu[4]];
            fonts[0].drawString(graphics, screenWidth - fonts[0].stringWidth(currentText) - marginX,
                    screenHeight - rowHeight - marginY, currentText);
        }
        int screen;
        if ((screen = menu[6]) != 0) {
            drawScreen(graphics, screen);
        }
    }

    /**
     * Makes the row with this state id current; for a state without a row menuIndex stays as it
     * was. Returns whether a row was found.
     */
    private final boolean selectMenu(byte stateId) {
        boolean found = false;
        int length = menuDefs.length;
        for (int index = 0; index < length; index++) {
            if (menuDefs[index][0] == stateId) {
                menuIndex = (byte) index;
                found = true;
                break;
            }
        }
        return found;
    }

    // Non-negative actions open a state; negative ones are menu commands.
    private final void menuAction(int action) {
        // Opening a state saves the current menu position first, so a right soft key without an
        // action can come back, and resets the credits scroll.
        if (action >= 0) {
            saveMenuState();
            menuSelection = 0;
            switchToState(action);
            creditsScroll = screenHeight - 50;
            return;
        }
        switch (action) {
            // -30: back from a track list to the car list of raceClass.
            case -30:
                switch (raceClass) {
                    case 0:
                        menuAction(60);
                        return;
                    case 1:
                        menuAction(61);
                        return;
                    case 2:
                        menuAction(62);
                        return;
                    default:
                        restoreMenuState();
                        return;
                }
            // -29, -28, -27 and -21 open the exit question (65), help (90), options (52) and about
            // (84) outside any mode.
            case -29:
                gameMode = -1;
                menuAction(65);
                return;
            case -28:
                gameMode = -1;
                textScroll = 0;
                menuAction(90);
                return;
            case -27:
                gameMode = -1;
                menuAction(52);
                return;
            // -26: continue a career, or show the final screen when all five tiers are done.
            case -26:
                if (currentTierIndex >= 5) {
                    switchToState(87);
                    return;
                }
                menuAction(80);
                return;
            // -25: reset the career, save it and show the intro.
            case -25:
                initPlayerTables();
                careerInProgress = false;
                saveProgress();
                menuAction(81);
                return;
            // -24 toggles auto accelerate and saves settings.
            case -24:
                autoAccelerate = autoAccelerate == 0 ? (byte) 1 : (byte) 0;
                saveSettings();
                return;
            // -23: start a new championship with points cleared, saved, then state 94.
            case -23:
                resetScore();
                championshipInProgress = false;
                saveProgress();
                menuAction(94);
                return;
            // -22 closes a championship. A top-three standing marks it won and moves to the next
            // championship (at most 2), unlocking it and showing state 92 if it was locked; points
            // are then cleared and progress saved.
            case -22:
                {
                    int rank;
                    // Finds where car 0 sits in rankOrder; rank 1, second place, still counts as a
                    // win.
                    for (rank = 0; rank < 8 && rankOrder[rank] != 0; rank++) {}
                    if (rank < 3) {
                        championshipWon[championship] = true;
                        championship++;
                        if (championship > 2) {
                            championship = 2;
                        }
                        if (championshipLocked[championship]) {
                            championshipLocked[championship] = false;
                            switchToState(92);
                        } else {
                            switchToState(59);
                        }
                    } else {
                        switchToState(59);
                    }
                    resetScore();
                    championshipInProgress = false;
                    saveProgress();
                    return;
                }
            case -21:
                gameMode = -1;
                textScroll = 0;
                menuAction(84);
                return;
            // -20 opens the help topic picked in the help list.
            case -20:
                {
                    int[] menu = menuDefs[menuIndex];
                    helpTopic = menuSelection;
                    textScroll = 0;
                    helpTitle = menu[9 + 2 * menuSelection];
                    switchToState(91);
                    return;
                }
            // -19 toggles music, saves, and stops or starts it at once.
            case -19:
                musicOn = musicOn == 0 ? (byte) 1 : (byte) 0;
                saveSettings();
                if (musicOn == 0) {
                    try {
                        pauseAudio();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                }
                playMusic();
                return;
            // -18 starts or continues a championship with 2-lap races.
            case -18:
                gameMode = 1;
                maxLaps = 2;
                if (championshipInProgress) {
                    menuAction(96);
                    return;
                }
                menuAction(94);
                return;
            // -17 picks a race of the current event; its triple sets track, car and laps, then the
            // briefing (83) opens.
            case -17:
                {
                    // The chosen race slot's (track, car, laps) triple comes from eventData.
                    int base = menuSelection * 3;
                    eventSlot = menuSelection;
                    selectedTrack = eventData[currentEvent][3 + base];
                    selectedCar = eventData[currentEvent][3 + base + 1];
                    maxLaps = (byte) eventData[currentEvent][3 + base + 2];
                    switchToState(83);
                    return;
                }
            // -16 picks an event from the tier list and opens its races.
            case -16:
                currentEvent = tierEvents[currentTierIndex][menuSelection];
                switchToState(82);
                return;
            // -15 opens the career.
            case -15:
                gameMode = 0;
                if (careerInProgress) {
                    switchToState(97);
                    return;
                }
                switchToState(81);
                return;
            // -14 starts a single race at the class choice.
            case -14:
                gameMode = 2;
                playerPosition = 8;
                menuAction(59);
                return;
            // -13 takes the selected class; in a championship a locked class does nothing,
            // otherwise the championship follows the class and its car list opens.
            case -13:
                {
                    int chosen = 0;
                    if (gameMode == 1) {
                        if (!championshipLocked[menuSelection]) {
                            raceClass = menuSelection;
                            championship = raceClass;
                            chosen = 1;
                        }
                    } else {
                        raceClass = menuSelection;
                        chosen = 1;
                    }
                    if (chosen != 0) {
                        switch (raceClass) {
                            case 0:
                                menuAction(60);
                                return;
                            case 1:
                                menuAction(61);
                                return;
                            case 2:
                                menuAction(62);
                                return;
                            default:
                                restoreMenuState();
                                return;
                        }
                    }
                    break;
                }
            case -12:
                return;
            // -11 starts the race: playerPosition 8, then state 4 begins loading.
            case -11:
                playerPosition = 8;
                switchToState(4);
                return;
            // -10 leaves the pause for the target openPauseMenu set, with music for menu states.
            case -10:
                if (quitTargetState >= 0) {
                    if (quitTargetState > 50) {
                        playMusic();
                    }
                    switchToState(quitTargetState);
                    return;
                }
                break;
            // -9 returns to the pause menu; -8 asks run to exit.
            case -9:
                switchToState(pauseReturnState);
                return;
            case -8:
                exitRequested = true;
                return;
            // -7 toggles sound effects; -6 resumes.
            case -7:
                sfxOn = sfxOn == 0 ? (byte) 1 : (byte) 0;
                saveSettings();
                return;
            case -6:
                resumeRace();
                return;
            // -4 takes the car from the selected item; a championship then goes to the round
            // screen with the round's track, other modes to the track list of the class.
            case -4:
                {
                    selectedCar = menuDefs[menuIndex][9 + 2 * menuSelection];
                    if (gameMode == 1) {
                        selectedTrack = championshipTracks[championship][roundIndex];
                        switchToState(88);
                        return;
                    }
                    switch (raceClass) {
                        case 0:
                            switchToState(54);
                            return;
                        case 1:
                            switchToState(55);
                            return;
                        case 2:
                            switchToState(56);
                            return;
                        default:
                            restoreMenuState();
                            return;
                    }
                }
            // -2 takes the track from the selected item; in single race a locked track is ignored,
            // otherwise a 2-lap race starts loading.
            case -2:
                {
                    selectedTrack = menuDefs[menuIndex][9 + 2 * menuSelection];
                    if (gameMode == 2) {
                        if (!trackLocked[selectedTrack]) {
                            maxLaps = 2;
                            switchToState(4);
                            return;
                        }
                        break;
                    }
                    maxLaps = 2;
                    switchToState(4);
                    return;
                }
            default:
                break;
        }
    }

    /**
     * Applies one key press to the current row: horizontal menus use left and right, others up and
     * down; fire runs the selected item or the left soft action, and the right soft key runs its
     * action or goes back. keyPressed is cleared, so a held key moves one step.
     */
    private final void handleMenuInput() {
        int[] menu = menuDefs[menuIndex];
        int previousMask = KEY_UP;
        int nextMask = KEY_DOWN;
        int current;
        switch (current = this.state) {
            case 51:
            case 53:
            case 54:
            case 55:
            case 56:
            case 59:
            case 60:
            case 61:
            case 62:
            case 80:
                previousMask = KEY_LEFT;
                nextMask = KEY_RIGHT;
                break;
            default:
                break;
        }
        if (keyPressed == 1) {
            if ((keyState & previousMask) == previousMask) {
                if (menuSelection != 0) {
                    menuSelection--;
                }
            } else if ((keyState & nextMask) == nextMask) {
                if (menuSelection < menuDefs[menuIndex][7] - 1) {
                    menuSelection++;
                }
            } else if ((keyState & KEY_FIRE) == KEY_FIRE) {
                // Rows without items treat fire like the left soft key.
                if (menu[7] != 0) {
                    menuAction(menu[10 + menuSelection * 2]);
                } else if (menu[2] != 0) {
                    if (menu[3] != 0) {
                        menuAction(menu[3]);
                    } else {
                        menuAction(menu[10 + menuSelection * 2]);
                    }
                }
            } else if ((keyState & KEY_SOFT_LEFT) == KEY_SOFT_LEFT) {
                if (menu[2] != 0) {
                    if (menu[3] != 0) {
                        menuAction(menu[3]);
                    } else {
                        menuAction(menu[10 + menuSelection * 2]);
                    }
                }
            } else if ((keyState & KEY_SOFT_RIGHT) == KEY_SOFT_RIGHT && menu[4] != 0) {
                if (menu[5] != 0) {
                    menuAction(menu[5]);
                } else {
                    restoreMenuState();
                }
            }
            keyPressed = 0;
        }
        // Key sequence on the main menu that unlocks every track and championship.
        if (!secretUnlocked) {
            // Each new key code on the main menu must match the next code of the sequence, or
            // progress starts over; after all four match, every track and championship unlocks.
            // More than 3 seconds after the last match progress also resets.
            if (lastKeyCode != 0 && current == 51) {
                if (secretCode[secretProgress] == lastKeyCode) {
                    secretProgress++;
                    if (secretProgress > secretCode.length - 1) {
                        secretProgress = 0;
                        secretUnlocked = true;
                        for (int trackId = 0; trackId < trackLocked.length; trackId++) {
                            trackLocked[trackId] = false;
                        }
                        for (int index = 0; index < championshipLocked.length; index++) {
                            championshipLocked[index] = false;
                        }
                    }
                    secretTime = System.currentTimeMillis();
                } else {
                    secretProgress = 0;
                }
                lastKeyCode = 0;
            }
            if (System.currentTimeMillis() - secretTime > 3000L && current == 51 && secretProgress != 0) {
                secretProgress = 0;
            }
        }
    }

    /**
     * Every state change picks its menu row and clears the text scroll. Back on the main menu the
     * selection returns to championship (1) or single race (2) after those modes.
     */
    private final void switchToState(int newState) {
        this.state = newState;
        selectMenu((byte) newState);
        if (newState == 51) {
            if (gameMode == 1) {
                menuSelection = 1;
            } else if (gameMode == 2) {
                menuSelection = 2;
            }
        } else {
            menuSelection = 0;
        }
        textScroll = 0;
    }

    /**
     * Closes any existing player before creating and initialising a new one.
     */
    private void createAudio() {
        if (audio != null) {
            audio.close();
        }
        audio = new AudioPlayer();
        audio.init();
    }

    /**
     * Stops sound and collects garbage, which also sleeps 500 ms.
     */
    private void pauseAudio() {
        audio.stop();
        collectGarbage();
    }

    /**
     * Sound effects and music each respect their own flag; playMusic plays sound 0.
     */
    private void playSoundEffect(int sound) {
        if (sfxOn == 1) {
            audio.play(sound);
        }
    }

    private void playLoopedEffect(int sound) {
        if (sfxOn == 1) {
            audio.playLooped(sound);
        }
    }

    private void playMusic() {
        if (musicOn == 1) {
            audio.play(0);
        }
    }

    /**
     * Two collection requests followed by a 500 ms sleep, so each call stalls the calling thread
     * for half a second.
     */
    public final void collectGarbage() {
        try {
            System.gc();
            System.gc();
            Thread.sleep(500L);
            return;
        } catch (Exception e) {
            return;
        }
    }

    // Replaces the first '#' with the first number and the second with the other.
    private static String fillPlaceholders(String template, int first, int second) {
        // With 2 and 5, a template with two '#' marks gets 2 then 5. A -1 number leaves its marker
        // out, as do markers after the second.
        String result = "";
        for (int index = 0; index < template.length(); index++) {
            char charAt;
            if ((charAt = template.charAt(index)) == '#') {
                if (first != -1) {
                    result = result + first;
                    first = -1;
                } else if (second != -1) {
                    result = result + second;
                    second = -1;
                }
            } else {
                result = result + template.charAt(index);
            }
        }
        return result;
    }

    /**
     * Settings are the first record of their store as four bytes: language, music, sound and auto
     * accelerate. A missing store or record leaves the current values.
     */
    public static final void loadSettings() {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("toca3s", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
        } catch (Exception e) {}
        try {
            if (data == null) {
                return;
            }
            languageId = data[0];
            musicOn = data[1];
            sfxOn = data[2];
            autoAccelerate = data[3];
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes the whole store and writes one fresh record, so only one record exists afterwards.
     */
    public static final void saveSettings() {
        try {
            RecordStore.deleteRecordStore("toca3s");
        } catch (RecordStoreNotFoundException e) {} catch (RecordStoreException e) {}
        try {
            byte[] data = new byte[4];
            data[0] = languageId;
            data[1] = musicOn;
            data[2] = sfxOn;
            data[3] = autoAccelerate;
            RecordStore store = RecordStore.openRecordStore("toca3s", true);
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Reads progress as comma-terminated numbers in the order saveProgress writes them. With
     * onlyIfMissing set, it returns before parsing whenever a record was found; a missing record
     * leaves the tables alone, and a short one stops at the first missing value, keeping what was
     * read.
     */
    public static final void loadProgress(boolean onlyIfMissing) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore("toca3g", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
            if (enumeration.numRecords() > 0) {
                data = store.getRecord(enumeration.nextRecordId());
            }
            store.closeRecordStore();
            if (onlyIfMissing && data != null) {
                return;
            }
        } catch (Exception e) {}
        try {
            if (data == null) {
                return;
            }
            // Commas are counted first to size the array; text after the last comma is not read.
            String text = new String(data, 0, data.length);
            int count = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == ',') {
                    count++;
                }
            }
            int[] values = new int[count];
            int start = 0;
            int valueIndex = 0;
            for (int index = 0; index < text.length(); index++) {
                if (text.charAt(index) == ',') {
                    values[valueIndex] = Integer.parseInt(text.substring(start, index));
                    start = index + 1;
                    valueIndex++;
                }
            }
            int next = 0;
            currentTierIndex = values[next++];
            currentEvent = values[next++];
            for (int event = 0; event < eventRewards.length; event++) {
                for (int slot = 0; slot < eventRewards[event].length; slot++) {
                    eventRewards[event][slot] = values[next++];
                }
            }
            if (values[next++] == 1) {
                careerInProgress = true;
            } else {
                careerInProgress = false;
            }
            championship = values[next++];
            roundIndex = values[next++];
            for (int index = 0; index < championshipLocked.length; index++) {
                if (values[next++] == 1) {
                    championshipLocked[index] = true;
                } else {
                    championshipLocked[index] = false;
                }
            }
            for (int car = 0; car < points.length; car++) {
                points[car] = values[next++];
            }
            if (values[next++] == 1) {
                championshipInProgress = true;
            } else {
                championshipInProgress = false;
            }
            for (int index = 0; index < championshipWon.length; index++) {
                if (values[next++] == 1) {
                    championshipWon[index] = true;
                } else {
                    championshipWon[index] = false;
                }
            }
            // rankOrder is not stored; it is rebuilt from the loaded points with the same sort as
            // at a race finish.
            for (int car = 0; car < 8; car++) {
                rankOrder[car] = car;
            }
            for (int pass = 0; pass < 8; pass++) {
                for (int rank = 0; rank < 7; rank++) {
                    if (points[rankOrder[rank]] < points[rankOrder[rank + 1]]) {
                        int swap = rankOrder[rank];
                        rankOrder[rank] = rankOrder[rank + 1];
                        rankOrder[rank + 1] = swap;
                    }
                }
            }
            for (int trackId = 0; trackId < trackLocked.length; trackId++) {
                if (values[next++] == 1) {
                    trackLocked[trackId] = true;
                } else {
                    trackLocked[trackId] = false;
                }
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Progress is not saved once the key sequence has unlocked everything, so those unlocks last
     * only for the session.
     */
    public static final void saveProgress() {
        if (secretUnlocked) {
            return;
        }
        try {
            RecordStore.deleteRecordStore("toca3g");
        } catch (RecordStoreNotFoundException e) {} catch (RecordStoreException e) {}
        try {
            RecordStore store = RecordStore.openRecordStore("toca3g", true);
            // Record layout: one comma-terminated decimal per value, in this order.
            // currentTierIndex, currentEvent, every eventRewards slot by event, career flag,
            // championship, roundIndex, 3 championshipLocked flags, 8 points, championship flag, 3
            // championshipWon flags, then 27 trackLocked flags. With the current tables that is 2
            // + 21 + 1 + 2 + 3 + 8 + 1 + 3 + 27 = 68 values. loadProgress must read them in the
            // same order.
            String text = currentTierIndex + "," + currentEvent + ",";
            for (int event = 0; event < eventRewards.length; event++) {
                for (int slot = 0; slot < eventRewards[event].length; slot++) {
                    text = text + eventRewards[event][slot] + ",";
                }
            }
            if (careerInProgress) {
                text = text + "1,";
            } else {
                text = text + "0,";
            }
            text = text + championship + "," + roundIndex + ",";
            for (int index = 0; index < championshipLocked.length; index++) {
                if (championshipLocked[index]) {
                    text = text + "1,";
                } else {
                    text = text + "0,";
                }
            }
            for (int car = 0; car < points.length; car++) {
                text = text + points[car] + ",";
            }
            if (championshipInProgress) {
                text = text + "1,";
            } else {
                text = text + "0,";
            }
            for (int index = 0; index < championshipWon.length; index++) {
                if (championshipWon[index]) {
                    text = text + "1,";
                } else {
                    text = text + "0,";
                }
            }
            for (int trackId = 0; trackId < trackLocked.length; trackId++) {
                if (trackLocked[trackId]) {
                    text = text + "1,";
                } else {
                    text = text + "0,";
                }
            }
            // The text holds only digits, minus signs and commas, turned into bytes with the
            // default encoding.
            byte[] bytes = text.getBytes();
            store.addRecord(bytes, 0, bytes.length);
            store.closeRecordStore();
            System.gc();
            return;
        } catch (Exception e) {
            return;
        }
    }
}
