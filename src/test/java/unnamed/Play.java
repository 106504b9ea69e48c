package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/** Runs the MIDlet headless in the test's JVM (once) and plays it through its keys. */
final class Play {
    /**
     * Digit keys use the MIDP KEY_NUM codes, the character codes of '2', '8', '4', '6' and '5'.
     */
    static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** The screens MainScreen went through while the game started, and how long that took. */
    static final List<Integer> bootScreens = new ArrayList<Integer>();
    static long bootMillis;

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Synchronized with an early return, so every test class in the JVM shares one MIDlet, and
     * only the first call fills bootScreens and bootMillis.
     */
    static synchronized void start() throws Exception {
        if (GameMIDlet.instance != null) {
            return;
        }
        long begin = System.currentTimeMillis();
        // The emulator's main blocks, so it runs on its own thread.
        new Thread(() -> Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"})).start();
        assertTrue(waitFor(() -> GameMIDlet.instance != null, 20000));
        // Polls every 20 ms and records each change of screen, up to screen 2 or 30 s; a screen
        // shown for less than a poll can be missed.
        while (screen() != 2 && System.currentTimeMillis() - begin < 30000) {
            if (bootScreens.isEmpty() || bootScreens.get(bootScreens.size() - 1) != screen()) {
                bootScreens.add(screen());
            }
            Thread.sleep(20);
        }
        bootScreens.add(screen());
        bootMillis = System.currentTimeMillis() - begin;
    }

    static GameScreen canvas() {
        return (GameScreen) Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    static MainScreen menu() {
        return (MainScreen) MainScreen.getInstance(null);
    }

    static GameController controller() throws Exception {
        return (GameController) get(GameController.class, null, "instance");
    }

    static boolean inRace() throws Exception {
        return get(GameController.class, controller(), "currentState") == GameEngine.getInstance(null);
    }

    static int screen() throws Exception {
        return (Integer) get(MainScreen.class, menu(), "screenId");
    }

    /** A key pressed and let go, then time for the frame loop to read it. */
    static void press(int key) throws Exception {
        // A 20 ms hold and a 200 ms pause let the frame loop see both the press and the release.
        canvas().keyPressed(key);
        Thread.sleep(20);
        canvas().keyReleased(key);
        Thread.sleep(200);
    }

    /** Presses a key until MainScreen shows the screen (menus take keys only after a moment). */
    static void go(int key, int screen) throws Exception {
        // Up to 25 presses, each waiting up to 300 ms; the final assert fails showing the screen
        // actually reached.
        for (int i = 0; i < 25 && screen() != screen; i++) {
            press(key);
            waitFor(() -> screen() == screen, 300);
        }
        assertEquals(screen, screen());
    }

    /** Waits until the screen's keys are taken (MainScreen's tick past 20). */
    static void settle() throws Exception {
        // tick is static, hence the null target.
        waitFor(() -> (Integer) get(MainScreen.class, null, "tick") > 20, 5000);
    }

    static boolean waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // A condition that already holds returns at once; exceptions from it propagate.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * A null target reads a static field; setAccessible opens private ones.
     */
    static Object get(Class<?> type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** Runs a change on the game's event thread, between two frames, and waits for it. */
    static void between(Runnable change) throws Exception {
        // An array, so the lambda can set the flag that the waiting thread polls.
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
            change.run();
            done[0] = true;
        });
        assertTrue(waitFor(() -> done[0], 5000));
    }

    /** The music player SoundPlayer holds, or null. */
    static javax.microedition.media.Player music() throws Exception {
        return (javax.microedition.media.Player) get(SoundPlayer.class, null, "player");
    }

    /** From the main menu or a pick screen on to a race of the mode, loaded. */
    static void enterRace(int mode) throws Exception {
        startRace(mode);
        assertTrue(waitFor(() -> GameEngine.getState() == 1, 10000));
    }

    /** From the main menu or a pick screen on to the loading of a race of the mode, paying the activation where asked. */
    static void startRace(int mode) throws Exception {
        if (screen() == 5) {
            go(FIRE, 10);
        }
        if (screen() == 10) {
            go(FIRE, 9);
        }
        if (screen() == 9) {
            go(FIRE, 11);
        }
        settle();
        // DOWN steps the mode cursor one at a time until it reaches the wanted mode.
        while (MainScreen.modeChoice != mode) {
            press(DOWN);
        }
        for (int i = 0; i < 25 && !inRace(); i++) {
            press(FIRE);
            if (screen() == 13) {
                // On screen 13 the trial level is marked paid, and UP moves to the choice the next
                // FIRE confirms.
                menu().dataStore.markPaid((Integer) get(MainScreen.class, menu(), "trialLevel"));
                press(UP);
            }
        }
        assertTrue(inRace());
    }

    /** Waits for the race to pass its countdown. */
    static void raceOn() throws Exception {
        assertTrue(waitFor(() -> GameEngine.getSubState() == 2, 15000));
    }

    /** Puts the player just before the start line with the laps that end the race run. */
    static void lastLap(int laps) throws Exception {
        between(() -> {
            // Mirrors the start position from Player.reset, 10 below the 3000 lap mark. With
            // waitTicks at the lap limit, the next crossing ends the race. It runs between frames
            // so no tick sees a half-set position.
            Player.levelIndex = 0;
            GameEngine.player.phase = 0;
            GameEngine.player.target = RoadRenderer.curveData[0];
            GameEngine.player.timer = 2990;
            GameEngine.player.segmentLength = (short) Math.abs(RoadRenderer.curveData[1]);
            GameEngine.player.remaining = GameEngine.player.segmentLength;
            GameEngine.player.waitTicks = laps;
            GameEngine.roadRenderer.applyState(GameEngine.player);
        });
    }

    /** From the title screen to the main menu. */
    static void toMainMenu() throws Exception {
        go(FIRE, 4);
        settle();
        go(FIRE, 5);
    }
}
