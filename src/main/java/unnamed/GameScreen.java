/*
 * Drives the game's one full-screen canvas: run() loops about every 50 ms, derives per-frame key
 * masks, calls the update routine for the current screen number and then repaints it. setScreen is
 * the one place screens change: it records the previous screen, frees and loads image sets and
 * seeds per-screen state, and most screens return through previousScreen. The screens are a logo,
 * a sound prompt, the main menu, a stepped loader, gameplay, a pause menu, hero and variant
 * choice, sound, help, a shop, results, about, a score board, and engine-drawn ranking and ad
 * pages. Fields such as selectedItem, pendingAction, waitTicks and scrollStep mean something
 * different on each screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * run() is the frame loop, while keyPressed, keyReleased and the pointer callbacks come from the
 * platform's event delivery; both sides touch the static key masks, so the mask writes and
 * updateKeys synchronize on GameScreen.class.
 */
public class GameScreen extends Canvas
        implements Runnable {

    /**
     * The MIDlet passed in; used for the display query, platformRequest and the final destroyApp
     * and notifyDestroyed pair.
     */
    KMain midlet;
    Thread thread;
    static GameScreen instance;
    /**
     * Read once in the constructor after full-screen mode is on, so later size changes are not
     * picked up; the centred layouts all compute from these two values.
     */
    static int screenWidth;
    static int screenHeight;
    /**
     * Set by the first requestExit; run() checks it each frame, leaves its loop and calls
     * requestExit again, which then destroys the MIDlet.
     */
    static boolean quitting;
    /**
     * True from a visibility change until any key is pressed; it stops animTick, zeroes frameTime
     * and makes paint show only MapData layer 0.
     */
    static boolean paused;
    /**
     * Becomes true once the sound prompt (screen 1) is answered; until then pauseOrResume does not
     * pause, so visibility changes during the logo and the prompt start no pause.
     */
    boolean started;
    /**
     * Starts at -1 so the constructor's setScreen(0) sees previousScreen -1, which matches none of
     * the release branches in setScreen.
     */
    int currentScreen = -1;
    /**
     * Screen active before the last setScreen call; several screens go back to it, and the loader
     * and shop use it to choose what to do.
     */
    int previousScreen;
    /**
     * Frame counter: run() adds one per unpaused frame and setScreen resets it to 0 or to a
     * screen's start value. Screens use it both as an animation clock and as a step number, for
     * example the loader does one job per tick.
     */
    int animTick;
    /**
     * Loader mode chosen in setScreen(3) from the previous screen: 0 first-time load, 1 level
     * build before gameplay, 2 teardown back to a menu.
     */
    int subState;
    /**
     * Shared step value: during gameplay drawHeroPanel uses it to count the shown score up, and
     * the result screen uses it as the amount added to the balance per tick; setScreen(4) clears
     * it so a result-screen value is not taken as a count-up step.
     */
    int scrollStep;
    /**
     * Alpha levels reported by the display, or 2 when the query throws.
     */
    static int alphaLevels;
    /**
     * 0 when key code -4 reports the RIGHT game action, else 1; selects the soft-key and arrow
     * table in mapKeyCode and the codes the pointer handlers inject.
     */
    static int keyMode;
    /**
     * Created on the first loader pass and kept afterwards; its stateMachine arrays hold the
     * progress that the shop, result and score screens read and change.
     */
    GameScene gameSession;
    /**
     * Holds the logo frames while screen 0 runs, then me.png, from which most later screens cut
     * frames, backgrounds, cursors and dialog edges.
     */
    Image spriteSheet;
    Image buttonSheet;
    Image fontSheet;
    Image helpImage;
    /**
     * HUD sheets: [0] st.png with digits and icons, [1] a per-hero sheet chosen by
     * stateMachine.signedBytes[0]; loaded by loader subState 1 and released in subState 2.
     */
    Image[] gameImages;
    /**
     * Per-screen image set whose layout depends on the screen: 17 menu images m0..m16, 2
     * hero-choice images, or 8 reel images; setScreen frees it when a different set is needed.
     */
    Image[] screenImages;
    static boolean busy = false;
    /**
     * Sprite shown on hero choice, created on first use and bound to the last entry of
     * GameScene.sprites.
     */
    Sprite speechBubble;
    GameCanvas engine;
    public Image aboutImage;
    /**
     * Maps a menu position to an item id; the id indexes screenImages for the caption and selects
     * the action in updateMainMenu. Example: position 2 holds id 9, which opens screen 17.
     */
    public byte[] menuOrder = {0, 1, 9, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Cursor row of the active list; on the variant reel it holds the slide offset in pixels
     * instead.
     */
    int selectedItem;
    /**
     * Per-screen counter: banner half-width in 8-pixel steps on the main menu, bubble timer on
     * hero choice, transfer ticks on the result screen.
     */
    int waitTicks;
    /**
     * Per-screen mode: menu phase or open dialog on the main and pause menus, remaining slide
     * speed on the reel, confirm sub-state on the result screen.
     */
    int pendingAction;
    /**
     * Copies of selectedItem and pendingAction taken by setScreen, so menus reopened after an
     * overlay screen can get their cursor back.
     */
    int savedItem;
    int savedPendingAction;
    /**
     * Image drawn in dialog type 2, loaded by drawDialog the first time it is needed.
     */
    Image overlayImage;
    /**
     * Volume actually applied to the sound manager; soundLevel is the value being edited on screen
     * 8 and is copied back only on confirm.
     */
    int savedSoundLevel;
    int soundLevel;
    /**
     * Shop and score-board list state: row count, first visible row, cursor row, shop page (0
     * main, 1 and 2 sub pages) and purchase dialog (0 none, 1 confirm a cost, 2 credit).
     */
    int itemCount;
    int scrollOffset;
    int cursor;
    int mode;
    int dialogState;
    /**
     * Prices in hundreds, cost = entry * 100. Entries 0..3 price main-page rows 1..4 (1500, 1500,
     * 1500, 5000), entry 4 prices a sub page's row 0 (5000), and entries 5..12 price sub-page rows
     * 1..8 (1500 each).
     */
    byte[] costTable = {15, 15, 15, 50, 50, 15, 15, 15, 15, 15, 15, 15, 15};
    /**
     * Points per completion flag in stateMachine.signedBytes[46..55], scaled by 20 both in
     * computeScore and in the score-board rows.
     */
    public byte[] scoreTable = {10, 40, 30, 40, 40, 70, 40, 70, 100, 60};
    /**
     * Score-board overlay flags: showingResult shows the overlay, uploadPending marks that an
     * upload was sent and its outcome is being shown.
     */
    boolean showingResult = false;
    boolean uploadPending = false;
    /**
     * Length of the last frame in milliseconds, 0 while paused; written by run() after each frame.
     */
    static long frameTime;
    /**
     * Holds the absolute time the pause began, then the pause length once a key resumes, and 0
     * after run() has used it.
     */
    long pauseStart;
    /**
     * Key masks, one bit per logical key. keysHeld is written by the key callbacks; updateKeys
     * derives the per-frame just-pressed, just-released and double-tap masks from it and from
     * keysLast. keyCandidate and holdTicks track a possible second tap, and keysPendingRelease
     * holds releases that arrived before any frame saw the press.
     */
    static int keysHeld;
    static int keysJustPressed;
    static int keysJustReleased;
    static int keysDoubleTap;
    static int keyCandidate;
    static int keysLast;
    static int holdTicks;
    static int keysPendingRelease;
    /**
     * Snapshot of the key masks, taken on a soft-key event in gameplay with fastKeys and on pause,
     * and given back without the soft-key bits on return to screen 4.
     */
    int savedKeysHeld;
    int savedKeysPressed;
    int savedKeysReleased;
    int savedKeysDoubleTap;
    int savedKeyCandidate;
    int savedKeysLast;
    int savedHoldTicks;
    int savedKeysPendingRelease;
    /**
     * When true, gameplay ignores every key except the two soft keys and keeps held keys across
     * the pause menu.
     */
    static boolean fastKeys;

    /**
     * Prepares the canvas: screen size and key mode first, then static map data and the shared
     * sheets, then the logo screen, and the engine last.
     */
    public GameScreen(KMain midlet) {
        this.midlet = midlet;
        quitting = false;
        GameScreen.paused = false;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            alphaLevels = Display.getDisplay(this.midlet).numAlphaLevels();
        } catch (Exception e) {
            alphaLevels = 2;
        }
        try {
            // Key code -4 is tested rather than assumed: when it reports RIGHT the first
            // mapKeyCode table applies, otherwise the second one, which accepts codes of either
            // sign.
            if (getGameAction(-4) == Canvas.RIGHT) {
                keyMode = 0;
            } else {
                keyMode = 1;
            }
        } catch (Exception e) {
            keyMode = 0;
        }
        instance = this;
        MapData.load();
        buttonSheet = GameScene.loadImage("s.png");
        fontSheet = GameScene.loadImage("fo.png");
        // setScreen(0) runs before engine exists; that works because screen 0 and previous screen
        // -1 touch no engine field.
        setScreen(0);
        engine = new GameCanvas(this.midlet, this);
        engine.createMBox();
    }

    /**
     * Switches screens in three steps: keep the old cursor, drop image sets the new screen will
     * not use, then run the new screen's entry code. animTick restarts at 0 unless the entry code
     * gives its own start value.
     */
    public void setScreen(int screen){
        this.previousScreen = this.currentScreen;
        this.currentScreen = screen;
        this.animTick = 0;
        // Leaving screen 8, 9, 12 or 14 keeps the saved values, so the menu underneath gets back
        // the cursor it had before that screen opened.
        if (this.previousScreen != 8 && this.previousScreen != 9 && this.previousScreen != 12 && this.previousScreen != 14) {
            this.savedItem = this.selectedItem;
            this.savedPendingAction = this.pendingAction;
        }
        // The menu images are freed when entering the main menu from a screen that did not keep
        // them, and on entering hero choice (6) or the reel (7), which allocate their own sets.
        // Example: returning to 2 from 9 keeps all 17 images.
        if ((this.currentScreen == 2 && this.previousScreen != 8 && this.previousScreen != 9 && this.previousScreen != 12 && this.previousScreen != 14 && this.previousScreen != 17 && this.previousScreen != 13 || this.currentScreen == 6 || this.currentScreen == 7) && this.screenImages != null) {
            int i = 0;
            while (i < this.screenImages.length) {
                this.screenImages[i] = null;
                ++i;
            }
            this.screenImages = null;
        }
        // The about image and the engine's ad images exist only while their screens are shown.
        if (this.previousScreen == 12) {
            this.aboutImage = null;
        }
        if (this.previousScreen == 17) {
            this.engine.adImages = null;
        }
        switch (this.currentScreen) {
            case 0: {
                // Starts negative so the first logo image stays up for 30 frames before
                // updateCurrentScreen's frame sequence begins at tick 0.
                this.animTick = -30;
                this.spriteSheet = GameScene.loadImage("qqGameLogo.png");
                break;
            }
            case 1: {
                // Screen 1 is drawn mostly through MapData layer 0, shown here and replaced once
                // the prompt is answered.
                MapData.refreshLayer(0, 0, 0, 0, false);
                MapData.setLayerState(0, -1, 0, 0, 195);
                break;
            }
            case 2: {
                // Reloads the 17 images unless returning from 8, 9, 12 or 13 with them still
                // present. Returning from 14 or 17 skips the release above but still takes this
                // branch, so the set is rebuilt and the cursor restarts at item 0.
                if ((this.previousScreen != 8 && this.previousScreen != 9 && this.previousScreen != 12 && this.previousScreen != 13) || this.screenImages == null) {
                    this.screenImages = new Image[17];
                    int idx = 0;
                    while (idx < 17) {
                        this.screenImages[idx] = GameScene.loadImage("m" + idx + ".png");
                        ++idx;
                    }
                    this.subState = 0;
                    this.selectedItem = 0;
                    this.pendingAction = 0;
                    // Both entry values (180 here, 1000 on return) are at least 180, so the menu
                    // starts in its interactive phase; drawAnimatedTitle's intro stages belong to
                    // smaller ticks.
                    this.animTick = 180;
                    break;
                }
                this.animTick = 1000;
                this.selectedItem = this.savedItem;
                this.pendingAction = this.savedPendingAction;
                break;
            }
            case 3: {
                if (this.spriteSheet == null) {
                    this.spriteSheet = GameScene.loadImage("me.png");
                }
                // Picks the loader job from the previous screen: 0 or 1 gives the first-time load,
                // 7 or 4 a level build, 5 or 11 a teardown back to the menus.
                if (this.previousScreen == 0 || this.previousScreen == 1) {
                    this.subState = 0;
                } else if (this.previousScreen == 7 || this.previousScreen == 4) {
                    this.subState = 1;
                    if (this.previousScreen == 7) {
                        // Clearing the player bytes here makes loader subState 1 call followJump
                        // with 3 on its first tick; coming from 4 the bytes survive and the loader
                        // clears them instead.
                        this.gameSession.player.signedBytes = null;
                        if (this.screenImages != null) {
                            int idx = 0;
                            while (idx < this.screenImages.length) {
                                this.screenImages[idx] = null;
                                ++idx;
                            }
                            this.screenImages = null;
                        }
                    }
                } else if (this.previousScreen == 5 || this.previousScreen == 11) {
                    this.subState = 2;
                }
                if (this.gameSession == null) {
                    MapData.refreshLayer(1, 68, 210, 0, false);
                } else {
                    // Layer 1 shows entry 68 during loading, shifted by gameSession.nextRandom(5,
                    // 0) once a session exists; updateLoading turns layer 1 off when the loader
                    // leaves screen 3.
                    MapData.refreshLayer(1, 68 + this.gameSession.nextRandom(5, 0), 210, 0, false);
                }
                MapData.setLayerState(1, -1, 0, 0, 195);
                break;
            }
            case 4: {
                this.scrollStep = 0;
                // Entering gameplay snaps the shown score (intValues[1]) to the real score
                // (intValues[0]) and stops any count-up.
                this.gameSession.stateMachine.intValues[1] = this.gameSession.stateMachine.intValues[0];
                // With fastKeys, keys held before the pause menu are given back, minus the soft
                // keys.
                if (!GameScreen.fastKeys) break;
                this.restoreKeyState();
                break;
            }
            case 5: {
                // Opening the pause menu from gameplay starts at the first item; returning from an
                // overlay screen restores the saved cursor.
                if (this.previousScreen == 4) {
                    this.pendingAction = 0;
                    this.selectedItem = 0;
                    break;
                }
                this.selectedItem = this.savedItem;
                this.pendingAction = this.savedPendingAction;
                break;
            }
            case 6: {
                this.enterHeroChoice();
                break;
            }
            case 7: {
                this.screenImages = new Image[8];
                // signedBytes[26] acts as the variant count: the reel starts on the last variant,
                // except that with 6 variants and signedBytes[54] equal to 1 it starts on the
                // first.
                if (this.gameSession.stateMachine.signedBytes[26] == 6 && this.gameSession.stateMachine.signedBytes[54] == 1) {
                    CharacterSelect.state = 0;
                } else {
                    CharacterSelect.state = this.gameSession.stateMachine.signedBytes[26] - 1;
                }
                for (int i = 0; i < this.screenImages.length; ++i) {
                    this.screenImages[i] = GameScene.loadImage("ss" + i + ".png");
                }
                this.pendingAction = 0;
                this.selectedItem = 0;
                break;
            }
            case 8: {
                // Editing starts from the level in effect, so backing out without confirming
                // changes nothing.
                this.soundLevel = this.savedSoundLevel;
                this.pendingAction = 0;
                this.selectedItem = 0;
                break;
            }
            case 9: {
                // The help image is loaded once and kept for later visits.
                if (this.helpImage != null) break;
                this.helpImage = GameScene.loadImage("help.png");
                break;
            }
            case 10: {
                this.enterShopPage(0, 0, 0);
                break;
            }
            case 11: {
                this.enterResultScreen();
                break;
            }
            case 12: {
                this.aboutImage = GameScene.loadImage("about.png");
                break;
            }
            case 13: {
                this.enterScoreBoard();
            }
        }
    }

    public void showGame() {
        this.setScreen(3);
    }

    /**
     * Like setScreen but pauses all sound first, except when moving to the result screen (11),
     * whose entry code may start its own sound.
     */
    public void changeScreen(int screen) {
        if (screen != 11) {
            SoundManager.pauseAll();
        }
        this.setScreen(screen);
    }

    /**
     * Runs one loader step per frame, selected by subState and animTick, and switches screen
     * itself when its job ends; drawLoadingBar shows progress from the same tick.
     */
    public void updateLoading() {
        switch (this.subState) {
            case 0: {
                if (this.gameSession == null) {
                    this.gameSession = new GameScene();
                }
                // loadStage is called with the current tick until it reports completion; only then
                // is the saved volume applied and the main menu opened.
                if (!this.gameSession.loadStage(this.animTick)) break;
                SoundManager.setVolume(0, 0, this.savedSoundLevel);
                this.setScreen(2);
                break;
            }

            case 1: {
                // Tick 1 loads the HUD sheets unless they are already present, then either runs
                // state jump 3 or discards the leftover player bytes.
                if (this.animTick == 1) {
                    if (this.gameImages == null) {
                        this.gameImages = new Image[2];
                        this.gameImages[0] = GameScene.loadImage("st.png");
                        this.gameImages[1] = GameScene.loadImage("st" + this.gameSession.stateMachine.signedBytes[0] + ".png");
                    }
                    if (this.gameSession.player.signedBytes == null) {
                        this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 3, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                        break;
                    }
                    this.gameSession.player.signedBytes = null;
                    break;
                }
                // enterState gets animTick - 1, so its steps start at 1 on the second loader tick;
                // it is called every frame until it reports done, then gameplay starts.
                if (!this.gameSession.enterState(CharacterSelect.state, this.animTick - 1)) break;
                this.setScreen(4);
                break;
            }
            case 2: {
                // Teardown is spread over ticks: reset objects at 1, reset the state machine at 2,
                // drop the HUD sheets at 3, resume sound at 9, and at 10 run jump 1 and leave.
                // Ticks 4 to 8 do nothing.
                if (this.animTick == 1) {
                    this.gameSession.resetObjects();
                    break;
                }
                if (this.animTick == 2) {
                    this.gameSession.stateMachine.resetState();
                    break;
                }
                if (this.animTick == 3) {
                    int idx = 0;
                    while (idx < this.gameImages.length) {
                        this.gameImages[idx] = null;
                        ++idx;
                    }
                    this.gameImages = null;
                    break;
                }
                if (this.animTick == 9) {
                    SoundManager.resumeAll();
                    break;
                }
                if (this.animTick != 10) break;
                this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                // previousScreen still names the screen that opened the loader, because
                // setScreen(3) stored it; a game left from the result screen ends on the score
                // board, any other on the main menu.
                if (this.previousScreen == 11) {
                    this.setScreen(13);
                    break;
                }
                this.setScreen(2);
                break;
            }
        }
        // Once a step has switched screens, the loading layer is turned off so it does not paint
        // over the new screen.
        if (this.currentScreen != 3) {
            MapData.setLayerState(1, 0, 0, 0, 0);
        }
    }

    /**
     * Draws ten segments 20 pixels apart, centred near the bottom; segment idx uses the lit cell
     * when idx < progress, else the cell 12 pixels lower. In subState 1 progress is animTick + 1,
     * so tick 4 lights five segments; from tick 10 all are lit.
     */
    public void drawLoadingBar(Graphics g) {
        int progress = this.animTick;
        switch (this.subState) {
            case 1: {
                ++progress;
            }
        }
        int idx = 0;
        while (idx < 10) {
            g.drawRegion(this.spriteSheet, 304, 91 + (idx >= progress ? 12 : 0), 19, 12, 0, screenWidth / 2 - 100 + idx * 20, screenHeight - 40, Graphics.LEFT | Graphics.TOP);
            ++idx;
        }
    }

    /**
     * pendingAction is the menu phase: -1 exit dialog, 0 caption banner opening, 1 idle and
     * reading keys, 2 and 3 banner closing before a step back or forward, 4 the dialog for item id
     * 3. Phase 0 ends in drawAnimatedTitle, which sets 1 once the banner is as wide as the
     * caption, so the menu relies on being painted each frame.
     */
    public void updateMainMenu() {
        if (this.animTick < 180) {
            // 327712 is the confirm mask (bits 262144, 65536 and 32), the same one pollConfirm
            // reads; here it only jumps the tick to 180.
            if (GameScreen.isKeyJustReleased(327712)) {
                this.animTick = 180;
            }
            return;
        }
        if (this.pendingAction == -1) {
            int confirmed = this.pollConfirm();
            if (confirmed == 1) {
                this.requestExit();
            } else if (confirmed == 0) {
                this.pendingAction = 0;
            }
        } else if (this.pendingAction == 0) {
            // waitTicks grows by one per frame; the banner is waitTicks * 16 pixels wide.
            ++this.waitTicks;
        } else if (this.pendingAction == 2 || this.pendingAction == 3) {
            // Closing: waitTicks counts back to 0, then the selection moves and the phase returns
            // to 0 so the banner reopens on the new caption.
            if (this.waitTicks > 0) {
                --this.waitTicks;
            } else {
                if (this.pendingAction == 2) {
                    // Adding length - 1 and taking the remainder steps back with wrap: from 0 with
                    // 10 items, 0 + 9 = 9.
                    this.selectedItem+=this.menuOrder.length - 1;
                } else if (this.pendingAction == 3) {
                    ++this.selectedItem;
                }
                this.selectedItem%=this.menuOrder.length;
                this.pendingAction = 0;
            }
        }
        if (this.pendingAction == 4) {
            // In the dialog for id 3, the 65536 key opens GameCanvas.gameCenterUrl and starts
            // exit, and 131072 (the key pollConfirm treats as back) closes the dialog. If
            // platformRequest throws, the dialog stays open.
            if (GameScreen.isKeyJustReleased(65536)) {
                try {
                    this.midlet.platformRequest(GameCanvas.gameCenterUrl);
                    this.requestExit();
                } catch (Exception exception) {}
            } else if (GameScreen.isKeyJustReleased(131072)) {
                this.pendingAction = 1;
            }
        } else if (this.pendingAction == 1) {
            // 8192 and 16384 start the closing phase; the immediate decrement starts the shrink on
            // this frame.
            if (GameScreen.isKeyJustReleased(8192)) {
                this.pendingAction = 2;
                --this.waitTicks;
            } else if (GameScreen.isKeyJustReleased(16384)) {
                this.pendingAction = 3;
                --this.waitTicks;
            } else if (GameScreen.isKeyJustReleased(327712)) {
                // The action depends on the item id found at the cursor position, not on the
                // position itself.
                switch (this.menuOrder[this.selectedItem]) {
                    case 0: {
                        this.setScreen(6);
                        break;
                    }
                    case 2: {
                        // The ranking request is sent before screen 14 opens; that screen's update
                        // and draw belong to the engine.
                        this.engine.requestRanking();
                        this.setScreen(14);
                        break;
                    }
                    case 3: {
                        this.pendingAction = 4;
                        break;
                    }
                    case 8: {
                        this.pendingAction = -1;
                        break;
                    }
                    case 7: {
                        this.setScreen(12);
                        break;
                    }
                    case 4: {
                        this.engine.startMBox();
                        break;
                    }
                    case 6: {
                        this.setScreen(9);
                        break;
                    }
                    case 5: {
                        this.setScreen(8);
                        break;
                    }
                    case 1: {
                        this.setScreen(13);
                        break;
                    }
                    case 9: {
                        // Ad images are loaded before screen 17 opens; setScreen drops them when
                        // 17 is left.
                        this.engine.loadAdImages();
                        this.setScreen(17);
                    }
                }
            }
        }
    }

    /**
     * Draws the menu by animTick: below 106 copies of image 13 spread from the centre, from 106 to
     * 145 sparkles of image 15 grow and shrink, from 146 image 16 sits at the top with stacked
     * passes until 180, and from 180 the caption banner and any dialog. Image 12's three-frame
     * cycle is drawn on every tick.
     */
    public void drawAnimatedTitle(Graphics g) {
        int offsetX = 0;
        if (this.animTick >= 146) {
            g.drawImage(this.screenImages[16], screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            if (this.animTick < 180) {
                // Each pass tiles image 13 over the screen; the pass count (180 - animTick) / 2
                // falls from 17 at tick 146 to 0 at 180, so fewer layers stack as the tick rises.
                for (int pass = 0; pass < (180 - this.animTick) / 2; pass++) {
                    for (int tileX = 0; tileX < screenWidth; tileX += 106) {
                        for (int tileY = 0; tileY < screenHeight; tileY += 185) {
                            g.drawImage(this.screenImages[13], tileX, tileY, 0);
                        }
                    }
                }
            }
        }
        // Source x cycles 0, 106, 212, changing every four ticks: tick 17 gives 17 % 12 = 5, 5 / 4
        // = 1, x = 106. Transform 2 mirrors the second half to the right of centre.
        g.drawRegion(this.screenImages[12], this.animTick % 12 / 4 * 106, 0, 106, this.screenImages[12].getHeight(), 0, screenWidth / 2 + offsetX, 54, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(this.screenImages[12], this.animTick % 12 / 4 * 106, 0, 106, this.screenImages[12].getHeight(), 2, screenWidth / 2 + offsetX, 54, Graphics.LEFT | Graphics.TOP);
        if (this.animTick >= 126) {
            g.drawImage(this.screenImages[14], screenWidth / 2 + offsetX, 102, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.animTick < 106) {
            // spread is animTick - 14: while spread + idx is negative both copies sit at the
            // centre, after that the 15 copies step one pixel apart outward.
            int spread = this.animTick - 14;
            for (int idx = 0; idx < 15; idx++) {
                if (spread + idx < 0) {
                    g.drawImage(this.screenImages[13], screenWidth / 2, 54, Graphics.RIGHT | Graphics.TOP);
                    g.drawImage(this.screenImages[13], screenWidth / 2, 54, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(this.screenImages[13], screenWidth / 2 - (spread + idx), 54, Graphics.RIGHT | Graphics.TOP);
                    g.drawImage(this.screenImages[13], screenWidth / 2 + (spread + idx), 54, Graphics.LEFT | Graphics.TOP);
                }
            }
        } else if (this.animTick < 146) {
            int dx = 0;
            int dy = 0;
            // count rises 0..19 over ticks 106..125, then falls from 20 to 1 over ticks 126..145.
            int count = this.animTick - 106;
            if (this.animTick >= 126) {
                count = 146 - this.animTick;
            }
            // sparkles spread outward in the four diagonal directions
            for (int idx = 0; idx < count; idx++) {
                // idx % 5 picks a diagonal and idx / 5 its distance in 4-pixel steps; when idx % 5
                // is 0 the previous offset is reused, starting from 0, 0. At most 20 sparkles are
                // drawn, so the farthest lie 12 pixels out.
                switch (idx % 5) {
                    case 1:
                        dx = -4 * (idx / 5);
                        dy = -4 * (idx / 5);
                        break;
                    case 2:
                        dx = 4 * (idx / 5);
                        dy = -4 * (idx / 5);
                        break;
                    case 3:
                        dx = 4 * (idx / 5);
                        dy = 4 * (idx / 5);
                        break;
                    case 4:
                        dx = -4 * (idx / 5);
                        dy = 4 * (idx / 5);
                        break;
                    default:
                        break;
                }
                g.drawImage(this.screenImages[15], screenWidth / 2 + dx, 102 + dy, Graphics.HCENTER | Graphics.TOP);
            }
        }
        if (this.animTick >= 180) {
            // While the banner is narrower than the caption, two halves of image 10 move apart 8
            // pixels per tick and the clip widens with them; the clip stays set for the rest of
            // this paint.
            if (this.waitTicks * 16 < this.screenImages[this.menuOrder[this.selectedItem]].getWidth()) {
                g.drawImage(this.screenImages[10], screenWidth / 2 - this.waitTicks * 8 + 16 + offsetX, screenHeight - 44, Graphics.RIGHT | Graphics.VCENTER);
                g.drawRegion(this.screenImages[10], 0, 0, this.screenImages[10].getWidth(), this.screenImages[10].getHeight(), 2,
                        screenWidth / 2 + this.waitTicks * 8 - 16 + offsetX, screenHeight - 44, Graphics.LEFT | Graphics.VCENTER);
                g.setClip(screenWidth / 2 - this.waitTicks * 8 + offsetX, screenHeight - 56, this.waitTicks * 16, 24);
            } else {
                // Fully open: the idle phase is entered here in the draw code, unless a dialog is
                // showing.
                if (this.pendingAction != -1 && this.pendingAction != 4) {
                    this.pendingAction = 1;
                }
                g.drawImage(this.screenImages[10], screenWidth / 2 - this.screenImages[this.menuOrder[this.selectedItem]].getWidth() / 2 + 16 + offsetX, screenHeight - 44, Graphics.RIGHT | Graphics.VCENTER);
                g.drawRegion(this.screenImages[10], 0, 0, this.screenImages[10].getWidth(), this.screenImages[10].getHeight(), 2,
                        screenWidth / 2 + this.screenImages[this.menuOrder[this.selectedItem]].getWidth() / 2 - 16 + offsetX, screenHeight - 44, Graphics.LEFT | Graphics.VCENTER);
            }
            g.drawImage(this.screenImages[this.menuOrder[this.selectedItem]], screenWidth / 2 + offsetX, screenHeight - 44, Graphics.HCENTER | Graphics.VCENTER);
            if (this.pendingAction == 4) {
                this.drawDialog(g, 80, 80, true, 2);
            }
            if (this.pendingAction == -1) {
                this.drawDialog(g, 80, 80, true, 1);
            }
        }
    }

    /**
     * Six items wrap between 0 and 5; items 4 and 5 open a confirm dialog (pendingAction 1 or 2).
     * Confirming 1 goes to the loader, which from screen 5 tears the level down; confirming 2
     * starts exit. Back resumes play like item 0.
     */
    public void updatePauseMenu() {
        if (this.pendingAction != 0) {
            int confirmed = this.pollConfirm();
            if (confirmed == 1) {
                if (this.pendingAction == 1) {
                    // Key masks are cleared before leaving, so nothing held in the menu carries
                    // into the loader.
                    GameScreen.resetKeyState(false);
                    this.setScreen(3);
                } else {
                    if (this.pendingAction != 2) return;
                    this.requestExit();
                }
            } else {
                if (confirmed != 0) return;
                this.pendingAction = 0;
            }
            return;
        }
        if (GameScreen.isKeyJustReleased(4096)) {
            --this.selectedItem;
            if (this.selectedItem >= 0) return;
            this.selectedItem = 5;
            return;
        }
        if (GameScreen.isKeyJustReleased(32768)) {
            ++this.selectedItem;
            if (this.selectedItem <= 5) return;
            this.selectedItem = 0;
            return;
        }
        if (GameScreen.isKeyJustReleased(327712)) {
            switch (this.selectedItem) {
                case 0: {
                    // Resuming clears the finished flag that pauseOrResume set and restarts sound
                    // before re-entering gameplay.
                    this.gameSession.stateMachine.finished = false;
                    SoundManager.restartAll();
                    this.setScreen(4);
                    break;
                }
                case 4: {
                    this.pendingAction = 1;
                    break;
                }
                case 5: {
                    this.pendingAction = 2;
                    break;
                }
                case 3: {
                    this.setScreen(9);
                    break;
                }
                case 2: {
                    this.setScreen(8);
                    break;
                }
                case 1: {
                    this.setScreen(10);
                }
            }
            return;
        }
        if (GameScreen.isKeyJustReleased(131072)) {
            this.gameSession.stateMachine.finished = false;
            SoundManager.restartAll();
            this.setScreen(4);
        }
    }

    /**
     * Rows are 30 pixels apart from y 65; items 0, 2 and 3 use a 35-pixel label cell, the others
     * 67. The dialog type is pendingAction - 1, so 0 or 1.
     */
    public void drawPauseMenu(Graphics g) {
        this.drawBackground(g);
        int idx = 0;
        while (idx < 6) {
            if (idx == 0 || idx == 2 || idx == 3) {
                g.drawRegion(this.fontSheet, 144, idx * 19, 35, 19, 0, screenWidth / 2 - 34, 35 + 30 * idx + 30, 0);
            } else {
                g.drawRegion(this.fontSheet, 144, idx * 19, 67, 19, 0, screenWidth / 2 - 34, 35 + 30 * idx + 30, 0);
            }
            ++idx;
        }
        g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 2, screenWidth / 2 - 60, 35 + this.selectedItem * 30 + 30, Graphics.LEFT | Graphics.TOP);
        if (this.pendingAction != 0) {
            this.drawDialog(g, 80, 80, true, this.pendingAction - 1);
        } else {
            this.drawSoftKey(g, 1);
            this.drawSoftKey(g, 2);
        }
    }

    // 1 when confirm was released, 0 when back was released, otherwise -1
    public int pollConfirm() {
        if (GameScreen.isKeyJustReleased(327712)) {
            return 1;
        }
        if (GameScreen.isKeyJustReleased(131072)) {
            return 0;
        }
        return -1;
    }

    /**
     * Draws a 176-pixel panel of the given height under a 7-pixel top edge at y; both edges come
     * from one 94-pixel strip, mirrored (transform 2) and flipped (1 and 3). type picks the
     * caption: 0 and 1 two-part texts with a mark, -1 one wide text, 2 a text plus overlayImage.
     * The two corner buttons are drawn whenever showButtons is true.
     */
    public void drawDialog(Graphics g, int y, int height, boolean showButtons, int type) {
        g.setColor(0x2E2A3C);
        g.fillRect(screenWidth / 2 - 88, y + 7, 176, height);
        int sideHeight = 0;
        g.drawRegion(this.spriteSheet, 0, 95, 94, 7, 0, screenWidth / 2, y, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 0, 95, 94, 7, 2, screenWidth / 2, y, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 0, 95, 94, 7, 1, screenWidth / 2, y + 7 + height, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 0, 95, 94, 7, 3, screenWidth / 2, y + 7 + height, Graphics.LEFT | Graphics.TOP);
        // Sides are tiled in 44-pixel pieces plus one shorter piece: height 80 gives one full
        // piece and a 36-pixel remainder.
        sideHeight = height / 44 * 44;
        if (sideHeight >= 44) {
            int offset = 0;
            while (offset < sideHeight) {
                g.drawRegion(this.spriteSheet, 0, 0, 6, 44, 0, screenWidth / 2 - 94, y + 7 + offset, 0);
                g.drawRegion(this.spriteSheet, 0, 0, 6, 44, 2, screenWidth / 2 + 94, y + 7 + offset, Graphics.RIGHT | Graphics.TOP);
                offset += 44;
            }
        }
        if (height % 44 != 0) {
            g.drawRegion(this.spriteSheet, 0, 0, 6, height % 44, 0, screenWidth / 2 - 94, y + 7 + sideHeight, 0);
            g.drawRegion(this.spriteSheet, 0, 0, 6, height % 44, 2, screenWidth / 2 + 94, y + 7 + sideHeight, Graphics.RIGHT | Graphics.TOP);
        }
        if (showButtons) {
            if (type == 0) {
                g.drawRegion(this.fontSheet, 59, 38, 35, 19, 0, screenWidth / 2 - 60, y + 12, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(this.fontSheet, 144, 76, 67, 19, 0, screenWidth / 2 - 25, y + 12, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(this.fontSheet, 129, 38, 12, 18, 0, screenWidth / 2 + 42, y + 12, Graphics.LEFT | Graphics.TOP);
            } else if (type == 1) {
                g.drawRegion(this.fontSheet, 59, 38, 35, 19, 0, screenWidth / 2 - 60, y + 12, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(this.fontSheet, 144, 95, 67, 19, 0, screenWidth / 2 - 25, y + 12, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(this.fontSheet, 129, 38, 12, 18, 0, screenWidth / 2 + 42, y + 12, Graphics.LEFT | Graphics.TOP);
            } else if (type == -1) {
                g.drawRegion(this.fontSheet, 59, 38, 82, 19, 0, screenWidth / 2 - 41, y + 12, Graphics.LEFT | Graphics.TOP);
            } else if (type == 2) {
                g.setColor(0xFFFFFF);
                g.drawRegion(this.fontSheet, 59, 38, 35, 19, 0, screenWidth / 2 - 55, y + 12, Graphics.LEFT | Graphics.TOP);
                g.drawRegion(this.fontSheet, 144, 95, 67, 19, 0, screenWidth / 2 - 20, y + 12, Graphics.LEFT | Graphics.TOP);
                // The first type-2 draw only loads the overlay, which then shows from the next
                // paint; a failed load leaves it null and the load is tried again on each paint.
                if (this.overlayImage != null) {
                    g.drawImage(this.overlayImage, screenWidth / 2, y + 12 + 20, Graphics.HCENTER | Graphics.TOP);
                } else {
                    try {
                        this.overlayImage = Image.createImage("/fo1.png");
                    } catch (Exception exception) {
                    }
                }
            }
            g.drawRegion(this.fontSheet, 59, 57, 19, 18, 0, screenWidth / 2 - 83, y + height + 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawRegion(this.fontSheet, 59, 75, 19, 18, 0, screenWidth / 2 + 83, y + height + 2, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Right steps 100, 50, 25, 0 and back to 100; left goes the other way. Confirm applies the
     * level and mutes at 0, only when it changed; confirm and back both return to previousScreen.
     */
    public void updateSoundSetting() {
        if (GameScreen.isKeyJustReleased(16384)) {
            // setScreen(8) sets selectedItem to 0, so the level row is the one edited.
            if (this.selectedItem == 0) {
                if (this.soundLevel == 100) {
                    this.soundLevel = 50;
                } else if (this.soundLevel == 50) {
                    this.soundLevel = 25;
                } else if (this.soundLevel == 25) {
                    this.soundLevel = 0;
                } else {
                    this.soundLevel = 100;
                }
            }
        } else if (GameScreen.isKeyJustReleased(8192)) {
            if (this.selectedItem == 0) {
                if (this.soundLevel == 100) {
                    this.soundLevel = 0;
                } else if (this.soundLevel == 50) {
                    this.soundLevel = 100;
                } else if (this.soundLevel == 25) {
                    this.soundLevel = 50;
                } else {
                    this.soundLevel = 25;
                }
            }
        } else if (GameScreen.isKeyJustReleased(327712)) {
            if (this.soundLevel != this.savedSoundLevel) {
                this.savedSoundLevel = this.soundLevel;
                SoundManager.setVolume(0, 0, this.soundLevel);
                if (this.savedSoundLevel == 0) {
                    SoundManager.setMuted(true, false);
                } else {
                    SoundManager.setMuted(false, false);
                }
            }
            this.setScreen(this.previousScreen);
        } else if (GameScreen.isKeyJustReleased(131072)) {
            this.setScreen(this.previousScreen);
        }
    }

    /**
     * The level icon is column (75 - level) / 25 of a 19-pixel strip starting at x 60, with 100
     * forced to column 0: 50 gives x 79, 25 gives 98, 0 gives 117.
     */
    public void drawSoundSetting(Graphics g) {
        this.drawBackground(g);
        g.drawRegion(this.fontSheet, 144, 38, 34, 19, 0, screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.fontSheet, 104, 0, 35, 19, 0, screenWidth / 2 - 20, 150, Graphics.RIGHT | Graphics.TOP);
        if (this.soundLevel == 100) {
            g.drawRegion(this.fontSheet, 60, 19, 19, 19, 0, screenWidth / 2 + 19, 150, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawRegion(this.fontSheet, 60 + (75 - this.soundLevel) / 25 * 19, 19, 19, 19, 0, screenWidth / 2 + 19, 150, Graphics.LEFT | Graphics.TOP);
        }
        g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 0, screenWidth / 2 - 4, 150, 0);
        g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 2, screenWidth / 2 + 40, 150, 0);
        this.drawSoftKey(g, 1);
        this.drawSoftKey(g, 2);
    }

    /**
     * Builds hero choice: loads its two images and, while signedBytes[25] is below 5, prepares the
     * bubble sprite, frame 0 with no timer when the byte is 0, otherwise frame 2 for 32 ticks. Two
     * sounds start, with processStates run between them.
     */
    public void enterHeroChoice() {
        this.screenImages = new Image[2];
        this.screenImages[0] = GameScene.loadImage("sp0.png");
        this.screenImages[1] = GameScene.loadImage("sp1.png");
        if (this.gameSession.stateMachine.signedBytes[25] < 5) {
            if (this.speechBubble == null) this.speechBubble = new Sprite();
            if (GameScene.sprites[GameScene.sprites.length - 1] == null) {
                GameScene.loadSprite(GameScene.sprites.length - 1);
            }
            this.speechBubble.setMap(GameScene.sprites[GameScene.sprites.length - 1]);
            if (this.gameSession.stateMachine.signedBytes[25] == 0) {
                this.speechBubble.gotoFrame(0, true, false);
                this.waitTicks = 0;
            } else {
                this.speechBubble.gotoFrame(2, true, false);
                this.waitTicks = 32;
            }
            // Camera coordinates are in GameScene's scaled units, hence the shift by zoomShift;
            // centring it lets the sprite be placed in screen pixels.
            this.gameSession.setCamera(screenWidth/2 << GameScene.zoomShift, screenHeight/2 << GameScene.zoomShift);
            this.speechBubble.setPosition(screenWidth / 2 + 44, 126, true);
        } else {
            this.waitTicks = 0;
        }
        SoundManager.playSound((short) 18, (short) 5, (short) -1);
        SoundManager.processStates();
        SoundManager.playSound((short) 19, (short) 4, (short) -1);
    }

    /**
     * While waitTicks runs, input is ignored and the bubble animates. When it reaches 0: byte 25
     * still 0 returns to frame 0; a visible bubble plays frame 3 for 10 more ticks; otherwise byte
     * 25 becomes 5 and jump 1 runs, so the bubble is not set up on later visits. Left selects hero
     * 0; right selects hero 3, or while byte 25 is 0 shows frame 1 for 32 ticks instead.
     */
    public void updateHeroChoice() {
        if (this.waitTicks > 0) {
            --this.waitTicks;
            this.speechBubble.advanceFrame(true);
            if (this.waitTicks == 0) {
                if (this.gameSession.stateMachine.signedBytes[25] == 0) {
                    this.speechBubble.gotoFrame(0, true, false);
                } else if (this.speechBubble.isVisible()) {
                    this.speechBubble.gotoFrame(3, false, false);
                    this.waitTicks = 10;
                } else {
                    this.gameSession.stateMachine.signedBytes[25] = 5;
                    this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                }
            }
            return;
        }
        if (GameScreen.isKeyJustReleased(8192)) {
            this.gameSession.stateMachine.signedBytes[0] = 0;
        } else if (GameScreen.isKeyJustReleased(16384)) {
            if (this.gameSession.stateMachine.signedBytes[25] == 0) {
                this.speechBubble.gotoFrame(1, true, false);
                this.waitTicks = 32;
            } else {
                this.gameSession.stateMachine.signedBytes[0] = 3;
            }
        } else if (GameScreen.isKeyJustReleased(327712)) {
            // Confirm opens the variant reel; back resumes sound and returns to the main menu.
            this.setScreen(7);
        } else if (GameScreen.isKeyJustReleased(131072)) {
            SoundManager.resumeAll();
            this.setScreen(2);
        }
    }

    public void drawHeroChoice(Graphics g) {
        g.drawRegion(this.spriteSheet, 9, 0, 320, 5, 0, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 9, 6, 320, 17, 0, screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 9, 62, 320, 6, 0, screenWidth / 2, 22, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(this.screenImages[0], screenWidth / 2, 42, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(this.screenImages[0], 0, 0, this.screenImages[0].getWidth(), this.screenImages[0].getHeight(), 2, screenWidth / 2, 42, Graphics.RIGHT | Graphics.TOP);
        if (screenWidth > 320) {
            g.drawRegion(this.screenImages[0], 0, 0, this.screenImages[0].getWidth(), this.screenImages[0].getHeight(), 2, screenWidth / 2 + this.screenImages[0].getWidth(), 28, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.screenImages[0], screenWidth / 2 - this.screenImages[0].getWidth(), 28, Graphics.RIGHT | Graphics.TOP);
        }
        g.drawRegion(this.spriteSheet, 303, 69, 26, 22, 0, screenWidth / 2 - 51, 223, 0);
        g.drawRegion(this.spriteSheet, 223, 68, 40, 48, 0, screenWidth / 2 - 44, 102, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 263, 68, 40, 48, 0, screenWidth / 2 + 44, 102, Graphics.HCENTER | Graphics.TOP);
        if (this.gameSession.stateMachine.signedBytes[25] < 5) {
            this.speechBubble.paint(g);
        }
        // frame runs 1..7 over 14 ticks and is folded above 4, giving 1, 2, 3, 4, 3, 2, 1 stacked
        // glow draws. The glow sits at centre - 45 + 30 * signedBytes[0]: -45 for hero 0, +45 for
        // hero 3, matching the portraits at 44 either side.
        int frame = this.animTick % 14 / 2 + 1;
        if (frame > 4) {
            frame = 8 - frame;
        }
        int idx = 0;
        while (idx < frame) {
            // One image is drawn four times around one point, straight, mirrored (2), flipped (1)
            // and turned 180 degrees (3), to form a symmetric shape.
            g.drawRegion(this.screenImages[1], 0, 0, this.screenImages[1].getWidth(), this.screenImages[1].getHeight(), 0, screenWidth / 2 - 45 + this.gameSession.stateMachine.signedBytes[0] * 30, 126, Graphics.RIGHT | Graphics.BOTTOM);
            g.drawRegion(this.screenImages[1], 0, 0, this.screenImages[1].getWidth(), this.screenImages[1].getHeight(), 2, screenWidth / 2 - 45 + this.gameSession.stateMachine.signedBytes[0] * 30, 126, Graphics.LEFT | Graphics.BOTTOM);
            g.drawRegion(this.screenImages[1], 0, 0, this.screenImages[1].getWidth(), this.screenImages[1].getHeight(), 1, screenWidth / 2 - 45 + this.gameSession.stateMachine.signedBytes[0] * 30, 126, Graphics.RIGHT | Graphics.TOP);
            g.drawRegion(this.screenImages[1], 0, 0, this.screenImages[1].getWidth(), this.screenImages[1].getHeight(), 3, screenWidth / 2 - 45 + this.gameSession.stateMachine.signedBytes[0] * 30, 126, Graphics.LEFT | Graphics.TOP);
            ++idx;
        }
        g.drawRegion(this.fontSheet, 0, 0, 66, 19, 0, screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
        if (this.gameSession.stateMachine.signedBytes[0] == 0) {
            g.drawRegion(this.fontSheet, 35, 166, 25, 14, 0, screenWidth / 2, 195, Graphics.HCENTER | Graphics.TOP);
        } else {
            g.drawRegion(this.fontSheet, 61, 166, 46, 14, 0, screenWidth / 2, 195, Graphics.HCENTER | Graphics.TOP);
        }
        this.drawSoftKey(g, 1);
        this.drawSoftKey(g, 2);
    }

    /**
     * Left and right start a slide when there is more than one variant: pendingAction is the speed
     * (46 or -46) and selectedItem the offset. Each tick the speed drops by 9 and is added, so the
     * offset runs 46, 83, 111, 130, 140, 141. Confirm starts the level load, back returns to hero
     * choice.
     */
    public void updateSlotReel() {
        if (this.pendingAction > 0) {
            this.pendingAction -= 9;
            this.selectedItem += this.pendingAction;
            // The slide ends only once the offset exceeds image 2's width, then
            // CharacterSelect.state moves one variant; the largest positive offset reached is 141,
            // after which the speed turns negative and the other branch takes over.
            if (this.selectedItem > this.screenImages[2].getWidth()) {
                this.selectedItem = 0;
                this.pendingAction = 0;
                // Adding count - 1 and taking the remainder steps back with wrap: state 0 of 4
                // variants becomes 3.
                CharacterSelect.state += this.gameSession.stateMachine.signedBytes[26] - 1;
                CharacterSelect.state %= this.gameSession.stateMachine.signedBytes[26];
            }
        } else if (this.pendingAction < 0) {
            this.pendingAction += 9;
            this.selectedItem += this.pendingAction;
            if (-this.selectedItem > this.screenImages[2].getWidth()) {
                this.selectedItem = 0;
                this.pendingAction = 0;
                CharacterSelect.state++;
                CharacterSelect.state%=this.gameSession.stateMachine.signedBytes[26];
            }
        } else if (GameScreen.isKeyJustReleased(8192)) {
            if (this.gameSession.stateMachine.signedBytes[26] > 1) {
                this.pendingAction = 46;
                this.selectedItem = 46;
            }
        } else if (GameScreen.isKeyJustReleased(16384)) {
            if (this.gameSession.stateMachine.signedBytes[26] > 1) {
                this.pendingAction = -46;
                this.selectedItem = -46;
            }
        } else if (GameScreen.isKeyJustReleased(327712)) {
            SoundManager.resumeAll();
            this.setScreen(3);
        } else if (GameScreen.isKeyJustReleased(131072)) {
            this.setScreen(6);
        }
    }

    /**
     * The current variant is drawn in a clip window one image-2 wide at y 89, shifted by the slide
     * offset; during a slide the neighbour coming in is drawn one width away on the matching side.
     */
    public void drawSlotReel(Graphics g) {
        g.setClip(screenWidth / 2 - this.screenImages[2].getWidth() / 2, 89, this.screenImages[2].getWidth(), this.screenImages[2].getHeight());
        g.drawImage(this.screenImages[2 + CharacterSelect.state], screenWidth / 2 + this.selectedItem, 89, Graphics.HCENTER | Graphics.TOP);
        if (this.pendingAction > 0) {
            g.drawImage(this.screenImages[2 + (CharacterSelect.state + (this.gameSession.stateMachine.signedBytes[26] - 1)) % this.gameSession.stateMachine.signedBytes[26]], screenWidth / 2 + this.selectedItem - this.screenImages[2].getWidth(), 89, Graphics.HCENTER | Graphics.TOP);
        }
        if (this.pendingAction < 0) {
            g.drawImage(this.screenImages[2 + (CharacterSelect.state + 1) % this.gameSession.stateMachine.signedBytes[26]], screenWidth / 2 + this.selectedItem + this.screenImages[2].getWidth(), 89, Graphics.HCENTER | Graphics.TOP);
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // idx starts at -(animTick % height), so 32-pixel strips of image 1 scroll through the
        // window; their transform cycles 0..3 with the tick.
        int idx = -this.animTick % this.screenImages[2].getHeight();
        while (idx < this.screenImages[2].getHeight()) {
            g.drawRegion(this.screenImages[1], 0, 0, this.screenImages[1].getWidth(), 32, Math.abs(this.animTick % 4), screenWidth / 2, 89 + idx, Graphics.HCENTER | Graphics.TOP);
            idx += 32;
        }
        g.drawRegion(this.screenImages[1], 0, 32, this.screenImages[1].getWidth(), 5, 0, screenWidth / 2, 89 + this.animTick % this.screenImages[2].getHeight(), Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.screenImages[1], 0, 32, this.screenImages[1].getWidth(), 3, 0, screenWidth / 2, 89 + this.animTick % (this.screenImages[2].getHeight() / 3) * 3, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(this.screenImages[0], screenWidth / 2, 28, Graphics.LEFT | Graphics.TOP);
        g.drawRegion(this.screenImages[0], 0, 0, this.screenImages[0].getWidth(), this.screenImages[0].getHeight(), 2, screenWidth / 2, 28, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 9, 0, 320, 5, 0, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 9, 6, 320, 17, 0, screenWidth / 2, 5, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 9, 62, 320, 6, 0, screenWidth / 2, 22, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.fontSheet, 67, 0, 36, 19, 0, screenWidth / 2, 4, Graphics.HCENTER | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 159, 81, 63, 35, 0, screenWidth / 2, screenHeight - 36 - 50, 0);
        g.drawRegion(this.spriteSheet, 159, 81, 63, 35, 2, screenWidth / 2, screenHeight - 36 - 50, Graphics.RIGHT | Graphics.TOP);
        g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 0, screenWidth / 2 - 86, screenHeight - 28 - 50, 0);
        g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 2, screenWidth / 2 + 86, screenHeight - 28 - 50, Graphics.RIGHT | Graphics.TOP);
        // The variant name shows only when no slide is running.
        if (this.pendingAction == 0) {
            g.drawRegion(this.fontSheet, 0, 19 + CharacterSelect.state * 17, 60, 17, 0, screenWidth / 2, screenHeight - 27 - 50, Graphics.HCENTER | Graphics.TOP);
        }
        this.drawSoftKey(g, 1);
        this.drawSoftKey(g, 2);
    }

    /**
     * Sets up a shop page: mode 0 is the main list of 7 rows, modes 1 and 2 the sub pages of 9.
     * Row texts go into MapData layers from 2 and the detail panel into layer 11; the sub pages
     * share line entries 33..35, whose third value is changed per mode before the rows are built.
     */
    public void enterShopPage(int mode, int index, int itemIndex) {
        this.mode = mode;
        this.scrollOffset = index;
        this.cursor = itemIndex;
        this.dialogState = 0;
        if (this.mode == 0) {
            this.itemCount = 7;
            MapData.refreshLayer(2, 20, 0, 0, false);
            MapData.refreshLayer(3, 21, 0, 0, false);
            MapData.refreshLayer(4, 22, 0, 0, false);
            MapData.refreshLayer(5, 23, 0, 0, false);
            MapData.refreshLayer(6, 24, 114, 0, false);
            MapData.refreshLayer(7, 25, 90, 0, false);
            if (this.gameSession.stateMachine.signedBytes[25] == 0) {
                MapData.buildLine(39, 112, 1, new short[]{-32761, 2, 1, 3}, 0, 4);
                MapData.refreshLayer(8, 112, 34, 18, false);
            } else {
                MapData.refreshLayer(8, 26, 114, 0, false);
            }
            // Rows 1..3 show the entry for their current level: 3 + signedBytes[22], 6 + [23], 9 +
            // [24], the same cursor * 3 + level rule updatePurchase uses after a purchase.
            MapData.buildLine(3 + this.gameSession.stateMachine.signedBytes[22], 113, 2, null, 0, 0);
            MapData.buildLine(6 + this.gameSession.stateMachine.signedBytes[23], 114, 2, null, 0, 0);
            MapData.buildLine(9 + this.gameSession.stateMachine.signedBytes[24], 115, 2, null, 0, 0);
        } else {
            // Mode 2 changes this line's third value from 4 to 3, together with the shared
            // entries.
            short[] line = new short[]{-32762, 1, 4};
            if (this.mode == 1) {
                MapData.lineData[33][2] = 6;
                MapData.lineData[34][2] = 4;
                MapData.lineData[35][2] = 4;
            } else {
                MapData.lineData[33][2] = 5;
                MapData.lineData[34][2] = 3;
                MapData.lineData[35][2] = 3;
                line[2] = 3;
            }
            MapData.buildLine(1 + this.mode, 112, 2, null, 0, 0);
            this.itemCount = 9;
            MapData.refreshLayer(2, 33, 0, 0, false);
            int idx = 0;
            while (idx < 4) {
                MapData.buildLine(13 + idx, 116, 1, line, 0, 3);
                MapData.refreshLayer(3 + idx * 2, 34, 74, 0, false);
                MapData.refreshLayer(4 + idx * 2, 35, 74, 0, false);
                ++idx;
            }
            MapData.refreshLayer(11, 36, 223, 48, false);
        }
    }

    /**
     * Asks the engine to start purchase 0; when that returns false, gameplay resumes directly with
     * signedBytes[45] set to 1, which makes the HUD show its count instead of the placeholder
     * mark.
     */
    public void requestActivation() {
        if (!this.engine.startPurchase(0)) {
            this.gameSession.stateMachine.finished = false;
            SoundManager.restartAll();
            this.gameSession.stateMachine.signedBytes[45] = 1;
            this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
        }
    }

    /**
     * Starts engine purchase 1 and closes any dialog; the shop calls it when the balance is short
     * and for row 0 of the main page.
     */
    public void cancelPurchase() {
        this.engine.startPurchase(1);
        this.dialogState = 0;
    }

    /**
     * With a dialog open only confirm and back are read; otherwise keys move the cursor, adjust a
     * sub-page level, buy, or leave. The balance is stateMachine.intValues[3]; every buy path
     * compares it with the cost and either opens dialog 1 or calls cancelPurchase.
     */
    public void updatePurchase() {
        int cursorBefore;
        if (this.dialogState != 0) {
            int response = this.pollConfirm();
            if (response == 1) {
                // Dialog 2 credits 5000 on confirm; dialog 1 completes the purchase under the
                // cursor.
                if (this.dialogState == 2) {
                    this.gameSession.stateMachine.intValues[3] += 5000;
                } else if (this.mode == 0) {
                    // Main page: row k raises signedBytes[21 + k] and costs costTable[k - 1] *
                    // 100, so row 1 raises byte 22 for 1500 and row 4 raises byte 25 for 5000.
                    int idx = 22 + this.cursor - 1;
                    this.gameSession.stateMachine.signedBytes[idx]++;
                    this.gameSession.stateMachine.intValues[3] -= this.costTable[this.cursor - 1] * 100;
                    if (this.cursor == 4) {
                        MapData.refreshLayer(8, 26, 114, 0, false);
                        MapData.refreshLayer(11, 27 + this.cursor - 1, 223, 48, true);
                    } else {
                        // Rows 1..3 show their next level entry, cursor * 3 + new level, and apply
                        // the effect through applyCheat with the row number.
                        MapData.buildLine(this.cursor * 3 + this.gameSession.stateMachine.signedBytes[22 + this.cursor - 1], 113 + this.cursor - 1, 2, null, 0, 0);
                        MapData.refreshLayer(11, 27 + this.cursor - 1, 223, 48, true);
                        this.applyCheat(this.cursor);
                    }
                } else {
                    // Sub page: the owned level is byte 27 + cursor + (mode - 1) * 9 (27..35 for
                    // mode 1, 36..44 for mode 2), the active level byte 55 + (mode - 1) * 8 +
                    // cursor. For rows 1..8 a purchase also sets the active level to the new owned
                    // level.
                    this.gameSession.stateMachine.signedBytes[27 + this.cursor + (this.mode - 1) * 9]++;
                    this.gameSession.stateMachine.intValues[3] -= this.costTable[4 + this.cursor] * 100;
                    if (this.cursor != 0) {
                        this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.cursor] = this.gameSession.stateMachine.signedBytes[27 + this.cursor + (this.mode - 1) * 9];
                        MapData.refreshLayer(11, 37 + (this.cursor - 1) % 2, 223, 48, true);
                        this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 3 + this.mode, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                    }
                    this.applyCheat(-this.cursor);
                }
                this.dialogState = 0;
                // Jump 1 runs after every confirmed purchase or credit.
                this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
            } else if (response == 0) {
                this.dialogState = 0;
            }
        } else {
            cursorBefore = this.cursor;
            // Five rows are visible. Moving up scrolls while the cursor is below itemCount - 3,
            // moving down once it passes row 2, with the offset kept within 0..itemCount - 5; with
            // 7 rows that is 0..2.
            if (GameScreen.isKeyJustReleased(4096)) {
                if (this.cursor > 0) {
                    --this.cursor;
                    if (this.cursor < this.itemCount - 3) {
                        --this.scrollOffset;
                        if (this.scrollOffset < 0) {
                            this.scrollOffset = 0;
                        }
                    }
                }
            } else if (GameScreen.isKeyJustReleased(32768)) {
                if (this.cursor < this.itemCount - 1) {
                    ++this.cursor;
                    if (this.cursor > 2) {
                        ++this.scrollOffset;
                        if (this.scrollOffset > this.itemCount - 5) {
                            this.scrollOffset = this.itemCount - 5;
                        }
                    }
                }
            } else if (GameScreen.isKeyJustReleased(16384)) {
                // Right raises the active level up to the owned level; at the owned level and
                // below level 3 it offers the next level for purchase. Left lowers the active
                // level, never below 1.
                if (this.mode > 0 && this.cursor > 0) {
                    if (this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.cursor] < this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.cursor]) {
                        this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.cursor]++;
                        this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 3 + this.mode, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                        this.applyCheat(-this.cursor);
                    } else if (this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.cursor] < 3) {
                        if (this.gameSession.stateMachine.intValues[3] < this.costTable[4 + this.cursor] * 100) {
                            this.cancelPurchase();
                        } else {
                            this.dialogState = 1;
                        }
                    }
                }
            } else if (GameScreen.isKeyJustReleased(8192)) {
                if (this.mode > 0 && this.cursor > 0) {
                    if (this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.cursor] > 1) {
                        this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.cursor]--;
                        this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 3 + this.mode, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                        this.applyCheat(-this.cursor);
                    }
                }
            } else if (GameScreen.isKeyJustReleased(327712)) {
                if (this.mode == 0) {
                    // Row 5 opens sub page 1; row 6 opens sub page 2 only once signedBytes[25] is
                    // nonzero.
                    if (this.cursor == 5) {
                        this.enterShopPage(1, 0, 0);
                    } else if (this.cursor == 6 && this.gameSession.stateMachine.signedBytes[25] != 0) {
                        this.enterShopPage(2, 0, 0);
                    } else if (this.cursor == 0) {
                        this.cancelPurchase();
                    } else if (this.cursor < 4 && this.gameSession.stateMachine.signedBytes[22 + this.cursor - 1] < 3 || this.cursor == 4 && this.gameSession.stateMachine.signedBytes[25] == 0) {
                        if (this.gameSession.stateMachine.intValues[3] < this.costTable[this.cursor - 1] * 100) {
                            this.cancelPurchase();
                        } else {
                            this.dialogState = 1;
                        }
                    }
                } else if (this.cursor == 0) {
                    if (this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9] == 0) {
                        if (this.gameSession.stateMachine.intValues[3] < this.costTable[4] * 100) {
                            this.cancelPurchase();
                        } else {
                            this.dialogState = 1;
                        }
                    }
                } else if (this.gameSession.stateMachine.signedBytes[27 + this.cursor + (this.mode - 1) * 9] < 3) {
                    if (this.gameSession.stateMachine.intValues[3] < this.costTable[4 + this.cursor] * 100) {
                        this.cancelPurchase();
                    } else {
                        this.dialogState = 1;
                    }
                }
            } else if (GameScreen.isKeyJustReleased(131072)) {
                // Back from the main page returns to the pause menu or result screen that opened
                // the shop, otherwise resumes gameplay; back from a sub page returns to the main
                // page with the cursor on row 5 or 6 and offset 2.
                if (this.mode == 0) {
                    if (this.previousScreen == 5) {
                        this.setScreen(5);
                    } else if (this.previousScreen == 11) {
                        this.setScreen(11);
                    } else {
                        this.gameSession.stateMachine.finished = false;
                        SoundManager.restartAll();
                        this.setScreen(4);
                    }
                } else {
                    this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                    this.enterShopPage(0, 2, this.mode + 4);
                }
            }
            // The detail panel is rebuilt only when the cursor moved.
            if (this.cursor != cursorBefore) {
                this.refreshPurchaseCursor();
            }
        }
    }

    public void refreshPurchaseCursor() {
        if (this.mode == 0) {
            if (this.cursor != 0) {
                if (this.cursor == 6 && this.gameSession.stateMachine.signedBytes[25] == 0) {
                    MapData.refreshLayer(11, 39, 34, 0, false);
                } else {
                    MapData.refreshLayer(11, 27 + this.cursor - 1, 223, 48, false);
                }
            }
        } else if (this.cursor == 0) {
            MapData.refreshLayer(11, 36, 223, 48, false);
        } else {
            MapData.buildLine(12 + (this.cursor + 1) / 2, 116, 2, null, 0, 0);
            MapData.refreshLayer(11, 37 + (this.cursor - 1) % 2, 223, 48, false);
        }
    }

    /**
     * Dialog 1 shows the price of the cursor row with the same costTable index rule as
     * updatePurchase; dialog 2 paints layer 12 over a fixed 432 by 240 black area.
     */
    public void drawPurchase(Graphics g) {
        this.drawBackground(g);
        g.drawRegion(this.fontSheet, 1, 138, 34, 19, 0, screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
        this.drawItemList(g);
        this.drawCoinPanel(g);
        this.drawSoftKey(g, 1);
        this.drawSoftKey(g, 2);
        if (this.dialogState == 1) {
            this.drawDialog(g, 80, 80, true, -1);
            if (this.mode == 0) {
                this.drawNumber(g, screenWidth / 2 + 50, 124, this.costTable[this.cursor - 1] * 100);
            } else {
                this.drawNumber(g, screenWidth / 2 + 50, 124, this.costTable[this.cursor + 4] * 100);
            }
            g.drawRegion(this.fontSheet, 191, 160, 19, 19, 0, screenWidth / 2 - 50, 118, 0);
            g.drawRegion(this.spriteSheet, 95, 94, 22, 22, 0, screenWidth / 2 - 30, 118, 0);
            g.drawRegion(this.fontSheet, 102, 149, 7, 7, 0, screenWidth / 2 - 4, 128, 0);
        } else if (this.dialogState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, 432, 240);
            MapData.paintLayer(g, 12, 103, 79, 0);
        }
    }

    /**
     * Draws five rows 40 pixels apart from y 36, the cursor row with the highlighted frame. On the
     * main page rows 0, 5 and 6 show no price, and rows at level 3, or row 4 once byte 25 is set,
     * show a finished mark. On sub pages even rows show three level badges and odd rows three coin
     * badges.
     */
    public void drawItemList(Graphics g) {
        int itemIdx = 0;
        while (itemIdx < 5) {
            if (this.scrollOffset + itemIdx == this.cursor) {
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 2, 7, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 0, 206, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 3, 7, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 1, 206, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 7, 68, 192, 6, 0, 14, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 7, 68, 192, 6, 1, 14, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 0, 69, 7, 25, 0, 7, 36 + itemIdx * 40 + 6, 0);
                g.drawRegion(this.spriteSheet, 0, 69, 7, 25, 0, 206, 36 + itemIdx * 40 + 6, 0);
                g.setColor(0x4C4C4C);
                g.fillRect(14, 42 + itemIdx * 40, 192, 25);
            } else {
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 2, 7, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 0, 206, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 3, 7, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 1, 206, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 7, 74, 192, 6, 0, 14, 36 + itemIdx * 40, 0);
                g.drawRegion(this.spriteSheet, 7, 74, 192, 6, 1, 14, 36 + itemIdx * 40 + 31, 0);
                g.drawRegion(this.spriteSheet, 0, 44, 7, 25, 0, 7, 36 + itemIdx * 40 + 6, 0);
                g.drawRegion(this.spriteSheet, 0, 44, 7, 25, 0, 206, 36 + itemIdx * 40 + 6, 0);
            }
            MapData.paintLayer(g, this.scrollOffset + itemIdx + 2, 24, 40 + itemIdx * 40 + 6, 0);
            if (this.mode == 0 && (this.scrollOffset + itemIdx <= 0 || this.scrollOffset + itemIdx >= 5)) {
                ++itemIdx;
                continue;
            }
            int cost = 0;
            if (this.mode == 0) {
                switch (this.scrollOffset + itemIdx) {
                    case 1: {
                        if (this.gameSession.stateMachine.signedBytes[22] == 3) {
                            g.drawRegion(this.fontSheet, 151, 136, 50, 18, 0, 140, 40 + itemIdx * 40 + 6, 0);
                            ++itemIdx;
                            continue;
                        }
                        cost = this.costTable[0] * 100;
                        break;
                    }
                    case 2: {
                        if (this.gameSession.stateMachine.signedBytes[23] == 3) {
                            g.drawRegion(this.fontSheet, 151, 136, 50, 18, 0, 140, 40 + itemIdx * 40 + 6, 0);
                            ++itemIdx;
                            continue;
                        }
                        cost = this.costTable[1] * 100;
                        break;
                    }
                    case 3: {
                        if (this.gameSession.stateMachine.signedBytes[24] == 3) {
                            g.drawRegion(this.fontSheet, 151, 136, 50, 18, 0, 140, 40 + itemIdx * 40 + 6, 0);
                            ++itemIdx;
                            continue;
                        }
                        cost = this.costTable[2] * 100;
                        break;
                    }
                    case 4: {
                        if (this.gameSession.stateMachine.signedBytes[25] != 0) {
                            g.drawRegion(this.fontSheet, 1, 158, 34, 19, 0, 157, 40 + itemIdx * 40 + 6, 0);
                            g.drawRegion(this.fontSheet, 151, 136, 17, 18, 0, 140, 40 + itemIdx * 40 + 6, 0);
                            ++itemIdx;
                            continue;
                        }
                        cost = this.costTable[3] * 100;
                    }
                }
            } else if (this.scrollOffset + itemIdx == 0) {
                if (this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9] == 1) {
                    g.drawRegion(this.fontSheet, 1, 158, 34, 19, 0, 157, 40 + itemIdx * 40 + 6, 0);
                    g.drawRegion(this.fontSheet, 151, 136, 17, 18, 0, 140, 40 + itemIdx * 40 + 6, 0);
                    ++itemIdx;
                    continue;
                }
                cost = this.costTable[4] * 100;
            } else {
                if ((this.scrollOffset + itemIdx) % 2 == 0) {
                    int idx = 0;
                    while (idx < 3) {
                        // Badge idx is filled when idx is below the active level, outlined when
                        // below the owned level, blinks on the cursor row for the next buyable
                        // level (animTick % 8 < 4), and is empty otherwise. Example: active 1,
                        // owned 2 gives filled, outlined, empty.
                        if (idx <= this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.scrollOffset + itemIdx] - 1) {
                            this.drawLevelBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 1);
                        } else if (idx <= this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.scrollOffset + itemIdx] - 1) {
                            this.drawLevelBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 0);
                        } else if (this.scrollOffset + itemIdx == this.cursor && idx == this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.scrollOffset + itemIdx] && this.animTick % 8 < 4) {
                            this.drawLevelBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 0);
                        } else {
                            this.drawSmallIcon(g, 120 + idx * 34, 38 + itemIdx * 40 + 10);
                        }
                        ++idx;
                    }
                    ++itemIdx;
                    continue;
                }
                int idx = 0;
                while (idx < 3) {
                    if (idx <= this.gameSession.stateMachine.signedBytes[55 + (this.mode - 1) * 8 + this.scrollOffset + itemIdx] - 1) {
                        this.drawCoinBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 1);
                    } else if (idx <= this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.scrollOffset + itemIdx] - 1) {
                        this.drawCoinBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 0);
                    } else if (this.scrollOffset + itemIdx == this.cursor && idx == this.gameSession.stateMachine.signedBytes[27 + (this.mode - 1) * 9 + this.scrollOffset + itemIdx] && this.animTick % 8 < 4) {
                        this.drawCoinBadge(g, 120 + idx * 34, 38 + itemIdx * 40 + 10, 0);
                    } else {
                        this.drawSmallIcon(g, 120 + idx * 34, 38 + itemIdx * 40 + 10);
                    }
                    ++idx;
                }
                ++itemIdx;
                continue;
            }
            g.drawRegion(this.spriteSheet, 95, 94, 22, 22, 0, 130, 38 + itemIdx * 40 + 6, 0);
            g.drawRegion(this.fontSheet, 102, 149, 7, 7, 0, 156, 38 + itemIdx * 40 + 16, 0);
            this.drawNumber(g, 196, 38 + itemIdx * 40 + 12, cost);
            ++itemIdx;
        }
        g.drawRegion(this.spriteSheet, 7, 80, 94, 13, 5, 220, 36, 0);
        g.drawRegion(this.spriteSheet, 7, 80, 94, 13, 6, 220, 130, 0);
        // The thumb steps 168 / (itemCount - 1) pixels per row: 28 with 7 rows, 21 with 9.
        g.drawRegion(this.spriteSheet, 117, 94, 15, 20, 0, 219, 36 + 168 / (this.itemCount - 1) * this.cursor, 0);
    }

    /**
     * Each badge is one 17 by 14 cell drawn mirrored to the left of x and straight to the right, a
     * 34-pixel symmetric icon; type picks the cell 14 pixels lower.
     */
    public void drawCoinBadge(Graphics g, int x, int y, int type) {
        g.drawRegion(this.fontSheet, 194, 38 + type * 14, 17, 14, 2, x - 17, y, 0);
        g.drawRegion(this.fontSheet, 194, 38 + type * 14, 17, 14, 0, x, y, 0);
    }

    /**
     * level picks cells 17 pixels apart in the same row of the font sheet.
     */
    public void drawLevelBadge(Graphics g, int x, int y, int level) {
        g.drawRegion(this.fontSheet, 116 + level * 17, 137, 17, 14, 2, x - 17, y, 0);
        g.drawRegion(this.fontSheet, 116 + level * 17, 137, 17, 14, 0, x, y, 0);
    }

    public void drawSmallIcon(Graphics g, int x, int y) {
        g.drawRegion(this.fontSheet, 194, 0, 17, 14, 2, x - 17, y, 0);
        g.drawRegion(this.fontSheet, 194, 0, 17, 14, 0, x, y, 0);
    }

    /**
     * Frames the bottom panel and draws the balance; detail layer 11 shows on sub pages and on the
     * main page except for row 0.
     */
    public void drawCoinPanel(Graphics g) {
        g.setColor(0x2E2E2E);
        g.fillRect(8, 237, 223, 48);
        g.setColor(0);
        g.fillRect(10, 239, 219, 44);
        g.drawRegion(this.spriteSheet, 95, 94, 22, 22, 0, 78, 292, 0);
        this.drawNumber(g, 170, 300, this.gameSession.stateMachine.intValues[3]);
        if (this.mode == 0 && this.cursor != 0 || this.mode != 0) {
            MapData.paintLayer(g, 11, 12, 242, 0);
        }
    }

    // draws the digits right to left, ending at x
    public void drawNumber(Graphics g, int x, int y, int value) {
        // A do-while, so 0 still draws one digit; 1500 draws 0, 0, 5, 1 ending at x - 8, x - 16, x
        // - 24, x - 32, from 8-pixel cells starting at x 35.
        do {
            g.drawRegion(this.fontSheet, 35 + value % 10 * 8, 137, 8, 12, 0, x - 8, y, 0);
            value/=10;
            x-=8;
        } while (value != 0);
    }

    /**
     * Applies a bought upgrade to live state. Sub-page rows arrive negated: rows 2, 4, 6 and 8
     * rerun player jump k when the current weapon (player byte 3) is k / 2, and row 5 reruns state
     * jump 9 for hero 3 on weapon 3. Sub-page row 0 arrives as 0 and main rows 1..3 as themselves;
     * they write the player's bytes when it exists, else the tail of stateMachine.signedBytes,
     * which drawHeroPanel reads in the same cases.
     */
    public void applyCheat(int cheat) {
        switch (cheat) {
            case -8: {
                if (this.gameSession.player.signedBytes != null && this.gameSession.player.signedBytes[3] == 4) {
                    this.gameSession.player.followJump(GameScene.extraData, this.gameSession.player.ids, 8, this.gameSession.player.delays, this.gameSession.player.counters, this.gameSession.player.slots);
                }
                break;
            }
            case -6: {
                if (this.gameSession.player.signedBytes != null && this.gameSession.player.signedBytes[3] == 3) {
                    this.gameSession.player.followJump(GameScene.extraData, this.gameSession.player.ids, 6, this.gameSession.player.delays, this.gameSession.player.counters, this.gameSession.player.slots);
                }
                break;
            }
            case -5: {
                if (this.gameSession.stateMachine.signedBytes[0] == 3) {
                    if (this.gameSession.player.signedBytes != null && this.gameSession.player.signedBytes[3] == 3) {
                        this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 9, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                    }
                }
                break;
            }
            case -4: {
                if (this.gameSession.player.signedBytes != null && this.gameSession.player.signedBytes[3] == 2) {
                    this.gameSession.player.followJump(GameScene.extraData, this.gameSession.player.ids, 4, this.gameSession.player.delays, this.gameSession.player.counters, this.gameSession.player.slots);
                }
                break;
            }
            case -2: {
                if (this.gameSession.player.signedBytes != null && this.gameSession.player.signedBytes[3] == 1) {
                    this.gameSession.player.followJump(GameScene.extraData, this.gameSession.player.ids, 2, this.gameSession.player.delays, this.gameSession.player.counters, this.gameSession.player.slots);
                }
                break;
            }
            case 0: {
                if (this.gameSession.player.signedBytes != null) {
                    // 15 sets all four bits of the owned mask that drawHeroPanel tests; a current
                    // weapon of 0 becomes 1, with its value copied from byte 6 for hero 0 or byte
                    // 14 otherwise.
                    this.gameSession.player.signedBytes[4] = 15;
                    if (this.gameSession.player.signedBytes[3] == 0) {
                        this.gameSession.player.signedBytes[3] = 1;
                        if (this.gameSession.stateMachine.signedBytes[0] == 0) {
                            this.gameSession.player.signedBytes[5] = this.gameSession.stateMachine.signedBytes[6];
                        } else {
                            this.gameSession.player.signedBytes[5] = this.gameSession.stateMachine.signedBytes[14];
                        }
                    }
                    break;
                }
                // Without a live player the same values go into the last bytes: length - 3 owned
                // mask, length - 4 current weapon, length - 2 its value.
                this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 3] = 15;
                if (this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 4] == 0) {
                    this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 4] = 1;
                    if (this.gameSession.stateMachine.signedBytes[0] == 0) {
                        this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 2] = this.gameSession.stateMachine.signedBytes[6];
                    } else {
                        this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 2] = this.gameSession.stateMachine.signedBytes[14];
                    }
                }
                break;
            }
            case 1: {
                // Adds 10 to the count shown beside the lamp: length - 5 in the state, byte 0 in
                // the player.
                this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 5] += 10;
                if (this.gameSession.player.signedBytes != null) {
                    this.gameSession.player.signedBytes[0] += 10;
                }
                break;
            }
            case 2: {
                // Adds 3 to the count at the right of the HUD; the player copy is then set from
                // the state value.
                this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 1] += 3;
                if (this.gameSession.player.signedBytes != null) {
                    this.gameSession.player.signedBytes[7] = this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 1];
                }
                break;
            }
            case 3: {
                if (this.gameSession.player.variables != null) {
                    // Only a positive variables[7] is raised, by 100.
                    if (this.gameSession.player.variables[7] > 0) {
                        this.gameSession.player.variables[7] += 100;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * From gameplay, sound 17 plays once: channel 0's loop flag is cleared for the loadAndPlay
     * call and then restored.
     */
    public void enterResultScreen() {
        this.selectedItem = 0;
        this.pendingAction = 0;
        MapData.refreshLayer(13, 79, 0, 0, false);
        if (this.previousScreen == 4) {
            this.waitTicks = 0;
            boolean looping = SoundManager.channelLoops[0];
            SoundManager.channelLoops[0] = false;
            SoundManager.loadAndPlay(0, (short) 17);
            SoundManager.channelLoops[0] = looping;
        }
    }

    /**
     * Three items wrap 0..2. Item 0 offers to continue for 1500 (pendingAction 1), item 1 opens
     * the shop, and item 2 moves the score into the balance over several ticks and then returns
     * through the loader.
     */
    public void updateResultScreen() {
        if (this.pendingAction == 0) {
            if (this.waitTicks > 0) {
                --this.waitTicks;
                if (this.selectedItem == 2) {
                    // Adds scrollStep per tick but stops at the target in intValues[1], so the
                    // last step may be smaller.
                    if (this.gameSession.stateMachine.intValues[3] + this.scrollStep > this.gameSession.stateMachine.intValues[1]) {
                        this.gameSession.stateMachine.intValues[3] = this.gameSession.stateMachine.intValues[1];
                    } else {
                        this.gameSession.stateMachine.intValues[3] += this.scrollStep;
                    }
                    // When the ticks run out the loader opens with previousScreen 11, tears the
                    // level down and goes on to the score board.
                    if (this.waitTicks == 0) {
                        GameScreen.resetKeyState(false);
                        this.setScreen(3);
                    }
                }
            } else if (GameScreen.isKeyJustReleased(4096)) {
                --this.selectedItem;
                if (this.selectedItem < 0) {
                    this.selectedItem = 2;
                }
            } else if (GameScreen.isKeyJustReleased(32768)) {
                ++this.selectedItem;
                if (this.selectedItem > 2) {
                    this.selectedItem = 0;
                }
            } else if (GameScreen.isKeyJustReleased(327712)) {
                if (this.selectedItem == 0) {
                    MapData.refreshLayer(12, 78, 210, 0, false);
                    this.pendingAction = 1;
                } else if (this.selectedItem == 1) {
                    this.setScreen(10);
                } else {
                    // The amount moved is score / 100. Below 32 it moves 1 per tick; otherwise it
                    // spreads over 32 ticks with the step rounded up; 18 idle ticks follow.
                    // Example score 5000: 50 to move, step 2, 50 ticks in all, the balance
                    // reaching +50 after 25.
                    this.waitTicks = this.gameSession.stateMachine.intValues[0] / 100;
                    this.gameSession.stateMachine.intValues[1] = this.waitTicks + this.gameSession.stateMachine.intValues[3];
                    if (this.waitTicks < 32) {
                        this.scrollStep = 1;
                    } else {
                        this.scrollStep = this.waitTicks / 32;
                        if (this.waitTicks % 32 != 0) {
                            ++this.scrollStep;
                        }
                        this.waitTicks = 32;
                    }
                    this.waitTicks += 18;
                }
            }
        } else if (this.pendingAction == 1) {
            if (GameScreen.isKeyJustReleased(327712)) {
                // Continuing costs 1500; the player's values are reset from stateMachine bytes 24
                // (times 100) and 22 (times 10) before gameplay resumes. A short balance starts
                // engine purchase 1 instead.
                if (this.gameSession.stateMachine.intValues[3] >= 1500) {
                    this.gameSession.stateMachine.intValues[3] -= 1500;
                    this.gameSession.stateMachine.followJump(GameScene.extraData, this.gameSession.stateMachine.ids, 1, this.gameSession.stateMachine.delays, this.gameSession.stateMachine.counters, this.gameSession.stateMachine.slots);
                    this.gameSession.stateMachine.finished = false;
                    this.gameSession.player.variables[7] = (short) (this.gameSession.stateMachine.signedBytes[24] * 100);
                    // Channel 0 restarts its last sound only if it has stopped.
                    if (SoundManager.channelStates[0] == 0) {
                        SoundManager.loadAndPlay(0, SoundManager.channelSounds[0]);
                    }
                    this.gameSession.player.signedBytes[0] = this.gameSession.stateMachine.signedBytes[22];
                    this.gameSession.player.signedBytes[0] *= 10;
                    this.setScreen(4);
                } else {
                    this.engine.startPurchase(1);
                    this.pendingAction = 0;
                }
            } else if (GameScreen.isKeyJustReleased(131072)) {
                this.pendingAction = 0;
            }
        }
    }

    /**
     * pendingAction 0 shows the three items and the balance, hiding the cursor while a transfer
     * runs; 1 shows the continue offer from layer 12; 2 shows two text lines with both soft keys.
     */
    public void drawResultScreen(Graphics g) {
        this.drawBackground(g);
        g.drawRegion(this.fontSheet, 78, 76, 66, 19, 0, screenWidth / 2, 32, Graphics.HCENTER | Graphics.TOP);
        if (this.pendingAction == 0) {
            g.drawRegion(this.fontSheet, 78, 57, 66, 19, 0, screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
            g.drawRegion(this.fontSheet, 144, 19, 66, 19, 0, screenWidth / 2, 110, Graphics.HCENTER | Graphics.TOP);
            g.drawRegion(this.fontSheet, 144, 76, 66, 19, 0, screenWidth / 2, 140, Graphics.HCENTER | Graphics.TOP);
            if (this.waitTicks == 0) {
                g.drawRegion(this.spriteSheet, 132, 94, 22, 19, 2, screenWidth / 2 - 60, 80 + this.selectedItem * 30, Graphics.LEFT | Graphics.TOP);
            }
            MapData.paintLayer(g, 13, screenWidth / 2 - 80, 180, 0);
            g.drawRegion(this.spriteSheet, 95, 94, 22, 22, 0, screenWidth / 2 - 40, 178, 0);
            this.drawNumber(g, screenWidth / 2 + 60, 182, this.gameSession.stateMachine.intValues[3]);
            this.drawSoftKey(g, 1);
        } else if (this.pendingAction == 1) {
            g.setColor(0x2E2E2E);
            g.fillRect((screenWidth - 210) / 2 - 4, 64, 218, 122);
            g.setColor(0);
            g.fillRect((screenWidth - 210) / 2 - 2, 66, 214, 118);
            MapData.paintLayer(g, 12, screenWidth / 2, 68, Graphics.HCENTER | Graphics.TOP);
            MapData.paintLayer(g, 13, screenWidth / 2 - 80, 150, 0);
            g.drawRegion(this.spriteSheet, 95, 94, 22, 22, 0, screenWidth / 2 - 40, 148, 0);
            this.drawNumber(g, screenWidth / 2 + 60, 152, this.gameSession.stateMachine.intValues[3]);
            this.drawSoftKey(g, 1);
            this.drawSoftKey(g, 2);
        } else if (this.pendingAction == 2) {
            g.setColor(0x2E2E2E);
            g.fillRect((screenWidth - 210) / 2 - 4, 64, 218, 122);
            g.setColor(0);
            g.fillRect((screenWidth - 210) / 2 - 2, 66, 214, 118);
            g.setColor(0x00FF00);
            g.drawString("\u60a8\u73b0\u5728\u6e38\u620f\u70b9\u6570\u4e0d\u8db3", screenWidth >> 1, screenHeight / 2 - 5, 33);
            g.drawString("\u662f\u5426\u73b0\u5728\u5145\u503c?", screenWidth >> 1, screenHeight / 2 + 5, 17);
            this.drawSoftKey(g, 1);
            this.drawSoftKey(g, 2);
        }
    }

    /**
     * Sums scoreTable[i] for each nonzero flag in signedBytes[46 + i] and multiplies by 20: flags
     * 0 and 2 give (10 + 30) * 20 = 800, all ten give 10000.
     */
    public int computeScore() {
        int total = 0;
        for (int i = 0; i < 10; i++) {
            if (this.gameSession.stateMachine.signedBytes[46 + i] != 0) {
                total += this.scoreTable[i];
            }
        }
        return total * 20;
    }

    /**
     * Builds the layers for screen 13: row names in 2..11, per-row points in 12..21, headings and
     * marks in 22..29, the detail in layer 1 and the total in 30.
     */
    public void enterScoreBoard() {
        short[] line = {-32761, 2, 1, 2};
        this.itemCount = 10;
        this.scrollOffset = 0;
        this.cursor = 0;
        for (int i = 0; i < 10; i++) {
            MapData.refreshLayer(2 + i, 48 + i, 0, 0, false);
            MapData.writeIntLine(123, this.scoreTable[i] * 20, 144, new short[]{2, 1}, 0);
            MapData.buildLine(123, 123, 1, line, 0, 4);
            MapData.refreshLayer(12 + i, 123, 34, 18, false);
        }
        MapData.refreshLayer(22, 40, 98, 0, false);
        for (int i = 0; i < 7; i++) {
            MapData.refreshLayer(23 + i, 41 + i, 0, 0, false);
        }
        MapData.refreshLayer(1, 58, 220, 44, false);
        MapData.writeIntLine(123, this.computeScore(), 144, new short[]{2, 1}, 0);
        MapData.buildLine(123, 123, 1, line, 0, 4);
        MapData.refreshLayer(30, 123, 42, 18, false);
    }

    /**
     * With the overlay up, confirm clears the previous response and sends computeScore through
     * engine.mbox.uploadUserData, and the next confirm or back closes the overlay. Otherwise up
     * and down move through 10 rows with 4 visible (offset kept within 0..6), back returns to the
     * main menu, and 65536 opens the overlay when the score is above 0.
     */
    public void updateScoreBoard() {
        if (this.showingResult) {
            if (this.uploadPending) {
                if (GameScreen.isKeyJustReleased(327712) || GameScreen.isKeyJustReleased(131072)) {
                    try {
                        if (this.engine.responseData != null && this.engine.responseData[0] != null && this.engine.responseCode == 0) {}
                    } catch (Exception exception) {}
                    this.showingResult = false;
                    this.uploadPending = false;
                }
                return;
            }
            if (GameScreen.isKeyJustReleased(327712)) {
                this.engine.responseCode = -1;
                this.engine.responseData = null;
                this.engine.mbox.uploadUserData(this.computeScore(), "", 0, 0, "", "", "");
                this.uploadPending = true;
            } else if (GameScreen.isKeyJustReleased(131072)) {
                this.showingResult = false;
            }
            return;
        }
        int cursorBefore = this.cursor;
        if (GameScreen.isKeyJustReleased(4096)) {
            if (this.cursor > 0) {
                --this.cursor;
                if (this.cursor < this.itemCount - 3) {
                    --this.scrollOffset;
                    if (this.scrollOffset < 0) {
                        this.scrollOffset = 0;
                    }
                }
            }
        } else if (GameScreen.isKeyJustReleased(32768)) {
            if (this.cursor < this.itemCount - 1) {
                ++this.cursor;
                if (this.cursor > 2) {
                    ++this.scrollOffset;
                    if (this.scrollOffset > this.itemCount - 4) {
                        this.scrollOffset = this.itemCount - 4;
                    }
                }
            }
        } else if (GameScreen.isKeyJustReleased(131072)) {
            this.setScreen(2);
        } else if (GameScreen.isKeyJustReleased(65536) && this.computeScore() > 0) {
            this.showingResult = true;
        }
        if (cursorBefore != this.cursor) {
            // The detail layer follows the cursor as entry 58 + cursor.
            MapData.refreshLayer(1, 58 + this.cursor, 220, 44, false);
        }
    }

    /**
     * Overlay: once uploadPending is set it shows success when the first response is present and
     * the response code is 0, else failure; before that it shows the offer text with the score.
     * Board: four rows 40 pixels apart from y 72, each with name, points and a mark chosen by the
     * completion flag.
     */
    public void drawScoreBoard(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (this.showingResult) {
            this.engine.drawBackground(g);
            g.setColor(0xFFFFFF);
            if (this.uploadPending) {
                if (this.engine.responseData != null && this.engine.responseData[0] != null && this.engine.responseCode == 0) {
                    g.drawString("\u4e0a\u4f20\u6210\u529f", screenWidth >> 1, screenHeight / 2, 33);
                } else {
                    g.drawString("\u4e0a\u4f20\u5931\u8d25", screenWidth >> 1, screenHeight / 2, 33);
                }
            } else {
                g.drawString("\u606d\u559c\u60a8\u83b7\u5f97" + this.computeScore() + "\u70b9", screenWidth >> 1, screenHeight / 2 - 60, 33);
                g.drawString("QQ\u6e38\u620f\u79ef\u5206\uff01", screenWidth >> 1, screenHeight / 2 - 40, 33);
                g.drawString("\u514d\u8d39\u4e0a\u4f20QQ\u6e38\u620f\u79ef\u5206", screenWidth >> 1, screenHeight / 2 - 20, 33);
                g.drawString("\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09", screenWidth >> 1, screenHeight / 2, 33);
                g.drawString("\u6311\u6218QQ\u624b\u6e38PK\u53f0", screenWidth >> 1, screenHeight / 2 + 20, 33);
                g.drawString("PK\u82f1\u96c4\u699c\uff0c\u8d62\u53d6\u5927\u5956\uff01", screenWidth >> 1, screenHeight / 2 + 40, 33);
            }
            this.drawSoftKey(g, 1);
            this.drawSoftKey(g, 2);
            return;
        }
        this.drawBackground(g);
        MapData.paintLayer(g, 22, screenWidth / 2, 8, Graphics.HCENTER | Graphics.TOP);
        MapData.paintLayer(g, 23, 40, 44, 0);
        MapData.paintLayer(g, 24, 120, 44, 0);
        MapData.paintLayer(g, 25, 168, 44, 0);
        int row = 0;

        while (row < 4) {
            if (this.scrollOffset + row == this.cursor) {
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 2, 7, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 0, 206, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 3, 7, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 80, 7, 6, 1, 206, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 7, 68, 192, 6, 0, 14, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 7, 68, 192, 6, 1, 14, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 0, 69, 7, 25, 0, 7, 72 + row * 40 + 6 - 0, 0);
                g.drawRegion(this.spriteSheet, 0, 69, 7, 25, 0, 206, 72 + row * 40 + 6 - 0, 0);
                g.setColor(0x4C4C4C);
                g.fillRect(14, 78 + row * 40 - 0, 192, 25);
            } else {
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 2, 7, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 0, 206, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 3, 7, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 151, 86, 7, 6, 1, 206, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 7, 74, 192, 6, 0, 14, 72 + row * 40 - 0, 0);
                g.drawRegion(this.spriteSheet, 7, 74, 192, 6, 1, 14, 72 + row * 40 + 31 - 0, 0);
                g.drawRegion(this.spriteSheet, 0, 44, 7, 25, 0, 7, 72 + row * 40 + 6 - 0, 0);
                g.drawRegion(this.spriteSheet, 0, 44, 7, 25, 0, 206, 72 + row * 40 + 6 - 0, 0);
            }
            MapData.paintLayer(g, this.scrollOffset + row + 2, 24, 76 + row * 40 + 6 - 0, 0);
            MapData.paintLayer(g, this.scrollOffset + row + 12, 120, 76 + row * 40 + 6 - 0, 0);
            if (this.gameSession.stateMachine.signedBytes[46 + this.scrollOffset + row] == 0) {
                MapData.paintLayer(g, 29, 176, 76 + row * 40 + 6 - 0, 0);
            } else {
                MapData.paintLayer(g, 28, 176, 76 + row * 40 + 6 - 0, 0);
            }
            ++row;
        }
        g.drawRegion(this.spriteSheet, 7, 80, 78, 13, 5, 220, 72, 0);
        g.drawRegion(this.spriteSheet, 7, 80, 78, 13, 6, 220, 150, 0);
        // The thumb moves 15 pixels per row, so row 9 sits at y 207.
        g.drawRegion(this.spriteSheet, 117, 94, 15, 20, 0, 219, 72 + 15 * this.cursor - 0, 0);
        this.fillFramedRect(g, 0x2E2E2E, 0, 7, 236, 225, 48);
        MapData.paintLayer(g, 1, 12, 240, 0);
        this.fillFramedRect(g, 0x020028, 0x1E1C3A, 55, 288, 137, 28);
        if (this.computeScore() > 0) {
            MapData.paintLayer(g, 26, 10, 292, 0);
        }
        MapData.paintLayer(g, 27, 60, 292, 0);
        MapData.paintLayer(g, 30, 144, 294, 0);
        this.drawSoftKey(g, 2);
    }

    /**
     * Fills the rectangle in outerColor, then a rectangle inset by 2 pixels in innerColor.
     */
    public void fillFramedRect(Graphics g, int outerColor, int innerColor, int x, int y, int w, int h) {
        g.setColor(outerColor);
        g.fillRect(x, y, w, h);
        g.setColor(innerColor);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    /**
     * Clears to black, then while paused shows only layer 0. An active engine draws first and may
     * claim the whole frame by returning true; otherwise the current screen is drawn and MapData's
     * layers go on top.
     */
    public void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (GameScreen.paused) {
            MapData.layers[0].draw(g);
            return;
        }
        if (this.engine.active && this.engine.render(g)) {
            return;
        }
        switch (this.currentScreen) {
            case 0: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
                if (this.spriteSheet == null) break;
                g.drawImage(this.spriteSheet, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;
            }
            case 1: {
                this.drawSoftKey(g, 1);
                this.drawSoftKey(g, 0);
                break;
            }
            case 2: {
                this.drawAnimatedTitle(g);
                break;
            }
            case 3: {
                this.drawLoadingBar(g);
                break;
            }
            case 4: {
                // borderY is reset to 45 before the scene paints; if still positive afterwards,
                // the bands above it and below a 240-pixel play area are filled in the current
                // colour. With height 320 those are 0..45 and 285..320.
                GameScene.borderY = 45;
                this.gameSession.paint(g);
                if (GameScene.borderY > 0) {
                    g.fillRect(0, 0, screenWidth, GameScene.borderY);
                    g.fillRect(0, GameScene.borderY + 240, screenWidth, screenHeight - 240 - GameScene.borderY);
                }
                this.drawHeroPanel(g, 0, 0);
                break;
            }
            case 5: {
                this.drawPauseMenu(g);
                break;
            }
            case 6: {
                this.drawHeroChoice(g);
                break;
            }
            case 7: {
                this.drawSlotReel(g);
                break;
            }
            case 8: {
                this.drawSoundSetting(g);
                break;
            }
            case 9: {
                this.drawBackground(g);
                g.drawRegion(this.fontSheet, 144, 57, 34, 19, 0, screenWidth / 2, 40, Graphics.HCENTER | Graphics.TOP);
                g.drawImage(this.helpImage, screenWidth / 2, 80, Graphics.HCENTER | Graphics.TOP);
                this.drawSoftKey(g, 1);
                this.drawSoftKey(g, 2);
                break;
            }
            case 10: {
                this.drawPurchase(g);
                break;
            }
            case 11: {
                this.drawResultScreen(g);
                break;
            }
            case 12: {
                this.drawBackground(g);
                if (this.aboutImage != null) {
                    // Anchor 3 is HCENTER | VCENTER, centring the image on the screen.
                    g.drawImage(this.aboutImage, screenWidth / 2, screenHeight / 2, 3);
                }
                this.drawSoftKey(g, 1);
                this.drawSoftKey(g, 2);
                break;
            }
            case 13: {
                this.drawScoreBoard(g);
                break;
            }
            case 14: {
                this.drawBackground(g);
                this.engine.drawRanking(g);
                break;
            }
            case 17: {
                this.engine.drawAdPage(g);
                break;
            }
        }
        MapData.paintLayers(g);
    }

    /**
     * While paused only a key press is watched: it turns pauseStart into the pause length, resets
     * the key masks and resumes. A pause over screen 5 with CharacterSelect.state 6 goes straight
     * back to gameplay without setScreen. Otherwise an active engine may take the frame, and then
     * the current screen's update runs.
     */
    public void updateCurrentScreen() {
        if (GameScreen.paused) {
            if (GameScreen.anyKeyJustPressed()) {
                this.pauseStart = System.currentTimeMillis() - this.pauseStart;
                GameScreen.resetKeyState(GameScreen.fastKeys);
                MapData.setLayerState(0, 0, 0, 0, 195);
                GameScreen.paused = false;
                if (this.currentScreen == 5 && CharacterSelect.state == 6) {
                    this.gameSession.stateMachine.finished = false;
                    SoundManager.restartAll();
                    this.currentScreen = 4;
                } else if (this.currentScreen == 6 || this.currentScreen == 7 || this.currentScreen == 11) {
                    SoundManager.restartAll();
                }
            }
            return;
        }
        if (this.engine.active && this.engine.update()) return;
        switch (this.currentScreen) {
            case 0: {
                // Logo frames change at fixed ticks: k0, k1, k2, k3 at 0, 2, 4 and 7, held until
                // 37, then k2, k1, k0 at 37, 40 and 43, and the sound prompt at 46, about 2.3 s of
                // 50 ms frames after the 30-frame hold.
                if (this.animTick == 0) {
                    this.spriteSheet = GameScene.loadImage("k0.png");
                    break;
                }
                if (this.animTick == 2) {
                    this.spriteSheet = GameScene.loadImage("k1.png");
                    break;
                }
                if (this.animTick == 4) {
                    this.spriteSheet = GameScene.loadImage("k2.png");
                    break;
                }
                if (this.animTick == 7) {
                    this.spriteSheet = GameScene.loadImage("k3.png");
                    break;
                }
                if (this.animTick == 37) {
                    this.spriteSheet = GameScene.loadImage("k2.png");
                    break;
                }
                if (this.animTick == 40) {
                    this.spriteSheet = GameScene.loadImage("k1.png");
                    break;
                }
                if (this.animTick == 43) {
                    this.spriteSheet = GameScene.loadImage("k0.png");
                    break;
                }
                if (this.animTick != 46) break;
                this.spriteSheet = null;
                this.setScreen(1);
                break;
            }
            case 1: {
                // Confirm starts with sound on at level 50, back with sound muted at level 0; both
                // continue to the first load.
                if (GameScreen.isKeyJustReleased(327712)) {
                    SoundManager.setMuted(false, false);
                    this.savedSoundLevel = 50;
                    this.setScreen(3);
                } else if (GameScreen.isKeyJustReleased(131072)) {
                    SoundManager.setMuted(true, false);
                    this.savedSoundLevel = 0;
                    this.setScreen(3);
                }
                // Runs only after a choice: enables pausing and switches layer 0 to entry 1.
                if (this.currentScreen == 1) break;
                this.started = true;
                MapData.refreshLayer(0, 1, 0, 0, false);
                MapData.setLayerState(0, 0, 0, 0, 195);
                break;
            }
            case 2: {
                this.updateMainMenu();
                break;
            }
            case 3: {
                this.updateLoading();
                break;
            }
            case 4: {
                this.gameSession.updateGame();
                break;
            }
            case 5: {
                this.updatePauseMenu();
                break;
            }
            case 6: {
                this.updateHeroChoice();
                break;
            }
            case 7: {
                this.updateSlotReel();
                break;
            }
            case 8: {
                this.updateSoundSetting();
                break;
            }
            case 9:
            case 12: {
                if (!GameScreen.isKeyJustReleased(327712) && !GameScreen.isKeyJustReleased(131072)) break;
                this.setScreen(this.previousScreen);
                break;
            }
            case 10: {
                this.updatePurchase();
                break;
            }
            case 11: {
                this.updateResultScreen();
                break;
            }
            case 13: {
                this.updateScoreBoard();
                break;
            }
            case 14: {
                this.engine.updateRanking();
                break;
            }
            case 17: {
                this.engine.handleAdInput();
            }
        }
    }

    /**
     * Draws the gameplay HUD from gameImages: lamp, a count, four weapon slots with level pips,
     * another count, the current and best score, and two corner icons. Values come from the
     * player's bytes when present, else from the tail of stateMachine.signedBytes. It also
     * advances the shown score, so the count-up only progresses while it is painted.
     */
    public void drawHeroPanel(Graphics g, int x, int y) {
        boolean lampOn = this.gameSession.player.booleans != null && this.gameSession.player.booleans[1];
        // The lamp shows its alternate frames on even ticks when booleans[1] is set and
        // attackCount exceeds 20.
        if (lampOn && this.gameSession.player.attackCount > 20 && this.animTick % 2 == 0) {
            g.drawRegion(this.gameImages[0], 56, 29, 21, 29, 0, x + 5, y + 5, 0);
            g.drawRegion(this.gameImages[0], 77, 44, 13, 13, 0, x + 26, y + 9, 0);
        } else {
            g.drawRegion(this.gameImages[0], lampOn ? 59 : 38, 0, 21, 29, 0, x + 5, y + 5, 0);
            g.drawRegion(this.gameImages[0], 77, 30, 13, 13, 0, x + 26, y + 9, 0);
        }
        g.drawRegion(this.gameImages[0], 31, 22, 7, 7, 0, x + 4, y + 36, 0);
        // Until signedBytes[45] is nonzero a two-part mark stands in for the count.
        if (this.gameSession.stateMachine.signedBytes[45] == 0) {
            g.drawRegion(this.gameImages[0], 0, 58, 8, 9, 0, x + 14, y + 35, 0);
            g.drawRegion(this.gameImages[0], 0, 58, 8, 9, 2, x + 22, y + 35, 0);
        } else {
            this.drawTwoDigit(g, x + 30, y + 35, this.gameSession.player.signedBytes == null ? this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 5] : this.gameSession.player.signedBytes[0]);
        }

        byte ownedWeapons = this.gameSession.player.signedBytes == null ? this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 3] : this.gameSession.player.signedBytes[4];
        byte currentWeapon = this.gameSession.player.signedBytes == null ? this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 4] : this.gameSession.player.signedBytes[3];
        // Current weapon 1..4 highlights slot 0..3; weapon 0 also highlights slot 0.
        int active = currentWeapon > 0 ? currentWeapon - 1 : currentWeapon;
        int idx = 0;
        while (idx < 4) {
            g.drawRegion(this.gameImages[0], 16, 0, 22, 22, 0, x + 44 + 21 * idx, y + 10, 0);
            // Bit idx of the owned mask means slot idx is owned: 15 fills all four slots, 5 fills
            // slots 0 and 2.
            if ((ownedWeapons & 1 << idx) != 0) {
                g.drawRegion(this.gameImages[1], 30 + (idx % 2) * 14, idx / 2 * 14, 14, 14, 0, x + 48 + 21 * idx, y + 14, 0);
            } else if (idx == 0) {
                g.drawRegion(this.gameImages[0], 31, 29, 6, 6, 0, x + 52 + 21 * idx, y + 18, 0);
            }
            if (active == idx) {
                g.drawRegion(this.gameImages[0], 0, this.animTick % 6 / 2 * 16, 16, 16, 0, x + 47 + 21 * idx, y + 13, 0);
            }
            if ((ownedWeapons & 1 << idx) != 0) {
                // Pips come from the sub-page level bytes: 28 + 2 * idx on the left and 29 + 2 *
                // idx on the right, 9 higher for hero 3, the same bytes shop pages 1 and 2 sell at
                // rows 1..8.
                byte leftLevel = this.gameSession.stateMachine.signedBytes[28 + idx * 2 + this.gameSession.stateMachine.signedBytes[0] / 3 * 9];
                if (leftLevel == 2) {
                    g.drawRegion(this.gameImages[0], 82, 15, 7, 6, 0, x + 48 + 21 * idx, y + 28, 0);
                } else if (leftLevel == 3) {
                    g.drawRegion(this.gameImages[0], 82, 21, 7, 9, 0, x + 48 + 21 * idx, y + 28, 0);
                }
                byte rightLevel = this.gameSession.stateMachine.signedBytes[29 + idx * 2 + this.gameSession.stateMachine.signedBytes[0] / 3 * 9];
                if (rightLevel == 2) {
                    g.drawRegion(this.gameImages[0], 82, 0, 7, 6, 0, x + 55 + 21 * idx, y + 28, 0);
                } else if (rightLevel == 3) {
                    g.drawRegion(this.gameImages[0], 82, 6, 7, 9, 0, x + 55 + 21 * idx, y + 28, 0);
                }
            }
            ++idx;
        }
        g.drawRegion(this.gameImages[0], 16, 22, 14, 14, 0, x + 138, y + 10, 0);
        g.drawRegion(this.gameImages[0], 31, 22, 7, 7, 0, x + 132, y + 29, 0);
        this.drawTwoDigit(g, x + 158, y + 28, this.gameSession.player.signedBytes == null ? this.gameSession.stateMachine.signedBytes[this.gameSession.stateMachine.signedBytes.length - 1] : this.gameSession.player.signedBytes[7]);
        // the displayed score counts up towards the real score
        if (this.scrollStep != 0) {
            // The shown score intValues[1] chases intValues[0]. A new gap starts a step of gap /
            // 8, at least 1; the step is recomputed when the gap exceeds 7 steps, and the value
            // snaps once the gap is within one step. Example 0 to 800: 100 per frame, done in
            // eight frames. Digit row 2 is used while counting, row 1 at rest.
            if (this.gameSession.stateMachine.intValues[0] - this.gameSession.stateMachine.intValues[1] <= this.scrollStep) {
                this.gameSession.stateMachine.intValues[1] = this.gameSession.stateMachine.intValues[0];
                this.scrollStep = 0;
            } else if (this.gameSession.stateMachine.intValues[0] - this.gameSession.stateMachine.intValues[1] > this.scrollStep * 7) {
                this.scrollStep = (this.gameSession.stateMachine.intValues[0] - this.gameSession.stateMachine.intValues[1]) / 8;
                this.gameSession.stateMachine.intValues[1] += this.scrollStep;
            } else {
                this.gameSession.stateMachine.intValues[1] += this.scrollStep;
            }
            this.drawDigits(g, x + 236, y + 28, this.gameSession.stateMachine.intValues[1], 2);
        } else if (this.gameSession.stateMachine.intValues[0] != this.gameSession.stateMachine.intValues[1]) {
            this.scrollStep = (this.gameSession.stateMachine.intValues[0] - this.gameSession.stateMachine.intValues[1]) / 8;
            if (this.scrollStep == 0) {
                this.scrollStep = 1;
            }
            this.gameSession.stateMachine.intValues[1] += this.scrollStep;
            this.drawDigits(g, x + 236, y + 28, this.gameSession.stateMachine.intValues[1], 2);
        } else {
            this.scrollStep = 0;
            this.drawDigits(g, x + 236, y + 28, this.gameSession.stateMachine.intValues[0], 1);
        }
        // The upper figure shows the larger of the shown score and intValues[2].
        this.drawDigits(g, x + 236 + 0, y + 10, this.gameSession.stateMachine.intValues[1] > this.gameSession.stateMachine.intValues[2] ? this.gameSession.stateMachine.intValues[1] : this.gameSession.stateMachine.intValues[2], 0);
        g.drawRegion(this.gameImages[0], 0, 49, 14, 9, 0, x + 158 + 0, y + 10, 0);
        // Anchors 36 and 40 are LEFT | BOTTOM and RIGHT | BOTTOM, pinning the icons to the bottom
        // corners.
        g.drawRegion(this.gameImages[0], 16, 37, 17, 19, 0, x + 4, y + screenHeight - 4, 36);
        g.drawRegion(this.gameImages[0], 34, 35, 21, 21, 0, x + screenWidth - 4, y + screenHeight - 4, 40);
    }

    /**
     * Negative values draw as 00; 37 uses strip cells at 27 and 63 of the 9-pixel digit row,
     * ending at x.
     */
    public void drawTwoDigit(Graphics g, int x, int y, int number) {
        if (number < 0) {
            number = 0;
        }
        g.drawRegion(this.gameImages[0], number / 10 * 9, 58, 9, 9, 0, x - 18, y, 0);
        g.drawRegion(this.gameImages[0], number % 10 * 9, 58, 9, 9, 0, x - 9, y, 0);
    }

    /**
     * Draws right to left ending at x, x being decremented inside the call so each digit lands 9
     * pixels left of the previous; index picks one of three digit rows 9 pixels apart.
     */
    public void drawDigits(Graphics g, int x, int y, int number, int index) {
        do {
            g.drawRegion(this.gameImages[0], number % 10 * 9, 58 + index * 9, 9, 9, 0, x -= 9, y, 0);
            number/=10;
        } while (number != 0);
    }

    /**
     * Frame loop: tick, derive key masks, update, repaint and wait for the paint, apply deferred
     * releases, service sound, then sleep to fill a 50 ms frame or yield when over it.
     */
    public void run() {
        while (!quitting) {
            long frameStart = System.currentTimeMillis();
            if (!GameScreen.paused) {
                ++this.animTick;
            }
            GameScreen.updateKeys();
            this.updateCurrentScreen();
            this.repaint();
            // serviceRepaints waits until paint has run, so update, paint and the deferred
            // releases below happen in that order each frame.
            this.serviceRepaints();
            synchronized (GameScreen.class) {
                // Releases that came before updateKeys saw the press are applied only now, so a
                // quick tap still counts as just pressed for one frame and just released on the
                // next.
                GameScreen.keysHeld &= ~GameScreen.keysPendingRelease;
                GameScreen.keysPendingRelease = 0;
            }
            SoundManager.processStates();
            long elapsed = System.currentTimeMillis() - frameStart;
            if (elapsed < 50) {
                try {
                    Thread.sleep(50 - elapsed);
                } catch (Exception exception) {}
            } else {
                Thread.yield();
            }
            if (!GameScreen.paused) {
                // After a resume pauseStart holds the pause length; the frame start moves back by
                // it only when this frame itself lasted longer than the pause, then it is cleared.
                // Example: a 3000 ms pause and a 50 ms frame leave frameTime near 50.
                if (this.pauseStart != 0) {
                    if (frameStart + this.pauseStart < System.currentTimeMillis()) {
                        frameStart -= this.pauseStart;
                    }
                    this.pauseStart = 0;
                }
                GameScreen.frameTime = System.currentTimeMillis() - frameStart;
                continue;
            }
            GameScreen.frameTime = 0;
        }
        // The loop ended because quitting is set, so this requestExit call destroys the MIDlet.
        this.thread = null;
        this.requestExit();
    }

    /**
     * Two-phase exit: the first call sets quitting so run() finishes its frame and ends; the
     * second, made by run() or another caller, calls destroyApp and notifyDestroyed.
     */
    public void requestExit() {
        if (!quitting) {
            quitting = true;
        } else {
            this.midlet.destroyApp(false);
            this.midlet.notifyDestroyed();
        }
    }

    /**
     * Both visibility callbacks go to pauseOrResume, whose paused check lets the pause itself
     * start once.
     */
    protected void hideNotify() {
        this.pauseOrResume();
    }

    protected void showNotify() {
        this.pauseOrResume();
    }

    /**
     * Only pauses: after the sound prompt it records the pause start and sets paused. During
     * gameplay it also marks the state machine finished, saves the key masks and opens the pause
     * menu with sound stopped; on hero choice, the reel or results it pauses sound, which
     * updateCurrentScreen restarts on resume.
     */
    public void pauseOrResume() {
        if (!GameScreen.paused && this.started) {
            this.pauseStart = System.currentTimeMillis();
            MapData.setLayerState(0, -1, 0, 0, 195);
            GameScreen.paused = true;
        }
        if (this.currentScreen == 4) {
            this.gameSession.stateMachine.finished = true;
            this.saveKeyState();
            this.changeScreen(5);
        } else if (this.currentScreen == 6 || this.currentScreen == 7 || this.currentScreen == 11) {
            SoundManager.pauseAll();
        }
    }

    /**
     * Clears every key mask and sets fastKeys, so no press or release carries over to the next
     * screen or past a resume.
     */
    static void resetKeyState(boolean fast) {
        GameScreen.keysHeld = 0;
        GameScreen.keysJustPressed = 0;
        GameScreen.keysJustReleased = 0;
        GameScreen.keysDoubleTap = 0;
        GameScreen.keyCandidate = 0;
        GameScreen.keysLast = 0;
        GameScreen.holdTicks = 0;
        GameScreen.keysPendingRelease = 0;
        GameScreen.fastKeys = fast;
    }

    /**
     * Copies all key masks so restoreKeyState can put them back later.
     */
    public void saveKeyState() {
        this.savedKeysHeld = GameScreen.keysHeld;
        this.savedKeysPressed = GameScreen.keysJustPressed;
        this.savedKeysReleased = GameScreen.keysJustReleased;
        this.savedKeysDoubleTap = GameScreen.keysDoubleTap;
        this.savedKeyCandidate = GameScreen.keyCandidate;
        this.savedKeysLast = GameScreen.keysLast;
        this.savedHoldTicks = GameScreen.holdTicks;
        this.savedKeysPendingRelease = GameScreen.keysPendingRelease;
    }

    // restores the saved key state with the two soft-key bits cleared
    public void restoreKeyState() {
        // -196609 is ~196608, clearing bits 65536 and 131072 from each saved mask.
        GameScreen.keysHeld = this.savedKeysHeld & -196609;
        GameScreen.keysJustPressed = this.savedKeysPressed & -196609;
        GameScreen.keysJustReleased = this.savedKeysReleased & -196609;
        GameScreen.keysDoubleTap = this.savedKeysDoubleTap & -196609;
        GameScreen.keyCandidate = this.savedKeyCandidate & -196609;
        GameScreen.keysLast = this.savedKeysLast & -196609;
        GameScreen.holdTicks = this.savedHoldTicks;
        GameScreen.keysPendingRelease = this.savedKeysPendingRelease & -196609;
    }

    /**
     * Called once per frame under the class lock. Just-pressed and just-released come from
     * comparing keysHeld with last frame's copy. A press equal to the candidate within 8 ticks is
     * a double tap, kept for one frame; any other press becomes the new candidate and resets
     * holdTicks. Example: right tapped at tick 0 and again at tick 5 sets the double tap for
     * 16384.
     */
    static synchronized void updateKeys() {
        ++GameScreen.holdTicks;
        GameScreen.keysJustPressed = ~GameScreen.keysLast & GameScreen.keysHeld;
        GameScreen.keysJustReleased = GameScreen.keysLast & ~GameScreen.keysHeld;
        GameScreen.keysLast = GameScreen.keysHeld;
        if (GameScreen.keysJustPressed != 0) {
            if (GameScreen.keyCandidate != 0 && GameScreen.holdTicks < 8 && GameScreen.keyCandidate == GameScreen.keysJustPressed) {
                GameScreen.keysDoubleTap = GameScreen.keysJustPressed;
                GameScreen.keyCandidate = 0;
            } else {
                GameScreen.holdTicks = 0;
                GameScreen.keysDoubleTap = 0;
                GameScreen.keyCandidate = GameScreen.keysJustPressed;
            }
        } else if (GameScreen.keysDoubleTap != 0) {
            GameScreen.keysDoubleTap = 0;
        }
    }

    static boolean isKeyNotHeld(int key) {
        return (GameScreen.keysHeld & key) == 0;
    }

    static boolean isKeyHeld(int key) {
        return (GameScreen.keysHeld & key) != 0;
    }

    static boolean anyKeyJustPressed() {
        return GameScreen.keysJustPressed != 0;
    }

    static boolean isKeyDoubleTapped(int key) {
        return (GameScreen.keysDoubleTap & key) != 0;
    }

    static boolean isKeyJustPressed(int key) {
        return (GameScreen.keysJustPressed & key) != 0;
    }

    /**
     * Queries read the masks updateKeys built this frame and any overlap counts, so 327712 matches
     * a release of any of its three bits.
     */
    static boolean isKeyJustReleased(int key) {
        return (GameScreen.keysJustReleased & key) != 0;
    }

    /**
     * Maps the code to its mask and ORs it into keysHeld. With fastKeys in gameplay only presses
     * carrying a soft-key bit get through, and the key masks are saved first so restoreKeyState
     * can give held keys back after the pause menu.
     */
    protected void keyPressed(int keyCode) {
        int key = this.mapKeyCode(keyCode);
        if (GameScreen.fastKeys && this.currentScreen == 4) {
            if ((key & 196608) == 0) {
                return;
            }
            this.saveKeyState();
        }
        synchronized (GameScreen.class) {
            GameScreen.keysHeld |= key;
        }
    }

    /**
     * A release of a key updateKeys has already seen clears it at once; otherwise it is queued in
     * keysPendingRelease and cleared after the frame, so a press and release inside one frame is
     * not lost.
     */
    protected void keyReleased(int keyCode) {
        int key = this.mapKeyCode(keyCode);
        if (GameScreen.fastKeys && this.currentScreen == 4) {
            if ((key & 196608) == 0) {
                return;
            }
            this.saveKeyState();
        }
        synchronized (GameScreen.class) {
            if ((GameScreen.keysLast & key) != 0) {
                GameScreen.keysHeld &= ~key;
            } else {
                GameScreen.keysPendingRelease |= key;
            }
        }
    }

    // maps a device key code to the game's key bit mask
    int mapKeyCode(int keyCode) {
        // Table 0: -1 4096, -2 32768, -3 8192, -4 16384 (the key the constructor found to be
        // RIGHT), -5 262144, -6 65536, -7 131072. Table 1 maps 1, 2, 5, 6, 20, 21, 22 of either
        // sign to 4096, 8192, 16384, 32768, 262144, 65536, 131072. Unmatched codes fall through to
        // the keypad table.
        if (keyMode == 0) {
            switch (keyCode) {
                case -4: {
                    return 16384;
                }
                case -3: {
                    return 8192;
                }
                case -7: {
                    return 131072;
                }
                case -6: {
                    return 65536;
                }
                case -5: {
                    return 262144;
                }
                case -2: {
                    return 32768;
                }
                case -1: {
                    return 4096;
                }
            }
        } else {
            if (keyCode < 0) {
                // Negating first means unmatched negative codes reach the keypad table as positive
                // values.
                keyCode = -keyCode;
            }
            switch (keyCode) {
                case 6: {
                    return 32768;
                }
                case 1: {
                    return 4096;
                }
                case 22: {
                    return 131072;
                }
                case 5: {
                    return 16384;
                }
                case 20: {
                    return 262144;
                }
                case 2: {
                    return 8192;
                }
                case 21: {
                    return 65536;
                }
            }
        }
        // Each keypad key sets its own bit 1 << digit plus direction bits: 1 gives 12290 = 8192 +
        // 4096 + 2, 5 gives 262176 = 262144 + 32, 9 gives 49664 = 32768 + 16384 + 512. Star and
        // pound give 1024 and 2048, and every case accepts a second code for the same mask.
        switch (keyCode) {
            case Canvas.KEY_NUM0:
            case 109: {
                return 1;
            }
            case Canvas.KEY_NUM1:
            case 114: {
                return 12290;
            }
            case Canvas.KEY_NUM2:
            case 116: {
                return 4100;
            }
            case Canvas.KEY_NUM3:
            case 121: {
                return 20488;
            }
            case Canvas.KEY_NUM4:
            case 102: {
                return 8208;
            }
            case Canvas.KEY_NUM5:
            case 103: {
                return 262176;
            }
            case Canvas.KEY_NUM6:
            case 104: {
                return 16448;
            }
            case Canvas.KEY_NUM7:
            case 118: {
                return 41088;
            }
            case Canvas.KEY_NUM8:
            case 98: {
                return 33024;
            }
            case Canvas.KEY_NUM9:
            case 110: {
                return 49664;
            }
            case Canvas.KEY_STAR:
            case 117: {
                return 1024;
            }
            case Canvas.KEY_POUND:
            case 106: {
                return 2048;
            }
        }
        return 0;
    }

    /**
     * Labels are 24-pixel rows of s.png at y 0, 23 and 47: 0 and 2 go at the bottom right, 1 at
     * the bottom left, 5 pixels from the edges.
     */
    public void drawSoftKey(Graphics g, int which) {
        if (which == 0) {
            g.drawRegion(this.buttonSheet, 0, 0, this.buttonSheet.getWidth(), 24, 0, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        } else if (which == 1) {
            g.drawRegion(this.buttonSheet, 0, 23, this.buttonSheet.getWidth(), 24, 0, 5, screenHeight - 5, Graphics.LEFT | Graphics.BOTTOM);
        } else if (which == 2) {
            g.drawRegion(this.buttonSheet, 0, 47, this.buttonSheet.getWidth(), 24, 0, screenWidth - 5, screenHeight - 5, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Tiles a 55-pixel band between a 5-pixel top strip and a 6-pixel bottom strip; the bottom
     * strip is drawn last, covering any band that runs past it. Height 320 gives bands at 5, 60,
     * ..., 280.
     */
    public void drawBackground(Graphics g) {
        g.drawRegion(this.spriteSheet, 9, 0, 320, 5, 0, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        int idx = 5;
        while (idx < screenHeight - 6) {
            g.drawRegion(this.spriteSheet, 9, 6, 320, 55, 0, screenWidth / 2, idx, Graphics.HCENTER | Graphics.TOP);
            idx += 55;
        }
        g.drawRegion(this.spriteSheet, 9, 62, 320, 6, 0, screenWidth / 2, screenHeight - 6, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Strict bounds: points on an edge count as outside.
     */
    public boolean inRect(int x, int y, int rectX, int rectY, int rectW, int rectH) {
        if (x > rectX && x < rectX + rectW && y > rectY && y < rectY + rectH) {
            return true;
        }
        return false;
    }

    public void pointerDragged(int x, int y) {
    }

    /**
     * A touch in the 32-pixel bottom-left square acts as the 65536 soft key and in the
     * bottom-right square as 131072, by passing the matching code for the current key mode through
     * keyPressed.
     */
    public void pointerPressed(int x, int y) {
        if (this.inRect(x, y, 0, screenHeight - 32, 32, 32)) {
            this.keyPressed(keyMode == 0 ? -6 : -21);
        } else if (this.inRect(x, y, screenWidth - 32, screenHeight - 32, 32, 32)) {
            this.keyPressed(keyMode == 0 ? -7 : -22);
        }
    }

    /**
     * Same squares as pointerPressed, passed through keyReleased so the deferred-release handling
     * applies.
     */
    public void pointerReleased(int x, int y) {
        if (this.inRect(x, y, 0, screenHeight - 32, 32, 32)) {
            this.keyReleased(keyMode == 0 ? -6 : -21);
        } else if (this.inRect(x, y, screenWidth - 32, screenHeight - 32, 32, 32)) {
            this.keyReleased(keyMode == 0 ? -7 : -22);
        }
    }
}
