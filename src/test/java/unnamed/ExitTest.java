/*
 * Plays the main menu's exit item on the shared game. One test opens the exit question and backs
 * out of it both ways. The other confirms it and checks that the progress written on leaving is
 * what a load reads back. Methods run in name order, so a_ must leave the cursor on item 0 for b_.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Play.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Leaving from the main menu, and the progress kept in "/baby.sav" for the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
        toMainMenu();
        settle();
    }

    private static int menuIndex() throws Exception {
        return (Integer) get(MainScreen.class, menu(), "menuIndex");
    }

    @Test
    public void a_exitAsksAndNoReturnsToTheMenu() throws Exception {
        // UP from item 0 wraps to the last item, and FIRE there opens the question (menuMode 1)
        // with the answer cursor on 1.
        press(UP);
        press(FIRE);
        assertEquals(1, get(MainScreen.class, menu(), "menuMode"));
        assertEquals(1, menuIndex());
        // FIRE on answer 1 closes the question and puts the menu cursor back on 0.
        press(FIRE);
        assertEquals(0, get(MainScreen.class, menu(), "menuMode"));
        assertEquals(0, menuIndex());
        press(UP);
        press(FIRE);
        // The right soft key also closes the question, and the MIDlet stays current.
        press(RIGHT_SOFT);
        assertEquals(0, get(MainScreen.class, menu(), "menuMode"));
        assertSame(GameMIDlet.instance, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void b_exitYesSavesTheProgressThatTheNextStartReads() throws Exception {
        MainScreen.unlockedStages = 3;
        int[] scores = {12, 14, 16, 2, 0, 99};
        System.arraycopy(scores, 0, MainScreen.stageScores, 0, 6);
        press(UP);
        press(FIRE);
        // The second UP moves the answer to 0, and FIRE on it leaves the game.
        press(UP);
        press(FIRE);
        assertTrue(waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance, 5000));
        // The statics are cleared first, so the asserts below pass only on values loaded from the
        // store.
        MainScreen.unlockedStages = 0;
        MainScreen.stageScores = new int[6];
        GameEngine.saveRecord(false);
        assertEquals(3, MainScreen.unlockedStages);
        assertArrayEquals(scores, MainScreen.stageScores);
    }
}
