/*
 * Central singleton that owns the menu and play states and forwards the MIDlet's key, update,
 * paint, pause and resume calls to whichever state is current. switchState stops and releases the
 * outgoing state before starting the new one with an action code and parameters, and showMenu does
 * this for the menu with action 0. currentState starts null, so showMenu or switchState must run
 * before any forwarded call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameController {
	private static GameController instance;
	private GameMIDlet midlet;
	static boolean showMemory = false;
	static boolean showFps = false;
	static boolean debugMode = false;
	public static boolean centered = false;
	public long startTime;
	public long elapsedTime;
	public long lastFrameTime;
	public final GameState menuState;
	public final GameState playState;
	private GameState currentState;

	private GameController(GameScreen display, GameMIDlet midlet) {
		startTime = System.currentTimeMillis();
		elapsedTime = 0L;
		lastFrameTime = startTime;
		this.midlet = midlet;
		menuState = MainScreen.getInstance(this);
		playState = GameEngine.getInstance(this);
	}

	/**
	 * Later calls return the first instance and ignore their arguments.
	 */
	public static GameController getInstance(GameScreen display, GameMIDlet midlet) {
		if (instance == null) {
			instance = new GameController(display, midlet);
		}
		return instance;
	}

	public final void showMenu() {
		switchState(menuState, 0, null);
	}

	public final void onKey(int pressed, int held) {
		currentState.onKey(pressed, held);
	}

	public final void update() {
		currentState.update();
	}

	public final void render(Graphics g) {
		currentState.paint(g);
	}

	public final void pause() {
		currentState.pause();
	}

	public final void resume() {
		currentState.resume();
	}

	public final void switchState(GameState newState, int action, Object[] params) {
		if (currentState != null) {
			currentState.stop();
			currentState.release();
		}
		currentState = newState;
		currentState.start(action, params);
	}

	/**
	 * notifyDestroyed does not invoke destroyApp, so the cleanup is run here first.
	 */
	public final void exit() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}
}
