/*
 * Static controller for a MIDlet game. initGame builds the canvas, reads the app properties,
 * restores options and progress from record pages, and enters the first screen state. gameLoop
 * runs on its own thread: each frame it sends a tick event through handleEvent to the module
 * chosen by screenState, moves the state machine on when subState goes negative, and forces a
 * repaint. paint draws either a progress box or the current screen with its soft keys into a
 * 176x208 offscreen image, then doubles that image onto a 352x416 display. Key input builds up as
 * bit flags in keyFlags, which screen code reads with consumeKeyFlag. Pause and resume stop or
 * replace the loop thread by changing gameThread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState2 {

    /** Game-loop thread handle. */
    public static Thread gameThread;
    /** Thread that last ran the game loop. */
    public static Thread controlThread;

    /** Guard flag allowing the next paint to draw. */
    private static boolean paintRequested = false;
    /** Allow repaints from the game loop. */
    private static boolean repaintAllowed = true;

    /** Paused flag for background handling. */
    public static boolean paused;

    /**
     * When zero, gameLoop works out its own sleep after each frame; when nonzero it sleeps a fixed
     * 100 ms per frame.
     */
    public static int frameLimited = 0;
    /**
     * decrementRetries lowers this and writes it to record page 2 as a single byte.
     */
    public static int retryCounter = 0;

    /**
     * Comes from the ms-upSell property and is kept within 0..2. Mode 2 needs ms-upSellUrl;
     * without it the mode drops to 1.
     */
    public static int upSellMode;

    /**
     * Comes from ms-demoMode and has no range check. Mode 2 without ms-demoUrl drops to 1, and any
     * nonzero value turns demo mode on in readAttributes.
     */
    public static int demoMode;
    public static String primaryUrl;

    public static String secondaryUrl;
    public static String upSellUrl;
    public static String upSellMessage;
    public static boolean cheatsEnabled = false;
    /** Set once the app properties have been read. */
    public static boolean settingsReady = false;

    public static int runDepth;
    public static boolean demoActive;
    public static String demoUrl;
    /**
     * Set to -1 when demo mode is turned on and again by resetProgress.
     */
    public static byte demoState;
    public static String demoMessage;

    public static String version;
    public static int languageIndex;
    /**
     * Bitmask of keys pressed since last consumed. pressKey adds 0x4000000 or 0x8000000 for quick
     * repeats of 0x40 or 0x20. handleCommand turns soft commands into 0x400000 and 0x200000.
     */
    public static int keyFlags;
    /**
     * addPendingFlag never stores the two soft-command bits here. State changes and pauseGame
     * clear the whole mask.
     */
    public static int pendingFlags;
    public static boolean hasSavedState;
    /**
     * While this is negative, gameLoop passes it to advanceState on every unpaused tick. The large
     * positive start value means no transition fires until screen code sets one, and setSoftKeys
     * blanks the back label when it equals 2000000001.
     */
    public static int subState = 2000000000;
    public static Command leftSoftKey;
    public static Command rightSoftKey;
    public static GameCanvas canvas;
    public static GameMidlet midlet;
    /**
     * 36608 = 176 * 208 ints, one per pixel of the offscreen image read back with getRGB in paint.
     */
    public static int[] pixelBuffer;
    /**
     * 146432 = 352 * 416, four times pixelBuffer, because each source pixel becomes a 2x2 block.
     */
    public static int[] scaledBuffer;
    /** Screen width/height for scaling and hit testing. */
    public static int screenWidth;
    public static int screenHeight;
    /** Offscreen image that is scaled up when painting. */
    public static Image offscreenImage = null;

    /**
     * -2 during initGame, then 0 splash, 1 MenuController, 2 SceneManager2, 3 ScriptRunner. It
     * picks both the module handleEvent dispatches to and the branch advanceState takes.
     */
    public static int screenState = -1;
    /** Demo mode enabled flag. */
    public static boolean demoModeEnabled = false;

    /**
     * setSoftKeys resets this to 0 whenever a soft-key label changes, and drawSoftKeys only draws
     * the buttons while it is below 6000.
     */
    public static int dialogTimer;
    public static Display display;
    /** Idle threshold for auto-pause. */
    public static int idleThreshold = 0;
    /** Progress UI active state and type (1=connect, 2=loading). */
    public static int progressType;
    /**
     * While true, gameLoop sends no tick events and paint draws the progress box instead of the
     * screen. Change it only through setShowingProgress, which also resets progressDrawn.
     */
    private static boolean showingProgress;
    /**
     * Zero means the box frame still has to be drawn. After the first progress paint only the text
     * is redrawn over it.
     */
    public static int progressDrawn;

    /**
     * The first normal paint clears the whole target to black once before the screen draws.
     */
    public static boolean firstPaint = true;
    /**
     * Sprite drawn in the left corner by drawSoftKeys. setSoftKeys chooses it and swaps it with
     * rightButton when the soft keys are swapped.
     */
    public static Sprite leftButton;
    public static Sprite rightButton;
    public static Sprite softLeftButtonA;
    public static Sprite softCenterButtonA;
    public static Sprite softCenterButtonB;
    public static Sprite softCenterButtonC;
    public static Sprite softRightButtonA;
    public static Sprite softRightButtonB;
    /**
     * Command priorities that tell the left soft command from the right one. initGame swaps 1 and
     * 2 when the soft keys are swapped, and handleCommand maps a priority back to a key flag.
     */
    public static int leftCommandPriority;
    public static int rightCommandPriority;
    /**
     * showDialog stores this only for dialog type 2. exitApp opens it before the MIDlet is
     * destroyed, and returning from state 3 to the menu clears it.
     */
    public static String pendingUrl = null;

    /**
     * Start time of the current frame. pressKey also uses it as the clock for double presses, so
     * all presses within one frame share one timestamp.
     */
    public static long lastFrameTime;
    /**
     * -1 means no earlier press. In practice the first press is compared against a time long past,
     * so it is not counted as a double press.
     */
    private static long lastLeftPressTime = -1;
    private static long lastRightPressTime = -1;
    /**
     * Frame counters for the left and right keys. pressKey sets them to 4 and each unpaused tick
     * lowers them, so a press within four ticks also counts as a double press.
     */
    private static final byte[] keyCooldowns = new byte[3];

    public static String connectingText;
    public static String retryLabel;
    public static String backLabel;
    public static String nextLabel;
    public static String menuLabel;
    public static String cancelLabel;
    public static String firstRunText;
    /**
     * Id table loaded at the end of loadStrings. releaseResources requests every entry again and
     * then drops the array.
     */
    private static int[] resourceIds;
    public static boolean noSettings = false;

    /**
     * readAttributes sets this before initGame calls setScreenSize, so that first call creates the
     * offscreen image.
     */
    public static boolean offscreenEnabled = false;
    /**
     * decrementRetries does nothing while this is zero or below.
     */
    public static int retriesLeft;

    public static String firstChoiceLabel;
    public static String secondChoiceLabel;
    public static boolean skipSoundPrompt = false;
    public static boolean musicUnavailable = false;
    public static boolean updating;
    public static String extraLinkLabel;
    public static int demoTimeLeft = 0;
    public static boolean demoExpired = false;

    /**
     * The call order matters. readAttributes sets GameCanvas.softKeysSwapped and offscreenEnabled,
     * which the priority lines and setScreenSize then read. Record pages must be open before
     * loadOptions and loadProgress read pages 0 and 1.
     */
    public static GameCanvas initGame() {
        screenState = -2;
        // The loop starts paused, so resumeGame's paused guard lets it start the first game
        // thread.
        paused = true;
        // Buffers for the 2x scaling in paint, sized for 176x208 source and 352x416 output.
        pixelBuffer = new int[36608];
        scaledBuffer = new int[146432];
        canvas = new GameCanvas();
        readAttributes();
        leftCommandPriority = GameCanvas.softKeysSwapped ? 2 : 1;
        rightCommandPriority = GameCanvas.softKeysSwapped ? 1 : 2;

        // Logical resolution is half the 352x416 area that gameLoop repaints.
        setScreenSize(176, 208);
        PageStore.openPages(4);
        loadOptions();
        loadProgress();
        // With screenState -2 this picks state 0 and sends the splash module the enter event.
        advanceState(0);
        return canvas;
    }

    /**
     * A new image is made only when offscreen drawing is on and the size really changes. Because
     * the old size is compared first, the fields must be updated afterwards. The first call, from
     * 0x0 to 176x208, always creates one.
     */
    private static void setScreenSize(int width, int height) {
        if (offscreenEnabled && (height != screenHeight || width != screenWidth)) {
            offscreenImage = Image.createImage(width, height);
        }
        screenWidth = width;
        screenHeight = height;
    }

    /**
     * gameThread is replaced before the join, so an older loop sees gameThread no longer equal to
     * its own thread and leaves after its current frame. The join waits for that, so two loops
     * never tick at once, unless the caller is the old loop thread itself. Resetting lastFrameTime
     * keeps the first delta small.
     */
    private static void startGameThread() {
        lastFrameTime = System.currentTimeMillis();
        gameThread = new Thread(canvas);
        if (controlThread != null && controlThread != Thread.currentThread()) {
            try {
                controlThread.join();
            } catch (Exception e) {
                // Ignore
            }
        }
        gameThread.start();
    }

    /**
     * Reads the JAD or manifest properties once at start-up and then sets settingsReady.
     */
    private static void readAttributes() {
        version = Utils.getTrimmedAppProperty(midlet, "MIDlet-Version");

        GameCanvas.setSoftKeysSwapped(StringUtils.parseBoolean(Utils.getTrimmedAppProperty(midlet, "")));

        String canvasVariance = Utils.getTrimmedAppProperty(midlet, "Glu-Canvas-Variance");
        if (canvasVariance != null) {
            Integer.parseInt(canvasVariance);
        }

        String upSellMs = Utils.getTrimmedAppProperty(midlet, "ms-upSell");
        upSellUrl = Utils.getTrimmedAppProperty(midlet, "ms-upSellUrl");
        // A number that fails to parse resets the mode to 0. For example, "2" with no ms-upSellUrl
        // gives 1, and "5" gives 0.
        try {
            if (upSellMs != null) {
                upSellMode = Integer.parseInt(upSellMs);
                if (upSellMode < 0 || upSellMode > 2) {
                    upSellMode = 0;
                }
                if (upSellUrl == null && upSellMode == 2) {
                    upSellMode = 1;
                }
            } else {
                upSellMode = 0;
            }
        } catch (Exception e1) {
            upSellMode = 0;
        }

        // Demo mode from the app properties.
        String demoMs = Utils.getTrimmedAppProperty(midlet, "ms-demoMode");
        demoUrl = Utils.getTrimmedAppProperty(midlet, "ms-demoUrl");
        // Same fallback as upSell, but values above 2 are kept. For example, "3" stays 3 and still
        // turns demo mode on below.
        try {
            if (demoMs != null) {
                demoMode = Integer.parseInt(demoMs);
                if (demoMode == 2 && demoUrl == null) {
                    demoMode = 1;
                }
            } else {
                demoMode = 0;
            }
        } catch (Exception e2) {
            demoMode = 0;
        }
        // Any nonzero mode turns on the demo flags and marks demoState as unset.
        if (demoMode != 0) {
            demoModeEnabled = true;
            demoActive = true;
            demoState = -1;
        }
        settingsReady = true;
        noSettings = StringUtils.parseBoolean(Utils.getTrimmedAppProperty(midlet, "Glu-No-Settings"));
        offscreenEnabled = true;
        cheatsEnabled = StringUtils.parseBoolean(Utils.getTrimmedAppProperty(midlet, "Glu-Cheats-Enable"));

        // Value in seconds, passed on as the idle limit; zero or absent means gameLoop never
        // checks for a timeout.
        String idleVal = Utils.getTrimmedAppProperty(midlet, "Glu-Idle-Threshold");
        if (idleVal != null) {
            int sec = Integer.parseInt(idleVal);
            idleThreshold = sec;
        }

        Utils.getTrimmedAppProperty(midlet, "Glu-Sound-Type");

        // "1" means multi-language and selects index 7. An absent value becomes an empty string,
        // which matches none of the codes in setLanguage and so gets the first entry.
        String langVal = Utils.getTrimmedAppProperty(midlet, "ms-multiLang");
        if (langVal == null) {
            langVal = "";
        }
        if (langVal.equals("1")) {
            langVal = "multi";
        }
        setLanguage(langVal);

        String canvasVal = Utils.getTrimmedAppProperty(midlet, "");
        if (canvasVal != null) {
            Integer.parseInt(canvasVal);
        }
    }

    /**
     * Resources go through a batch cycle: request ids, load them all with loadRequested, read
     * strings and images, then release the batch. Every getString and ImageLoader call below must
     * come before the release at the end.
     */
    public static void loadStrings() {
        ResourceLoader.request(629016110);
        ResourceLoader.request(629015495);
        ResourceLoader.request(33555220);
        ResourceLoader.request(33555221);
        ResourceLoader.request(33555222);
        ResourceLoader.request(33555223);
        ResourceLoader.request(33555224);
        ResourceLoader.request(33555225);

        ResourceLoader.loadRequested();
        connectingText = ResourceLoader.getString(1644102328);
        retryLabel = ResourceLoader.getString(1644102331);
        backLabel = ResourceLoader.getString(1644102329);
        nextLabel = ResourceLoader.getString(1644102330);
        menuLabel = ResourceLoader.getString(1644102332);
        cancelLabel = ResourceLoader.getString(1644102334);
        firstRunText = ResourceLoader.getString(1644102333);
        // With no options page yet, the high-score table is filled with default entries that use
        // the loaded first-run text.
        if (!PageStore.hasPage(0)) {
            HighScoreTable.fillDefaults(firstRunText);
        }
        resourceIds = ResourceLoader.loadTable(32767);

        SplashScreen.message = ResourceLoader.getString(570360573);
        SplashScreen.loadingText = ResourceLoader.getString(570360574);

        DialogScreen.helpText = ResourceLoader.getString(570360567);
        // The help text is two resource strings joined end to end.
        DialogScreen.helpText = DialogScreen.helpText + ResourceLoader.getString(570360568);
        firstChoiceLabel = ResourceLoader.getString(570360571);
        secondChoiceLabel = ResourceLoader.getString(570360572);
        DialogScreen.soundLabel = ResourceLoader.getString(570360569);
        DialogScreen.musicLabel = ResourceLoader.getString(570360570);

        softLeftButtonA = ImageLoader.load(33555220);
        softCenterButtonA = ImageLoader.load(33555221);
        softCenterButtonB = ImageLoader.load(33555222);
        softCenterButtonC = ImageLoader.load(33555223);
        softRightButtonA = ImageLoader.load(33555224);
        softRightButtonB = ImageLoader.load(33555225);

        int fontHigh = 1124074450;
        int fontLow = 1107297235;
        // These two font ids are requested again in releaseResources.
        TextRenderer.loadFontData(fontLow, fontHigh);

        primaryUrl = ResourceLoader.getString(570360577);
        secondaryUrl = ResourceLoader.getString(570360577);
        // Mode 2 with a URL fills one argument into a template, mode 1 uses a plain string, and
        // mode 0 leaves the message null for loadDeferredResources to fill.
        if (upSellUrl != null && upSellMode == 2) {
            upSellMessage = StringUtils.formatArgs(ResourceLoader.getString(570360579), new String[]{ResourceLoader.getString(570360575)});
        } else if (upSellMode == 1) {
            upSellMessage = ResourceLoader.getString(570360580);
        }
        extraLinkLabel = ResourceLoader.getString(570360581);

        // Same choice as the upsell message, keyed on demoMode and demoUrl.
        if (demoUrl != null && demoMode == 2) {
            demoMessage = StringUtils.formatArgs(ResourceLoader.getString(570360587), new String[]{ResourceLoader.getString(570360575)});
        } else if (demoMode == 1) {
            demoMessage = ResourceLoader.getString(570360586);
        }

        ResourceLoader.release();
    }

    /**
     * Page 0, record 1 holds a music flag followed by the high-score table. An IOException deletes
     * the page, and defaults are used whenever nothing was loaded.
     */
    private static void loadOptions() {
        boolean loaded = false;
        if (PageStore.hasPage(0)) {
            try {
                byte[] record = PageStore.readRecord(0, 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                SoundPlayer.musicEnabled = in.readBoolean();
                HighScoreTable.load(in);
                in.close();
                loaded = true;
            } catch (IOException e) {
                PageStore.deletePage(0);
            }
        }
        if (!loaded) {
            SoundPlayer.musicEnabled = true;
            HighScoreTable.fillDefaults(firstRunText);
        }
    }

    /**
     * Writes the same layout loadOptions reads and pads it with zero bytes to 512. For example,
     * 100 bytes of content get 412 zeros. Content over 512 bytes is written unpadded.
     */
    public static void saveOptions() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(SoundPlayer.musicEnabled);
            HighScoreTable.save(out);
            for (int remaining = 512 - baos.size(); remaining-- > 0;) {
                baos.write(0);
            }
            PageStore.writeRecord(0, 1, baos.toByteArray());
        } catch (IOException e) {
            // Any IOException is rethrown unchecked and without a message.
            throw new RuntimeException();
        }
    }

    /**
     * The read order must match saveProgress field for field: a flag, upgrade byte, 399 map ints,
     * 3x6 visited flags, 10x3 queue ints, three ints and three level bytes.
     */
    private static void loadProgress() {
        boolean loaded = false;
        if (PageStore.hasPage(1)) {
            try {
                byte[] record = PageStore.readRecord(1, 1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                hasSavedState = in.readBoolean();
                UnitAi.savedUpgradeFlags = in.readByte();
                int i;
                int j;
                for (i = 0; i < 399; i++) {
                    GameState.savedMapState[i] = in.readInt();
                }
                for (i = 0; i < 3; i++) {
                    for (j = 0; j < 6; j++) {
                        GameState.visited[i][j] = in.readBoolean();
                    }
                }
                for (i = 0; i < 10; i++) {
                    for (j = 0; j < 3; j++) {
                        GameState.savedPendingQueue[i][j] = in.readInt();
                    }
                }
                GameState.savedLevelIndex = in.readInt();
                GameState.savedMeterValue = in.readInt();
                GameState.savedPendingTail = in.readInt();
                GameState.dropLevel = in.readByte();
                GameState.throwLevel = in.readByte();
                GameState.launchLevel = in.readByte();
                in.close();
                loaded = true;
            } catch (IOException e) {
                // A damaged page is removed, and resetProgress below then writes fresh defaults to
                // page 1.
                PageStore.deletePage(1);
            }
        }
        if (!loaded) {
            resetProgress();
        }
    }

    public static void saveProgress() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(911);
            DataOutputStream out = new DataOutputStream(baos);
            out.writeBoolean(hasSavedState);
            out.writeByte(UnitAi.savedUpgradeFlags);
            int i;
            int j;
            for (i = 0; i < 399; i++) {
                out.writeInt(GameState.savedMapState[i]);
            }
            for (i = 0; i < 3; i++) {
                for (j = 0; j < 6; j++) {
                    out.writeBoolean(GameState.visited[i][j]);
                }
            }
            for (i = 0; i < 10; i++) {
                for (j = 0; j < 3; j++) {
                    out.writeInt(GameState.savedPendingQueue[i][j]);
                }
            }
            out.writeInt(GameState.savedLevelIndex);
            out.writeInt(GameState.savedMeterValue);
            out.writeInt(GameState.savedPendingTail);
            out.writeByte(GameState.dropLevel);
            out.writeByte(GameState.throwLevel);
            out.writeByte(GameState.launchLevel);
            for (int remaining = 911 - baos.size(); remaining-- > 0;) {
                baos.write(0);
            }
            PageStore.writeRecord(1, 1, baos.toByteArray());
        } catch (IOException e) {
            throw new RuntimeException();
        }
    }

    /**
     * Clears all saved progress and saves at once, so page 1 exists afterwards. The meter starts
     * at 512 both in the save data and on the HUD.
     */
    public static void resetProgress() {
        hasSavedState = false;
        UnitAi.savedUpgradeFlags = 0;
        for (int i = 0; i < 399; i++) {
            GameState.savedMapState[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 6; j++) {
                GameState.visited[i][j] = false;
            }
        }
        for (int k = 0; k < 10; k++) {
            for (int j = 0; j < 3; j++) {
                GameState.savedPendingQueue[k][j] = 0;
            }
        }
        GameState.savedLevelIndex = 0;
        GameState.savedMeterValue = 512;
        GameHud.meterValue = 512;
        GameState.savedPendingTail = 0;
        GameState.dropLevel = 0;
        GameState.throwLevel = 0;
        GameState.launchLevel = 0;
        demoState = -1;
        saveProgress();
    }

    /**
     * Codes are NUL-separated, and the loop counts entries until one matches. For example, "fr"
     * passes "en" (count 0) and matches at count 1. null becomes " ", which, like any unknown
     * code, runs off the end and falls back to count 0. "multi" sets index 7 without calling
     * selectLanguage.
     */
    public static void setLanguage(String langName) {
        if (langName == null) {
            langName = " ";
        }

        int langIndex;
        if (langName.equals("multi")) {
            langIndex = 7;
        } else {
            String langList = "en\0fr\0de\0it\0es\0pt\0";
            String langIds = "\0\0\0\1\0\2\0\3\0\4\0\5";
            int count = 0, pos = 0;
            int idx;
            while ((idx = langList.indexOf(0, pos)) != -1) {
                if (langList.substring(pos, idx).equals(langName)) {
                    break;
                }
                pos = idx + 1;
                count++;
            }
            if (idx == -1) {
                count = 0;
            }
            ResourceLoader.selectLanguage(StringUtils.readIntAt(langIds, count));
            langIndex = StringUtils.readIntAt(langIds, count);
        }

        languageIndex = langIndex;
    }

    /**
     * Runs until gameThread no longer refers to this thread, so setting it to null or to a new
     * thread stops the loop after its current frame.
     */
    public static void gameLoop() {
        controlThread = Thread.currentThread();

        do {
            try {
                long currentTime = System.currentTimeMillis();
                // The +1 keeps the delta above zero even when two frames share a millisecond.
                long delta = currentTime - lastFrameTime + 1;
                lastFrameTime = currentTime;

                if (idleThreshold > 0) {
                    boolean wasPaused = paused;
                    GameCanvas.checkTimeout(delta);
                    // If checkTimeout paused the game during this frame, resumeGame clears the
                    // pause at once and starts a replacement loop thread, and this one returns.
                    if (!wasPaused && paused) {
                        resumeGame();
                        return;
                    }
                }

                if (!paused && !showingProgress) {
                    // Tick event; the param is the elapsed milliseconds since the last frame.
                    handleEvent(-2000000009, (int) delta, null);
                    // Key cooldowns only run down while the game ticks.
                    for (int i = 0; i < 3; i++) {
                        if (keyCooldowns[i] > 0) {
                            keyCooldowns[i]--;
                        }
                    }
                    if (subState < 0) {
                        advanceState(subState);
                    }
                } else {
                    Utils.sleep(50);
                }

                // Arms paint for one draw, then repaints the full 352x416 area. serviceRepaints
                // blocks until that paint has run.
                paintRequested = repaintAllowed;
                canvas.repaint(0, 0, 352, 416);
                canvas.serviceRepaints();

                long sleep = 100;
                if (frameLimited == 0) {
                    long elapsed = System.currentTimeMillis() - currentTime;
                    repaintAllowed = true;
                    sleep = Math.max(0 - elapsed, 15L);
                } else {
                    repaintAllowed = true;
                }

                if (sleep > 0) {
                    Utils.sleep(sleep);
                }
            } catch (Exception e) {
                MessageLog.addLine("Ex in Control.run() (trace=\"" + MessageLog.lastText + "" + e.toString(), true);
                gameThread = null;
            }
        } while (gameThread == controlThread);
    }

    /**
     * Synchronized because the loop thread and the paint callback both call it. The current screen
     * module gets the event first. Only if it declines do both DialogScreen and MenuScreen get it,
     * and their results are OR-ed together.
     */
    public static synchronized boolean handleEvent(int eventType, int param, Object param2) {
        boolean handled = false;
        try {
            switch (screenState) {
                case 0:
                    handled |= SplashScreen.onMessage(eventType, param, param2);
                    break;
                case 1:
                    handled |= MenuController.handleEvent(eventType, param, param2);
                    break;
                case 2:
                    handled |= SceneManager2.handleEvent(eventType, param, param2);
                    break;
                case 3:
                    handled |= ScriptRunner.dispatch(eventType, param, param2);
                    break;
            }
            if (!handled) {
                handled |= DialogScreen.handleEvent(eventType, param);
                handled |= MenuScreen.handleEvent(eventType, param, param2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            MessageLog.addLine("Ex in Control.event() [" + MessageLog.emptyText() + "] (trace=\"" + MessageLog.getLastText() + "" + ex.toString(), true);
            gameThread = null;
        }
        return handled;
    }

    /**
     * State-transition table. From 1: -1 stops sound and enters 2, -2 opens the upsell dialog and
     * enters 3, anything else enters 3. From 2: -1 records the score and returns to 1, -2000000000
     * returns to 1, -2000000003 opens the demo dialog. From 3: -1 returns to 1, anything else
     * exits. Unlisted codes in state 2 change nothing.
     */
    private static void advanceState(int transition) {
        int nextState = -1;
        switch (screenState) {
            case -2:
                nextState = 0;
                break;
            case 0:
                SoundPlayer.playSound(721486081, 1);
                nextState = 1;
                break;
            case 1:
                switch (transition) {
                    case -2:
                        showDialog(upSellMode, upSellUrl, 0, upSellMessage, null, null);
                        nextState = 3;
                        break;
                    case -1:
                        clearKeyFlags();
                        pendingFlags = 0;
                        SoundPlayer.stopPlayback();
                        SoundPlayer.releasePlayer(721486080);
                        SoundPlayer.releasePlayer(721486081);
                        nextState = 2;
                        break;
                    default:
                        nextState = 3;
                        break;
                }
                break;
            case 2:
                switch (transition) {
                    case -2000000003:
                        showDialog(demoMode, demoUrl, 0, demoMessage, null, ResourceLoader.getString(570360585));
                        nextState = 3;
                        break;
                    case -2000000000:
                        nextState = 1;
                        break;
                    case -1:
                        HighScoreTable.addScore(SceneManager2.getResult(), SceneManager2.getResultText());
                        saveOptions();
                        MenuController.setPendingAction(1);
                        nextState = 1;
                        break;
                }
                break;
            case 3:
                switch (transition) {
                    case -1:
                        pendingUrl = null;
                        nextState = 1;
                        break;
                    default:
                        nextState = -3;
                        break;
                }
                break;
        }

        // -3 means quit: the loop is stopped and the app closes, opening pendingUrl first if one
        // is set.
        if (nextState == -3) {
            gameThread = null;
            exitApp();
            return;
        }

        if (nextState != -1) {
            // The enter event is sent while screenState still holds the old state, so the outgoing
            // module gets it with the new state number. Then the state switches, input is cleared,
            // and setLoading(false) runs the resource load for the new screen.
            handleEvent(-2000000008, nextState, null);
            System.gc();
            screenState = nextState;
            clearKeyFlags();
            pendingFlags = 0;
            setLoading(false);
        }
    }

    /**
     * Builds the command list and state array for ScriptRunner. Slot 1 is -2000000000 when a URL
     * is waiting, otherwise -1. A resource id takes first precedence, then long text, whose %1S
     * becomes the URL (or nothing), and otherwise ScriptRunner's own commands are used.
     */
    private static void showDialog(int dialogType, String url, int resId, String longText, String menuText, String labelText) {
        if (dialogType == 2) {
            pendingUrl = url;
        }

        int[] commands = new int[10];
        Object[] dialogState = ScriptRunner.getState();
        commands[1] = pendingUrl != null ? -2000000000 : -1;
        if (resId != 0) {
            commands[0] = 0;
            dialogState[0] = new Integer(resId);
            // The last state slot carries the optional label text; the resource-id and default
            // cases clear it.
            dialogState[dialogState.length - 1] = null;
        } else if (longText != null) {
            commands[0] = 1;
            dialogState[1] = StringUtils.replaceAll(TextRenderer.unescape(longText), "%1S", url == null ? "" : url);
            dialogState[dialogState.length - 1] = labelText;
        } else {
            commands = ScriptRunner.commandIds;
            dialogState[dialogState.length - 1] = null;
        }
        if (menuText != null) {
            dialogState[2] = menuText;
        }

        ScriptRunner.setState(commands, dialogState);
    }

    /**
     * true shows the progress box and starts worker type 2 on a new thread running the MIDlet.
     * false loads at once: the -2000000005 event lets modules request ids, loadRequested fetches
     * them, -2000000006 lets modules read them, then the batch is released and -2000000007
     * follows. Reordering these steps breaks the request, load and read sequence.
     */
    public static void setLoading(boolean loading) {
        if (loading) {
            setShowingProgress(true);
            startWorker(2, null);
            return;
        }

        handleEvent(-2000000005, 0, null);
        ResourceLoader.loadRequested();
        handleEvent(-2000000006, 0, null);
        ResourceLoader.release();
        handleEvent(-2000000007, 0, null);
        setShowingProgress(false);
    }

    /**
     * Request phase that pairs with loadDeferredResources. It asks for the font ids, every entry
     * of resourceIds, and ids 0 and 32767, then drops the table.
     */
    public static void releaseResources() {
        MenuController.handleEvent(-2000000005, 0, null);
        ResourceLoader.request(1107297235);
        ResourceLoader.request(1124074450);
        if (resourceIds != null) {
            for (int i = 0; i < resourceIds.length; i++) {
                ResourceLoader.request(resourceIds[i]);
            }
        }
        ResourceLoader.request(0);
        ResourceLoader.request(32767);
        resourceIds = null;
    }

    /**
     * Read phase after the batch loads. It fills the demo and upsell messages from ids 0 and 32767
     * only if loadStrings left them null.
     */
    public static void loadDeferredResources() {
        MenuController.handleEvent(-2000000006, 0, null);
        if (demoModeEnabled && demoMessage == null) {
            demoMessage = ResourceLoader.getString(0);
        }
        if (upSellMessage == null) {
            upSellMessage = ResourceLoader.getString(32767);
        }
    }

    /**
     * The URL is opened before notifyDestroyed, because after that call the MIDlet is finished.
     */
    public static void exitApp() {
        if (pendingUrl != null) {
            GameCanvas.openUrl(midlet, pendingUrl);
        }

        midlet.notifyDestroyed();
    }

    /**
     * Codes 6/-6 are the left soft key and 7/-7 the right one, crossed over when the keys are
     * swapped. Any soft key returns true even when it has no command; other keys return false.
     */
    public static boolean handleSoftKey(int keyCode) {
        Command cmd = null;
        switch (keyCode) {
            case 7:
            case -7:
                cmd = GameCanvas.softKeysSwapped ? leftSoftKey : rightSoftKey;
                break;
            case 6:
            case -6:
                cmd = GameCanvas.softKeysSwapped ? rightSoftKey : leftSoftKey;
                break;
            default:
                return false;
        }
        if (cmd != null) {
            handleCommand(cmd);
        }
        return true;
    }

    /**
     * Draws only when gameLoop or requestRepaint has armed paintRequested, so repaints the system
     * starts on its own do nothing. With an offscreen image, all drawing goes there and is scaled
     * onto g at the end.
     */
    public static void paint(Graphics g) {
        if (!paintRequested) {
            return;
        }

        // Draw into the offscreen image when there is one.
        Graphics target = offscreenImage != null ? offscreenImage.getGraphics() : g;

        if (!paused) {
            if (showingProgress) {
                String progressText;
                switch (progressType) {
                    case 1:
                        progressText = "Connecting";
                        break;
                    case 2:
                        progressText = ResourceLoader.getString(570360574);
                        break;
                    default:
                        progressText = "Processing";
                        break;
                }
                String displayText = progressText;
                int width = 0, height = 0;
                // Centres a 100x30 box. At 176x208 that is x = 38, y = 89.
                int x = (screenWidth - 100) / 2;
                int y = (screenHeight - 30) / 2;
                // The frame is drawn once per progress session. Later paints only redraw the text,
                // in a random colour each time.
                if (progressDrawn == 0) {
                    target.setColor(0x000000);
                    target.fillRoundRect(x, y, 100, 30, 5, 5);
                    target.setColor(0xF2B700);
                    target.drawRoundRect(x, y, 100, 30, 5, 5);
                    target.drawRoundRect(x + 1, y + 1, 98, 28, 5, 5);
                    progressDrawn++;
                }
                target.setColor(Utils.randomInt(0xFFFFFF));
                target.drawString(displayText,
                        x + (100 - Font.getDefaultFont().stringWidth(displayText)) / 2,
                        y + (30 - Font.getDefaultFont().getHeight()) / 2,
                        0);
            } else {
                if (firstPaint) {
                    ScreenUtil.resetClip(target);
                    ScreenUtil.fillScreen(target, 0);
                    firstPaint = false;
                }

                // Paint event; the current screen module gets the target Graphics as the third
                // argument.
                handleEvent(-2000000010, 0, target);

                ScreenUtil.resetClip(target);

                drawSoftKeys(target);
            }
        }

        // The message log is drawn even while paused.
        MessageLog.paintLog(target);

        if (offscreenImage != null) {
            // Scale the 176x208 offscreen image by two onto the 352x416 screen.
            offscreenImage.getRGB(pixelBuffer, 0, 176, 0, 0, 176, 208);
            // dst fills output row 2y and dstNext fills row 2y+1. Each row runs 44 iterations of 4
            // pixels, which is 176 source pixels.
            int src = 0, dst = 0, dstNext = 176 * 2;
            for (int y = 0; y < 208; y++) {
                for (int x = 0; x < 44; x++) {
                    int px = pixelBuffer[src++];
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dstNext++] = px;
                    scaledBuffer[dstNext++] = px;

                    px = pixelBuffer[src++];
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dstNext++] = px;
                    scaledBuffer[dstNext++] = px;

                    px = pixelBuffer[src++];
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dstNext++] = px;
                    scaledBuffer[dstNext++] = px;

                    px = pixelBuffer[src++];
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dst++] = px;
                    scaledBuffer[dstNext++] = px;
                    scaledBuffer[dstNext++] = px;
                }
                // Each pointer skips the 352-int row the other one filled. For example, after y =
                // 0, dst moves from 352 to 704 and dstNext from 704 to 1056.
                dst += 176 * 2;
                dstNext += 176 * 2;
            }
            g.drawRGB(scaledBuffer, 0, 352, 0, 0, 352, 416, false);
        }

        // Disarmed so the next draw waits for another request.
        paintRequested = false;
    }

    /**
     * Forces a synchronous paint from outside the game loop.
     */
    public static void requestRepaint() {
        paintRequested = true;
        canvas.repaint();
        canvas.serviceRepaints();
    }

    private static void setShowingProgress(boolean showing) {
        showingProgress = showing;
        progressDrawn = 0;
    }

    /**
     * Does nothing if already paused. Otherwise it notifies the screens, pauses resource loading,
     * clears every pending flag and stops the loop thread.
     */
    public static void pauseGame() {
        if (paused) {
            return;
        }

        handleEvent(-2000000001, 0, null);
        ResourceLoader.setPaused(true);
        clearPendingFlags();
        gameThread = null;
        paused = true;
    }

    /**
     * MenuScreen drawing is turned on even when the game was not paused. The new loop thread
     * starts before resources resume and before the resume event is sent.
     */
    public static void resumeGame() {
        MenuScreen.drawEnabled = true;
        if (!paused) {
            return;
        }
        paused = false;
        startGameThread();
        ResourceLoader.setPaused(false);
        handleEvent(-2000000002, 0, null);
    }

    /**
     * True only when every bit of flag was set; those bits are cleared either way. For example,
     * with keyFlags 0x60, consuming 0x20 returns true and leaves 0x40. Consuming 0x24 returns
     * false but still clears 0x20.
     */
    public static boolean consumeKeyFlag(int flag) {
        boolean isSet = (keyFlags & flag) == flag;
        keyFlags &= ~flag;
        return isSet;
    }

    /**
     * A second press of key 0x40 or 0x20 within 300 ms, or within four ticks, also sets its
     * double-press bit. For example, presses at 1000 and 1200 ms differ by 200, so 0x4000000 is
     * added.
     */
    public static void pressKey(int keyCode) {
        keyFlags |= keyCode;
        if ((keyCode & 0x40) != 0) {
            if (lastFrameTime - lastLeftPressTime < 300 || keyCooldowns[0] > 0) {
                keyFlags |= 0x4000000;
            }
            lastLeftPressTime = lastFrameTime;
            keyCooldowns[0] = 4;
        }
        if ((keyCode & 0x20) != 0) {
            if (lastFrameTime - lastRightPressTime < 300 || keyCooldowns[1] > 0) {
                keyFlags |= 0x8000000;
            }
            lastRightPressTime = lastFrameTime;
            keyCooldowns[1] = 4;
        }
    }

    public static void clearKeyFlags() {
        keyFlags = 0;
    }

    /**
     * The soft-command bits only ever reach keyFlags.
     */
    public static void addPendingFlag(int flag) {
        if (flag == 0x400000 || flag == 0x200000) {
            return;
        }
        pendingFlags |= flag;
    }

    private static void clearPendingFlags() {
        // A mask of -1 has every bit set, so this clears all pending flags.
        removePendingFlag(-1);
    }

    public static void removePendingFlag(int mask) {
        pendingFlags &= ~mask;
    }

    /**
     * Matches the command to a soft key by priority and presses the matching flag. Commands with
     * any other priority are ignored.
     */
    public static void handleCommand(Command cmd) {
        if (cmd != null) {
            int flag;
            if (cmd.getPriority() == leftCommandPriority) {
                flag = 0x400000;
            } else if (cmd.getPriority() == rightCommandPriority) {
                flag = 0x200000;
            } else {
                return;
            }
            pressKey(flag);
        }
    }

    /**
     * Buttons sit 25 px in from each edge. The Y offset is height - 11 - half the sprite height,
     * so a 20 px sprite on a 208 px screen starts at y = 187. They disappear once dialogTimer
     * reaches 6000.
     */
    private static void drawSoftKeys(Graphics g) {
        if (dialogTimer < 6000) {
            if (leftButton != null) {
                int leftY = screenHeight - 11 - leftButton.height / 2;
                leftButton.draw(g, 25, leftY, Graphics.TOP | Graphics.HCENTER);
            }
            if (rightButton != null) {
                int rightY = screenHeight - 11 - rightButton.height / 2;
                rightButton.draw(g, screenWidth - 25, rightY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Bits 0-1 equal to 1 or 2 give a back key on the left, while 0 or 3 leaves it blank. Exactly
     * one of 4, 8 or 16 in bits 2-4 picks menu, cancel or next; any mix leaves it blank. For
     * example, 0x09 gives back and cancel. Swapping moves only the sprites, since the Command
     * priorities are already swapped.
     */
    public static void setSoftKeys(int keyMask) {
        String leftLabel = " ";
        String rightLabel = " ";
        Sprite leftBtn = null;
        Sprite rightBtn = null;

        switch (keyMask & 3) {
            case 1:
            case 2:
                leftLabel = backLabel;
                if (subState == 2000000001) {
                    leftLabel = " ";
                }
                leftBtn = softLeftButtonA;
                break;
        }
        leftButton = leftBtn;

        switch (keyMask & 0x1C) {
            case 4:
                rightLabel = menuLabel;
                rightBtn = softCenterButtonA;
                break;
            case 8:
                rightLabel = cancelLabel;
                rightBtn = softCenterButtonB;
                break;
            case 16:
                rightLabel = nextLabel;
                rightBtn = softCenterButtonC;
                break;
        }
        rightButton = rightBtn;

        if (GameCanvas.softKeysSwapped) {
            Sprite tmp = rightButton;
            rightButton = leftButton;
            leftButton = tmp;
        }

        // New Command objects are made only when a label differs, which also resets dialogTimer so
        // the buttons show again.
        boolean dirty = false;
        if (leftSoftKey == null || !leftLabel.equals(leftSoftKey.getLabel())
                || rightSoftKey == null || !rightLabel.equals(rightSoftKey.getLabel())) {
            dirty = true;
        }

        if (dirty) {
            leftSoftKey = new Command(leftLabel, Command.SCREEN, leftCommandPriority);
            rightSoftKey = new Command(rightLabel, Command.SCREEN, rightCommandPriority);
            dialogTimer = 0;
        }
    }

    /**
     * The type picks the progress text shown in paint; the new thread runs the MIDlet's run
     * method.
     */
    public static Thread startWorker(int workerType, Object[] workerArgs) {
        progressType = workerType;
        Thread worker = new Thread(midlet);
        worker.start();
        return worker;
    }

    public static void decrementRetries() {
        if (retriesLeft <= 0) {
            return;
        }
        retryCounter--;
        // Only the low byte of the counter is stored, as page 2, record 1.
        PageStore.writeRecord(2, 1, new byte[]{(byte) retryCounter});
    }

    /**
     * Does nothing unless demo mode is on. It loads screen 0's image if it is missing, then sets
     * the scene state to -2000000003, the same code advanceState treats in state 2 as the
     * demo-dialog transition.
     */
    public static void startDemo() {
        if (!demoModeEnabled) {
            return;
        }

        MenuScreen.active = true;
        SceneManager2.unloadAll();

        if (MenuController.screens[0] == null) {
            MenuController.screens[0] = ImageLoader.load(570557388, 604111823);
        }
        SceneManager2.setState(-2000000003);
    }
}
