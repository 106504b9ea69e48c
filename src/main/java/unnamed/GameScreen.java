package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The Canvas that owns the game's timing loop, input handling, and
 * display. On larger screens the 240x320 game area can be centered, and
 * FPS and memory overlays can be drawn for debugging.
 */
public final class GameScreen extends Canvas implements Runnable {


    private Display display;
    private GameController game;

    /**
     * A shared generator, seeded from the clock so each run differs.
     */
    public static final Random random = new Random(System.currentTimeMillis());
    public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private long lastTime;
    private long frameDelta;
    private long fpsStart;
    private long fpsElapsed;
    private short frameCount;
    private short fps;
    private int pressedKeys;
    private int tappedKeys;
    private int releasedKeys;

    static {
        // The medium and large fonts are fetched but not kept; only the small font is used for
        // drawing here.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    // ========================================================================
    // GameScreen constructor — sets up the display and creates the game engine
    // ========================================================================
    public GameScreen(GameMIDlet midlet) {
        // Full screen is set first, so getWidth and getHeight in paint report the whole display.
        setFullScreenMode(true);
        this.display = Display.getDisplay(midlet);
        this.game = GameController.getInstance(this, midlet);
        this.game.showMenu();
        // Starts the loop; run re-queues itself on every call.
        this.scheduleFrame();
    }

    // ========================================================================
    // scheduleFrame — repaints and queues the next frame callback;
    // if FPS debugging is active, resets the timer
    // ========================================================================
    private void scheduleFrame() {
        if (GameController.showFps) {
            this.fpsStart = System.currentTimeMillis();
        }
        this.repaint();
        this.display.callSerially(this);
    }

    // ========================================================================
    // run — the main game loop, called via Display.callSerially
    // ========================================================================
    public final void run() {
        this.frameDelta = System.currentTimeMillis() - this.lastTime;
        // The game steps at most once every 70 ms, about 14 times a second. In between, run only
        // re-queues itself without repainting. lastTime starts at 0, so the first call always
        // steps.
        if (this.frameDelta > 70L) {
            this.lastTime = System.currentTimeMillis();
            // Both masks are taken before onKey, so a key pressed and released between two steps
            // still reaches the game once as held and tapped.
            int held = this.takePressedKeys();
            int pressed = this.takeTappedKeys();
            this.game.startTime = this.lastTime;
            // elapsedTime is the time since the previous step, so it is always more than 70 ms.
            this.game.elapsedTime = this.game.startTime - this.game.lastFrameTime;
            this.game.lastFrameTime = this.game.startTime;
            this.game.onKey(pressed, held);
            this.game.update();
            this.repaint();
        }
        this.display.callSerially(this);
    }

    // ========================================================================
    // paint — renders the game, optionally centered on larger screens,
    // and draws FPS / memory info if enabled
    // ========================================================================
    protected final void paint(Graphics graphics) {
        if (GameController.centered) {
            int cw = this.getWidth();
            int ch = this.getHeight();
            // Centres the 240x320 area; a 360-wide screen shifts it by (360-240)>>1 = 60. A side
            // that is 240 or 320 or smaller is not shifted.
            graphics.translate(cw > 240 ? (cw - 240) >> 1 : 0, ch > 320 ? (ch - 320) >> 1 : 0);
        }

        this.game.render(graphics);

        if (GameController.showFps) {
            this.fpsElapsed = System.currentTimeMillis() - this.fpsStart;
            // Counts paints rather than game steps. The figure is updated once just over a second
            // has passed.
            ++this.frameCount;
            if (this.fpsElapsed > 1000L) {
                this.fpsStart = System.currentTimeMillis();
                this.fps = this.frameCount;
                this.frameCount = 0;
            }

            this.drawFps(graphics);
        }

        if (GameController.showMemory) {
            drawMemory(graphics);
        }

    }

    // ========================================================================
    // drawFps — shows the frames-per-second counter in the top-left corner
    // ========================================================================
    private void drawFps(Graphics graphics) {
        String fpsText = String.valueOf(this.fps);
        // The clip and fill cover only the text box, and afterwards the clip goes back to the
        // 240x320 game area.
        graphics.setClip(0, 0, font.stringWidth(fpsText), font.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 0, font.stringWidth(fpsText), font.getHeight());
        graphics.setColor(16711680);
        graphics.setFont(font);
        graphics.drawString(fpsText, 0, 0, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    // ========================================================================
    // drawMemory — shows memory usage in the bottom-left corner of the screen
    // ========================================================================
    private static void drawMemory(Graphics graphics) {
        // Shows used and total heap in kilobytes; >>10 turns 1536000 bytes into 1500k.
        String memoryText = new StringBuffer()
                .append(String.valueOf((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) >> 10))
                .append("k/")
                .append(String.valueOf(Runtime.getRuntime().totalMemory() >> 10))
                .append("k")
                .toString();
        graphics.setClip(0, 320 - font.getHeight(), font.stringWidth(memoryText), font.getHeight());
        graphics.setColor(0);
        graphics.fillRect(0, 320 - font.getHeight(), font.stringWidth(memoryText), font.getHeight());
        graphics.setColor(16711680);
        graphics.setFont(font);
        graphics.drawString(memoryText, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        graphics.setClip(0, 0, 240, 320);
    }

    // ========================================================================
    // keyCodeToMask — translates J2ME key codes and game actions into the
    // internal bitmask used by the game engine
    // ========================================================================
    private final int keyCodeToMask(int keyCode) {
        // Each key gets its own bit, so several keys can be held at once. Raw codes and digits are
        // checked before game actions, so a digit that a device also maps to a direction reports
        // the digit bit. Unmapped keys give 0, which the handlers ignore.
        if (keyCode == -6) return 131072;
        if (keyCode == -7) return 262144;
        if (keyCode == -10) return 524288;
        if (keyCode == -11) return 1048576;
        if (keyCode == KEY_NUM0) return 1;
        if (keyCode == KEY_NUM1) return 2;
        if (keyCode == KEY_NUM2) return 4;
        if (keyCode == KEY_NUM3) return 8;
        if (keyCode == KEY_NUM4) return 16;
        if (keyCode == KEY_NUM5) return 32;
        if (keyCode == KEY_NUM6) return 64;
        if (keyCode == KEY_NUM7) return 128;
        if (keyCode == KEY_NUM8) return 256;
        if (keyCode == KEY_NUM9) return 512;
        if (keyCode == KEY_POUND) return 2048;
        if (keyCode == KEY_STAR) return 1024;
        if (this.getGameAction(keyCode) == LEFT) return 4096;
        if (this.getGameAction(keyCode) == RIGHT) return 8192;
        if (this.getGameAction(keyCode) == UP) return 16384;
        if (this.getGameAction(keyCode) == DOWN) return 32768;
        if (this.getGameAction(keyCode) == FIRE) return 65536;
        return 0;
    }

    // ========================================================================
    // keyPressed — records the key as held and tapped, cancelling any
    // pending release of it
    // ========================================================================
    protected final void keyPressed(int keyCode) {
        int mask = this.keyCodeToMask(keyCode);
        if (mask == 0) {
            return;
        }

        this.pressedKeys |= mask;
        // A new press cancels a release seen earlier in the same step, so the key stays held.
        this.releasedKeys &= ~mask;
        this.tappedKeys |= mask;
    }

    protected final void keyReleased(int keyCode) {
        int mask = this.keyCodeToMask(keyCode);
        if (mask == 0) {
            return;
        }

        // Only marks the release. The held bit is cleared by the next takePressedKeys, after it
        // has been reported once.
        this.releasedKeys |= mask;
    }

    // ========================================================================
    // Input key accessors — these return the current key state and clear
    // one-shot flags so the game engine can query input each frame
    // ========================================================================
    private final int takePressedKeys() {
        // Returns the held keys before releases are applied, so a tap shorter than one step is
        // still seen.
        int result = this.pressedKeys;
        this.pressedKeys &= ~this.releasedKeys;
        this.releasedKeys = 0;
        return result;
    }

    private final int takeTappedKeys() {
        int result = this.tappedKeys;
        this.tappedKeys = 0;
        return result;
    }

    private final void clearKeys() {
        this.tappedKeys = 0;
        this.pressedKeys = 0;
        this.releasedKeys = 0;
    }

    // ========================================================================
    // hideNotify — called when the display loses focus (e.g. incoming call);
    // clears input state and pauses the game
    // ========================================================================
    public final void hideNotify() {
        // Keys held when focus is lost would otherwise stay set, since their release may never
        // arrive.
        this.clearKeys();
        this.game.pause();
    }

    // ========================================================================
    // showNotify — called when the display regains focus; clears input and
    // resumes the game
    // ========================================================================
    public final void showNotify() {
        this.clearKeys();
        this.game.resume();
    }
}
