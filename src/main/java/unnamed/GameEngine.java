/*
 * Runs one play session: a background loader fills the static sprites, images, road data and
 * placement tables, and then a state machine with 0 for loading, 1 for playing and 2 for the pause
 * menu routes update, paint and key input. While playing, a sub-state moves through countdown,
 * start, racing, end and banner phases. New obstacle and pickup actors are placed every 4000
 * distance units, and their collision checks run from paintRace, so they freeze whenever the menu
 * is up. stop turns the result into stars and stage unlocks in MainScreen. Almost all race state
 * is static and shared, and resetRace may only run after loadResources has created the actor slots
 * and effects.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * A singleton: getInstance builds it once and keeps the host it was first given. Modes 0 and 1 use
 * the five racers, mode 1 counts its timer down to a limit, mode 2 counts cookies and mode 3
 * counts misses.
 */
public final class GameEngine implements GameState {
    private static GameEngine instance;
    private GameController host;
    /**
     * The top-level state: 0 loading, 1 playing, 2 pause menu. Changes go through setState so that
     * frameTick restarts, except in start, which writes 0 directly.
     */
    private static int state;
   
    /**
     * Counts frames since the last setState and wraps after 300000. frameTick % 6 < 3 makes the
     * menu cursor blink, and frameTick % 3 steps the loading sprite.
     */
    private static int frameTick = 0;
   
    /**
     * The play phase that updateGame, paintGame and handleGameKey switch on. It only changes
     * through setSubState, which also zeroes subTick.
     */
    private static int subState;
    /**
     * Counts updateGame calls within the current phase. paintCountdown picks its frame from it,
     * and updateStart leaves phase 0 once it passes 50.
     */
    private static int subTick;
   
    /**
     * The progress bar length in pixels, 0 to 100. The loader thread writes it between steps, and
     * paintLoading reads it on the paint side.
     */
    private int loadProgress;
    /**
     * Null while loading goes well. The loader thread sets it to "Load Failed: " plus the
     * exception message, and from then on paintLoading shows paintError instead of the bar.
     */
    private String loadError;
   
    public static Sprite[] actorSheets;
    public static Image[] actorImages;
    public static Sprite itemSheet;
    public static Image itemImage;
    public static Sprite obstacleSheet;
    public static Image obstacleImage;
    public static Sprite effectSheet;
    public static Image effectImage;
   
   
    private static final int[] progressPos = {70, 190};
   
   
    public static  String currentMenuItem;

    /**
     * handleMenuKey picks the action by comparing these strings. paintMenu puts the cursor at y =
     * 30 + menuIndex * 33 + 8, so each entry's position must match the row drawn for it. For
     * example, index 4 ("Main Menu") puts the cursor at y 170.
     */
    private static final String[] menuItems = {
        "Resume",
        "Restart",
        "Option",
        "Help",
        "Main Menu",
        "Exit"
    };

    /**
     * In the main list (menuMode 0) this is the highlighted row. In the confirm modes, 0 carries
     * out the action and any other value returns to the list.
     */
    private int menuIndex;
    /**
     * 0 is the main list, 1 confirms a restart, 3 shows help, 4 confirms a return to the main menu
     * and 5 confirms exit. No branch sets 2.
     */
    private int menuMode;
    private static final int[] menuBounds = {
        200,
        22 * menuItems.length + 4 * (menuItems.length + 1) + 25 + 25
    };
    private static final int[] menuPos = {
        240 - menuBounds[0] >> 1,
        320 - menuBounds[1] >> 1
    };

   
    private static final int[] helpBounds = {200, 106};
    private static final int[] helpPos = {
        240 - helpBounds[0] >> 1,
        320 - helpBounds[1] >> 1
    };

    /**
     * paintHelp draws exactly three lines from here, so adding a line also means changing its loop
     * bound.
     */
    public static final String[] helpLines = {
        "4键/左键--向左",
        "6键/右键--向右",
        "左软键暂停"
    };

   
    static Player player = Player.getInstance();
    static RoadRenderer roadRenderer = RoadRenderer.getInstance();
    /**
     * loadRoadData reads the road file only while this is negative. Nothing shown here ever
     * changes it from -1.
     */
    static int loadedRoad = -1;
   
    /**
     * Holds the raw road curve bytes only from loadRoadData until roadRenderer.loadCurveData has
     * consumed them. loadResources then drops the reference.
     */
    byte[] roadBytes;
   
    /**
     * The player's character sheet index. initRacers hands out the sheets that follow it, so no
     * opponent shares it.
     */
    public static int racerIndex;
   
    /**
     * Selects the entries in raceTimeLimits and MainScreen.stageScores and the number in each
     * placement file name, so it must stay within 0 to 5.
     */
    public static int trackIndex;
   
    public static int gameMode;

   
    /**
     * The resource path and its MIME type, handed together to SoundPlayer.setSources.
     */
    private static final String musicFiles[] = {"/res/playing.mid", "audio/midi"};

   
    /**
     * Five opponents, built by initRacers and used only in modes 0 and 1. Runner.currentLane and
     * Runner.pendingLane index into this array, and -1 means no racer.
     */
    static Runner[] racers = new Runner[5];

   
    public static Image cardImage;
   
    public static Image timeImage;
   
    public static Image timeDigits;
   
    public static Image raceShowImage;
   
    public static Image menuBackdrop;
   
    public static Sprite menuSprites;

   
    /**
     * The six character sheets. initRacers wraps its sheet index at this length.
     */
    public static String[] actorSheetPaths = {
        "/res/yaya.dat",
        "/res/blackbaby.dat",
        "/res/nai.dat",
        "/res/lan.dat",
        "/res/babywhite.dat",
        "/res/tuzhu.dat"
    };

   
    public static String[] imagePaths = {
        "/res/babywhite.png",
        "/res/babyblack.png"
    };

   
    /**
     * Makes sure paintRace draws the current-lane racer at most once during the back-to-front
     * actor pass.
     */
    private boolean racerDrawn;

   
    /**
     * Counts play ticks in phases 1 and 2. paintTimer treats each tick as 70 ms, so 1000 ticks
     * show as 01:10.00.
     */
    public static int elapsedTicks;

   
    /**
     * The mode 1 time budget per track, in milliseconds: 150 s for track 0, rising in 30 s steps
     * to 300 s for track 5.
     */
    public static final int[] raceTimeLimits = {
        150*1000,
        180*1000,
        210*1000,
        240*1000,
        270*1000,
        300*1000,
    };

   
    /**
     * Set to 2 when a kind 1 pickup starts the timed main effect. updateCountdown drops it to 1
     * after 100 ticks, and resetRace clears it to 0.
     */
    public static int effectTimer;
    /**
     * Counts ticks while effectTimer is 2, and goes back to 0 each time it reaches 100.
     */
    public static int effectTicks;

   
    /**
     * Placement tables from readRoadIndex, one for each group of modes. spawnActors takes row 0 to
     * 9 and reads three ints for each actor slot.
     */
    public static int[][] actorPlacements;
    public static int[][] wallPlacements;
    public static int[][] eatPlacements;

   
    /**
     * Fixed-size slots: 4 in race modes, 7 in mode 2, and trackIndex + 5 in mode 3. spawnActors
     * fills every slot, and each loop over the slots stops at the first null.
     */
    public static Actor[] actorList;

   
    /**
     * The lasting effect started by spawnEffect. It stays visible (state 1) until a collision or
     * updateCountdown sets its state to 0.
     */
    public static Actor mainEffect;

   
    /**
     * The one-shot effect started by spawnEffectAt. paintEffects ends it when its animation
     * reports done.
     */
    public static Actor secondaryEffect;

   
    /**
     * True while the marker from a kind 1 or kind 2 pickup belongs to the current-lane racer
     * rather than the player. While it is set, syncEffect makes the main effect follow that racer.
     */
    static boolean overtakeFlag;

    /**
     * Creates the engine on the first call only. The host passed to any later call is ignored.
     */
    public static GameState getInstance(GameController host) {
        if (instance == null) {
            instance = new GameEngine(host);
        }
        return instance;
    }

    private GameEngine(GameController parent) {
        host = parent;
    }

    /**
     * Only action 0 does anything. It shows the loading screen and starts the loader thread, and
     * the thread moves the state to 1 through startPlay when it finishes.
     */
    public final void start(int action, Object[] args) {
        if (action == 0) {
            state = 0;
            startLoading("StartGame", args);
        }
    }

    /**
     * Ends a session by releasing audio, resetting the racers and the player and copying the
     * choices and result to MainScreen. Races give 6 - placing stars, so first place gives 5. Mode
     * 2 grades cookies and mode 3 grades misses. The stars are added to the stage score, which is
     * capped at 99, and the next stage unlocks when the score passes speedLevels for that track.
     */
    public final void stop() {
        SoundPlayer.release();
        if (gameMode == 0 || gameMode == 1) {
            for (int i = 0; i < racers.length; i++) {
                racers[i].reset();
            }
        }
        // Distance is cleared here so that the next session does not spawn actors straight away
        // through checkRoadLimit.
        player.distance = 0;

        MainScreen.stageChoice = trackIndex;
        MainScreen.raceChoice = racerIndex;
        MainScreen.modeChoice = gameMode;

        if (gameMode == 0 || gameMode == 1) {
            MainScreen.placing = player.placing;
            MainScreen.starCount = 6 - MainScreen.placing;
            MainScreen.stageScores[trackIndex] = MainScreen.stageScores[trackIndex] + MainScreen.starCount;
            player.placing = 6;
            if (MainScreen.stageScores[trackIndex] > 99) {
                MainScreen.stageScores[trackIndex] = 99;
            }

            // The stage unlocks only when the track just played is the newest unlocked stage, so
            // replaying an earlier track never raises unlockedStages.
            if (MainScreen.unlockedStages == trackIndex && MainScreen.stageScores[trackIndex] > (MainScreen.speedLevels[trackIndex])) {
                MainScreen.unlockedStages++;
                MainScreen.stageUnlocked = true;
            }
        } else {
            if (gameMode == 2) {
                MainScreen.score = player.cookies;
                // Cookie thresholds: 60 or more gives 5 stars, 50 to 59 gives 4, 40 to 49 gives 3,
                // 30 to 39 gives 2, 10 to 29 gives 1 and fewer gives 0. For example, 45 cookies
                // earn 3 stars.
                if (player.cookies >= 60) {
                    MainScreen.starCount = 5;
                } else if (player.cookies >= 50 && player.cookies <= 59) {
                    MainScreen.starCount = 4;
                } else if (player.cookies >= 40 && player.cookies < 50) {
                    MainScreen.starCount = 3;
                } else if (player.cookies >= 30 && player.cookies < 40) {
                    MainScreen.starCount = 2;
                } else if (player.cookies >= 10 && player.cookies < 30) {
                    MainScreen.starCount = 1;
                } else {
                    MainScreen.starCount = 0;
                }

                player.cookies = 0;
                MainScreen.stageScores[trackIndex] = MainScreen.stageScores[trackIndex] + MainScreen.starCount;
                if (MainScreen.stageScores[trackIndex] > 99) {
                    MainScreen.stageScores[trackIndex] = 99;
                }

                if (MainScreen.unlockedStages == trackIndex && MainScreen.stageScores[trackIndex] > (MainScreen.speedLevels[trackIndex])) {
                    MainScreen.unlockedStages++;
                    MainScreen.stageUnlocked = true;
                }
            } else if (gameMode == 3) {
                MainScreen.bonus = player.misses;
                player.misses = 0;

                // Fewer misses earn more stars: 0 to 2 gives 5, 3 to 6 gives 4, up to 10 gives 3,
                // up to 15 gives 2 and up to 20 gives 1. For example, 7 misses earn 3 stars.
                if (MainScreen.bonus <= 2) {
                    MainScreen.starCount = 5;
                } else if (MainScreen.bonus <= 6) {
                    MainScreen.starCount = 4;
                } else if (MainScreen.bonus <= 10) {
                    MainScreen.starCount = 3;
                } else if (MainScreen.bonus <= 15) {
                    MainScreen.starCount = 2;
                } else if (MainScreen.bonus <= 20) {
                    MainScreen.starCount = 1;
                } else {
                    MainScreen.starCount = 0;
                }

                MainScreen.stageScores[trackIndex] = MainScreen.stageScores[trackIndex] + MainScreen.starCount;
                if (MainScreen.stageScores[trackIndex] > 99) {
                    MainScreen.stageScores[trackIndex] = 99;
                }

                if (MainScreen.unlockedStages == trackIndex && MainScreen.stageScores[trackIndex] > (MainScreen.speedLevels[trackIndex])) {
                    MainScreen.unlockedStages++;
                    MainScreen.stageUnlocked = true;
                }
            }
        }

        // resetRace uses actorList and the effect actors, so stop may only follow a completed
        // load.
        resetRace();
        player.reset();
    }

    /**
     * pressed carries keys newly pressed this frame and held carries keys held down. Play uses
     * held for steady steering, and the menu uses pressed so that each press moves the cursor only
     * once.
     */
    public final void onKey(int pressed, int held) {
        // The left soft key (keyMask bit 32) opens the menu from play. pressed is then cleared so
        // the same press is not also read as a menu selection on this frame.
        if (getState() != 2 && state != 0 && (keyMask(pressed) & 32) != 0) {
            setState(2);
            pressed = 0;
        }

        // Keys are ignored while loading.
        if (state == 0) {
            return;
        }

        if (state == 1) {
            handleGameKey(held);
            return;
        }

        if (getState() == 2) {
            handleMenuKey(pressed);
        }
    }

    /**
     * Advances play only in state 1. While the menu is shown, audio is released on every frame.
     */
    public final void update() {
        if (getState() != 0) {
            if (getState() == 1) {
                updateGame();
            } else if (getState() == 2) {
                // Releasing on every paused frame keeps the music off. updateGame starts it again
                // with SoundPlayer.play once play resumes.
                stopAudio();
            }
        }

        frameTick++;
        if (frameTick > 300000) {
            frameTick = 0;
        }
    }

    /**
     * The pause menu is drawn on top of a fresh game frame. paintGame reaches paintRace, which
     * skips its game logic when the state is 2.
     */
    public final void paint(Graphics g) {
        if (getState() == 0) {
            paintLoading(g);
        } else if (getState() == 1) {
            paintGame(g);
        } else if (getState() == 2) {
            paintGame(g);
            paintMenu(g);
        }
    }

    /**
     * Draws the menu backdrop, three one-pixel lines of different colours that are loadProgress
     * pixels long, a title region and an animated sprite at the tip of the bar. All of this is
     * inside nested frames 108 pixels wide starting 4 pixels left of progressPos.
     */
    private void paintLoading(Graphics g) {
        if (loadError == null) {
            int x;
            int y;
            MainScreen.drawBackground(g);

            x = progressPos[0];
            y = progressPos[1] + 4;
            g.setColor(16743251);
            g.drawLine(x, y, x + loadProgress, y);
            g.setColor(16399363);
            g.drawLine(x, y + 1, x + loadProgress, y + 1);
            g.setColor(12857862);
            g.drawLine(x, y + 2, x + loadProgress, y + 2);

            g.drawRegion(MainScreen.titleImage, 185, 191, 53, 20, 0, 120, progressPos[1] + 20, Graphics.TOP | Graphics.HCENTER);

            // The sprite frame cycles through three 25-pixel cells (frameTick % 3 * 25) and is
            // centred at x 70 + loadProgress, so it rides along the tip of the bar.
            g.drawRegion(MainScreen.loadingImage, frameTick % 3 * 25, 0, 25, 32, 0, progressPos[0] + loadProgress, progressPos[1] - 15, Graphics.BOTTOM | Graphics.HCENTER);

            g.setColor(0);
            g.drawRect(progressPos[0] - 4, progressPos[1], 108, 10);
            g.drawRect(progressPos[0] - 3, progressPos[1] + 1, 106, 8);
            g.setColor(16777215);
            g.drawRect(progressPos[0] - 2, progressPos[1] + 2, 104, 6);
            g.drawRect(progressPos[0] - 1, progressPos[1] + 3, 102, 4);
        } else {
            paintError(g);
        }
    }

    /**
     * Phase 0 (countdown) ignores input. Phases 1 and 2 pass the folded key flags to the player.
     * Phase 4 waits for fire to leave for the menu.
     */
    private void handleGameKey(int f) {
        switch (getSubState()) {
            case 0:
                return;
            case 1:
                player.applyInput(keyMask(f));
                return;
            case 2:
                player.applyInput(keyMask(f));
                if (gameMode != 0 && gameMode != 1) {
                    return;
                }
                // In race modes, phase 2 also updates the racer in the current lane once for each
                // key event, but only when a lane is set.
                if (Runner.currentLane != -1) {
                    racers[Runner.currentLane].update();
                    return;
                }
                return;
            case 4:
                if ((keyMask(f) & 16) != 0) {
                    try {
                        // These three images are freed by runCommand after loading, so they must
                        // be reloaded before switching to the menu state. A failure to load is
                        // ignored.
                        MainScreen.backgroundImage = Image.createImage("/res/menuBack.png");
                        MainScreen.loadingImage = Image.createImage("/res/loading.png");
                        MainScreen.titleImage = Image.createImage("/res/mainTitle.png");
                    } catch (Exception e) {
                    }
                    host.switchState(host.menuState, 3, null);
                }
                return;
        }
    }

    /**
     * Plays the music and advances one tick of the current phase. Phase 0 holds everyone on the
     * line until updateStart fires. Phase 2 counts time, runs collision and effect timing, and
     * places actors by distance. Phase 3 forces the player into state 12 and the racers into state
     * 14.
     */
    private void updateGame() {
        SoundPlayer.play(0, -1);
        switch (getSubState()) {
            case 0:
                player.update();
                if (gameMode == 0 || gameMode == 1) {
                    for (int i = 0; i < racers.length; i++) {
                        racers[i].tick();
                    }
                }
                // subTick is still the count from before this tick's increment at the end of the
                // method.
                updateStart(subTick);
                break;
            case 1:
                elapsedTicks++;
                player.update();
                if (gameMode == 0 || gameMode == 1) {
                    for (int i = 0; i < racers.length; i++) {
                        racers[i].tick();
                    }
                    for (int i = 0; i < racers.length && racers[i].state == 9; i++) {
                        player.state = 1;
                        setSubState(2);
                    }
                    break;
                }
                // Modes without racers leave phase 1 after a single tick, moving the player to
                // state 1 and phase 2.
                player.state = 1;
                setSubState(2);
                break;
            case 2:
                elapsedTicks++;
                updateRacers();
                // checkRoadLimit runs after player.update so that it sees the distance for this
                // tick.
                checkRoadLimit(player);
                break;
            case 3:
                player.state = 12;

                if (gameMode == 0 || gameMode == 1) {
                    for (int i = 0; i < racers.length; i++) {
                        racers[i].state = 14;
                    }
                }
                player.update();
                break;
            case 4:
                player.update();
                break;
        }
        // Incremented after the switch, so a setSubState called during the switch leaves subTick
        // at 1 rather than 0.
        subTick++;
    }

    /**
     * Phases 0 and 1 draw the road, the racers and the HUD directly, and phase 0 adds the
     * countdown graphic. Phases 2 to 4 go through paintRace, which also runs the collision logic,
     * and phase 4 adds the finish banner.
     */
    private void paintGame(Graphics g) {
        switch (getSubState()) {
            case 0:
                roadRenderer.drawBackground(g, trackIndex);
                roadRenderer.drawRoad(g, player);
                if (gameMode == 0 || gameMode == 1) {
                    for (int i = 0; i < racers.length; i++) {
                        racers[i].paint(g);
                    }
                }
                player.renderState(g);
                paintHud(g);
                paintCountdown(g);
                paintTimer(g);
                player.render(g);
                return;
            case 1:
                roadRenderer.drawBackground(g, trackIndex);
                roadRenderer.drawRoad(g, player);
                if (gameMode == 0 || gameMode == 1) {
                    // Phase 1 paints the racers from the last index to the first, where phase 0
                    // goes from the first to the last. This changes which one overlaps which.
                    for (int i = racers.length - 1; i >= 0; i--) {
                        racers[i].paint(g);
                    }
                }
                player.renderState(g);
                paintHud(g);
                paintTimer(g);
                player.render(g);
                return;
            case 2:
                paintRace(g);
                return;
            case 3:
                paintRace(g);
                return;
            case 4:
                paintRace(g);
                paintFinishBanner(g);
                return;
            default:
                return;
        }
    }

    private static void stopAudio() {
        SoundPlayer.release();
    }

    /**
     * In the list, fire or the left soft key picks the highlighted item and the right soft key
     * resumes. Up and down move the cursor with wrap-around, so up from row 0 lands on row 5.
     * "Option" toggles sound at once. The other choices open a confirm screen with index 1
     * selected. In confirm screens the right soft key returns to the list, and fire acts only when
     * index 0 is selected.
     */
    private void handleMenuKey(int event) {
        if (menuMode == 0) {
            if ((keyMask(event) & 32) != 0 || (keyMask(event) & 16) != 0) {
                currentMenuItem = menuItems[menuIndex];
                if (currentMenuItem.equals("Resume")) {
                    resumeFromMenu();
                    return;
                }
                if (currentMenuItem.equals("Restart")) {
                    // Confirm screens start on index 1, so one press of fire straight away returns
                    // to the list instead of restarting.
                    menuMode = 1;
                    menuIndex = 1;
                    return;
                }
          
                if (currentMenuItem.equals("Option")) {
                    // Toggles the flag first and then resumes or stops audio to match, so the icon
                    // that paintMenu draws always follows Options.soundOn.
                    Options.soundOn = !Options.soundOn;
                    if (Options.soundOn) {
                        SoundPlayer.resume();
                        return;
                    } else {
                        SoundPlayer.stop();
                        return;
                    }
                }
                if (currentMenuItem.equals("Help")) {
                    menuMode = 3;
                    menuIndex = 1;
                    return;
                }
                if (currentMenuItem.equals("Main Menu")) {
                    menuMode = 4;
                    menuIndex = 1;
                    return;
                } else if (currentMenuItem.equals("Exit")) {
                    menuMode = 5;
                    menuIndex = 1;
                    return;
                } else {
                    return;
                }
            }
            if ((keyMask(event) & 64) != 0) {
                resumeFromMenu();
                return;
            }
            if ((keyMask(event) & 4) != 0) {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = menuItems.length - 1;
                    return;
                }
                return;
            }
            // At this point only the down key, bit 8, is still handled. Going past the last row
            // wraps to 0.
            if ((keyMask(event) & 8) == 0) {
                return;
            }
            menuIndex++;
            if (menuIndex < menuItems.length) {
                return;
            } else {
                menuIndex = 0;
            }

        } else {
            // reopenMenu sets menuMode back to 0, so the check that follows returns and the same
            // key is not read again as a confirm.
            if ((keyMask(event) & 64) != 0) {
                reopenMenu();
            }
            if (menuMode != 1 && menuMode != 4 && menuMode != 5 && menuMode != 3) {
                return;
            }
            if ((keyMask(event) & 32) != 0 || (keyMask(event) & 16) != 0) {
                // Any index other than 0 goes back to the list. For Help, index 0 reaches no
                // action branch and simply returns.
                if (menuIndex != 0) {
                    reopenMenu();
                    return;
                }
                if (menuMode == 1) {
                    // Resuming first restarts the host's timing fields, and restartLevel then
                    // resets the race back to the countdown.
                    resumeFromMenu();
                    restartLevel();
                    return;
                }
                if (menuMode == 4) {
                    try {
                        MainScreen.backgroundImage = Image.createImage("/res/menuBack.png");
                        MainScreen.loadingImage = Image.createImage("/res/loading.png");
                        MainScreen.titleImage = Image.createImage("/res/mainTitle.png");
                    } catch (Exception e) {
                    }
                    host.switchState(host.menuState, 1, null);
                    return;
                }
                if (menuMode == 5) {
                    // Saves progress before the host exits.
                    saveRecord(true);
                    host.exit();
                    return;
                }
                return;
            }
            // With only two choices, up or down flips the index between 0 and 1.
            if ((keyMask(event) & 4) != 0 || (keyMask(event) & 8) != 0) {
                menuIndex = menuIndex == 0 ? 1 : 0;
            }
        }
    }

    /**
     * Mode 0 draws six option rows 33 pixels apart from y 34, a sound icon from one of two regions
     * depending on soundOn, soft key labels and a blinking cursor. Modes 1, 4 and 5 share the
     * confirm overlay, and mode 3 draws help.
     */
    private void paintMenu(Graphics g) {
        if (menuMode == 0) {
        
            paintBackground(g);
   
            for (int i = 0; i < 6; i++) {
                g.drawRegion(MainScreen.raceOptionImage, 0, 0 + 23 * i, 88, 23, 0, 120, 30 + i * 33 + 4, Graphics.TOP | Graphics.HCENTER);
            }
      
            if (Options.soundOn) {
                g.drawRegion(MainScreen.raceOptionImage, 0, 138, 26, 22, 0, 160, 100, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(MainScreen.raceOptionImage, 44, 138, 27, 22, 0, 160, 100, Graphics.TOP | Graphics.LEFT);
            }
            g.drawRegion(MainScreen.submenuImage, 13, 66, 63, 25, 0, 110, 228, Graphics.TOP | Graphics.RIGHT);
            g.drawRegion(MainScreen.submenuImage, 76, 66, 63, 25, 0, 130, 228, 0);
         
            // The cursor moves 3 pixels between x 50 and x 47 every three frames, since frameTick
            // % 6 < 3 splits each six-frame cycle in half.
            if (frameTick % 6 < 3) {
                g.drawRegion(MainScreen.submenuImage, 162, 37, 20, 15, 0, 50, 30 + menuIndex * 33 + 8, 0);
            } else {
                g.drawRegion(MainScreen.submenuImage, 162, 37, 20, 15, 0, 47, 30 + menuIndex * 33 + 8, 0);
            }
            return;
        }
        if (menuMode == 1 || menuMode == 4 || menuMode == 5) {
            paintBackground(g);
            paintMenuOverlay(g, menuIndex, frameTick);
            return;
        }
        if (menuMode == 3) {
            paintBackground(g);
            paintHelp(g);
        }
    }

   
    /**
     * Draws the confirm dialog. confirmIndex 0 puts the cursor at y 107 and any other value at y
     * 172, and the tick makes the cursor blink between x 80 and x 83.
     */
    public static void paintMenuOverlay(Graphics g, int confirmIndex, int tick) {
   
        g.drawRegion(MainScreen.raceOptionImage, 0, 161, 96, 23, 0, 70, 52, 0);
   
        g.drawRegion(MainScreen.raceOptionImage, 0, 184, 22, 20, 0, 118, 125, Graphics.BOTTOM | Graphics.HCENTER);
        g.drawRegion(MainScreen.raceOptionImage, 27, 184, 23, 20, 0, 118, 170, Graphics.TOP | Graphics.HCENTER);
   
        if (tick % 6 < 3) {
            g.drawRegion(MainScreen.submenuImage, 162, 37, 20, 15, 0, 80, confirmIndex == 0 ? 107 : 172, 0);
        } else {
            g.drawRegion(MainScreen.submenuImage, 162, 37, 20, 15, 0, 83, confirmIndex == 0 ? 107 : 172, 0);
        }
   
        g.drawRegion(MainScreen.submenuImage, 13, 66, 63, 25, 0, 110, 243, Graphics.BOTTOM | Graphics.RIGHT);
        g.drawRegion(MainScreen.submenuImage, 76, 66, 63, 25, 0, 130, 243, Graphics.BOTTOM | Graphics.LEFT);
    }

    private static void paintHelp(Graphics g) {
     
        g.drawRegion(MainScreen.raceOptionImage, 0, 69, 88, 23, 0, 120, 35, Graphics.TOP | Graphics.HCENTER);
     
        g.drawRegion(MainScreen.submenuImage, 76, 66, 63, 25, 0, 130, 228, 0);
        g.setColor(0);
        g.setFont(MainScreen.mediumFont);
        g.drawString(MainScreen.helpTitles[1], 120, 70, Graphics.TOP | Graphics.HCENTER);
        g.setFont(MainScreen.smallFont);
        for (int i = 0; i < 3; i++) {
            // Line i is drawn at y 110 + i * (font height + 20). With a 12-pixel font, for
            // example, the lines sit at 110, 142 and 174.
            g.drawString(helpLines[i], 120, 110 + i * (MainScreen.smallFont.getHeight() + 20), Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Paints a framed panel: three offset fills form a shadow, and then four fills, each inset 2,
     * 2, 2 and 1 pixels in turn, build the border and the face.
     */
    public static void paintBackground(Graphics g) {
        g.setColor(4850178);
        g.fillRoundRect(45, 30, 173, 227, 20, 20);
        g.fillRoundRect(35, 41, 173, 227, 20, 20);
        g.fillRoundRect(45, 41, 173, 227, 20, 20);

        g.setColor(16777215);
        g.fillRoundRect(29, 25, 183, 237, 20, 20);
        g.setColor(4850178);
        g.fillRoundRect(31, 27, 179, 233, 20, 20);
        g.setColor(16768781);
        g.fillRoundRect(33, 29, 175, 229, 20, 20);
        g.setColor(16033308);
        g.fillRoundRect(34, 30, 173, 227, 20, 20);
    }

    /**
     * Drops the engine's and the road renderer's references to the loaded images, sheets and road
     * data. start has to reload them before painting play again.
     */
    public final void release() {
        cardImage = null;
        timeDigits = null;
        raceShowImage = null;
        itemImage = null;
        actorSheets = null;
        actorImages = null;
        itemSheet = null;
        itemImage = null;
        obstacleSheet = null;
        obstacleImage = null;
        effectSheet = null;
        effectImage = null;
        roadRenderer.bgImage = null;
        roadRenderer.fgImage = null;
        roadRenderer.roadTiles = null;
        roadBytes = null;
    }

    public final void resume() {
        if (state == 0) {
            resumeFromMenu();
        }
    }

    public final void pause() {
        showPauseScreen();
    }

    /**
     * Called from the loader thread once loading completes. The cursor starts on "Resume" and play
     * state 1 begins.
     */
    private void startPlay() {
        menuMode = 0;
        menuIndex = Options.indexOf("Resume", menuItems);
        setState(1);
    }

    /**
     * Puts a race back to the countdown without loading again. Road state is reapplied from the
     * reset player, placing goes back to 6, the racers are reset and the distance is zeroed so no
     * actors spawn at once.
     */
    private void restartLevel() {
        resetRace();
        player.reset();
        roadRenderer.applyState(player);
        player.placing = 6;
        if (gameMode == 0 || gameMode == 1) {
            for (int i = 0; i < racers.length; i++) {
                racers[i].reset();
            }
        }
        player.distance = 0;
    }

    private static void showPauseScreen() {
        setState(2);
    }

    /**
     * Restarts the host's start, elapsed and last-frame times from the current clock, and puts the
     * menu back on "Resume" for the next pause.
     */
    private void resumeFromMenu() {
        setState(1);
        host.startTime = System.currentTimeMillis();
        host.elapsedTime = 0L;
        host.lastFrameTime = host.startTime;
        menuMode = 0;
        menuIndex = Options.indexOf("Resume", menuItems);
        currentMenuItem = "Resume";
    }

    /**
     * Loading runs on its own thread so that paint can keep drawing the bar. Any exception ends up
     * in loadError, which paintLoading then shows.
     */
    private void startLoading(final String command, final Object[] args) {
        loadProgress = 0;
        loadError = null;
     
        new Thread() {
            public final void run() {
                try {
                    runCommand(command);
               
                } catch (Exception ex) {
                    loadError = "Load Failed: " + ex.getMessage();
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    private void runCommand(String command) throws Exception {
        if (command.equals("StartGame")) {
            loadAll();
            startPlay();

            // These menu images are only needed on the menu and loading screens, so they are freed
            // once play starts. Both ways back to the menu reload them.
            MainScreen.titleImage = null;
            MainScreen.backgroundImage = null;
            MainScreen.loadingImage = null;

         
        }
    }

    private void loadAll() throws Exception {
        loadResources();
    }

    /**
     * Clears the whole 240 by 320 screen to black and centres the error text.
     */
    private void paintError(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(16777215);
        g.drawString(loadError, 120, 160, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Puts the cursor back on the last chosen list item, so leaving a confirm screen highlights
     * the entry that opened it.
     */
    private void reopenMenu() {
        menuIndex = Options.indexOf(currentMenuItem, menuItems);
        menuMode = 0;
    }

    // Folds raw key bits into action flags: 1 left, 2 right, 4 up, 8 down, 16 fire, 32 left soft, 64 right soft
    private static int keyMask(int keys) {
        // Each action bit is added once when either of its raw bits is set. For example, keys
        // 0x20000 | 0x10 give 32 + 1 = 33, the left soft key plus left.
        int mask = 0;
        if ((keys & 0x1000) != 0 || (keys & 0x10) != 0) {
            mask++;
        }
        if ((keys & 0x2000) != 0 || (keys & 0x40) != 0) {
            mask += 2;
        }
        if ((keys & 0x4000) != 0 || (keys & 4) != 0) {
            mask += 4;
        }
        if ((keys & 0x8000) != 0 || (keys & 0x100) != 0) {
            mask += 8;
        }
        if ((keys & 0x10000) != 0 || (keys & 0x20) != 0) {
            mask += 16;
        }
        if ((keys & 0x20000) != 0) {
            mask += 32;
        }
        if ((keys & 0x40000) != 0) {
            mask += 64;
        }
        return mask;
    }

      
   
    public static int getState() {
        return state;
    }

    /**
     * Every change of state zeroes frameTick, so blink and sprite cycles start fresh.
     */
    private static void setState(int newState) {
        state = newState;
        frameTick = 0;
    }

    public static int getSubState() {
        return subState;
    }

    /**
     * Zeroes subTick, so timings such as the countdown windows and the start delay are counted
     * from the start of the phase.
     */
    public static void setSubState(int newSubState) {
        subState = newSubState;
        subTick = 0;
    }

   
    /**
     * Picks the road file by mode, with one file for the race modes and another for the rest, and
     * reads a 4-byte length followed by exactly that many bytes. A read error is printed and
     * rethrown so the loader can report it, and the stream is closed in every case.
     */
    private void loadRoadData() throws Exception {
        if (loadedRoad < 0) {
            DataInputStream in = null;
            try {
                if (gameMode == 0 || gameMode == 1) {
                    in = new DataInputStream(getClass().getResourceAsStream("/res/90.road"));
                } else {
                    in = new DataInputStream(getClass().getResourceAsStream("/res/89.road"));
                }

                // readFully fails if the file holds fewer bytes than the length it declares, so a
                // short file ends the load with an error instead of leaving zeros in the data.
                roadBytes = new byte[in.readInt()];
                in.readFully(roadBytes);
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            } finally {
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            setState(4);
            return;
        }
    }

    /**
     * Loads in a fixed order and advances the bar to 0, 17, 35, 46, 88, 92 and 100, with short
     * sleeps so each step shows. The order matters: sprites come before initRacers, which wraps at
     * actorSheets.length, and initEffects and the actor slots come before resetRace, which touches
     * both.
     */
    private void loadResources() throws Exception {
        try {
            SoundPlayer.setSources(musicFiles, (byte) 1);
            loadProgress = 0;
            Thread.sleep(100);
            loadRoadData();
            roadRenderer.loadCurveData(roadBytes);
            roadBytes = null;
            loadProgress = 17;
            Thread.sleep(100);
            loadSprites();
            loadProgress = 35;
            Thread.sleep(100);
            loadItems();
            player.loadRacer(racerIndex);
            // Sets the number of actor slots and loads the placement table for the mode. Mode 3 on
            // track 2, for example, gets 7 slots and reads WALL_MODE_SCENE3_ACTOR.dat, because the
            // number in that file name starts at 1.
            if (gameMode != 0 && gameMode != 1) {
                if (gameMode == 3) {
                    actorList = new Actor[trackIndex + 5];
                    wallPlacements = readRoadIndex("/res/WALL_MODE_SCENE" + (trackIndex + 1) + "_ACTOR.dat");
                } else if (gameMode == 2) {
                    actorList = new Actor[7];
                    eatPlacements = readRoadIndex("/res/EAT_MODE_ACTOR_" + trackIndex + ".dat");
                }
            } else {
                initRacers(racerIndex);
                actorList = new Actor[4];
                actorPlacements = readRoadIndex("/res/ACTOR_GROUNP_DATA_" + trackIndex + ".dat");
            }

            initEffects();
            loadProgress = 46;
            Thread.sleep(100);
            roadRenderer.setup(player, trackIndex);
            loadProgress = 88;
            Thread.sleep(100);
            loadImages();
            loadProgress = 92;
            Thread.sleep(100);
            resetRace();
            loadProgress = 100;
            Thread.sleep(200);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Gives each of the five racers the next sheet index after stage, wrapping at the sheet count.
     * With racerIndex 3 and six sheets, racers 0 to 4 get sheets 4, 5, 0, 1 and 2. The player's
     * sheet is skipped as long as fewer racers than sheets are used.
     */
    private static void initRacers(int stage) {
        for (int i = 0; i < racers.length; i++) {
            stage++;
            if (stage == actorSheets.length) {
                stage = 0;
            }
            racers[i] = new Runner();
            racers[i].configure(stage, i);
        }
    }

    private static void loadImages() throws Exception {
        try {
            cardImage = Image.createImage("/res/card.png");
            timeDigits = Image.createImage("/res/timeNO.png");
            raceShowImage = Image.createImage("/res/raceShow.png");
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * The placing digit comes from timeImage cells 29 pixels wide starting at x 41. Placing 3, for
     * example, reads x 41 + 2 * 29 = 99.
     */
    private static void paintHud(Graphics g) {
        g.drawImage(cardImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if (gameMode == 0 || gameMode == 1) {
            g.drawRegion(timeImage, 41 + (player.placing - 1) * 29, 0, 29, 37, 0, 50, 27, Graphics.VCENTER | Graphics.LEFT);
            g.drawRegion(timeImage, 0, 0, 41, 37, 0, 45, 25, Graphics.VCENTER | Graphics.RIGHT);
        }
        if (gameMode == 0) {
            g.drawRegion(raceShowImage, 239, 25, 34, 33, 0, 150, 29, Graphics.VCENTER | Graphics.LEFT);
            g.drawRegion(raceShowImage, 252, 77, 18, 18, 0, 218, 29, Graphics.VCENTER | Graphics.LEFT);
            g.drawRegion(raceShowImage, 223, 25, 16, 24, 0, 204, 29, Graphics.VCENTER | Graphics.LEFT);
            // In mode 0 a waitTicks value of 0 or 1 picks one glyph for this slot, and any other
            // value repeats the glyph drawn at x 218.
            if (player.waitTicks == 0 || player.waitTicks == 1) {
                g.drawRegion(raceShowImage, 257, 58, 11, 18, 0, 190, 29, Graphics.VCENTER | Graphics.LEFT);
            } else {
                g.drawRegion(raceShowImage, 252, 77, 18, 18, 0, 190, 29, Graphics.VCENTER | Graphics.LEFT);
            }
        }
    }

    /**
     * The frame depends on subTick: 11 to 14 draws one region, and 0 to 10 or 15 to 19 draw the
     * next. The later windows end at 23, 28, 33, 36 and 48, after which nothing is drawn until
     * updateStart moves on past tick 50.
     */
    private static void paintCountdown(Graphics g) {
        if (subTick < 15 && subTick > 10) {
            g.drawRegion(raceShowImage, 72, 0, 41, 47, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 20) {
            g.drawRegion(raceShowImage, 213, 0, 23, 24, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 23) {
            g.drawRegion(raceShowImage, 27, 0, 44, 47, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 28) {
            g.drawRegion(raceShowImage, 237, 0, 23, 24, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 33) {
            g.drawRegion(raceShowImage, 0, 0, 27, 47, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 36) {
            g.drawRegion(raceShowImage, 260, 0, 15, 24, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        } else if (subTick < 48) {
            g.drawRegion(raceShowImage, 113, 0, 102, 50, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    private static void paintFinishBanner(Graphics g) {
        g.drawRegion(raceShowImage, 97, 58, 150, 38, 0, 120, 90, Graphics.VCENTER | Graphics.HCENTER);
    }

    /**
     * Each sheet is parsed from its resource stream and each image is created from its path. The
     * first failure is rethrown, so loading stops and reports it.
     */
    private void loadSprites() throws Exception {
        actorSheets = new Sprite[actorSheetPaths.length];
        actorImages = new Image[imagePaths.length];
        for (int i = 0; i < actorSheetPaths.length; i++) {
            try {
                actorSheets[i] = new Sprite();
                actorSheets[i].load(new DataInputStream(getClass().getResourceAsStream(actorSheetPaths[i])));
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
        for (int i = 0; i < actorImages.length; i++) {
            try {
                actorImages[i] = Image.createImage(imagePaths[i]);
            } catch (Exception e) {
                throw e;
            }
        }
    }

    /**
     * Returns to state 1, phase 0 with no actors, zeroed timers, idle effects, no holder for the
     * marker, current lane 0 and no pending lane. It reads actorList, mainEffect and
     * secondaryEffect, so it fails if loadResources has not run.
     */
    private static void resetRace() {
        setState(1);
        setSubState(0);
        for (int i = 0; i < actorList.length; i++) {
            actorList[i] = null;
        }
        player.state = 0;
        effectTimer = 0;
        effectTicks = 0;
        elapsedTicks = 0;
        mainEffect.state = 0;
        mainEffect.reset();
        secondaryEffect.state = 0;
        secondaryEffect.reset();
        overtakeFlag = false;
        Runner.currentLane = 0;
        Runner.pendingLane = -1;
    }

    /**
     * Once the countdown passes 50 ticks, this moves to phase 1, sets the player to state 9 and,
     * in race modes, sets every racer to state 10 with no momentum.
     */
    private static void updateStart(int startDelay) {
        if (startDelay > 50) {
            setSubState(1);
            player.state = 9;
            if (gameMode == 0 || gameMode == 1) {
                for (int i = 0; i < racers.length; i++) {
                    racers[i].state = 10;
                    racers[i].momentum = 0;
                }
            }
        }
    }

    /**
     * Racer collisions run only in race modes. The effect timer then advances before the player
     * moves for this tick.
     */
    private void updateRacers() {
        if (gameMode == 0 || gameMode == 1) {
            checkCollisions();
        }
        updateCountdown();
        player.update();
    }

    /**
     * Draws the scene and, unless paused, also steps the actors and runs every collision check.
     * This is why play logic stops while the menu is shown. Actors are drawn in two passes around
     * the player, and the current-lane racer is placed among them by depth. The pending-lane
     * racer, the effects, the HUD and the timer are drawn on top.
     */
    private void paintRace(Graphics g) {
        roadRenderer.drawBackground(g, trackIndex);
        roadRenderer.drawRoad(g, player);
        roadRenderer.drawHazard(g, player);

        if (getState() != 2) {
            updateActors();
            if (player.state != 5) {
                checkPlayerActors();
            }
            if (gameMode == 0 || gameMode == 1) {
                checkRacerActors();
                checkPlayerCatch();
                tickNearRacers();
                if (overtakeFlag) {
                    syncEffect();
                }
            }
        }

        // Actors are drawn from the last slot to the first. One whose position is beyond the
        // racer's altitude is drawn before the racer. A nearer one with a positive angle makes the
        // racer draw first. Reaching slot 0 or an empty slot draws the racer if it has not been
        // drawn yet.
        racerDrawn = false;
        if (gameMode == 0 || gameMode == 1) {
            int i = actorList.length - 1;
            while (i >= 0) {
                if (actorList[i] != null) {
                    if (Runner.currentLane != -1) {
                        if (actorList[i].position > racers[Runner.currentLane].altitude) {
                            actorList[i].draw(g, true);
                            if (i == 0 && !racerDrawn) {
                                racers[Runner.currentLane].paint(g);
                                racerDrawn = true;
                            }
                        } else if (actorList[i].position <= racers[Runner.currentLane].altitude) {
                            if (actorList[i].angle > 0) {
                                if (!racerDrawn) {
                                    racers[Runner.currentLane].paint(g);
                                    racerDrawn = true;
                                }
                                actorList[i].draw(g, true);
                            } else if (i == 0 && !racerDrawn) {
                                racers[Runner.currentLane].paint(g);
                                racerDrawn = true;
                            }
                        }
                    } else {
                        actorList[i].draw(g, true);
                    }
                    i--;
                } else {
                    // An empty slot ends the list. The racer is drawn here so that it still
                    // appears when no actors have been placed.
                    if (Runner.currentLane != -1) {
                        racers[Runner.currentLane].paint(g);
                    }
                    break;
                }
            }
        } else {
            int i = actorList.length - 1;
            while (i >= 0) {
                if (actorList[i] == null) {
                    break;
                }
                actorList[i].draw(g, true);
                i--;
            }
        }
        player.renderState(g);

        // The second pass, with draw(g, false), covers the player so that part of each actor stays
        // in front.
        int i = actorList.length - 1;
        while (i >= 0 && actorList[i] != null) {
            actorList[i].draw(g, false);
            i--;
        }

        if ((gameMode == 0 || gameMode == 1) && Runner.pendingLane != -1) {
            racers[Runner.pendingLane].paint(g);
        }

        paintEffects(g);
        paintHud(g);
        paintTimer(g);
        player.render(g);

        // The current-lane racer's own HUD is drawn last, and only while Runner.inAir is set.
        if ((gameMode == 0 || gameMode == 1) && Runner.inAir && Runner.currentLane != -1) {
            racers[Runner.currentLane].paintHud(g);
        }
    }

    /**
     * Every 4000 distance units a fresh set of actors is placed, and the count starts again from
     * zero.
     */
    private static void checkRoadLimit(Player player) {
        if (player.distance >= 4000) {
            spawnActors();
            player.distance = 0;
        }
    }

    /**
     * In phase 2, paintRace is the only shown code that ticks racers, and it ticks just the
     * current-lane and pending-lane racers.
     */
    private static void tickNearRacers() {
        if (Runner.currentLane != -1) {
            racers[Runner.currentLane].tick();
        }
        if (Runner.pendingLane != -1) {
            racers[Runner.pendingLane].tick();
        }
    }

    /**
     * Runs only when the current-lane racer is grounded, the player is in state 1 and the two are
     * within reach. A pending reset on the player knocks the racer back 50 altitude units. A
     * hopping racer puts the player into state 11. Otherwise the marker passes between them, and
     * their direction and steer state decide which one ends in state 8 and which in state 10 or
     * 12.
     */
    private static void checkCollisions() {
        if (Runner.currentLane != -1 && racers[Runner.currentLane].grounded && player.state == 1 && player.isInReach(racers[Runner.currentLane])) {
            if (player.resetPending) {
                player.resetPending = false;
                mainEffect.state = 0;
                racers[Runner.currentLane].state = 11;
                racers[Runner.currentLane].altitude += 50;
            } else if (racers[Runner.currentLane].hopping) {
                racers[Runner.currentLane].hopping = false;
                overtakeFlag = false;
                mainEffect.state = 0;
                player.state = 11;
            } else {
                // The marker moves on contact. If the player holds it, it goes to a racer that is
                // not steering. If the racer holds it, it comes back to the player. The main
                // effect restarts at the new holder's x.
                if (player.hitFlag && !racers[Runner.currentLane].steering) {
                    overtakeFlag = true;
                    racers[Runner.currentLane].steering = true;
                    spawnEffect(10, racers[Runner.currentLane].screenX, 0);
                    player.hitFlag = false;
                } else if (!player.hitFlag && racers[Runner.currentLane].steering) {
                    racers[Runner.currentLane].steering = false;
                    player.hitFlag = true;
                    overtakeFlag = false;
                    spawnEffect(10, 120, 0);
                }
                // Player direction 0 always leaves the player in state 8 and the racer in 12.
                // Failing that, racer steer state 0 leaves the racer in 8 and the player in 10.
                // Matching states 1 or 2 let turnLeft decide the two states the opposite way
                // round. Any other pair puts both in state 8, with effects 4 or 5.
                if (player.direction == 0) {
                    if (racers[Runner.currentLane].turnLeft) {
                        spawnEffectAt(6, 120, 0);
                    } else {
                        spawnEffectAt(7, 120, 0);
                    }
                    player.state = 8;
                    racers[Runner.currentLane].state = 12;
                } else if (racers[Runner.currentLane].steerState == 0) {
                    if (racers[Runner.currentLane].turnLeft) {
                        spawnEffectAt(6, 120, 0);
                    } else {
                        spawnEffectAt(7, 120, 0);
                    }
                    racers[Runner.currentLane].state = 8;
                    player.state = 10;
                } else if (player.direction == 1 && racers[Runner.currentLane].steerState == 1) {
                    if (racers[Runner.currentLane].turnLeft) {
                        spawnEffectAt(6, 120, 0);
                        racers[Runner.currentLane].state = 8;
                        player.state = 10;
                    } else {
                        spawnEffectAt(7, 120, 0);
                        racers[Runner.currentLane].state = 12;
                        player.state = 8;
                    }
                } else if (player.direction != 2 || racers[Runner.currentLane].steerState != 2) {
                    if (racers[Runner.currentLane].turnLeft) {
                        spawnEffectAt(4, 120, 0);
                    } else {
                        spawnEffectAt(5, 120, 0);
                    }
                    player.state = 8;
                    racers[Runner.currentLane].state = 8;
                } else if (racers[Runner.currentLane].turnLeft) {
                    spawnEffectAt(6, 120, 0);
                    racers[Runner.currentLane].state = 12;
                    player.state = 8;
                } else {
                    spawnEffectAt(7, 120, 0);
                    racers[Runner.currentLane].state = 8;
                    player.state = 10;
                }
            }
        }
    }

    /**
     * If the current-lane racer is airborne in state 1 and within the player's catch, a pending
     * reset knocks it back. Otherwise the player switches to mode 4 with energy filled to the
     * ceiling.
     */
    private static void checkPlayerCatch() {
        if (Runner.currentLane != -1 && !racers[Runner.currentLane].grounded && racers[Runner.currentLane].state == 1 && player.canCatch(racers[Runner.currentLane])) {
            if (player.resetPending) {
                player.resetPending = false;
                mainEffect.state = 0;
                racers[Runner.currentLane].state = 11;
                racers[Runner.currentLane].altitude += 50;
                return;
            }
            Player.setMode(4);
            player.energy = player.ceiling;
        }
    }

    /**
     * Updates the actors in slot order and stops at the first empty slot.
     */
    private static void updateActors() {
        for (int i = 0; i < actorList.length; i++) {
            if (actorList[i] == null) {
                return;
            }
            actorList[i].update(player);
        }
    }

    /**
     * Applies actor hits to the grounded current-lane racer. Kinds 3 to 9 knock it into state 2,
     * or use up a hop. Kind 10 sends a racer that is not hopping into state 4. Kinds 1 and 2 are
     * picked up (actor state 3) and give the racer steering or hopping, but only when neither the
     * racer nor the player already holds either one.
     */
    private static void checkRacerActors() {
        if (Runner.currentLane != -1 && racers[Runner.currentLane].grounded) {
            for (int i = 0; i < actorList.length; i++) {
                if (actorList[i] != null) {
                    if (actorList[i].state == 1 && racers[Runner.currentLane].collidesWith(actorList[i])) {
                        if (actorList[i].kind > 2) {
                            if (actorList[i].kind < 10) {
                                actorList[i].state = 2;
                                if (!racers[Runner.currentLane].hopping) {
                                    racers[Runner.currentLane].state = 2;
                                    racers[Runner.currentLane].setAnim(17, false);
                                } else {
                                    racers[Runner.currentLane].hopping = false;
                                    mainEffect.state = 0;
                                    overtakeFlag = false;
                                }
                            } else if (actorList[i].kind == 10 && !racers[Runner.currentLane].hopping) {
                                racers[Runner.currentLane].state = 4;
                                racers[Runner.currentLane].setAnim(16, false);
                            }
                        } else {
                            // Every kind up to 2 is marked collected here, even when the
                            // conditions below grant the racer nothing.
                            actorList[i].state = 3;
                            if (actorList[i].kind == 2) {
                                if (!racers[Runner.currentLane].steering && !racers[Runner.currentLane].hopping && !player.hitFlag && !player.resetPending) {
                                    overtakeFlag = true;
                                    spawnEffect(9, racers[Runner.currentLane].screenX, 0);
                                    spawnEffectAt(8, racers[Runner.currentLane].screenX, 0);
                                    racers[Runner.currentLane].hopping = true;
                                }
                            } else if (actorList[i].kind == 1 && !racers[Runner.currentLane].hopping && !racers[Runner.currentLane].steering && !player.hitFlag && !player.resetPending) {
                                overtakeFlag = true;
                                spawnEffect(10, racers[Runner.currentLane].screenX, 0);
                                racers[Runner.currentLane].steering = true;
                                effectTimer = 2;
                            }
                        }
                    }
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Applies actor hits to the player while it is in state 1. Kind 0 shows an effect and adds a
     * cookie in mode 2. Kind 2 gives a pending reset and kind 1 gives the marker with the 100-tick
     * timer, but only if nobody already holds either. Kinds 3 to 9 knock the player back unless a
     * pending reset absorbs the hit. Kind 10 puts the player into state 4. In mode 3, each
     * knock-back and each kind 10 hit adds a miss.
     */
    private static void checkPlayerActors() {
        for (int i = 0; i < actorList.length; i++) {
            if (actorList[i] == null) {
                return;
            }
            if (player.state == 1 && actorList[i].state == 1 && player.overlapsTarget(actorList[i])) {
                if (actorList[i].kind <= 2) {
                    actorList[i].state = 3;
                    if (actorList[i].kind == 0) {
                        spawnEffectAt(2, 120, 0);
                       
                        if (gameMode == 2) {
                            player.cookies++;
                        }
                    } else if (actorList[i].kind == 2) {
                        // When no racer is in the current lane (-1), only the player's own flags
                        // and state are checked before granting the reset.
                        if (!player.hitFlag && !player.resetPending && player.state != 5) {
                            if (Runner.currentLane != -1) {
                                if (!racers[Runner.currentLane].steering && !racers[Runner.currentLane].hopping) {
                                    spawnEffect(9, 120, 0);
                                    spawnEffectAt(8, 120, 0);
                                    player.resetPending = true;
                                }
                            } else {
                                spawnEffect(9, 120, 0);
                                spawnEffectAt(8, 120, 0);
                                player.resetPending = true;
                            }
                        }
                    } else if (actorList[i].kind == 1 && !player.resetPending && !player.hitFlag && player.state != 5) {
                        if (Runner.currentLane != -1) {
                            if (!racers[Runner.currentLane].steering && !racers[Runner.currentLane].hopping) {
                                spawnEffect(10, 120, 0);
                                player.hitFlag = true;
                                effectTimer = 2;
                            }
                        } else {
                            spawnEffect(10, 120, 0);
                            player.hitFlag = true;
                            effectTimer = 2;
                        }
                    }
                } else if (actorList[i].kind < 10) {
                    spawnEffectAt(1, 120, 0);
                    actorList[i].state = 2;
                    if (!player.resetPending) {
                        player.state = 2;
                 
                        if (gameMode == 3) {
                            player.misses++;
                        }
                        actorList[i].hitEdge = true;
                        player.setAnim(17, false);
                    } else {
                        player.resetPending = false;
                        mainEffect.state = 0;
                    }
                } else if (actorList[i].kind == 10 && !player.resetPending) {
              
                    // Kind 10 only counts when no reset is pending. Kinds above 10 take no branch
                    // at all.
                    if (gameMode == 3) {
                        player.misses++;
                    }
                    player.state = 4;
                }
            }
        }
    }

    /**
     * Converts ticks to milliseconds at 70 each and shows mm:ss.cc using 9-pixel digit cells and
     * the two cells after them as separators. Mode 1 counts down from the track limit, clamps at
     * zero and moves to phase 3 once. For example, track 0 runs out at tick 2143, because 2143 *
     * 70 = 150010, which exceeds 150000.
     */
    private static void paintTimer(Graphics g) {
        int totalTime = elapsedTicks * 70;

        if (gameMode == 1) {
         
            totalTime = raceTimeLimits[trackIndex] - totalTime;
            if (totalTime < 0) {
                totalTime = 0;
                if (subState < 3) {
                    setSubState(3);
                }
            }
        }
     
        // For example, 1001 ticks give 70070 ms: 1 minute, then 10070 ms left gives 10 seconds,
        // and the remaining 70 ms gives hundredths 07, so the display reads 01:10.07.
        int min = totalTime / 60000;
        int minuteTime = totalTime % 60000;
        int sec = minuteTime / 1000;
        int ms = (minuteTime % 60000) % 1000 / 10;
        g.drawRegion(timeDigits, (min / 10) * 9 ,0, 9, 20, 0, 83, 290, 0);
        g.drawRegion(timeDigits, (min % 10) * 9 ,0, 9, 20, 0, 92, 290, 0);
        g.drawRegion(timeDigits, 90 ,0, 9, 20, 0, 102, 288, 0);
        g.drawRegion(timeDigits, (sec / 10) * 9 ,0, 9, 20, 0, 110, 290, 0);
        g.drawRegion(timeDigits, (sec % 10) * 9 ,0, 9, 20, 0, 119, 290, 0);
        g.drawRegion(timeDigits, 99 ,0, 9, 20, 0, 129, 288, 0);
        g.drawRegion(timeDigits, (ms / 10) * 9 ,0, 9, 20, 0, 141, 290, 0);
        g.drawRegion(timeDigits, (ms % 10) * 9 ,0, 9, 20, 0, 150, 290, 0);

    }

    /**
     * Times the marker's main effect. After 100 ticks in state 2 it ends the effect, plays effect
     * 0 at the holder (the racer's screen position while overtakeFlag is set, otherwise the
     * centre), hands the marker back and drops effectTimer to 1.
     */
    private static void updateCountdown() {
        if (effectTimer == 2) {
            effectTicks++;
            if (effectTicks == 100) {
                effectTimer = 1;
                mainEffect.state = 0;
                if (overtakeFlag) {
                    overtakeFlag = false;
                    spawnEffectAt(0, racers[Runner.currentLane].screenX, racers[Runner.currentLane].yOffset);
                } else {
                    spawnEffectAt(0, 120, 0);
                }
                effectTicks = 0;
            }
        }
    }

    /**
     * Reads a jagged int table: a one-byte row count, then for each row a one-byte column count
     * followed by that many 4-byte big-endian ints. For example, the bytes 02, 03, three ints, 01,
     * one int give rows of length 3 and 1. spawnActors needs at least 10 rows, each with three
     * ints per actor slot.
     */
    private int[][] readRoadIndex(String resource) throws Exception {
        InputStream in = null;
        DataInputStream data = null;
        in = getClass().getResourceAsStream(resource);
        data = new DataInputStream(in);

        // Counts are single unsigned bytes, so a table holds at most 255 rows and each row at most
        // 255 values.
        int rows = data.read();
        int[][] indices = new int[rows][];
        int r = 0;
        int length = indices.length;

        while (r < length) {
            int cols = data.read();
            indices[r] = new int[cols];
            for (int c = 0; c < cols; c++) {
                indices[r][c] = data.readInt();
            }
            r++;
        }
        data.close();
        return indices;
    }

    /**
     * Both effect actors are built once per load and reused. resetRace and the spawn helpers only
     * change their state and animation.
     */
    private static void initEffects() {
        mainEffect = new Actor();
        mainEffect.resetState();
        secondaryEffect = new Actor();
        secondaryEffect.resetState();
    }

    /**
     * Starts the lasting main effect with the given animation at screenX. The third argument goes
     * into the actor's angle field, and syncEffect later overwrites it with the racer's yOffset.
     */
    private static void spawnEffect(int kind, int screenX, int offset) {
        mainEffect.state = 1;
        mainEffect.screenX = screenX;
        mainEffect.angle = offset;
        mainEffect.setAnimation(kind, false);
    }

    /**
     * Keeps the main effect on the current-lane racer while overtakeFlag is set. paintRace calls
     * it only in that case, because currentLane -1 would fail here.
     */
    private static void syncEffect() {
        mainEffect.screenX = racers[Runner.currentLane].screenX;
        mainEffect.angle = racers[Runner.currentLane].yOffset;
    }

    /**
     * Restarts the one-shot secondary effect, replacing any effect still playing.
     */
    private static void spawnEffectAt(int kind, int screenX, int angle) {
        secondaryEffect.state = 1;
        secondaryEffect.screenX = screenX;
        secondaryEffect.angle = angle;
        secondaryEffect.setAnimation(kind, false);
    }

    /**
     * The main effect is drawn while active. The secondary effect ends once its animation is done,
     * and on that same frame a player in state 6 moves to state 5.
     */
    private static void paintEffects(Graphics g) {
        if (mainEffect.state == 1) {
            mainEffect.drawFrame(g);
        }
        if (secondaryEffect.state == 1) {
            if (secondaryEffect.animDone) {
                secondaryEffect.state = 0;
                secondaryEffect.animDone = false;
                if (player.state == 6) {
                    player.state = 5;
                }
            } else {
                secondaryEffect.drawFrame(g);
            }
        }
    }

    /**
     * Picks one of the first ten placement rows at random and gives slot i the triple in columns
     * 3i to 3i + 2. With row 4 and slot 1, for example, it uses columns 3, 4 and 5. Actor objects
     * are created once and then re-initialised.
     */
    private static void spawnActors() {
        int pick = Math.abs(GameScreen.random.nextInt()) % 10;
        for (int i = 0; i < actorList.length; i++) {
            if (actorList[i] == null) {
                actorList[i] = new Actor();
            }
            if (gameMode == 1 || gameMode == 0) {
                actorList[i].init(actorPlacements[pick][i * 3], actorPlacements[pick][i * 3 + 1], actorPlacements[pick][i * 3 + 2]);
            } else {
                if (gameMode == 2) {
                    actorList[i].init(eatPlacements[pick][i * 3], eatPlacements[pick][i * 3 + 1], eatPlacements[pick][i * 3 + 2]);
                } else {
                    if (gameMode == 3) {
                        actorList[i].init(wallPlacements[pick][i * 3], wallPlacements[pick][i * 3 + 1], wallPlacements[pick][i * 3 + 2]);
                    }
                }
            }
        }
    }

    /**
     * Loads three pairs of images and sprite sheets. The first failure is rethrown so the loader
     * reports it.
     */
    private void loadItems() throws Exception {
 
        try {
            itemImage = Image.createImage("/res/daoju.png");
            itemSheet = new Sprite();
            itemSheet.load(new DataInputStream(getClass().getResourceAsStream("/res/daoju.dat")));
            obstacleImage = Image.createImage("/res/zhangaiwu.png");
            obstacleSheet = new Sprite();
            obstacleSheet.load(new DataInputStream(getClass().getResourceAsStream("/res/zhangaiwu.dat")));
            effectImage = Image.createImage("/res/texiao.png");
            effectSheet = new Sprite();
            effectSheet.load(new DataInputStream(getClass().getResourceAsStream("/res/texiao.dat")));
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * With persist true, writes unlockedStages and the six stage scores as seven big-endian 4-byte
     * ints into record 1, adding the record if the store is empty. With persist false, reads
     * record 1 back into those fields when it exists. Any exception is swallowed, so a failure
     * leaves the fields and the store as they were.
     */
    public static void saveRecord(boolean persist) {
        RecordStore record = null;
        int p = 0;
       
        // The buffer holds 4 bytes for unlockedStages plus 6 scores of 4 bytes each, 28 bytes in
        // all.
        byte[] buffer = new byte[28];
        try {
            record = RecordStore.openRecordStore("/baby.sav", true);
       
            if (!persist) {
                if (record.getNumRecords() > 0) {
                    record.getRecord(1, buffer, 0);

                    p++;
                    MainScreen.unlockedStages = (buffer[p - 1] << 24)
                            % 255 + (buffer[p] << 16) % 255
                            + (buffer[p + 1] << 8) % 255
                            + buffer[p + 2]
                            % 255;
                    p += 3;
                    

                    for (int i = 0; i < 6; i++) {
                        MainScreen.stageScores[i] = (buffer[p++] << 24)
                                % 255 + (buffer[p++] << 16) % 255
                                + (buffer[p++] << 8) % 255
                                + buffer[p++]
                                % 255;
                    }
                }
        
            } else {
               

                // Each value is stored with its high byte first. For example, a score of 300 is
                // written as 0, 0, 1, 44.
                p++;
                buffer[p - 1] = (byte) (MainScreen.unlockedStages >> 24 & 255);
                p++;
                buffer[p - 1] = (byte) (MainScreen.unlockedStages >> 16 & 255);
                p++;
                buffer[p - 1] = (byte) (MainScreen.unlockedStages >> 8 & 255);
                p++;
                buffer[p - 1] = (byte) (MainScreen.unlockedStages & 255);
                

                for (int i = 0; i < 6; i++) {
                    buffer[p++] = (byte) (MainScreen.stageScores[i] >> 24 & 255);
                    buffer[p++] = (byte) (MainScreen.stageScores[i] >> 16 & 255);
                    buffer[p++] = (byte) (MainScreen.stageScores[i] >> 8 & 255);
                    buffer[p++] = (byte) (MainScreen.stageScores[i] & 255);
                }
                // A new store gets record ID 1 from addRecord, which is the ID that setRecord and
                // getRecord use afterwards.
                if (record.getNumRecords() == 0) {
                    record.addRecord(buffer, 0, buffer.length);
                } else {
                    record.setRecord(1, buffer, 0, buffer.length);
                }
            }
            record.closeRecordStore();
     
        } catch (Exception ex) {
        }
    }
}
