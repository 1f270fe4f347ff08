package ObdaRel;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The road of a race: its bends and hills along the lap, the perspective tables the object code
 * reads, the drawing of ground, road, kerbs and roadside things, and the lap's scenery.
 *
 * Distances are RacingCanvas units; a depth z is a distance ahead / 16; a row y counts screen
 * rows below the horizon. A lane offset L stands on row y at 175 + y*L/150 + (L>>3) + curveX[y]
 * + cameraX, and curveX holds both the bend ahead and the player's own lane, so the player's lane
 * is always drawn under the car.
 *
 * Tables from bindata.spg, all ints:
 * - segmentTable: one (curve, hill) pair per segment kind. curve is the bend, -100..100, negative
 *   to the left; hill is the height of the rise at the segment's middle, negative for a dip.
 * - curveTable: how much of a segment's curve and hill applies along it, in 1/256, sampled at
 *   curveTable.length points from its start to its end (rises from 0, holds, falls to 0).
 * - trackData, one array a track: [0] outward push of a bend on the player, [1] the row of
 *   sceneryPlacements the race places, then (segment kind, steps) pairs, a step being 1500 units;
 *   the steps add up to one lap, and a lap shorter than the pairs ends where lapLength ends.
 * - sharedTrackData: [0] the number of roadside kinds, then per kind (roadsideImages index, lane
 *   offset, spacing in units): the things that repeat along the verges of every track.
 */
public final class TrackState {
    /** Rows drawn below the horizon: row 170 is the bottom of the screen on a level road. */
    static final int ROWS = 171;
    private static final int HORIZON = 150;
    /** Depth z lies on row PERSPECTIVE / (z + NEAR) - BELOW of a level road. */
    private static final int PERSPECTIVE = 45100;
    private static final int NEAR = 185;
    private static final int BELOW = 90;
    private static final int STEP = 1500;
    /** Length in units of one light and one dark band of the road and the grass. */
    private static final int STRIPE = 800;
    /** The lane the road image is centred on, its edges at lanes -300 and 340. */
    private static final int ROAD_CENTRE = 20;
    private static final int ROAD_HALF = 320;
    private static final int[] GRASS = {0x3c8c2c, 0x2f7a22};
    /** Lanes of laneX: the left verge, the centre line and the right-hand barrier line. */
    private static final int[] LANES = {-360, 0, 360};
    /** Each row of placements: (type, distance / 16, lane) triples, at most 22 a row. */
    public static final int[][] sceneryPlacements = {
            {2, 0, 0, 36, 1200, -380, 36, 1400, -380, 35, 1300, 380, 35, 1500, 380, 4, 9000, 0, 38, 14000, 360,
                    38, 14100, 360, 7, 20000, -380, 8, 20200, 380},
            {2, 0, 0, 12, 1200, -380, 12, 1400, -380, 12, 1600, -380, 4, 7000, 0, 39, 11000, 360, 39, 11100, 360,
                    39, 11200, 360, 36, 17000, -380, 35, 17100, 380, 4, 24000, 0},
            {2, 0, 0, 7, 1300, -380, 8, 1300, 380, 38, 5000, 360, 38, 5100, 360, 4, 12000, 0, 12, 16000, -380,
                    12, 16200, -380, 39, 21000, 360, 39, 21100, 360}};
    public static int horizonY = HORIZON;
    public static final int[] screenYTable = new int[ROWS];
    public static final int[] hillY = screenYTable;
    public static final int[] depthToScreen = new int[470];
    public static final int[] curveX = new int[ROWS];
    public static final int[][] laneX = new int[LANES.length][ROWS];
    public static int cameraX;
    public static final int[] sinTable = new int[450];
    public static int[] mapX = new int[1];
    public static int[] mapY = new int[1];
    /** Depth of each row, for rows nearer than the player's a negative one. */
    private static final int[] rowDepth = new int[ROWS];
    private static final int[] rowOnScreen = new int[ROWS];
    public final Image[] roadImages = new Image[2];
    public final Image[] edgeImages = new Image[6];
    public final Image[] roadsideImages = new Image[10];
    public int[] trackData;
    public int[] sharedTrackData;
    public int[] mapPoints;
    public int[] curveTable;
    public int[] segmentTable;
    public int[] sceneryIndex = new int[1];
    public int segmentCount;
    public int curve;
    public int curveWarning;
    public int curveStrength;
    /** Entry of screenYTable that row 0 reads; the table starts at row 0. */
    public int hillOffset;
    public int horizon;
    /** Walls and barriers on rows above this one are hidden by the road. */
    public int minDepth;
    /** Bend and height of the road at each 1/16 of a step along the lap, in 1/256. */
    private int[] bendAt;
    private int[] heightAt;
    private int lapUnits;
    private int lapsDone;
    private int startDistance;

    public void init() {
        horizon = horizonY;
        for (int angle = 0; angle < sinTable.length; angle++) {
            sinTable[angle] = (int) Math.round(Math.sin(Math.toRadians(angle)) * 256);
        }
        for (int y = 0; y < ROWS; y++) {
            // Inverse of levelRow: row 0 has depth 316 and row 130 depth 20; rows 154 to 170 come
            // out negative.
            rowDepth[y] = PERSPECTIVE / (y + BELOW) - NEAR;
            for (int lane = 0; lane < LANES.length; lane++) {
                // The class formula without the bend: lane -360 lies at x 130 on row 0 and at -230
                // on row 150.
                laneX[lane][y] = 175 + y * LANES[lane] / 150 + (LANES[lane] >> 3);
            }
        }
    }

    /** Row of depth z on a level road: row 130 at the player's depth 20, row 2 at depth 300. */
    static int levelRow(int z) {
        int y = PERSPECTIVE / (z + NEAR) - BELOW;
        return y < 0 ? -1 : y;
    }

    public void reset(RacingCanvas game) {
        lapsDone = 0;
        curve = 0;
        curveWarning = 0;
        sceneryIndex[0] = trackData[1];
    }

    public void prepare() {
        // lapUnits and segmentCount come first, since buildProfile and buildMap size their tables
        // by them. The lap must be at least one STEP long, because valueAt reads the sample after
        // the one it lands on.
        lapUnits = RacingCanvas.lapLength[RacingCanvas.selectedTrack];
        segmentCount = lapUnits / STEP;
        startDistance = RacingCanvas.distance[0];
        // A left bend (negative curve) pushes the player right, to a larger screenX.
        curveStrength = -trackData[0];
        buildProfile();
        buildMap();
    }

    private void buildProfile() {
        int samples = segmentCount * 16;
        // 16 samples a step, plus one copy of the first, so valueAt can read index + 1 at the
        // lap's end and the lap joins up. Samples no pair reaches stay 0: straight and level.
        bendAt = new int[samples + 1];
        heightAt = new int[samples + 1];
        int sample = 0;
        for (int pair = 2; pair + 1 < trackData.length && sample < samples; pair += 2) {
            int kind = trackData[pair] * 2;
            int length = trackData[pair + 1] * 16;
            for (int along = 0; along < length && sample < samples; along++) {
                // The share between two entries of curveTable is taken in proportion.
                int at = along * (curveTable.length - 1) * 256 / length;
                int index = at >> 8;
                int share = curveTable[index] + ((curveTable[index + 1] - curveTable[index]) * (at & 255) >> 8);
                bendAt[sample] = segmentTable[kind] * share;
                heightAt[sample] = segmentTable[kind + 1] * share;
                sample++;
            }
        }
        bendAt[samples] = bendAt[0];
        heightAt[samples] = heightAt[0];
    }

    /** Walks the outline by its length: step s stands at s / segmentCount of the way round. */
    private void buildMap() {
        // mapPoints holds (x, y) pairs of a closed outline; the last point joins the first.
        int points = mapPoints.length / 2;
        double[] lengths = new double[points + 1];
        for (int point = 0; point < points; point++) {
            int next = (point + 1) % points;
            lengths[point + 1] = lengths[point] + Math.sqrt(square(mapPoints[next * 2] - mapPoints[point * 2])
                    + square(mapPoints[next * 2 + 1] - mapPoints[point * 2 + 1]));
        }
        mapX = new int[segmentCount];
        mapY = new int[segmentCount];
        int point = 0;
        for (int step = 0; step < segmentCount; step++) {
            double along = lengths[points] * step / segmentCount;
            while (lengths[point + 1] < along) {
                point++;
            }
            int next = (point + 1) % points;
            double part = lengths[point + 1] == lengths[point] ? 0
                    : (along - lengths[point]) / (lengths[point + 1] - lengths[point]);
            mapX[step] = (int) (mapPoints[point * 2] + part * (mapPoints[next * 2] - mapPoints[point * 2]));
            mapY[step] = (int) (mapPoints[point * 2 + 1] + part * (mapPoints[next * 2 + 1] - mapPoints[point * 2 + 1]));
        }
    }

    private static double square(int value) {
        return (double) value * value;
    }

    /** A value of bendAt or heightAt at a distance, wrapped to the lap, in proportion between samples. */
    private int valueAt(int[] table, long units) {
        // The double remainder folds distances before startDistance into the lap. long is needed
        // because lapUnits 30000 and segmentCount 20 make products up to 30000 * 320 * 256, over 2
        // billion; 15000 units in lands on sample 160.
        long inLap = ((units - startDistance) % lapUnits + lapUnits) % lapUnits;
        long at = inLap * segmentCount * 16 * 256 / lapUnits;
        int index = (int) (at >> 8);
        return table[index] + (int) ((table[index + 1] - table[index]) * (at & 255) >> 8);
    }

    public void update(RacingCanvas game) {
        int position = RacingCanvas.distance[0];
        // >> 8 brings the 1/256 values back to segmentTable's -100..100 scale. curveWarning reads
        // the bend three steps (4500 units) ahead.
        curve = valueAt(bendAt, position) >> 8;
        curveWarning = valueAt(bendAt, position + 3 * STEP) >> 8;
        int playerLane = RacingCanvas.screenX[0];
        int baseHeight = valueAt(heightAt, position);
        // From the nearest row to the farthest: the bend bends the road by its square, the hills
        // lift or drop each row by its height over the player's scaled by the row.
        long slope = 0;
        long bend = 0;
        int previousAhead = 0;
        int highest = Integer.MAX_VALUE;
        minDepth = 0;
        for (int y = ROWS - 1; y >= 0; y--) {
            // Rows nearer than the player count as the player's own depth, in units (depth * 16).
            int ahead = rowDepth[y] < 0 ? 0 : rowDepth[y] << 4;
            int step = ahead - previousAhead;
            previousAhead = ahead;
            // Two running sums: slope adds the bend over each step and bend adds the slope, so a
            // steady bend shifts the road by the square of the distance ahead.
            slope += (long) valueAt(bendAt, (long) position + ahead) * step;
            bend += slope * step;
            int shift = (int) (bend / (960000 * 256L)) - playerLane;
            curveX[y] = y * shift / 150 + (shift >> 3);
            // A rise ahead gives a negative offset that lifts the row; the height counts in full
            // on row 150 and not at all on row 0.
            screenYTable[y] = -(valueAt(heightAt, (long) position + ahead) - baseHeight) * y / (150 * 256);
            int row = y + screenYTable[y];
            // A row lower on the screen than a nearer one lies behind a crest.
            if (row > highest) {
                rowOnScreen[y] = -1;
                if (minDepth == 0) {
                    minDepth = y + 1;
                }
            } else {
                rowOnScreen[y] = y;
                highest = Math.min(highest, row);
            }
        }
        for (int z = 0; z < depthToScreen.length; z++) {
            int y = levelRow(z);
            // Stored reversed, nearest depth last. Depth 0 lands on row 153, so rows 154 to 170
            // are never reached; depths of 317 and over read -1.
            depthToScreen[469 - z] = y < 0 ? -1 : rowOnScreen[y];
        }
    }

    public void draw(Graphics graphics, RacingCanvas game) {
        int position = RacingCanvas.distance[0];
        int width = game.screenWidth;
        for (int y = 0; y < ROWS; y++) {
            int top = horizonY + y + screenYTable[y];
            // Each band reaches down to the next row's top after the hills shift it, and the last
            // band fills to the bottom of the screen. A row behind a crest still gets 1 pixel.
            int bottom = y == ROWS - 1 ? game.screenHeight : horizonY + y + 1 + screenYTable[y + 1];
            int height = bottom > top ? bottom - top : 1;
            // Light and dark alternate every 800 units counted from the race start, so the bands
            // move with the player.
            int band = (int) (((long) position + (rowDepth[y] << 4) - startDistance) / STRIPE) & 1;
            graphics.setClip(0, top, width, height);
            graphics.setColor(GRASS[band]);
            graphics.fillRect(0, top, width, height);
            int centre = 175 + curveX[y] + cameraX + y * ROAD_CENTRE / 150 + (ROAD_CENTRE >> 3);
            int half = y * ROAD_HALF / 150 + (ROAD_HALF >> 3);
            int kerb = 2 + y * 30 / 150;
            Image road = roadImages[band];
            // Drawn at top - y so that image row y lands on this screen row; the clip keeps only
            // that row.
            graphics.drawImage(road, centre - (road.getWidth() >> 1), top - y, 0);
            drawStrip(graphics, edgeImages[band], centre - half, top, kerb, height);
            // The two kerbs take opposite bands, and the centre line shows on band 0 only, so it
            // is dashed. Kerbs widen from 2 pixels at the horizon to 32 on row 150.
            drawStrip(graphics, edgeImages[1 - band], centre + half - kerb, top, kerb, height);
            if (band == 0) {
                drawStrip(graphics, edgeImages[4], centre - (kerb >> 2), top, (kerb >> 1) + 1, height);
            }
        }
        graphics.setClip(0, 0, width, game.screenHeight);
        drawRoadside(graphics, position);
    }

    /** Fills width by height pixels at x, y with the top-left of image. */
    private static void drawStrip(Graphics graphics, Image image, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.clipRect(x, y, width, height);
        graphics.drawImage(image, x, y, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void drawRoadside(Graphics graphics, int position) {
        for (int kind = 0; kind < sharedTrackData[0]; kind++) {
            Image image = roadsideImages[sharedTrackData[1 + kind * 3]];
            int lane = sharedTrackData[2 + kind * 3];
            int spacing = sharedTrackData[3 + kind * 3];
            long inLap = ((long) position - startDistance) % lapUnits;
            // Farthest first, so nearer things are drawn over farther ones.
            long first = (inLap + 300 * 16) / spacing * spacing;
            for (long at = first; at > inLap + 20 * 16; at -= spacing) {
                int y = depthToScreen[469 - (int) ((at - inLap) >> 4)];
                if (y >= 0) {
                    int x = 175 + y * lane / 150 + (lane >> 3) + curveX[y] + cameraX;
                    graphics.drawImage(image, x - (image.getWidth() >> 1),
                            horizonY + y + hillY[y] - image.getHeight(), 0);
                }
            }
        }
    }

    /** A new lap begins: the lap's scenery, its start/finish gantry first, stands ahead again. */
    public void lapCompleted(RacingCanvas game) {
        // lapsDone rises first, so the placements land on the lap now starting.
        lapsDone++;
        int[] placements = sceneryPlacements[sceneryIndex[0]];
        for (int entry = 0; entry < placements.length; entry += 3) {
            int lane = placements[entry + 2];
            // spawnObstacle moves a lane 130 toward the centre; this keeps setupRace's lanes.
            game.spawnObstacle(placements[entry], (placements[entry + 1] << 4) - startDistance + lapsDone * lapUnits,
                    lane < 0 ? lane - 130 : lane + 130);
        }
    }
}
