package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point for the game. Creates and displays the GameScreen.
 */
public class GameMIDlet extends MIDlet {
    // Main game screen — created once at startup and never replaced
    private final GameScreen screen = new GameScreen(this);

    // ========================================================================
    // GameMIDlet constructor — creates and sets the game screen
    // ========================================================================
    public static GameMIDlet instance;
    /**
     * Field initialisers run before this body, so the screen and its controller already exist
     * here. instance is still null while they are being built.
     */
    public GameMIDlet() {
        Display.getDisplay(this).setCurrent(screen);
        instance = this;
    }

    // ========================================================================
    // startApp — called when the application starts; no-op for this game
    // ========================================================================
    public void startApp() {
    }

    // ========================================================================
    // pauseApp — called by the MIDlet engine when the app is interrupted
    // (e.g. incoming call); clears input and pauses the game
    // ========================================================================
    public void pauseApp() {
        // Pausing uses the same path as losing the display: held keys are cleared and the game
        // pauses. Resuming relies on showNotify, since startApp does nothing.
        screen.hideNotify();
    }

    // ========================================================================
    // destroyApp — cleanup on MIDlet destruction; no-op for this game
    // ========================================================================
    public void destroyApp(boolean unconditional) {
    }
}
