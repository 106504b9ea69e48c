/*
 * Walks the menus from the first screen of the game to the activation screen. Each test starts on
 * the screen the one before left, so the methods run in name order and the game is started once.
 * The numbers passed to go and compared with screen() are MainScreen's screenId values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menus, played in order from the start of the game to the activation check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    private static int menuIndex() throws Exception {
        return (Integer) get(MainScreen.class, menu(), "menuIndex");
    }

    @Test
    public void a_startShowsTheLogosThenLoadingThenTheTitle() {
        // start logs each change of screenId, so the list holds 0, then 3, then the title's 2.
        assertEquals(Arrays.asList(0, 3, 2), bootScreens);
        assertTrue("two logo screens of about 3 s each, took " + bootMillis, bootMillis > 6000);
    }

    @Test
    public void b_titleTogglesSoundAndGoesOnToTheMainMenu() throws Exception {
        assertTrue(Options.soundOn);
        // On the title screen UP switches sound off and DOWN switches it back on. FIRE then goes
        // to screen 4, and UP presses go on to the main menu, screen 5.
        press(UP);
        assertFalse(Options.soundOn);
        press(DOWN);
        assertTrue(Options.soundOn);
        go(FIRE, 4);
        settle();
        go(UP, 5);
    }

    @Test
    public void c_mainMenuOptionSwitchesSoundAndMusic() throws Exception {
        settle();
        // UP from item 0 wraps to 5, so the menu has six items, and two DOWNs go 5, 0, 1. On item
        // 1, FIRE stops the music (400 is a media player's STARTED state), and FIRE again restarts
        // it without leaving screen 5.
        assertEquals(0, menuIndex());
        press(UP);
        assertEquals(5, menuIndex());
        press(DOWN);
        press(DOWN);
        assertEquals(1, menuIndex());
        assertEquals(400, music().getState());
        press(FIRE);
        assertFalse(Options.soundOn);
        assertTrue(music().getState() != 400);
        press(FIRE);
        assertTrue(Options.soundOn);
        assertEquals(400, music().getState());
        assertEquals(5, screen());
    }

    @Test
    public void d_helpHasFivePagesAndAboutGoesBack() throws Exception {
        // DOWN puts the cursor on the item that opens help, screen 7. LEFT twice from page 1 goes
        // to page 0 and then wraps to page 4, so help has five pages.
        press(DOWN);
        go(FIRE, 7);
        assertEquals(0, get(MainScreen.class, menu(), "helpPage"));
        press(RIGHT);
        assertEquals(1, get(MainScreen.class, menu(), "helpPage"));
        press(LEFT);
        press(LEFT);
        assertEquals(4, get(MainScreen.class, menu(), "helpPage"));
        go(RIGHT_SOFT, 5);
        settle();
        // Three DOWNs reach the item that opens screen 8. Leaving it with the right soft key puts
        // the cursor back on 0.
        for (int i = 0; i < 3; i++) {
            press(DOWN);
        }
        go(FIRE, 8);
        go(RIGHT_SOFT, 5);
        assertEquals(0, menuIndex());
    }

    @Test
    public void e_racerPickMovesOverTheGridAndGoesOnToTheStages() throws Exception {
        // Item 0 opens the racer pick, screen 10. The test moves the cursor there, goes back,
        // comes in again and makes the opposite moves; FIRE then reaches stage pick 9 with
        // raceChoice 5.
        go(FIRE, 10);
        settle();
        press(DOWN);
        press(RIGHT);
        go(RIGHT_SOFT, 5);
        go(FIRE, 10);
        settle();
        press(UP);
        press(LEFT);
        go(FIRE, 9);
        assertEquals(5, MainScreen.raceChoice);
    }

    @Test
    public void f_stagePickRefusesALockedStage() throws Exception {
        // With no stage unlocked, FIRE on the stage to the right is refused twice and the screen
        // stays 9. LEFT returns to stage 0, and FIRE goes on to mode pick 11.
        go(RIGHT_SOFT, 10);
        go(FIRE, 9);
        settle();
        assertEquals(0, MainScreen.unlockedStages);
        press(RIGHT);
        press(FIRE);
        press(FIRE);
        assertEquals(9, screen());
        press(LEFT);
        go(FIRE, 11);
        assertEquals(0, MainScreen.stageChoice);
    }

    @Test
    public void g_modePickChoosesAModeAndAsksForActivation() throws Exception {
        settle();
        // UP from mode 0 wraps to 3, so there are four modes, and two DOWNs go 3, 0, 1. Leaving
        // for screen 9 resets the choice to 0, and going back in reaches activation screen 13.
        press(UP);
        assertEquals(3, MainScreen.modeChoice);
        press(DOWN);
        press(DOWN);
        assertEquals(1, MainScreen.modeChoice);
        go(RIGHT_SOFT, 9);
        assertEquals(0, MainScreen.modeChoice);
        go(FIRE, 11);
        go(FIRE, 13);
    }

    @Test
    public void h_unpaidActivationFailsAndLeadsBack() throws Exception {
        // Before paying, the store reports 3 for this level. Twice, UP then FIRE tries the
        // activation, lands on screen 14, and FIRE returns to 13. DOWN then FIRE goes back to the
        // mode pick without starting a race.
        int level = (Integer) get(MainScreen.class, menu(), "trialLevel");
        assertEquals(3, menu().dataStore.a(level));
        press(UP);
        go(FIRE, 14);
        go(FIRE, 13);
        press(UP);
        go(FIRE, 14);
        go(FIRE, 13);
        press(DOWN);
        go(FIRE, 11);
        assertFalse(inRace());
    }
}
