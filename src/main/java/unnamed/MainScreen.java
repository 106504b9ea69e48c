/*
 * Drives the front-end screens of a MIDP game on a 240×320 canvas (logo, title, intro, main menu,
 * help, about, racer, track and mode pickers, race result and an activation/payment gate) before
 * handing control to the play state. A single screen id selects which input handler, per-frame
 * update and paint routine run. changeState switches screens and restarts the shared static tick
 * counter, which times every slide-in animation, blink and input delay. Image loading runs on a
 * background thread from startLoadThread; that thread writes progress, done and error fields that
 * the frame loop polls, and then calls changeState itself. Choices made here live in static fields
 * until stop copies them into GameEngine.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One object serves every front-end screen; its behaviour at any moment depends on screenId, and
 * most drawing state is static so helper drawers can be static.
 */
public final class MainScreen implements GameState {
    /**
     * Created lazily by getInstance; the private constructor means every caller shares this one
     * object and its screen state.
     */
    private static MainScreen instance;
    /**
     * Controller that supplies elapsed frame time, the play state to switch to, and exit.
     */
    private GameController owner;

    // screen ids
    private static final int SCR_LOGO = 0;
    private static final int SCR_LANG = 1;
    private static final int SCR_TITLE = 2;
    private static final int SCR_LOADING = 3;
    private static final int SCR_INTRO = 4;
    private static final int SCR_MENU = 5;
    private static final int SCR_OPTIONS = 6;
    private static final int SCR_HELP = 7;
    private static final int SCR_ABOUT = 8;
    private static final int SCR_MAP_PICK = 9;
    private static final int SCR_LEVEL_PICK = 10;
    private static final int SCR_MODE_PICK = 11;
    private static final int SCR_RESULT = 12;
    private static final int SCR_UNLOCK = 13;
    private static final int SCR_PAY_FAIL = 14;
    /**
     * Entered only from onActivationResult on success; its update waits 20 ticks and then switches
     * to play.
     */
    private static final int SCR_TRAIL_START = 15;

    /**
     * Resource path and MIME type pair handed to SoundPlayer.setSources each time the menu images
     * are loaded.
     */
    private static final String[] uiMusic = new String[]{"/res/UI.mid", "audio/midi"};

    /**
     * Current screen, one of the SCR_ constants; changeState writes it from both the frame loop
     * and the loader thread.
     */
    private int screenId;
    /**
     * Filled width of the loading bar in pixels, 0 to 100; loadImages adds ten or twenty after
     * each finished step.
     */
    private int loadProgress;
    /**
     * Set by the loader thread when its work ends, whether it succeeded or threw; updateLogo waits
     * for it before moving on.
     */
    private boolean loaded;
    /**
     * Null during normal loading; a non-null message makes the logo and loading screens show it on
     * a plain background instead of their artwork.
     */
    private String loadingText;
    /**
     * Milliseconds the current logo has been on screen, summed from owner.elapsedTime.
     */
    private int logoTimer = 0;
    /**
     * 0 while the first logo shows and 1 for the second; reaching 2 leaves the logo screen.
     */
    int logoStage;

    /**
     * Its length sets how many names the language screen lists and whether that screen reacts to
     * input at all.
     */
    private static final String[] langCodes = new String[] { "EN", "SC", "TC" };
    private static final String[] langNames = new String[] { "English", "简体中文", "繁体中文" };
    private int langIndex = 0;
    /**
     * Top y that centres the names vertically, one 30-pixel row each: (320 − 30 × 3) / 2 = 115.
     */
    private static final int langTopY = (320 - (30 * langCodes.length)) >> 1;

    /**
     * Left x and top y of the loading bar; a full 100-pixel bar spans x 70 to 170.
     */
    private static final int[] barPos = new int[] { 70, 190 };

    /**
     * handleMainMenuInput matches these labels by string, and drawMainMenu draws them from image
     * strips in this order, so renaming or reordering affects both.
     */
    private static final String[] menuItems = new String[]
            {"Start Game", "Option", "Help", "About", "QQ", "Exit"};
    /**
     * Highlighted entry in the list; in exit-confirmation mode the same field holds 0 for leaving
     * and 1 for staying.
     */
    private int menuIndex;
    /**
     * 0 shows the menu list, 1 shows the exit confirmation overlay.
     */
    private int menuMode = 0;

    /**
     * Track index 0 to 5 from the map picker, computed as row × 2 + column; stop copies it to
     * GameEngine.
     */
    public static int stageChoice;
    /**
     * Racer index 0 to 5 from the racer picker, using the same row × 2 + column scheme.
     */
    public static int raceChoice;
    /**
     * Mode 0 to 3 from the mode picker; it also selects which figure the result screen shows.
     */
    public static int modeChoice;

    /**
     * Level passed to the activation store calls and compared in onActivationResult; the
     * constructor sets it from the calendar.
     */
    private int trialLevel = 0;

    /**
     * Frames since the last changeState, shared by all screens. Slide-in positions are linear in
     * it and then clamp, blinks use tick % 6 or % 12, and many screens ignore keys until it passes
     * 12 or 20.
     */
    private static int tick;

    /**
     * Logo currently on screen; updateLogo loads the first one and swaps in the second.
     */
    Image logoImage;
    public static final String[] helpTitles = new String[] { "游戏介绍", "游戏操作", "游戏规则", "道具说明", "场景解锁" };

    public static final String[] ruleTexts = new String[] { "    竞赛模式：取得名次完成比赛。",
            "    时间模式：在限时内取得名次完成比赛。",
            "    贪吃模式：完成比赛同时收集饼干。",
            "    障碍模式：躲避障碍完成比赛。" };
    public static final String[] itemTexts = new String[] { "    奶瓶：获得后有一次无敌效果。",
            "    爆炸卡片：在爆炸前可传递给他人。", "    饼干：比赛中收集。" };
    /**
     * Running y position for help text; every help page drawer sets it to 55 on entry and leaves
     * it at 55 on exit.
     */
    public int textY;
    /**
     * Help page 0 to 4; it indexes helpTitles and chooses the drawer in drawHelpPage.
     */
    private int helpPage = 0;
    private static final String[] aboutLines = new String[] { "超级宝贝之竞速赛", "游戏版本： ver 1.0", "示例游戏工作室",
            "互动娱乐有限公司", "版权所有", "更多帮助：", "www.studio.example" };

    public static final Font smallFont;
    public static final Font mediumFont;
    /**
     * 1 when building the activation store failed; mode selection then starts play without
     * consulting the store.
     */
    int loadError = 0;
    /**
     * When true, the result screen returns to the map picker instead of the mode picker, then
     * clears the flag.
     */
    public static boolean stageUnlocked;

    /**
     * Race results read by drawResultScene and cleared when the result screen is left: score for
     * mode 2, bonus for mode 3, placing for modes 0 and 1, and starCount as a row of stars.
     */
    public static int score;
    public static int placing;
    public static int bonus;
    public static int starCount;
    /**
     * One score per track, six entries; the mode picker shows the entry for stageChoice.
     */
    public static int[] stageScores;
    public static final int[] speedLevels = new int[] { 10, 12, 14, 16, 18, 20 };
    /**
     * Highest track index that may be picked; tiles above it are greyed at load time and get a
     * lock icon.
     */
    public static int unlockedStages;

    /**
     * Strip of 20-pixel-wide digit cells; digit d is cut from x = 20 × d.
     */
    public static Image digitImage;
    public static Image backgroundImage;
    public static Image loadingImage;
    public static Image submenuImage;
    public static Image titleImage;
    public static Image subtitleImage;
    public static Image sceneImage;
    public static Image raceOptionImage;
    public static Image babyImage;
    public static Image tableImage;
    public static Image backImage;
    public static Image pressImage;
    public static Image titleBanner;
    public static Image rightArrowImage;
    public static Image leftArrowImage;
    public static Image whiteLineImage;
    /**
     * Six track thumbnails cut from smallScene.png in loadImages; index = row × 2 + column,
     * matching stageChoice.
     */
    public static Image[] sceneTiles;
    /**
     * 30×40 translucent tile that drawMenuBackground lays 8 × 8 times over the menu scene to
     * darken it.
     */
    public Image dimTile;

    /**
     * Activation store read from /res/s.s; it stays null when that read throws, and loadError is
     * then 1.
     */
    com.easestudio.sms.a dataStore;

    /**
     * Creates the screen on the first call; later calls ignore owner and return the existing
     * object.
     */
    public static GameState getInstance(GameController owner) {
        if (instance == null)
            instance = new MainScreen(owner);
        return instance;
    }

    /**
     * Builds the activation store and picks trialLevel from the current date; no images are loaded
     * here.
     */
    private MainScreen(GameController owner) {
        this.owner = owner;

        // A failed read leaves dataStore null and sets loadError, which handleModeSelectInput
        // checks before calling into the store.
        try {
            dataStore = com.easestudio.sms.a.a("/res/s.s");
            dataStore.a(this);
        } catch (IOException e) {
            loadError = 1;
        }

        // from November 2007 on, the second activation level is used
        Calendar calendar;
        // get(2) is Calendar.MONTH, counted from 0, and get(1) is Calendar.YEAR; any later year,
        // or the checked year from the checked month on, selects trialLevel 1.
        int month = (calendar = Calendar.getInstance()).get(2);
        int year;
        if ((year = calendar.get(1)) == 2007) {
            if (month >= 10)
                trialLevel = 1;
        } else if (year > 2007)
            trialLevel = 1;
    }

    /**
     * Entry point from the controller. Type 0 shows the logos. Types 1 to 3 load the image set and
     * then open the main menu, the map picker or the result screen. Any other type does nothing.
     */
    public final void start(int type, final Object[] args) {
        if (type == 0) {
            changeState(0, null);
        } else if (type == 1) {
            changeState(SCR_LOADING, new Object[] { "MainMenu" });
        } else if (type == 2) {
            changeState(SCR_LOADING, new Object[] { "StageSelect" });
        } else if (type == 3) {
            changeState(SCR_LOADING, new Object[] { "RaceCount" });
        }
    }

    /**
     * Hands the racer, track and mode picks to the engine when this state is left, so confirm
     * handlers only need to set the static choices.
     */
    public final void stop() {
        tick = 0;
        GameEngine.racerIndex = raceChoice;
        GameEngine.trackIndex = stageChoice;
        GameEngine.gameMode = modeChoice;
    }

    /**
     * Routes a key mask to the current screen's handler. The logo, loading and trial start screens
     * ignore keys. The sliding screens accept keys only after tick > 12, the first frame at which
     * every sliding element is at rest.
     */
    public final void onKey(int key, int held) {
        switch (screenId) {
            case SCR_LOGO:
                return;

            case SCR_LANG:
                handleLanguageInput(key);
                return;

            case SCR_TITLE:
                handleTitleInput(key);
                return;

            case SCR_LOADING:
                return;

            case SCR_INTRO:
                handlePressStart(key);
                return;

            case SCR_MENU:
                // Example: the last menu label's x is −465 + 45 × tick, and it reaches its rest at
                // 120 only at tick 13, the first tick this test lets through.
                if (tick > 12) {
                    handleMainMenuInput(key);
                }
                return;

            case SCR_OPTIONS:
                handleOptionInput(key);
                return;

            case SCR_HELP:
                handleHelpInput(key);
                return;

            case SCR_ABOUT:
                handleAboutInput(key);
                return;

            case SCR_MAP_PICK:
                if (tick > 12) {
                    handleStageSelectInput(key);
                }
                return;

            case SCR_LEVEL_PICK:
                if (tick > 12) {
                    handleRaceSelectInput(key);
                }
                return;

            case SCR_MODE_PICK:
                if (tick > 12) {
                    handleModeSelectInput(key);
                }
                return;

            case SCR_RESULT:
                if (tick > 12) {
                    handleResultInput(key);
                }
                return;

            case SCR_UNLOCK:
                handleActivateInput(key);
                return;

            case SCR_PAY_FAIL:
                handleFailInput(key);
                return;

            case SCR_TRAIL_START:
            default:
        }
    }

    /**
     * Per-frame step. It keeps music requested once past loading, runs the logo timer or the
     * trial-start delay, and then advances tick.
     */
    public final void update() {
        // Music sources are set in loadImages, which runs during loading, so playback is only
        // requested on screens after SCR_LOADING.
        if (screenId > SCR_LOADING)
            SoundPlayer.play(0, -1);

        switch (screenId) {
            case SCR_LOGO:
                updateLogo();
                break;

            case SCR_LANG:
                break;

            case SCR_TITLE:
                break;

            case SCR_LOADING:
                break;

            case SCR_INTRO:
                break;

            case SCR_MENU:
                break;

            case SCR_OPTIONS:
                break;

            case SCR_HELP:
                break;

            case SCR_ABOUT:
                break;

            case SCR_MAP_PICK:
                break;

            case SCR_LEVEL_PICK:
                break;

            case SCR_MODE_PICK:
                break;

            case SCR_RESULT:
                break;

            case SCR_UNLOCK:
                break;

            case SCR_PAY_FAIL:
                break;

            case SCR_TRAIL_START:
                enterGame();
                break;
        }

        // Wraps from 300000 back to 5000 rather than 0, so clamped slide-ins stay at rest and the
        // > 12, > 20 and > 50 gates stay open while blink phases keep cycling.
        ++tick;
        if (tick == 300000)
            tick = 5000;
    }

    /**
     * Draws the current screen. SCR_MODE_PICK and SCR_LEVEL_PICK are tested out of id order, but
     * each id still maps to exactly one drawer.
     */
    public final void paint(Graphics graphics) {
        if (screenId == SCR_LOGO) {
            drawLogo(graphics);
        } else if (screenId == SCR_LANG) {
            drawLanguageSelect(graphics);
        } else if (screenId == SCR_TITLE) {
            drawTitleScreen(graphics);
        } else if (screenId == SCR_LOADING) {
            drawLoadingBar(graphics);
        } else if (screenId == SCR_INTRO) {
            drawIntro(graphics);
        } else if (screenId == SCR_MENU) {
            drawMainMenu(graphics);
        } else if (screenId == SCR_OPTIONS) {
            drawOptionScreen(graphics);
        } else if (screenId == SCR_HELP) {
            drawHelpScreen(graphics);
        } else if (screenId == SCR_ABOUT) {
            drawAboutScreen(graphics);
        } else if (screenId == SCR_MAP_PICK) {
            drawStageSelect(graphics);
        } else if (screenId == SCR_MODE_PICK) {
            drawModeSelect(graphics);
        } else if (screenId == SCR_LEVEL_PICK) {
            drawRaceSelect(graphics);
        } else if (screenId == SCR_RESULT) {
            drawResult(graphics);
        } else if (screenId == SCR_UNLOCK) {
            drawActivateScreen(graphics);
        } else if (screenId == SCR_PAY_FAIL) {
            drawPayFailed(graphics);
        } else if (screenId == SCR_TRAIL_START) {
            drawGameBackground(graphics);
        }
    }

    /**
     * Switches screen, runs that screen's setup and restarts tick. args are read only for
     * SCR_LOADING, where args[0] names the asset set, and SCR_MENU, where args[0] is the label to
     * highlight; other screens ignore args, so null is acceptable there. The loader thread also
     * calls this method.
     */
    private void changeState(final int screen, final Object[] args) {
        screenId = screen;

        switch (screenId) {
            case SCR_LOGO:
                showLogo();
                break;

            case SCR_LANG:
                initLanguageSelect();
                break;

            case SCR_LOADING:
                requestLoad(args);
                break;

            case SCR_INTRO:
                break;

            case SCR_MENU:
                initMainMenu(args);
                break;
        }

        // Restarting tick replays the new screen's slide-in and re-arms its input delay.
        tick = 0;

        if (tick > 3000)
            tick = 3000;
    }

    // ------------------------------------------------------------
    // Logo
    // ------------------------------------------------------------

    private void showLogo() {
        // Restarts the display timer and loads, in the background, the images the logo and loading
        // screens need, plus the saved record.
        logoTimer = 0;
        startLoadThread("Logo", null);
    }

    /**
     * Advances the two-logo sequence from elapsed time; this runs only while screenId is SCR_LOGO.
     */
    private void updateLogo() {
        // The first logo is loaded on the frame thread; a failure leaves it null, and only the
        // cleared background is drawn.
        if (logoImage == null) {
            try {
                logoImage = Image.createImage("/res/Tlogo.png");
            } catch (Exception e) {}
        }

        logoTimer = (int)(logoTimer + owner.elapsedTime);
        // Each logo stays at least 3000 ms, and longer until the loader is done without error.
        // Example: the first expiry moves logoStage from 0 to 1 and loads Logo.png; the next
        // reaches 2 and starts the "Init" load.
        if (logoTimer > 3000 && loaded && loadingText == null) {
            logoTimer = 0;

            if (++logoStage == 2) {
                changeState(SCR_LOADING, new Object[] { "Init" });
                return;
            }

            if (logoStage == 1) {
                try {
                    logoImage = Image.createImage("/res/Logo.png");
                } catch (Exception e) {}
            } else {
                logoImage = null;
            }
        }
    }

    /**
     * Clears with one colour for logo stage 1 and another otherwise, then shows the logo centred,
     * or the load error message instead.
     */
    private void drawLogo(Graphics g) {
        // clear background
        if (logoStage != 1) {
            g.setColor(0xFFFFFF);
        } else {
            g.setColor(0x000000);
        }
        g.fillRect(0, 0, 240, 320);

        // draw logo or loading
        if (loadingText == null) {
            if (logoImage != null) {
                // x 120 with HCENTER centres the logo horizontally; the y value puts its top where
                // it is vertically centred.
                g.drawImage(logoImage, 120, (320 - logoImage.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            drawLoadingText(g);
        }
    }

    // ------------------------------------------------------------
    // Language select
    // ------------------------------------------------------------

    private void initLanguageSelect() {
        // Always opens with the first language highlighted.
        langIndex = 0;
    }

    /**
     * Action bits 0x20 or 0x10 start the "Init" load. Bits 0x4 and 0x8 step back and forward
     * through the names and wrap at both ends. With a single language, input is ignored.
     */
    private void handleLanguageInput(int key) {
        if (langCodes.length > 1) {
            if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
                changeState(SCR_LOADING, new Object[] { "Init" });
                return;
            }

            if ((mapKeyToAction(key) & 0x4) != 0) {
                if (--langIndex < 0) {
                    langIndex = langNames.length - 1;
                }
                return;
            }

            if ((mapKeyToAction(key) & 0x8) != 0) {
                if (++langIndex >= langNames.length) {
                    langIndex = 0;
                }
                return;
            }
        }
    }

    private void drawLanguageSelect(Graphics g) {
        if (langCodes.length > 1) {
            g.setColor(0x000000);
            g.fillRect(0, 0, 240, 320);

            // Names are drawn top to bottom from langTopY, 30 pixels apart; the highlighted one
            // uses a brighter colour.
            int posY = langTopY;
            for (int i = 0; i < langCodes.length; i++) {
                if (i == langIndex) {
                    g.setColor(0xFFFFFF);
                } else {
                    g.setColor(0x888888);
                }

                g.drawString(langNames[i], 120, posY, Graphics.TOP | Graphics.HCENTER);
                posY += 30;
            }

            // Type 0, side 0: a "Select" label at the bottom left.
            drawSoftKey(g, 0, 0);
        }
    }

    // ------------------------------------------------------------
    // Title / splash screen
    // ------------------------------------------------------------

    private void handleTitleInput(int key) {
        // Confirm moves on to the intro; either vertical key flips sound, since only two choices
        // are shown.
        if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
            changeState(SCR_INTRO, null);
            return;
        }

        if ((mapKeyToAction(key) & 0x4) != 0 || (mapKeyToAction(key) & 0x8) != 0) {
            Options.soundOn = !Options.soundOn;
            return;
        }
    }

    /**
     * Draws the title screen's two sound choices and a cursor next to them: at y 152 when sound is
     * on and 212 when it is off. The cursor's x alternates between 80 and 83 every three ticks so
     * it appears to bob.
     */
    private static void drawSoundToggle(Graphics g) {
        g.drawRegion(subtitleImage, 88, 0, 99, 23, 0, 47, 95, 0);
        g.drawRegion(subtitleImage, 150, 207, 47, 23, 0, 191, 95, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(raceOptionImage, 0, 184, 22, 20, 0, 118, 170, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRegion(raceOptionImage, 27, 184, 23, 20, 0, 118, 210, Graphics.TOP | Graphics.HCENTER);

        if (tick % 6 < 3) {
            g.drawRegion(submenuImage, 162, 37, 20, 15, 0, 80, Options.soundOn ? 152 : 212, 0);
        } else {
            g.drawRegion(submenuImage, 162, 37, 20, 15, 0, 83, Options.soundOn ? 152 : 212, 0);
        }
    }

    private void drawTitleScreen(Graphics g) {
        drawBackground(g);
        drawSoundToggle(g);
    }

    // Loading flow
    private void requestLoad(final Object[] args) {
        // args[0] must be a String naming the asset set; loadAssetsFor uses only that name.
        startLoadThread((String)args[0], args);
    }

    /**
     * Draws the bar with a runner sprite at its growing end, or the error text once a load has
     * failed.
     */
    private void drawLoadingBar(Graphics g) {
        if (loadingText == null) {
            drawBackground(g);

            // loading bar
            g.setColor(0xFF7B53);
            // Three 1-pixel lines at y + 4, y + 5 and y + 6 form the filled part, each
            // loadProgress pixels long.
            g.drawLine(barPos[0], barPos[1] + 4, barPos[0] + loadProgress, barPos[1] + 4);
            g.setColor(0xFA3C03);
            g.drawLine(barPos[0], barPos[1] + 5, barPos[0] + loadProgress, barPos[1] + 5);
            g.setColor(0xC43206);
            g.drawLine(barPos[0], barPos[1] + 6, barPos[0] + loadProgress, barPos[1] + 6);

            // loading text
            g.drawRegion(titleImage, 185, 191, 53, 20, 0, 120, barPos[1] + 20, Graphics.TOP | Graphics.HCENTER);

            // loading sprite
            g.drawRegion(loadingImage, tick % 3 * 25, 0, 25, 32, 0, barPos[0] + loadProgress, barPos[1] - 15, Graphics.BOTTOM | Graphics.HCENTER);

            // bar frame
            g.setColor(0x000000);
            // Two nested frame pairs enclose the 100-pixel bar: the outer one is 108 wide from x
            // 66, the innermost 102 wide from x 69.
            g.drawRect(barPos[0] - 4, barPos[1], 108, 10);
            g.drawRect(barPos[0] - 3, barPos[1] + 1, 106, 8);
            g.setColor(0xFFFFFF);
            g.drawRect(barPos[0] - 2, barPos[1] + 2, 104, 6);
            g.drawRect(barPos[0] - 1, barPos[1] + 3, 102, 4);
        } else {
            drawLoadingText(g);
        }
    }

    // ------------------------------------------------------------
    // Press start
    // ------------------------------------------------------------

    private void handlePressStart(int key) {
        // Any non-zero key counts, but only after tick 20, when the drop animation has finished
        // and the prompt has appeared.
        if (tick > 20 && key != 0) {
            changeState(SCR_MENU, new Object[] { "Start Game" });
        }
    }

    /**
     * Plays the intro drop: the baby image is drawn relative to the table and settles on it, then
     * a blinking prompt appears.
     */
    private static void drawIntro(Graphics g) {
        // clear background
        if (tick > 20) {
            // After tick 20 the background alternates between two colours every frame.
            if (tick % 2 == 0) {
                g.setColor(0xF9AD00);
            } else {
                g.setColor(0xFEDE16);
            }
        } else {
            g.setColor(0xFEDE16);
        }
        g.fillRect(0, 0, 240, 320);

        // background layers
        g.drawImage(backImage, 0, 0, 0);
        g.drawImage(titleBanner, 0, 0, 0);

        // baby
        if (tick <= 15) {
            // The baby's bottom edge moves up 80 pixels per tick, from 1370 at tick 0 to 170 at
            // tick 15; a flash line is drawn only at tick 12.
            int babyY = 1370 - tick * 80;
            g.drawImage(babyImage, 135, babyY, Graphics.BOTTOM | Graphics.HCENTER);
            if (tick > 11 && tick < 13) {
                g.drawImage(whiteLineImage, 135, 320 - tableImage.getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            // From tick 16 the formula already gives 540, more than the clamp of at most 323, so
            // the baby rests 3 pixels below the table's top edge.
            int babyY = 470 + (tick - 15) * 70;
            if (babyY > 320 - tableImage.getHeight() + 3) {
                babyY = 320 - tableImage.getHeight() + 3;
            }
            g.drawImage(babyImage, 135, babyY, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // table
        g.drawImage(tableImage, 60, 320, Graphics.BOTTOM | Graphics.LEFT);

        // arrows
        g.drawImage(leftArrowImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(rightArrowImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

        // press to start text
        if (tick > 20 && tick % 12 < 6) {
            // The prompt blinks six ticks on and six off once tick passes 20, the same tick from
            // which handlePressStart accepts a key.
            g.drawImage(pressImage, 120, 308, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // ------------------------------------------------------------
    // Main menus
    // ------------------------------------------------------------

    private void initMainMenu(Object[] args) {
        // Highlights the entry whose label is args[0], as found by Options.indexOf in menuItems,
        // and returns to list mode.
        menuIndex = Options.indexOf((String)args[0], menuItems);
        menuMode = 0;
    }

    /**
     * List mode acts on the highlighted label or moves the highlight with wrap-around;
     * confirmation mode chooses between leaving and staying.
     */
    private void handleMainMenuInput(int key) {
        if (menuMode == 0) {
            if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
                String item = menuItems[menuIndex];
                if (item.equals("Start Game")) {
                    // changeState ignores the Integer argument for this screen.
                    changeState(SCR_LEVEL_PICK, new Object[] { new Integer(0) });
                } else if (item.equals("Option")) {
                    // "Option" toggles sound in place and resumes or stops the player to match,
                    // without leaving the menu.
                    Options.soundOn = !Options.soundOn;
                    if (Options.soundOn) {
                        SoundPlayer.resume();
                    } else {
                        SoundPlayer.stop();
                    }
                } else if (item.equals("Help")) {
                    changeState(SCR_HELP, null);
                } else if (item.equals("About")) {
                    changeState(SCR_ABOUT, null);
                } else if (item.equals("QQ")) {
                    try {
                        // platformRequest hands a URL to the device, and the game then exits; any
                        // exception leaves the menu as it was.
                        GameMIDlet.instance.platformRequest("http://3g.qq.com/forward.jsp?from=kjavagame&bid=4");
                        owner.exit();
                    } catch (Exception e) {}
                } else if (item.equals("Exit")) {
                    // The confirmation opens on choice 1 ("stay"), so one accidental confirm does
                    // not quit.
                    menuIndex = 1;
                    menuMode = 1;
                }
                return;
            }

            if ((mapKeyToAction(key) & 0x4) != 0) {
                if (--menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                }
                return;
            }

            if ((mapKeyToAction(key) & 0x8) != 0) {
                // Moving past the last entry wraps to the first.
                if (++menuIndex >= menuItems.length) {
                    menuIndex = 0;
                    return;
                }
            }
        } else if (menuMode == 1) {
            // Confirm on choice 0 saves the record and exits; on choice 1 it returns to the list
            // with "Start Game" highlighted.
            if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
                if (menuIndex == 0) {
                    GameEngine.saveRecord(true);
                    owner.exit();
                } else {
                    resetMainMenu();
                }
                return;
            }

            if ((mapKeyToAction(key) & 0x4) != 0 || (mapKeyToAction(key) & 0x8) != 0) {
                // With only two choices, either vertical key swaps between them.
                menuIndex = menuIndex == 0 ? 1 : 0;
                return;
            }

            // Action bit 0x40 cancels the confirmation.
            if ((mapKeyToAction(key) & 0x40) != 0) {
                resetMainMenu();
                return;
            }
        }
    }

    /**
     * Repaints the intro scene in its rested state, then darkens it: 8 × 8 copies of the 30×40
     * dimTile at 30- and 40-pixel steps cover the 240×320 screen exactly.
     */
    private void drawMenuBackground(Graphics g) {
        g.setColor(0xFEDE16);
        g.fillRect(0, 0, 240, 320);

        g.drawImage(backImage, 0, 0, 0);
        g.drawImage(titleBanner, 0, 0, 0);
        g.drawImage(babyImage, 135, 320 - tableImage.getHeight() + 3, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawImage(tableImage, 60, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(leftArrowImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(rightArrowImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);

        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                g.drawImage(dimTile, col * 240 / 8, row * 320 / 8, 0);
            }
        }
    }

    /**
     * List mode slides six buttons and labels in from the left, plus a sound icon; confirmation
     * mode lets GameEngine draw its overlay.
     */
    private void drawMainMenu(Graphics g) {
        if (menuMode == 0) {
            drawMenuBackground(g);

            // menu button background
            for (int i = 0; i < 6; i++) {
                // Buttons move 45 pixels per tick, each 41 pixels behind the one above, and stop
                // centred at x 120; rows start at y 25 and are 48 pixels apart.
                int posY = -200 - i * 41 + 45 * tick;
                if (posY > 120) {
                    posY = 120;
                }

                if (i == menuIndex) {
                    g.drawRegion(submenuImage, 0, 33, 152, 33, 0, posY, 25 + i * 48, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawRegion(submenuImage, 0, 0, 152, 33, 0, posY, 25 + i * 48, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // menu text
            for (int i = 0; i < 6; i++) {
                // Labels start 60 pixels further left than their buttons, so they land after them.
                int posY = -260 - i * 41 + 45 * tick;
                if (posY > 120) {
                    posY = 120;
                }

                // The Option label sits 12 pixels left of centre to leave room for the sound icon
                // on the same row.
                if (i == 1) {
                    posY -= 12;
                }

                // Strip rows are 23 pixels: labels 0 to 3 use row i, label 4 has its own wider
                // region, and label 5 uses row 4, the row after label 3. Highlighted variants
                // start 115 pixels lower in the strip.
                if (i > 3) {
                    if (i == 4) {
                        if (menuIndex == i) {
                            g.drawRegion(subtitleImage, 0, 230, 122, 23, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                        } else {
                            g.drawRegion(subtitleImage, 0, 253, 123, 22, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                        }
                    } else if (menuIndex == i) {
                        g.drawRegion(subtitleImage, 0, 115 + 23 * (i - 1), 88, 23, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawRegion(subtitleImage, 0, 0 + 23 * (i - 1), 88, 23, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                    }
                } else if (menuIndex == i) {
                    g.drawRegion(subtitleImage, 0, 115 + 23 * i, 88, 23, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawRegion(subtitleImage, 0, 0 + 23 * i, 88, 23, 0, posY, 25 + i * 48 + 3, Graphics.TOP | Graphics.HCENTER);
                }
            }

            // sound icon
            int srcX;
            int srcY;
            // Picks the highlighted or plain sound icon, each in an on and an off variant.
            if (menuIndex == 1) {
                if (Options.soundOn) {
                    srcX = 88;
                    srcY = 207;
                } else {
                    srcX = 118;
                    srcY = 207;
                }
            } else {
                if (Options.soundOn) {
                    srcX = 170;
                    srcY = 139;
                } else {
                    srcX = 170;
                    srcY = 161;
                }
            }

            // The icon slides like the labels and rests at 120 + 40 = 160, at y 76, which is the
            // Option row (25 + 48 + 3).
            int cursorPos = -301 + 45 * tick;
            if (cursorPos > 120) {
                cursorPos = 120;
            }
            cursorPos += 40;
            g.drawRegion(subtitleImage, srcX, srcY, 27, 22, 0, cursorPos, 76, Graphics.TOP | Graphics.HCENTER);
        } else if (menuMode == 1) {
            drawMenuBackground(g);
            // The exit confirmation is drawn by GameEngine over the dimmed scene, using menuIndex
            // as its current choice.
            GameEngine.paintBackground(g);
            GameEngine.paintMenuOverlay(g, menuIndex, tick);
        }
    }

    private void handleOptionInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            // Action bit 0x40 goes back to the menu with "Start Game" highlighted.
            changeState(SCR_MENU, new Object[] { "Start Game" });
        }
    }

    private void drawOptionScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString("Option", 120, 10, Graphics.TOP | Graphics.HCENTER);
        // Type 1, side 1: a "Back" label at the bottom right.
        drawSoftKey(g, 1, 1);
    }

    /**
     * Action bit 0x40 returns to the menu and rewinds to page 0. Bits 0x1 and 0x2 turn pages,
     * wrapping from 0 to 4 and from 4 to 0.
     */
    private void handleHelpInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            changeState(SCR_MENU, new Object[] { "Start Game" });
            helpPage = 0;
            return;
        }

        if ((mapKeyToAction(key) & 0x1) != 0) {
            if (--helpPage < 0) {
                helpPage = helpTitles.length - 1;
            }
            return;
        }

        if ((mapKeyToAction(key) & 0x2) != 0) {
            if (++helpPage > helpTitles.length - 1) {
                helpPage = 0;
                return;
            }
        }
    }

    /**
     * Background, page header, back label, the current page, and then the blinking side arrows on
     * top.
     */
    private void drawHelpScreen(Graphics g) {
        drawBackground(g);
        g.drawRegion(subtitleImage, 88, 39, 95, 35, 0, 120, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, 159, 292, 0);
        drawHelpPage(g);
        drawWarningBars(g);
    }

    /**
     * Wraps the story text to 200 pixels and draws it from x 20 under the page title.
     */
    private void drawStoryPage(Graphics g) {
        Vector storyLines = null;
        try {
            storyLines = wrapText("        《超级宝贝之竞速赛》是一款竞速类游戏，参加比赛的都是可爱的婴儿。摆脱了机械的冰冷，游戏中还能以撞击来陷害对手。本游戏将带给您轻松愉快、搞笑的另类竞速感受。", 200, smallFont);
        } catch (Exception e) {}

        textY = 55;
        g.setColor(0x000000);
        g.setFont(mediumFont);
        // Each string is drawn twice, one pixel apart, to thicken it.
        g.drawString(helpTitles[helpPage], 120, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(helpTitles[helpPage], 121, textY, Graphics.TOP | Graphics.HCENTER);
        textY += mediumFont.getHeight() + 6;

        g.setFont(smallFont);
        for (int i = 0; i < storyLines.size(); i++) {
            g.drawString((String)storyLines.elementAt(i), 20, textY, 0);
            g.drawString((String)storyLines.elementAt(i), 21, textY, 0);
            textY += smallFont.getHeight() + 3;
        }

        // Leaves textY at 55; every other page drawer also sets it on entry.
        textY = 55;
    }

    private void drawControlsPage(Graphics g) {
        textY = 55;
        g.setColor(0x000000);
        g.setFont(mediumFont);
        g.drawString(helpTitles[helpPage], 120, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(helpTitles[helpPage], 121, textY, Graphics.TOP | Graphics.HCENTER);

        // Half the height of three lines with two 3-pixel gaps, so the block starts that far above
        // y 160; the loop itself then advances by height + 6 per line.
        int totalHeight = (3 * smallFont.getHeight() + 2 * 3) / 2;
        textY = 160 - totalHeight;
        g.setColor(0x000000);
        g.setFont(smallFont);

        for (int i = 0; i < 3; i++) {
            g.drawString(GameEngine.helpLines[i], 120, textY, Graphics.TOP | Graphics.HCENTER);
            g.drawString(GameEngine.helpLines[i], 121, textY, Graphics.TOP | Graphics.HCENTER);
            textY += smallFont.getHeight() + 6;
        }
    }

    /**
     * Each rule is wrapped on its own, so every rule starts a new line, and the rules stack below
     * the title with 3-pixel leading.
     */
    private void drawRulesPage(Graphics g) {
        textY = 55;
        g.setColor(0x000000);
        g.setFont(mediumFont);
        g.drawString(helpTitles[helpPage], 120, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(helpTitles[helpPage], 121, textY, Graphics.TOP | Graphics.HCENTER);
        textY += mediumFont.getHeight() + 6;

        for (int i = 0; i < ruleTexts.length; i++) {
            Vector lines = null;
            try {
                lines = wrapText(ruleTexts[i], 200, smallFont);
            } catch (Exception e) {}

            g.setFont(smallFont);
            for (int j = 0; j < lines.size(); j++) {
                g.drawString((String)lines.elementAt(j), 20, textY, 0);
                g.drawString((String)lines.elementAt(j), 21, textY, 0);
                textY += smallFont.getHeight() + 3;
            }
        }

        textY = 55;
    }

    /**
     * Same layout as the rules page, with a 9-pixel gap under the title instead of 6.
     */
    private void drawItemsPage(Graphics g) {
        textY = 55;
        g.setColor(0x000000);
        g.setFont(mediumFont);
        g.drawString(helpTitles[helpPage], 120, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(helpTitles[helpPage], 121, textY, Graphics.TOP | Graphics.HCENTER);
        textY += mediumFont.getHeight() + 9;

        for (int i = 0; i < itemTexts.length; i++) {
            Vector lines = null;
            try {
                lines = wrapText(itemTexts[i], 200, smallFont);
            } catch (Exception e) {}

            g.setFont(smallFont);
            for (int j = 0; j < lines.size(); j++) {
                g.drawString((String)lines.elementAt(j), 20, textY, 0);
                g.drawString((String)lines.elementAt(j), 21, textY, 0);
                textY += smallFont.getHeight() + 3;
            }
        }

        textY = 55;
    }

    private void drawUnlockPage(Graphics g) {
        textY = 55;
        g.setColor(0x000000);
        g.setFont(mediumFont);
        g.drawString(helpTitles[helpPage], 120, textY, Graphics.TOP | Graphics.HCENTER);
        g.drawString(helpTitles[helpPage], 121, textY, Graphics.TOP | Graphics.HCENTER);

        Vector lines = null;
        try {
            lines = wrapText("    获得一定数量的“星星”就能开启新场景。", 200, smallFont);
        } catch (Exception e) {}

        // Centres the wrapped block on y 160. Example: 2 lines of 14 pixels give (28 + 3) / 2 =
        // 15, so the text starts at y 145.
        int totalHeight = (lines.size() * smallFont.getHeight() + 3 * (lines.size() - 1)) / 2;
        textY = 160 - totalHeight;
        g.setFont(smallFont);

        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String)lines.elementAt(i), 20, textY, 0);
            g.drawString((String)lines.elementAt(i), 21, textY, 0);
            textY += smallFont.getHeight() + 3;
        }

        textY = 55;
    }

    /**
     * Page numbers outside 0 to 4 draw nothing.
     */
    private void drawHelpPage(Graphics g) {
        if (helpPage == 0) {
            drawStoryPage(g);
        } else if (helpPage == 1) {
            drawControlsPage(g);
        } else if (helpPage == 2) {
            drawRulesPage(g);
        } else if (helpPage == 3) {
            drawItemsPage(g);
        } else if (helpPage == 4) {
            drawUnlockPage(g);
        }
    }

    /**
     * Draws two red triangles at mid-height. Column i spans 2i + 1 pixels, so the left triangle
     * widens toward the centre and the right one mirrors it. The inset switches between 10 and 12
     * every three ticks, so both shift back and forth.
     */
    private static void drawWarningBars(Graphics g) {
        int inset;
        if (tick % 6 < 3) {
            inset = 10;
        } else {
            inset = 12;
        }

        g.setColor(0xFF0000);
        for (int i = 0; i < 8; i++) {
            g.drawLine(inset + i, 160 - i, inset + i, 160 + i);
            g.drawLine(240 - inset - i, 160 - i, 240 - inset - i, 160 + i);
        }
    }

    private void handleAboutInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            // Action bit 0x40 goes back to the menu.
            changeState(SCR_MENU, new Object[] { "Start Game" });
        }
    }

    private void drawAboutScreen(Graphics g) {
        drawBackground(g);
        g.drawRegion(subtitleImage, 88, 78, 95, 35, 0, 120, 10, Graphics.TOP | Graphics.HCENTER);
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, 159, 292, 0);
        drawAboutText(g);
    }

    /**
     * Seven lines, 30 pixels apart from y 80, each drawn twice one pixel apart; the last line
     * lands at y 260.
     */
    private static void drawAboutText(Graphics g) {
        g.setFont(smallFont);
        g.setColor(0x000000);

        for (int i = 0; i < aboutLines.length; i++) {
            g.drawString(aboutLines[i], 120, 80 + 30 * i, Graphics.TOP | Graphics.HCENTER);
            g.drawString(aboutLines[i], 121, 80 + 30 * i, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ------------------------------------------------------------
    // Text wrap
    // ------------------------------------------------------------

    private static Vector wrapText(final String text, final int maxWidth, final Font font) throws Exception {
        // Splits text into lines no wider than maxWidth. A starting length is estimated from the
        // width of a 4-character CJK sample, grown one character at a time while it fits, then cut
        // back. It is pulled back one more character where closing punctuation would open the next
        // line or an opening quote would end this one. A newline ends a line early. Text of 0 or 1
        // characters yields no lines.
        Vector lines = new Vector();

        int min = Math.min(4, "中文示例".length());
        // Example: if the sample is 48 pixels wide, perLine = 200 × 4 / 48 = 16 characters.
        int perLine = maxWidth * min / font.stringWidth("中文示例".substring(0, min));
        int start = 0;
        int lineNo = 0;
        int length = text.length();
        StringBuffer buffer = new StringBuffer();
        int last = text.length() - 1;

        // The loop stops at the last index, so a single character left over after a break is not
        // emitted.
        while (start < last) {
            int lineLen = perLine;
            if (start + lineLen >= length) {
                lines.addElement(text.substring(start));
                break;
            }

            buffer.setLength(0);
            // The buffer holds lineLen + 1 characters, one more than the line, so the width test
            // asks whether the next character still fits.
            buffer.append(text.substring(start, start + lineLen + 1));

            // Grows while the candidate fits. If the text runs out first, the rest becomes the
            // final line and the check below ends the outer loop.
            while (font.stringWidth(buffer.toString()) <= maxWidth) {
                lineLen++;
                if (start + lineLen >= length) {
                    lines.addElement(text.substring(start));
                    break;
                }
                buffer.append(text.substring(start + lineLen, start + lineLen + 1));
            }

            if (start + lineLen >= length) {
                break;
            }

            // Drops the overflowing character, keeping lineLen characters.
            buffer.setLength(lineLen);

            // adjust punctuation wrap
            if ("，。”！：？’、".indexOf(text.charAt(start + lineLen)) != -1) {
                // If the next line would begin with closing punctuation, the current line's last
                // character moves down with it.
                lineLen--;
                buffer.setLength(lineLen);
            }
            // An opening quote at the end of the line is also moved to the next line.
            if ("“‘".indexOf(text.charAt(start + lineLen - 1)) != -1) {
                lineLen--;
                buffer.setLength(lineLen);
            }

            int newlineAt;
            // A newline inside the candidate ends the line there. The newline itself is consumed,
            // and no empty line is added when it comes first.
            if ((newlineAt = buffer.toString().indexOf('\n')) != -1) {
                if (newlineAt > 0) {
                    buffer.setLength(newlineAt);
                    lines.addElement(buffer.toString());
                }
                start += newlineAt + 1;
            } else {
                lines.addElement(buffer.toString());
                start += lineLen;
            }
        }

        return lines;
    }

    // ------------------------------------------------------------
    // Stage / race / mode selection
    // ------------------------------------------------------------

    private static int stageRow = 0;
    /**
     * Grid cursor shared by the racer and map pickers: 3 rows by 2 columns, reset to 0,0 whenever
     * either picker is left.
     */
    private static int stageCol = 0;

    /**
     * Action bit 0x40 goes back to the racer picker. 0x4 and 0x8 change the row and 0x1 and 0x2
     * the column, each wrapping. Confirm stores row × 2 + column and goes on only if that track is
     * unlocked. Example: row 1, column 1 gives track 3, which needs unlockedStages ≥ 3.
     */
    private void handleStageSelectInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            stageRow = 0;
            stageCol = 0;
            changeState(SCR_LEVEL_PICK, new Object[] { "Start Game" });
            return;
        }

        if ((mapKeyToAction(key) & 0x4) != 0) {
            stageRow--;
            if (stageRow < 0) {
                stageRow = 2;
            }
            return;
        }

        if ((mapKeyToAction(key) & 0x8) != 0) {
            stageRow++;
            if (stageRow > 2) {
                stageRow = 0;
                return;
            }
        } else {
            if ((mapKeyToAction(key) & 0x1) != 0) {
                stageCol--;
                if (stageCol < 0) {
                    stageCol = 1;
                    return;
                }
            } else if ((mapKeyToAction(key) & 0x2) != 0) {
                stageCol++;
                if (stageCol > 1) {
                    stageCol = 0;
                    return;
                }
            } else if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
                stageChoice = stageRow * 2 + stageCol;
                if (stageChoice <= unlockedStages) {
                    stageCol = 0;
                    stageRow = 0;
                    changeState(SCR_MODE_PICK, new Object[] { "Start Game" });
                }
            }
        }
    }

    /**
     * The cursor appears only after tick 12, once the tiles have slid into place.
     */
    private void drawStageSelect(Graphics g) {
        drawBackground(g);
        drawStageTiles(g);
        if (tick > 12) {
            drawSelectionCursor(g);
        }
    }

    /**
     * Same grid movement as the map picker, but no lock check. Action bit 0x40 returns to the main
     * menu; confirm stores raceChoice and moves to the map picker.
     */
    private void handleRaceSelectInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            stageRow = 0;
            stageCol = 0;
            changeState(SCR_MENU, new Object[] { "Start Game" });
            return;
        }

        if ((mapKeyToAction(key) & 0x4) != 0) {
            stageRow--;
            if (stageRow < 0) {
                stageRow = 2;
            }
            return;
        }

        if ((mapKeyToAction(key) & 0x8) != 0) {
            stageRow++;
            if (stageRow > 2) {
                stageRow = 0;
                return;
            }
        } else {
            if ((mapKeyToAction(key) & 0x1) != 0) {
                stageCol--;
                if (stageCol < 0) {
                    stageCol = 1;
                    return;
                }
            } else if ((mapKeyToAction(key) & 0x2) != 0) {
                stageCol++;
                if (stageCol > 1) {
                    stageCol = 0;
                    return;
                }
            } else if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
                raceChoice = stageRow * 2 + stageCol;
                stageCol = 0;
                stageRow = 0;
                changeState(SCR_MAP_PICK, new Object[] { "Start Game" });
            }
        }
    }

    private void drawRaceSelect(Graphics g) {
        drawBackground(g);
        drawRaceCars(g);
        if (tick > 12) {
            drawSelectionCursor(g);
        }
    }

    /**
     * Modes 0 to 3 wrap in both directions. Action bit 0x40 resets the mode and goes back to the
     * map picker; confirm starts play or shows the activation screen.
     */
    private void handleModeSelectInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0) {
            modeChoice = 0;
            changeState(SCR_MAP_PICK, new Object[] { "Start Game" });
            return;
        }

        if ((mapKeyToAction(key) & 0x4) != 0) {
            modeChoice--;
            if (modeChoice < 0) {
                modeChoice = 3;
            }
            return;
        }

        if ((mapKeyToAction(key) & 0x8) != 0) {
            modeChoice++;
            if (modeChoice > 3) {
                modeChoice = 0;
                return;
            }
        } else if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
            // With the store available, play starts only when b(0) or b(1) is true, and otherwise
            // the activation screen opens. Without the store, play starts directly.
            if (loadError == 0) {
                if (!dataStore.b(0) && !dataStore.b(1)) {
                    changeState(SCR_UNLOCK, new Object[] { "Start Game" });
                    return;
                }
                owner.switchState(owner.playState, 0, null);
            } else {
                owner.switchState(owner.playState, 0, null);
            }
        }
    }

    private void drawModeSelect(Graphics g) {
        drawBackground(g);
        drawModeSelectScene(g);
    }

    /**
     * Leaves on action bit 0x40 or 0x10, or on any key call once tick passes 50. It first clears
     * the race results, with placing set back to 6.
     */
    private void handleResultInput(int key) {
        if ((mapKeyToAction(key) & 0x40) != 0 || (mapKeyToAction(key) & 0x10) != 0 || tick > 50) {
            score = 0;
            placing = 6;
            bonus = 0;
            starCount = 0;

            // A newly unlocked track sends the player to the map picker so it can be picked;
            // otherwise the player returns to the mode picker for the same track.
            if (stageUnlocked) {
                changeState(SCR_MAP_PICK, null);
                stageUnlocked = false;
            } else {
                changeState(SCR_MODE_PICK, null);
            }
        }
    }

    private void drawResult(Graphics g) {
        drawBackground(g);
        drawResultScene(g);
    }

    /**
     * Cursor on the activation screen: true for the upper choice at y 190, false for the lower one
     * at y 250.
     */
    boolean activateSelected;

    /**
     * Confirm on the upper choice calls dataStore.a with trialLevel and true, then moves the
     * cursor back down; the outcome arrives later through onActivationResult. Confirm on the lower
     * choice returns to the mode picker. 0x4 and 0x8 move the cursor.
     */
    private void handleActivateInput(int key) {
        if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
            if (activateSelected) {
                dataStore.a(trialLevel, true);
                activateSelected = false;
            } else {
                changeState(SCR_MODE_PICK, null);
            }
        } else {
            if ((mapKeyToAction(key) & 0x4) != 0) {
                activateSelected = true;
            } else if ((mapKeyToAction(key) & 0x8) != 0) {
                activateSelected = false;
            }
        }
    }

    private void drawActivateScreen(Graphics g) {
        drawBackground(g);
        drawActivateText(g);
    }

    /**
     * Each line is drawn in black and then again one pixel down and right in a colour, giving a
     * shadow. The count line includes dataStore.a(trialLevel).
     */
    private void drawActivateText(Graphics g) {
        g.setColor(0x000000);
        g.setFont(smallFont);
        g.drawString("继续游戏", 120, 80, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("需要激活正式版", 120, 110, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("免费激活" + dataStore.a(trialLevel) + "次", 120, 140, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("[由user激活分享]", 120, 170, Graphics.BOTTOM | Graphics.HCENTER);

        g.setColor(0xCB5902);
        g.drawString("继续游戏", 121, 81, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("需要激活正式版", 121, 111, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("免费激活" + dataStore.a(trialLevel) + "次", 121, 141, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawString("[由user激活分享]", 121, 171, Graphics.BOTTOM | Graphics.HCENTER);

        g.drawRegion(raceOptionImage, 0, 184, 22, 20, 0, 118, 210, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRegion(raceOptionImage, 27, 184, 23, 20, 0, 118, 250, Graphics.TOP | Graphics.HCENTER);

        if (tick % 6 < 3) {
            g.drawRegion(submenuImage, 162, 37, 20, 15, 0, 80, activateSelected ? 190 : 250, 0);
        } else {
            g.drawRegion(submenuImage, 162, 37, 20, 15, 0, 83, activateSelected ? 190 : 250, 0);
        }
    }

    private void handleFailInput(int key) {
        if ((mapKeyToAction(key) & 0x20) != 0 || (mapKeyToAction(key) & 0x10) != 0) {
            // Confirm returns to the activation screen so another attempt can be made.
            changeState(SCR_UNLOCK, null);
        }
    }

    private static void drawPayFailed(Graphics g) {
        drawBackground(g);
        g.setColor(0x000000);
        g.setFont(mediumFont);
        // Drawn in black, then in colour one pixel down and right, like the activation text.
        g.drawString("付费失败", 120, 150, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xCB5902);
        g.drawString("付费失败", 121, 151, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Called every frame on SCR_TRAIL_START; the 20-tick wait keeps that screen visible briefly
     * before play starts.
     */
    private void enterGame() {
        if (tick > 20) {
            owner.switchState(owner.playState, 0, null);
        }
    }

    private static void drawGameBackground(Graphics g) {
        drawBackground(g);
    }

    /**
     * Centres the menu background on the 240×320 screen; it is public, so other states can reuse
     * it.
     */
    public static void drawBackground(Graphics g) {
        g.drawImage(backgroundImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Slides in the header, two soft-key labels and a 3 × 2 grid of frames with racer portraits.
     * Each variable named y or posX holds an x coordinate; elements move 45 pixels per tick and
     * clamp at their rest position.
     */
    private static void drawRaceCars(Graphics g) {
        // The header slides in from the right and rests at x 57 from tick 5 on (277 − 225 = 52 is
        // below 57).
        int y = 277 - 45 * tick;
        if (y < 57) y = 57;
        g.drawRegion(titleImage, 0, 72, 126, 36, 0, y, 5, 0);

        y = 240 - 45 * tick;
        if (y < 20) y = 20;
        g.drawRegion(submenuImage, 13, 66, 63, 25, 0, y, 292, 0);

        y = 379 - 45 * tick;
        if (y < 159) y = 159;
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, y, 292, 0);

        // Right-column frames are anchored by their right edge at x 219, each starting 41 pixels
        // behind the previous one.
        for (int i = 0; i < 3; i++) {
            int posX = 0 - i * 41 + 45 * tick;
            if (posX > 219) posX = 219;
            g.drawRegion(titleImage, 2, 146, 83, 68, 0, posX, 52 + i * 81, Graphics.TOP | Graphics.RIGHT);
        }

        for (int i = 0; i < 3; i++) {
            int posX = -120 - i * 41 + 45 * tick;
            if (posX > 100) posX = 100;
            g.drawRegion(titleImage, 2, 146, 83, 68, 0, posX, 52 + i * 81, Graphics.TOP | Graphics.RIGHT);
        }

        // Portrait frame (1 + 2i) × 10 in the right column and 2i × 10 in the left equals racer
        // index × 10. Example: row 2, right column gives frame 50.
        for (int i = 0; i < 3; i++) {
            int posX = -200 - i * 41 + 45 * tick;
            if (posX > 144) posX = 144;
            GameEngine.menuSprites.drawFrame(g, GameEngine.menuBackdrop, posX, 52 + 81 * i + 63, false, false, (1 + 2 * i) * 10);
            // Restores the full-screen clip after each sprite draw so later drawing is not cut
            // off.
            g.setClip(0, 0, 240, 320);
        }

        for (int i = 0; i < 3; i++) {
            int posX = -320 - i * 41 + 45 * tick;
            if (posX > 25) posX = 25;
            GameEngine.menuSprites.drawFrame(g, GameEngine.menuBackdrop, posX, 52 + 81 * i + 63, false, false, 2 * i * 10);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Same layout as the racer picker with track thumbnails instead of portraits. Odd tiles go in
     * the right column and even tiles in the left, matching stageChoice = row × 2 + column.
     */
    private static void drawStageTiles(Graphics g) {
        int y = 277 - 45 * tick;
        if (y < 57) y = 57;
        g.drawRegion(titleImage, 0, 36, 126, 36, 0, y, 5, 0);

        y = 240 - 45 * tick;
        if (y < 20) y = 20;
        g.drawRegion(submenuImage, 13, 66, 63, 25, 0, y, 292, 0);

        y = 379 - 45 * tick;
        if (y < 159) y = 159;
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, y, 292, 0);

        for (int i = 0; i < 3; i++) {
            int posX = 0 - i * 41 + 45 * tick;
            if (posX > 219) posX = 219;
            g.drawRegion(titleImage, 2, 146, 83, 68, 0, posX, 52 + i * 81, Graphics.TOP | Graphics.RIGHT);
        }

        for (int i = 0; i < 3; i++) {
            int posX = -120 - i * 41 + 45 * tick;
            if (posX > 100) posX = 100;
            g.drawRegion(titleImage, 2, 146, 83, 68, 0, posX, 52 + i * 81, Graphics.TOP | Graphics.RIGHT);
        }

        for (int i = 0; i < 3; i++) {
            int tile = 1 + i * 2;
            int posX = 0 - i * 41 + 45 * tick - 3;
            if (posX > 215) posX = 215;
            g.drawRegion(sceneTiles[tile], 0, 0, 74, 59, 0, posX, 57 + 81 * i, Graphics.TOP | Graphics.RIGHT);

            // After the slide-in, a lock icon covers any tile whose index is above unlockedStages.
            if (tick > 12) {
                if (tile > unlockedStages) {
                    g.drawRegion(titleImage, 128, 179, 49, 47, 0, 178, 57 + 81 * i + 29, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }

        for (int i = 0; i < 3; i++) {
            int tile = i * 2;
            int posX = -120 - i * 41 + 45 * tick - 3;
            if (posX > 96) posX = 96;
            g.drawRegion(sceneTiles[tile], 0, 0, 74, 59, 0, posX, 57 + 81 * i, Graphics.TOP | Graphics.RIGHT);

            if (tick > 12) {
                if (tile > unlockedStages) {
                    g.drawRegion(titleImage, 128, 179, 49, 47, 0, 59, 57 + 81 * i + 29, Graphics.VCENTER | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Slides in the four mode buttons and their labels. After tick 12 it shows the selected
     * track's score with a star icon.
     */
    private static void drawModeSelectScene(Graphics g) {
        int y = 277 - 45 * tick;
        if (y < 57) y = 57;
        g.drawRegion(titleImage, 0, 0, 126, 36, 0, y, 5, 0);

        y = 240 - 45 * tick;
        if (y < 20) y = 20;
        g.drawRegion(submenuImage, 13, 66, 63, 25, 0, y, 292, 0);

        y = 379 - 45 * tick;
        if (y < 159) y = 159;
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, y, 292, 0);

        for (int i = 0; i < 4; i++) {
            int posX = -200 - i * 41 + 45 * tick;
            if (posX > 120) posX = 120;
            if (i == modeChoice) {
                g.drawRegion(submenuImage, 0, 33, 152, 33, 0, posX, 50 + i * 48, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawRegion(submenuImage, 0, 0, 152, 33, 0, posX, 50 + i * 48, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // Each label starts 60 pixels behind the one above and uses a highlighted region when its
        // mode is selected.
        int posY = -250 + 45 * tick;
        if (posY > 120) posY = 120;
        if (modeChoice == 0) {
            g.drawRegion(titleImage, 127, 88, 107, 22, 0, posY, 54, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawRegion(titleImage, 132, 22, 108, 22, 0, posY, 54, Graphics.TOP | Graphics.HCENTER);
        }

        posY = -310 + 45 * tick;
        if (posY > 120) posY = 120;
        if (modeChoice == 1) {
            g.drawRegion(titleImage, 126, 111, 106, 22, 0, posY, 102, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawRegion(titleImage, 136, 0, 107, 21, 0, posY, 102, Graphics.TOP | Graphics.HCENTER);
        }

        posY = -370 + 45 * tick;
        if (posY > 120) posY = 120;
        if (modeChoice == 2) {
            g.drawRegion(titleImage, 126, 133, 107, 22, 0, posY, 150, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawRegion(titleImage, 127, 66, 108, 22, 0, posY, 150, Graphics.TOP | Graphics.HCENTER);
        }

        posY = -430 + 45 * tick;
        if (posY > 120) posY = 120;
        if (modeChoice == 3) {
            g.drawRegion(titleImage, 126, 155, 107, 22, 0, posY, 198, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.drawRegion(titleImage, 130, 44, 108, 22, 0, posY, 198, Graphics.TOP | Graphics.HCENTER);
        }

        if (tick > 12) {
            g.drawRegion(submenuImage, 157, 0, 32, 32, 0, 100, 265, Graphics.VCENTER | Graphics.RIGHT);
            // One 20-pixel digit cell per decimal digit. Example: 307 has 3 digits; 307 % 1000 /
            // 100 = 3, 307 % 100 / 10 = 0 and 307 % 10 / 1 = 7.
            int digits = String.valueOf(stageScores[stageChoice]).length();
            for (int i = 0; i < digits; i++) {
                int digitValue = stageScores[stageChoice] % pow(10, digits - i) / pow(10, digits - (i + 1));
                g.drawRegion(digitImage, digitValue * 20, 0, 20, 22, 0, 140 + 20 * i, 265, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    /**
     * Slides in the header and labels, then shows stars and the figure for the chosen mode once
     * tick passes 12.
     */
    private static void drawResultScene(Graphics g) {
        int y = 277 - 45 * tick;
        if (y < 57) y = 57;
        g.drawRegion(titleImage, 0, 108, 126, 36, 0, y, 5, 0);

        y = 240 - 45 * tick;
        if (y < 20) y = 20;
        g.drawRegion(submenuImage, 13, 66, 63, 25, 0, y, 292, 0);

        y = 379 - 45 * tick;
        if (y < 159) y = 159;
        g.drawRegion(submenuImage, 76, 66, 63, 25, 0, y, 292, 0);

        y = -300 + 45 * tick;
        if (y > 17) y = 17;
        g.drawRegion(subtitleImage, 88, 116, 113, 21, 0, y, 60, 0);

        if (tick > 12) {
            if (starCount > 0) {
                // Centres a row of 32-pixel stars with 10-pixel gaps. Example: 3 stars span 116
                // pixels, so the first starts at 120 − 58 = 62 and each next one 42 pixels to the
                // right.
                int rowStart = 120 - (starCount * 32 + (starCount - 1) * 10) / 2;
                for (int i = 0; i < starCount; i++) {
                    g.drawRegion(submenuImage, 157, 0, 32, 32, 0, rowStart + i * 42, 120, 0);
                }
            }
        }

        y = -350 + 45 * tick;
        if (y > 17) y = 17;

        // Modes 0 and 1 show the placing: 29-pixel cells in timeImage start at x 41. Example:
        // placing 3 is cut from x 99.
        if (modeChoice == 1 || modeChoice == 0) {
            g.drawRegion(subtitleImage, 87, 162, 77, 21, 0, y, 187, 0);
            if (tick > 12) {
                g.drawRegion(GameEngine.timeImage, 41 + (placing - 1) * 29, 0, 29, 37, 0, y + 140, 197, Graphics.VCENTER | Graphics.LEFT);
                g.drawRegion(GameEngine.timeImage, 0, 0, 41, 37, 0, y + 140 - 43, 192, Graphics.VCENTER | Graphics.LEFT);
            }
        } else if (modeChoice == 2) {
            g.drawRegion(subtitleImage, 88, 185, 112, 21, 0, y, 187, 0);
            if (tick > 12) {
                // Clamped so at most five digits are drawn.
                if (score >= 10000) score = 10000;
                int digits = String.valueOf(score).length();
                for (int i = 0; i < digits; i++) {
                    int digitValue = score % pow(10, digits - i) / pow(10, digits - (i + 1));
                    g.drawRegion(digitImage, digitValue * 20, 0, 20, 22, 0, y + 130 + 20 * i, 187, 0);
                }
            }
        } else if (modeChoice == 3) {
            g.drawRegion(subtitleImage, 88, 139, 78, 21, 0, y, 187, 0);
            if (tick > 12) {
                if (bonus >= 10000) bonus = 10000;
                int digits = String.valueOf(bonus).length();
                for (int i = 0; i < digits; i++) {
                    int digitValue = bonus % pow(10, digits - i) / pow(10, digits - (i + 1));
                    g.drawRegion(digitImage, digitValue * 20, 0, 20, 22, 0, y + 130 + 20 * i, 187, 0);
                }
            }
        }
    }

    /**
     * Integer power by repeated multiplication for exponent ≥ 0. Example: pow(10, 3) multiplies 10
     * by itself twice to reach 1000; exponent 0 returns 1.
     */
    private static int pow(int base, int exponent) {
        if (exponent == 0)
            return 1;
        int original = base;
        for (int i = exponent; i > 1; --i)
            base *= original;
        return base;
    }

    /**
     * Draws four corner brackets around grid cell (stageRow, stageCol), using one corner image
     * with a different transform per corner. Cells are 119 pixels apart across and 81 down; each
     * frame spans 83 × 68. The margin alternates between 8 and 10 pixels every three ticks.
     * Example: for column 0 the left edge is 100 − 83 − 8 = 9.
     */
    private static void drawSelectionCursor(Graphics g) {
        if (tick % 6 < 3) {
            g.drawRegion(titleImage, 87, 147, 19, 19, 0, 100 + stageCol * 119 - 83 - 8, 52 + stageRow * 81 - 8, 0);
            g.drawRegion(titleImage, 87, 147, 19, 19, 2, 100 + stageCol * 119 + 8, 52 + stageRow * 81 - 8, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(titleImage, 87, 147, 19, 19, 1, 100 + stageCol * 119 - 83 - 8, 52 + stageRow * 81 + 68 + 8, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(titleImage, 87, 147, 19, 19, 7, 100 + stageCol * 119 + 8, 52 + stageRow * 81 + 68 + 8, Graphics.BOTTOM | Graphics.RIGHT);
        } else {
            g.drawRegion(titleImage, 87, 147, 19, 19, 0, 100 + stageCol * 119 - 83 - 10, 52 + stageRow * 81 - 10, 0);
            g.drawRegion(titleImage, 87, 147, 19, 19, 2, 100 + stageCol * 119 + 10, 52 + stageRow * 81 - 10, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(titleImage, 87, 147, 19, 19, 1, 100 + stageCol * 119 - 83 - 10, 52 + stageRow * 81 + 68 + 10, Graphics.BOTTOM | Graphics.LEFT);
            g.drawRegion(titleImage, 87, 147, 19, 19, 7, 100 + stageCol * 119 + 10, 52 + stageRow * 81 + 68 + 10, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Drops the intro, menu-dimming, digit and track images and releases the sound player. The
     * background, title, loading, submenu, subtitle and race option images stay assigned.
     */
    public final void release() {
        digitImage = null;
        sceneTiles = null;
        babyImage = null;
        tableImage = null;
        backImage = null;
        pressImage = null;
        titleBanner = null;
        rightArrowImage = null;
        leftArrowImage = null;
        whiteLineImage = null;
        dimTile = null;
        SoundPlayer.release();
    }

    public final void pause() {
        // Frees the player when the app is paused; resume asks for playback again.
        SoundPlayer.release();
    }

    public final void resume() {
        if (Options.soundOn) {
            // Playback is requested again only if sound is enabled.
            SoundPlayer.play(0, -1);
        }
    }

    // ------------------------------------------------------------
    // Loading thread / helpers
    // ------------------------------------------------------------

    private void startLoadThread(final String name, final Object[] args) {
        // Clears progress and error state before the thread starts, so screens never show a stale
        // bar or message.
        loadProgress = 0;
        loaded = false;
        loadingText = null;

        // Work runs off the frame thread. loaded is set after success or failure, and a failure
        // leaves its message in loadingText. loadAssetsFor may call changeState from this thread.
        new Thread() {
            public final void run() {
                try {
                    loadAssetsFor(name);
                } catch (Exception e) {
                    loadingText = "Load Failed: " + e.getMessage();
                    e.printStackTrace();
                }

                loaded = true;
            }
        }.start();
    }

    /**
     * "Logo" loads the three images the logo and loading screens need and reads the saved record.
     * Every other known name loads the full image set and then switches screen: "Init" to the
     * title, "MainMenu" to the menu, "StageSelect" to the map picker and "RaceCount" to the result
     * screen. Unknown names load nothing.
     */
    private void loadAssetsFor(String name) throws Exception {
        if (name.equals("Logo")) {
            backgroundImage = Image.createImage("/res/menuBack.png");
            loadingImage = Image.createImage("/res/loading.png");
            titleImage = Image.createImage("/res/mainTitle.png");

            GameEngine.saveRecord(false);
        } else if (name.equals("Init")) {
            loadImages();
            // Forces a full bar however many loading steps completed.
            loadProgress = 100;
            changeState(SCR_TITLE, null);
        } else if (name.equals("MainMenu")) {
            loadImages();
            changeState(SCR_MENU, new Object[] { "Start Game" });
        } else if (name.equals("StageSelect")) {
            loadImages();
            changeState(SCR_MAP_PICK, new Object[] { new Integer(0) });
        } else if (name.equals("RaceCount")) {
            loadImages();
            changeState(SCR_RESULT, null);
        }
    }

    /**
     * Rebuilds the image with each pixel's alpha kept and its colour replaced by a weighted grey.
     * The weights 38 + 75 + 15 sum to 128, so >> 7 divides by 128. Example: r = g = b = 200 gives
     * 200 × 128 >> 7 = 200.
     */
    private static Image toGrayscale(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];

        image.getRGB(pixels, 0, width, 0, 0, width, height);

        for (int i = 0; i < pixels.length; i++) {
            // The arithmetic shift makes alpha negative when the top bit is set, but shifting it
            // back left by 24 restores the same top byte.
            int alpha = pixels[i] >> 24;
            int gray = ((pixels[i] >> 16) & 0xFF) * 38
                    + ((pixels[i] >> 8) & 0xFF) * 75
                    + (pixels[i] & 0xFF) * 15 >> 7;
            pixels[i] = (alpha << 24) | (gray << 16) | (gray << 8) | gray;
        }

        return Image.createRGBImage(pixels, width, height, true);
    }

    /**
     * Loads the menu assets in steps, adding to loadProgress and sleeping between steps so the bar
     * visibly grows; the steps add up to 100. An exception stops at the failing step and is only
     * printed, so it never reaches loadingText.
     */
    private void loadImages() throws Exception {
        try {
            SoundPlayer.setSources(uiMusic, (byte) 1);

            digitImage = Image.createImage("/res/markNO.png");
            loadProgress += 10;
            Thread.sleep(100);

            submenuImage = Image.createImage("/res/submenu.png");
            loadProgress += 10;
            Thread.sleep(100);

            sceneImage = Image.createImage("/res/smallScene.png");
            loadProgress += 10;
            Thread.sleep(100);

            subtitleImage = Image.createImage("/res/subTitle.png");
            loadProgress += 10;
            Thread.sleep(100);

            sceneTiles = new Image[6];
            // smallScene.png is read as a 2-column by 3-row sheet. Tile i comes from column i % 2,
            // row i / 2. Example: tile 3 comes from column 1, row 1.
            int tileW = sceneImage.getWidth() >> 1;
            int tileH = sceneImage.getHeight() / 3;

            for (int i = 0; i < 6; i++) {
                sceneTiles[i] = Image.createImage(tileW, tileH);
                Graphics graphics = sceneTiles[i].getGraphics();
                graphics.drawRegion(sceneImage, (i % 2) * tileW, (i / 2) * tileH, tileW, tileH, 0, 0, 0, 0);

                // Locked tracks get a grey copy; which ones depends on unlockedStages at the
                // moment of loading.
                if (i > unlockedStages) {
                    sceneTiles[i] = toGrayscale(sceneTiles[i]);
                }
            }

            // Only the cut tiles are kept; the sheet reference is dropped and a collection
            // requested.
            sceneImage = null;
            System.gc();

            GameEngine.timeImage = Image.createImage("/res/rankNO.png");
            loadProgress += 20;
            Thread.sleep(200);

            GameEngine.menuBackdrop = Image.createImage("/res/head.png");
            GameEngine.menuSprites = new Sprite();
            GameEngine.menuSprites.load(new DataInputStream(getClass().getResourceAsStream("/res/babyFace2.dat")));
            babyImage = Image.createImage("/res/baby.png");
            tableImage = Image.createImage("/res/table.png");
            loadProgress += 20;
            Thread.sleep(200);

            backImage = Image.createImage("/res/back.png");
            pressImage = Image.createImage("/res/press.png");
            titleBanner = Image.createImage("/res/title.png");
            loadProgress += 20;
            Thread.sleep(200);

            rightArrowImage = Image.createImage("/res/right_p.png");
            leftArrowImage = Image.createImage("/res/left_p.png");
            whiteLineImage = Image.createImage("/res/whiteline.png");
            raceOptionImage = Image.createImage("/res/raceOption.png");

            // 1200 = 30 × 40 pixels, all set to one constant ARGB value; with alpha processing on,
            // this gives the translucent dim tile.
            int[] pixels = new int[1200];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = 0xCC4D1900;
            }
            dimTile = Image.createRGBImage(pixels, 30, 40, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows loadingText centred on a plain background; the logo and loading screens call it when a
     * load failed.
     */
    private void drawLoadingText(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        g.drawString(loadingText, 120, 160, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * side 0 places the label at the bottom left, side 1 at the bottom right; type 0 draws
     * "Select" and type 1 draws "Back".
     */
    private void drawSoftKey(Graphics g, int type, int side) {
        int[] pos = null;

        if (side == 0) {
            pos = new int[] { 2, 318, Graphics.BOTTOM | Graphics.LEFT };
        } else if (side == 1) {
            pos = new int[] { 238, 318, Graphics.BOTTOM | Graphics.RIGHT };
        }

        drawSoftKeyLabel(g, type, pos);
    }

    private static void drawSoftKeyLabel(Graphics g, int type, int[] pos) {
        if (type == 0) {
            g.setColor(0xFFFFFF);
            g.drawString("Select", pos[0], pos[1], pos[2]);
        } else if (type == 1) {
            g.setColor(0xFFFFFF);
            g.drawString("Back", pos[0], pos[1], pos[2]);
        }
    }

    private void resetMainMenu() {
        // Back to list mode with "Start Game" highlighted; used when the exit confirmation is
        // cancelled.
        menuIndex = Options.indexOf("Start Game", menuItems);
        menuMode = 0;
    }

    // ------------------------------------------------------------
    // Shared callbacks
    // ------------------------------------------------------------

    public final void onActivationResult(int level, boolean flag) {
        // Results for any level other than trialLevel are ignored. Success opens the trial start
        // screen, which goes to play after 20 ticks; failure opens the payment-failed screen.
        if (level == trialLevel) {
            if (flag) {
                changeState(SCR_TRAIL_START, new Object[] { new Integer(0) });
            } else {
                changeState(SCR_PAY_FAIL, new Object[] { new Integer(0) });
            }
        }
    }

    // ------------------------------------------------------------
    // Key mapping
    // ------------------------------------------------------------

    private static int mapKeyToAction(int key) {
        // Folds the raw key mask into seven action bits. Each bit is set when either of its two
        // source bits is present (only one source for 32 and 64): 0x1000 or 0x10 → 1, 0x2000 or
        // 0x40 → 2, 0x4000 or 0x4 → 4, 0x8000 or 0x100 → 8, 0x10000 or 0x20 → 16, 0x20000 → 32,
        // 0x40000 → 64. Each bit is added at most once, so the sum equals an OR. Example: key 0x4
        // | 0x20 gives 20.
        int action = 0;

        if ((key & 0x1000) != 0 || (key & 0x10) != 0) {
            action += 1;
        }
        if ((key & 0x2000) != 0 || (key & 0x40) != 0) {
            action += 2;
        }
        if ((key & 0x4000) != 0 || (key & 0x4) != 0) {
            action += 4;
        }
        if ((key & 0x8000) != 0 || (key & 0x100) != 0) {
            action += 8;
        }
        if ((key & 0x10000) != 0 || (key & 0x20) != 0) {
            action += 16;
        }
        if ((key & 0x20000) != 0) {
            action += 32;
        }
        if ((key & 0x40000) != 0) {
            action += 64;
        }

        return action;
    }

    // ------------------------------------------------------------
    // Static initialization
    // ------------------------------------------------------------

    static {
        // Help, about and activation text share these system fonts. Picks start at 0, only track 0
        // is unlocked, and every track score starts at 0.
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        stageChoice = 0;
        raceChoice = 0;
        modeChoice = 0;
        stageScores = new int[6];
        unlockedStages = 0;
    }
}
