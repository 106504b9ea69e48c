/*
 * Plays races of modes 0 to 3 through keys on the shared game, then tests the pause menu, the
 * music, hiding the screen and a failed load. Tests run in name order and each starts where the
 * last one stopped. a_ pays the activation from the main menu, the later tests go through
 * enterRace, and g_ carries on the race f_ left running. Changes to race state go through between,
 * so they run on the event thread between two frames, and lastLap jumps a race to its last
 * crossing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The races of the four modes, their results, the pause menu, music and interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
    }

    private static Player player() {
        return GameEngine.player;
    }

    private static void toResults() throws Exception {
        // subState 4 follows the finish. FIRE is pressed until the controller leaves the race, and
        // then the results screen, 12, is awaited.
        assertTrue(waitFor(() -> GameEngine.getSubState() == 4, 20000));
        for (int i = 0; i < 10 && inRace(); i++) {
            press(FIRE);
        }
        assertFalse(inRace());
        assertTrue(waitFor(() -> screen() == 12, 10000));
    }

    /** Puts an actor of the kind just ahead of the player, in the middle of the road where it runs. */
    private static void meet(int kind) throws Exception {
        assertTrue(waitFor(() -> player().state == 1, 10000));
        between(() -> {
            Actor actor = new Actor();
            actor.init(kind, 60, 4);
            player().angle = 180;
            player().distance = 0;
            GameEngine.actorList[0] = actor;
        });
    }

    private static void pauseMenuItem(int index) throws Exception {
        // Moves the pause menu cursor down to the index and chooses that item.
        while ((Integer) get(GameEngine.class, GameEngine.getInstance(null), "menuIndex") != index) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void a_paidRaceRunsWithRivalsToTheFinishAndTheResults() throws Exception {
        // The path runs main menu 5, racer pick 10, stage pick 9, mode pick 11 on mode 0, then
        // activation 13. Marking the level paid and pressing UP then FIRE goes to loading, 15.
        go(FIRE, 10);
        go(FIRE, 9);
        go(FIRE, 11);
        go(FIRE, 13);
        menu().dataStore.markPaid((Integer) get(MainScreen.class, menu(), "trialLevel"));
        press(UP);
        go(FIRE, 15);
        assertTrue(waitFor(Play::inRace, 5000));
        raceOn();
        // At the start every rival is above altitude 1000 and the lane counter is 0.
        assertEquals(0, Runner.currentLane);
        for (Runner rival : GameEngine.racers) {
            assertTrue(rival.altitude > 1000);
        }
        int angle = player().angle;
        // Holding RIGHT until direction 2 turns the player to a larger angle.
        canvas().keyPressed(RIGHT);
        assertTrue(waitFor(() -> player().direction == 2, 2000));
        canvas().keyReleased(RIGHT);
        assertTrue(player().angle > angle);
        // With waitTicks 2, one start-line crossing is left before a mode 0 race ends, which is
        // the third crossing RulesTest counts.
        lastLap(2);
        assertTrue(waitFor(() -> GameEngine.getSubState() >= 3, 10000));
        int place = player().placing;
        toResults();
        assertEquals(place, MainScreen.placing);
        // Stars are 6 minus the place, so first place gives 5, and the stage score is expected to
        // equal them. Results then lead to screen 11.
        assertEquals(6 - place, MainScreen.starCount);
        assertEquals(6 - place, MainScreen.stageScores[0]);
        assertTrue(waitFor(() -> screen() == 11, 10000));
    }

    @Test
    public void b_timeModeEndsWhenTheClockRunsOut() throws Exception {
        enterRace(1);
        raceOn();
        int ticks = GameEngine.elapsedTicks;
        Thread.sleep(500);
        assertTrue(GameEngine.elapsedTicks > ticks);
        assertEquals(0, player().waitTicks);
        // Sets the elapsed ticks 3 short of the first time limit divided by 70, so the clock runs
        // out a few frames later. Before that, waitTicks is still 0.
        between(() -> GameEngine.elapsedTicks = GameEngine.raceTimeLimits[0] / 70 - 3);
        toResults();
        assertTrue(waitFor(() -> screen() == 11, 10000));
    }

    @Test
    public void c_eatModeCountsCookiesOverOneLap() throws Exception {
        enterRace(2);
        raceOn();
        // Eat mode has seven actor slots. A kind 0 actor met ahead adds one cookie, and one cookie
        // gives score 1 and no stars.
        assertEquals(7, GameEngine.actorList.length);
        meet(0);
        assertTrue(waitFor(() -> player().cookies == 1, 3000));
        lastLap(1);
        toResults();
        assertEquals(1, MainScreen.score);
        assertEquals(0, MainScreen.starCount);
        assertTrue(waitFor(() -> screen() == 11, 10000));
    }

    @Test
    public void d_wallModeCountsHitsAndItsStarsUnlockTheNextStage() throws Exception {
        // Wall mode has five actor slots, and meeting a kind 3 actor counts one miss. Starting
        // from score 6, one miss gives 5 stars, and 6 + 5 = 11 unlocks the next stage (RulesTest
        // shows 10 does not). Results then lead to stage pick 9 instead of 11.
        MainScreen.stageScores[0] = 6;
        enterRace(3);
        raceOn();
        assertEquals(5, GameEngine.actorList.length);
        meet(3);
        assertTrue(waitFor(() -> player().misses == 1, 3000));
        lastLap(1);
        toResults();
        assertEquals(1, MainScreen.bonus);
        assertEquals(5, MainScreen.starCount);
        assertEquals(11, MainScreen.stageScores[0]);
        assertEquals(1, MainScreen.unlockedStages);
        assertTrue(waitFor(() -> screen() == 9, 10000));
    }

    @Test
    public void e_pauseMenuResumesRestartsAndLeavesForTheMainMenu() throws Exception {
        enterRace(0);
        raceOn();
        // LEFT_SOFT pauses (state 2), and FIRE on item 0 resumes (state 1).
        press(LEFT_SOFT);
        assertEquals(2, GameEngine.getState());
        press(FIRE);
        assertEquals(1, GameEngine.getState());
        assertEquals(1, player().waitTicks);
        press(LEFT_SOFT);
        // Item 1 followed by UP and FIRE restarts the race: waitTicks 0, segment 0 and a timer
        // below 3000.
        pauseMenuItem(1);
        press(UP);
        press(FIRE);
        assertEquals(1, GameEngine.getState());
        assertEquals(0, player().waitTicks);
        assertEquals(0, Player.levelIndex);
        assertTrue(player().timer < 3000);
        press(LEFT_SOFT);
        // Sound is expected to be off here, and FIRE on item 2 turns it on. Item 3 opens menuMode
        // 3, which the right soft key closes. Item 4 with UP and FIRE leaves for main menu 5.
        pauseMenuItem(2);
        assertFalse(Options.soundOn);
        press(FIRE);
        assertTrue(Options.soundOn);
        pauseMenuItem(3);
        assertEquals(3, get(GameEngine.class, GameEngine.getInstance(null), "menuMode"));
        press(RIGHT_SOFT);
        pauseMenuItem(4);
        press(UP);
        press(FIRE);
        assertFalse(inRace());
        assertTrue(waitFor(() -> screen() == 5, 10000));
    }

    @Test
    public void f_musicPlaysInMenusAndRacesWhileSoundIsOn() throws Exception {
        settle();
        // sources[0] names the track SoundPlayer plays: UI.mid in menus and playing.mid in races.
        // Pausing drops the player to null.
        assertEquals("/res/UI.mid", ((String[]) get(SoundPlayer.class, null, "sources"))[0]);
        assertEquals(400, music().getState());
        enterRace(0);
        assertTrue(waitFor(() -> music() != null && music().getState() == 400, 10000));
        assertEquals("/res/playing.mid", ((String[]) get(SoundPlayer.class, null, "sources"))[0]);
        raceOn();
        press(LEFT_SOFT);
        assertTrue(waitFor(() -> music() == null, 2000));
        // The first time, item 2 switches sound off, so 500 ms after resuming there is still no
        // player. The second pass switches sound on, and resuming starts the music.
        pauseMenuItem(2);
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> GameEngine.getState() == 1, 2000));
        Thread.sleep(500);
        assertNull(music());
        press(LEFT_SOFT);
        pauseMenuItem(2);
        press(RIGHT_SOFT);
        assertTrue(waitFor(() -> music() != null && music().getState() == 400, 2000));
    }

    @Test
    public void g_hiddenScreenPausesTheRaceAndStopsTheMenuMusic() throws Exception {
        // Carries on the race f_ left running. hideNotify pauses it, and showNotify leaves it
        // paused.
        raceOn();
        canvas().hideNotify();
        assertEquals(2, GameEngine.getState());
        canvas().showNotify();
        Thread.sleep(300);
        assertEquals(2, GameEngine.getState());
        pauseMenuItem(4);
        press(UP);
        press(FIRE);
        assertTrue(waitFor(() -> screen() == 5, 10000));
        assertTrue(waitFor(() -> music() != null && music().getState() == 400, 5000));
        // On the main menu, hideNotify drops the player and showNotify makes a new one that is
        // already started.
        canvas().hideNotify();
        assertNull(music());
        canvas().showNotify();
        assertNotNull(music());
        assertEquals(400, music().getState());
    }

    @Test
    public void h_aRaceWithAPictureMissingStopsAtItsLoadError() throws Exception {
        // Points the first path of each foreground entry at a file that does not exist. The race
        // then stays in state 0, and loadError names that path. The paths are put back at the end.
        String[] pictures = new String[RoadRenderer.fgImagePaths.length];
        for (int i = 0; i < pictures.length; i++) {
            pictures[i] = RoadRenderer.fgImagePaths[i][0];
            RoadRenderer.fgImagePaths[i][0] = "/res/missing.png";
        }
        startRace(0);
        assertTrue(waitFor(() -> get(GameEngine.class, GameEngine.getInstance(null), "loadError") != null, 10000));
        Thread.sleep(500);
        assertEquals(0, GameEngine.getState());
        assertTrue(((String) get(GameEngine.class, GameEngine.getInstance(null), "loadError")).startsWith("Load Failed: /res/missing.png"));
        for (int i = 0; i < pictures.length; i++) {
            RoadRenderer.fgImagePaths[i][0] = pictures[i];
        }
    }
}
