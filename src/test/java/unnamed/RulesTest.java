/*
 * Calls the race code directly, without the game running. @Before builds a small race in
 * GameEngine's static fields: two actor sheets, four empty actor slots, mode 0, a four-entry road,
 * racer 0, reset rivals and no progress. Each test then moves the player, rivals, road or stars by
 * hand and checks the result. All this state is static and GameEngine.player is one shared object,
 * so any field a test relies on must be set in race() or in the test itself.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** The rules the races rest on: sheets, roads, the player's steps, the rivals and the stars. */
public class RulesTest {
    /**
     * This is GameEngine.player itself, so changes made here stay for later tests unless race()
     * sets the field again.
     */
    private final Player player = GameEngine.player;

    private static Sprite sheet(String name) throws Exception {
        Sprite s = new Sprite();
        s.load(new DataInputStream(RulesTest.class.getResourceAsStream(name)));
        return s;
    }

    /** A road of straights and curves in the format of /res/90.road, after its length. */
    private static byte[] road(int... segments) throws Exception {
        // Writes big-endian data: a zero short, then three bytes of which the last (1) becomes
        // colorIndex, then a one-byte entry count, then each entry as a short. For example,
        // road(3200, 2, 200, -2) gives 2 + 3 + 1 + 8 = 14 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);
        out.writeByte(1);
        out.writeByte(segments.length);
        for (int s : segments) {
            out.writeShort(s);
        }
        return bytes.toByteArray();
    }

    @Before
    public void race() throws Exception {
        GameEngine.actorSheets = new Sprite[] {sheet("/res/yaya.dat"), sheet("/res/nai.dat")};
        GameEngine.actorImages = new Image[2];
        // Four slots, all null until a test fills them.
        GameEngine.actorList = new Actor[4];
        GameEngine.mainEffect = new Actor();
        GameEngine.secondaryEffect = new Actor();
        GameEngine.gameMode = 0;
        GameEngine.trackIndex = 0;
        GameEngine.setSubState(2);
        // Entries alternate straight lengths and curves: 3200 ahead, curve 2, then 200, then curve
        // -2.
        RoadRenderer.getInstance().loadCurveData(road(3200, 2, 200, -2));
        player.loadRacer(0);
        player.state = 1;
        // currentLane 0 and pendingLane -1 are the values overtakingAFallenRivalMovesThePlace
        // starts from.
        Runner.currentLane = 0;
        Runner.pendingLane = -1;
        for (int i = 0; i < GameEngine.racers.length; i++) {
            // Rival i uses kind i % 2, so the rivals alternate between the two loaded sheets.
            GameEngine.racers[i] = new Runner();
            GameEngine.racers[i].configure(i % 2, i);
        }
        // Cleared so that the star tests start with no score and no unlocked stage.
        MainScreen.unlockedStages = 0;
        MainScreen.stageScores = new int[6];
        MainScreen.stageUnlocked = false;
    }

    @Test
    public void shippedSheetsHoldEveryAnimationTheGameAsksFor() throws Exception {
        String[] babies = {"yaya", "blackbaby", "nai", "lan", "babywhite", "tuzhu"};
        for (String baby : babies) {
            // Each baby sheet has 20 animations; the other sheets have 12, 40 and 11, and the
            // faces sheet has 60 frames.
            assertEquals(20, sheet("/res/" + baby + ".dat").partCounts.length);
        }
        assertEquals(12, sheet("/res/daoju.dat").partCounts.length);
        assertEquals(40, sheet("/res/zhangaiwu.dat").partCounts.length);
        assertEquals(11, sheet("/res/texiao.dat").partCounts.length);
        assertEquals(60, sheet("/res/babyFace2.dat").frameData.length);
        Sprite yaya = sheet("/res/yaya.dat");
        // getFrameTile gives 1 for animation 5, frame 0 of yaya, and -1 for an animation outside
        // 0..19 or a frame past the last.
        assertEquals(1, yaya.getFrameTile(5, 0));
        assertEquals(-1, yaya.getFrameTile(20, 0));
        assertEquals(-1, yaya.getFrameTile(-1, 0));
        assertEquals(-1, yaya.getFrameTile(0, 1));
        assertEquals(-1, yaya.getFrameTile(0, -1));
        Sprite trickled = new Sprite();
        // The wrapped stream returns at most one byte per read, so load must keep reading until
        // each block is full. Its result must match the plain load.
        trickled.load(new DataInputStream(new FilterInputStream(RulesTest.class.getResourceAsStream("/res/babyFace2.dat")) {
            public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        Sprite faces = sheet("/res/babyFace2.dat");
        assertArrayEquals(faces.sourceXs, trickled.sourceXs);
        assertArrayEquals(faces.frameData[59], trickled.frameData[59]);
    }

    @Test
    public void roadDataIsReadAndAShortFileRefused() throws Exception {
        RoadRenderer roads = RoadRenderer.getInstance();
        // Four entries are kept, the last being -75, and colorIndex takes the header's 1. With the
        // data three bytes short, load throws "decode road data failed".
        roads.loadCurveData(road(4000, 60, 3000, -75));
        assertEquals(4, RoadRenderer.curveData.length);
        assertEquals(-75, RoadRenderer.curveData[3]);
        assertEquals(1, roads.colorIndex);
        byte[] whole = road(4000, 60, 3000, -75);
        byte[] cut = new byte[whole.length - 3];
        System.arraycopy(whole, 0, cut, 0, cut.length);
        try {
            roads.loadCurveData(cut);
            fail();
        } catch (Exception e) {
            assertEquals("decode road data failed", e.getMessage());
        }
    }

    @Test
    public void steeringKeysSetTheDirectionOnlyWhileMoving() {
        // Direction 1 is refused at energy 0 and taken at 100. Input 2 replaces it, 3 leaves 2 in
        // place, and 0 clears it. In state 0, steering is refused again.
        player.applyInput(1);
        assertEquals(0, player.direction);
        player.energy = 100;
        player.applyInput(1);
        assertEquals(1, player.direction);
        player.applyInput(2);
        assertEquals(2, player.direction);
        player.applyInput(3);
        assertEquals(2, player.direction);
        player.applyInput(0);
        assertEquals(0, player.direction);
        player.state = 0;
        player.applyInput(1);
        assertEquals(0, player.direction);
    }

    @Test
    public void theThirdStartLineCrossingEndsARaceAndTheSecondAnEatRace() {
        // Runs mode 0, then mode 2 (mode * 2), holding angle 180 for up to 2000 updates. An update
        // counts as a crossing when waitTicks changes or subState reaches 3. Mode 0 ends on the
        // third crossing and eat mode on the second.
        int[] crossings = new int[2];
        for (int mode = 0; mode < 2; mode++) {
            GameEngine.gameMode = mode * 2;
            player.reset();
            player.state = 1;
            GameEngine.setSubState(2);
            int laps = 0;
            for (int step = 0; step < 2000 && GameEngine.getSubState() == 2; step++) {
                int before = player.waitTicks;
                player.angle = 180;
                player.update();
                if (player.waitTicks != before || GameEngine.getSubState() == 3) {
                    laps++;
                }
            }
            assertEquals(3, GameEngine.getSubState());
            crossings[mode] = laps;
        }
        assertEquals(3, crossings[0]);
        assertEquals(2, crossings[1]);
    }

    @Test
    public void aStraightLeadsIntoItsCurveAndTheLastCurveBackToTheStart() throws Exception {
        RoadRenderer.getInstance().loadCurveData(road(3200, 45, 200, -45));
        player.reset();
        player.state = 1;
        // With timer 3150 and energy 1600, one update carries the player past the straight's 3200
        // onto entry 1 (phase 1), with the timer back at 0. After the curve comes entry 2 with
        // target 200, and after the last curve, entry 0 with 3200 again.
        player.timer = 3150;
        player.energy = 1600;
        player.update();
        assertEquals(1, Player.levelIndex);
        assertEquals(1, player.phase);
        assertEquals(0, player.timer);
        for (int i = 0; i < 200 && player.phase == 1; i++) {
            player.angle = 180;
            player.update();
        }
        assertEquals(2, Player.levelIndex);
        assertEquals(0, player.phase);
        assertEquals(200, player.target);
        for (int i = 0; i < 200 && Player.levelIndex != 0; i++) {
            player.angle = 180;
            player.update();
        }
        assertEquals(0, Player.levelIndex);
        assertEquals(3200, player.target);
    }

    @Test
    public void aFallenPlayerComesBackOnTheLineNearestTheMiddleThatNoActorHolds() throws Exception {
        // needsReset is private and is set through reflection. With state 5, the next update puts
        // the player back on the road.
        Field needsReset = Player.class.getDeclaredField("needsReset");
        needsReset.setAccessible(true);
        player.state = 5;
        needsReset.set(player, true);
        player.update();
        assertEquals(100, player.angle);
        int[] lines = {4, 5, 0};
        for (int i = 0; i < lines.length; i++) {
            GameEngine.actorList[i] = new Actor();
            GameEngine.actorList[i].init(3, 400, lines[i]);
        }
        needsReset.set(player, true);
        player.update();
        assertEquals(140, player.angle);
    }

    @Test
    public void pickUpsAndRivalsAreReachedOnlyCloseAndAcross() {
        player.angle = 180;
        Actor bottle = new Actor();
        bottle.init(2, 30, 4);
        assertTrue(player.overlapsTarget(bottle));
        bottle.position = 41;
        assertFalse(player.overlapsTarget(bottle));
        bottle.init(2, 30, 0);
        assertFalse(player.overlapsTarget(bottle));
        Runner rival = GameEngine.racers[0];
        // A rival at altitude 30 and angle 190 can be caught. It cannot be caught when grounded,
        // at angle 60, or in state 13.
        rival.state = 1;
        rival.altitude = 30;
        rival.angle = 190;
        assertTrue(player.canCatch(rival));
        rival.grounded = true;
        assertFalse(player.canCatch(rival));
        rival.grounded = false;
        rival.angle = 60;
        assertFalse(player.canCatch(rival));
        rival.angle = 190;
        rival.state = 13;
        assertFalse(player.canCatch(rival));
    }

    @Test
    public void overtakingAFallenRivalMovesThePlace() {
        // The first update gives place 6. Rival 0 then goes down (state 13, altitude -150), and
        // with the player at velocity 60 its tick moves currentLane to 1 and pendingLane to 0,
        // giving place 5. Lane 4 gives place 2; after rival 4 falls the lane is -1 and the place
        // is 1.
        player.update();
        assertEquals(6, player.placing);
        Runner rival = GameEngine.racers[0];
        rival.state = 13;
        rival.altitude = -150;
        player.velocity = 60;
        rival.tick();
        assertEquals(1, Runner.currentLane);
        assertEquals(0, Runner.pendingLane);
        player.update();
        assertEquals(5, player.placing);
        Runner.currentLane = 4;
        player.update();
        assertEquals(2, player.placing);
        GameEngine.racers[4].state = 13;
        GameEngine.racers[4].altitude = -150;
        GameEngine.racers[4].tick();
        assertEquals(-1, Runner.currentLane);
        player.update();
        assertEquals(1, player.placing);
    }

    @Test
    public void aRivalSteersAwayFromAnObstacleAhead() {
        Runner rival = GameEngine.racers[0];
        rival.state = 1;
        rival.altitude = 200;
        rival.angle = 160;
        player.phase = 1;
        RoadRenderer.nearestDistance = 0;
        rival.update();
        assertEquals(160, rival.angle);
        Actor wall = new Actor();
        wall.init(4, 400, 4);
        wall.state = 1;
        GameEngine.actorList[0] = wall;
        rival.update();
        assertEquals(150, rival.angle);
        assertEquals(1, rival.steerState);
    }

    /** The stars GameEngine.stop gives for a finished race of the mode with the count. */
    private int stars(int mode, int count) {
        // Sets the mode, zeroes stage 0's score and puts count in the field the mode scores on:
        // cookies for 2, misses for 3, placing otherwise. Since the score starts at 0, after stop
        // it equals the stars.
        GameEngine.gameMode = mode;
        MainScreen.stageScores[0] = 0;
        if (mode == 2) {
            player.cookies = count;
        } else if (mode == 3) {
            player.misses = count;
        } else {
            player.placing = count;
        }
        GameEngine.getInstance(null).stop();
        assertEquals(MainScreen.starCount, MainScreen.stageScores[0]);
        return MainScreen.starCount;
    }

    @Test
    public void starsFollowThePlaceTheCookiesAndTheHits() {
        // Place 1 gives 5 stars, and mode 1 with place 6 gives 0. In eat mode, 60 cookies give 5,
        // 59 give 4, 10 give 1 and 9 give 0. In wall mode, 2 misses give 5, 3 give 4, 20 give 1
        // and 21 give 0. Each run starts at 0 and ends at most 5, so no stage unlocks.
        assertEquals(5, stars(0, 1));
        assertEquals(0, stars(1, 6));
        assertEquals(5, stars(2, 60));
        assertEquals(4, stars(2, 59));
        assertEquals(1, stars(2, 10));
        assertEquals(0, stars(2, 9));
        assertEquals(5, stars(3, 2));
        assertEquals(4, stars(3, 3));
        assertEquals(1, stars(3, 20));
        assertEquals(0, stars(3, 21));
        assertEquals(0, MainScreen.unlockedStages);
    }

    @Test
    public void passingTheStageThresholdUnlocksTheNextStageAndScoresStopAt99() {
        // Each stop here adds 5. A total of 5 + 5 = 10 does not unlock, while 10 + 5 = 15 unlocks
        // and sets stageUnlocked. 97 + 5 stops at 99 and unlocks no second stage.
        GameEngine.gameMode = 3;
        MainScreen.stageScores[0] = 5;
        GameEngine.getInstance(null).stop();
        assertEquals(10, MainScreen.stageScores[0]);
        assertEquals(0, MainScreen.unlockedStages);
        GameEngine.getInstance(null).stop();
        assertEquals(1, MainScreen.unlockedStages);
        assertTrue(MainScreen.stageUnlocked);
        MainScreen.stageScores[0] = 97;
        GameEngine.getInstance(null).stop();
        assertEquals(99, MainScreen.stageScores[0]);
        assertEquals(1, MainScreen.unlockedStages);
    }
}
