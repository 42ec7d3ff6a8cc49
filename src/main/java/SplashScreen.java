/*
 * Runs the startup sequence as a state machine held in GameState2.subState and driven through
 * onMessage. update checks the current state and picks a successor, and setState runs that
 * successor's entry actions, updates the soft keys and stores the new state. The flow goes from
 * language choice and string loading through a sound prompt, a logo that slides in and widens, a
 * worker-thread load and a striped wipe, ending with a waiting screen shown three times. render
 * draws from the same state, so animX, animY, currentFrame and timer are shared between update and
 * render.
 */
import javax.microedition.lcdui.Graphics;

public final class SplashScreen {
    private static final String[] languageNames = {
        "ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"
    };
    private static final String[] languageCodes = {"en", "fr", "de", "it", "es", "pt"};

    public static String message;
    public static Sprite backdrop;

    private static int animX;
    private static int animY;
    private static int slideOffset;
    private static int wobbleAmplitude;
    private static int timer;
    private static int originX;
    private static int originY;

    private static Sprite[] frames;
    public static Sprite currentFrame;
    private static Thread loaderThread;
    public static String loadingText;
    public static int cycleCount;
    public static Sprite[] frameSequence;

    /**
     * Message codes are compared as opaque values. Only -2000000004 returns true. -2000000007
     * zeroes cycleCount and restarts the sequence at state 2000000001.
     */
    public static boolean onMessage(int msg, int arg0, Object obj) {
        switch (msg) {
            case -2000000010:
                render((Graphics) obj);
                return false;

            case -2000000009:
                update(arg0);
                return false;

            case -2000000008:
                backdrop = null;
                frameSequence = null;
                return false;

            case -2000000007:
                cycleCount = 0;
                setState(2000000001);
                return false;

            case -2000000006:
                backdrop = ImageLoader.load(33555408);
                originX = (GameState2.screenWidth - backdrop.width) / 2;
                originY = (GameState2.screenHeight - backdrop.height) / 2;
                return false;

            case -2000000004:
                return true;

            case -2000000001:
                // Only state 9 switches to state 11, which stops playback and shows a dialog.
                if (GameState2.subState != 11) {
                    if (GameState2.subState == 9) {
                        setState(11);
                    }
                }
                return false;

            default:
                return false;
        }
    }

    private static void setState(int newState) {
        MenuScreen.drawEnabled = true;
        DialogScreen.currentState = -1;

        // Only states 0 and 3 set this to 1 before it goes to setSoftKeys. State 2000000001 skips
        // setSoftKeys altogether.
        int skipRemoveClip = 0;

        switch (newState) {
            case 0: {
                GameState2.softLeftButtonA = ImageLoader.load(33555220);
                TextRenderer.loadFontData(1107297235, 1124074450);
                int textWidth = TextRenderer.stringWidth(languageNames[5]);
                // The list area is 1.5 times the width of languageNames[5], capped at the screen
                // width: text 80 pixels wide gives 120.
                int clipWidth = textWidth + (textWidth >> 1);
                int clipRight = Math.min(clipWidth, GameState2.screenWidth);
                MenuScreen.showList(0, languageNames, null, 1107297235, 0, null);
                MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2,
                             clipRight, GameState2.screenHeight, 176);
                skipRemoveClip = 1;
                break;
            }

            case 2000000001:
                break;

            case 3:
                DialogScreen.show(2, 0, message, null, null);
                skipRemoveClip = 1;
                break;

            case 4: {
                MenuScreen.active = false;
                int h = backdrop.height;
                frames = new Sprite[3];
                // Crops 60 and 79 pixels wide, followed by the whole image, give the reveal that
                // state 5 steps through.
                frames[0] = new Sprite(backdrop, 0, 0, 60, h);
                frames[1] = new Sprite(backdrop, 0, 0, 79, h);
                frames[2] = backdrop;
                timer = 0;
                // + binds before >>, so this is (screenWidth + width) / 2. Widths of 240 and 200
                // give 220, which makes the slide end at 20, the same as originX.
                slideOffset = GameState2.screenWidth + backdrop.width >> 1;
                wobbleAmplitude = (GameState2.screenHeight - h) / 2;
                originX = (GameState2.screenWidth - backdrop.width) / 2;
                originY = wobbleAmplitude;
                SoundPlayer.playSound(721486080, 1);
                break;
            }

            case 5:
                timer = 0;
                animX = originX;
                animY = originY;
                Timers.startRepeating(1, 250);
                break;

            case 6:
                currentFrame = backdrop;
                Timers.start(1, 800);
                break;

            case 7: {
                MenuScreen.showStatus(loadingText);
                int loaderY = originY + backdrop.height;
                // The loading area sits one text line plus 10 pixels below the backdrop. The
                // worker starts only after this screen, MenuController and ScriptRunner have all
                // received -2000000004.
                loaderY = loaderY + TextRenderer.lineHeight + 10;
                MenuScreen.setArea(GameState2.screenWidth / 2, loaderY, backdrop.width, 10, 16);
                onMessage(-2000000004, 0, null);
                MenuController.handleEvent(-2000000004, 0, null);
                ScriptRunner.dispatch(-2000000004, 0, null);
                loaderThread = GameState2.startWorker(0, null);
                break;
            }

            case 8:
                timer = 0;
                Timers.start(1, 1000);
                break;

            case 9:
                MenuScreen.showWaiting(3, frameSequence, 3000);
                MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2,
                             0, 0, 240);
                break;

            case 11:
                SoundPlayer.stopPlayback();
                DialogScreen.show(3, 2, "", null, null);
                break;
        }

        if (newState != 2000000001) {
            GameState2.setSoftKeys(skipRemoveClip);
        }

        GameState2.subState = newState;
        GameState2.firstPaint = true;
    }

    private static void update(int deltaTime) {
        boolean hasInput = (GameState2.keyFlags != 0);
        int langIndex = MenuScreen.selectedIndex;
        int menuResult = MenuScreen.state;

        animX = originX;
        animY = originY;

        int newState;

        switch (GameState2.subState) {
            case 0:
                // Either flag advances the state. Because of short-circuit evaluation, the second
                // flag is not consumed when the first one was.
                if (!GameState2.consumeKeyFlag(4194304) && !GameState2.consumeKeyFlag(16)) {
                    return;
                }
                GameState2.setLanguage(languageCodes[langIndex]);
                newState = 1;
                break;

            case 1:
                GameState2.loadStrings();
                newState = 2;
                break;

            case 2:
                if (!GameState2.skipSoundPrompt) {
                    newState = 3;
                } else {
                    SoundPlayer.setSoundEnabled(false);
                    newState = 4;
                }
                break;

            case 3: {
                int dialogResult = DialogScreen.currentState;
                // Waits while the dialog state is zero or more. Sound is enabled, and
                // SceneManager2.preload runs, only for exactly -1.
                if (dialogResult < 0) {
                    SoundPlayer.setSoundEnabled(dialogResult == -1);
                    if (!SoundPlayer.soundEnabled) {
                        newState = 4;
                    } else {
                        SceneManager2.preload();
                        newState = 4;
                    }
                } else {
                    return;
                }
                break;
            }

            case 4: {
                // Each step adds at most 200 ms, so one long frame cannot skip over the slide.
                timer += Math.min(deltaTime, 200);
                if (hasInput) {
                    newState = 7;
                } else if (timer > 1500) {
                    newState = 5;
                } else {
                    // bounce vertically while sliding in from the right
                    int t = timer % 500 - 250;
                    // t runs from -250 to 249 and 62500 is 250 squared, so animY equals
                    // wobbleAmplitude at timer 0 and 0 at timer 250. animX runs from screenWidth
                    // at timer 0 to screenWidth - slideOffset at timer 1500.
                    animY = t * t * wobbleAmplitude / 62500;
                    animX = GameState2.screenWidth
                            - slideOffset
                            + slideOffset * (1500 - timer) / 1500;
                    currentFrame = frames[0];
                    return;
                }
                break;
            }

            case 5:
                if (hasInput) {
                    newState = 7;
                } else {
                    // timer counts the 250 ms ticks here, so frames 0, 1 and 2 are shown in turn
                    // and the fourth tick moves on to state 6.
                    if (Timers.tick(1, deltaTime)) {
                        timer++;
                    }
                    if (timer < frames.length) {
                        currentFrame = frames[timer];
                        return;
                    }
                    newState = 6;
                }
                break;

            case 6:
                if (hasInput || Timers.tick(1, deltaTime)) {
                    newState = 7;
                } else {
                    return;
                }
                break;

            case 7:
                // Stays in state 7 until the worker exists and has finished. lastFrameTime is then
                // restarted from the current time.
                if (loaderThread == null || loaderThread.isAlive()) {
                    return;
                }
                GameState2.lastFrameTime = System.currentTimeMillis();
                newState = 8;
                break;

            case 8:
                MenuScreen.active = false;
                if (hasInput || Timers.tick(1, deltaTime)) {
                    SoundPlayer.stopPlayback();
                    newState = 9;
                } else {
                    // timer accumulates milliseconds, which render turns into the stripe
                    // thickness.
                    timer += deltaTime;
                    return;
                }
                break;

            case 9:
                if (hasInput) {
                    // Any key counts as a completed waiting screen. cycleCount values 1 and 2
                    // re-enter state 9, so the third completion goes to -2000000000, which has no
                    // entry action and no case in update.
                    menuResult = -2000000000;
                }
                if (menuResult == -2000000000) {
                    cycleCount++;
                    if (cycleCount == 1 || cycleCount == 2) {
                        newState = 9;
                    } else {
                        newState = -2000000000;
                    }
                } else {
                    return;
                }
                break;

            case 10:
                return;

            case 2000000001:
                // languageIndex 7 leads to the language list; any other value goes straight to
                // string loading.
                if (GameState2.languageIndex == 7) {
                    newState = 0;
                } else {
                    newState = 1;
                }
                break;

            case 11:
                if (hasInput) {
                    newState = 9;
                } else {
                    return;
                }
                break;

            default:
                return;
        }

        setState(newState);
    }

    private static void render(Graphics g) {
        // States with no case below, such as 9 and 11, draw nothing here.
        switch (GameState2.subState) {
            case 0:
            case 3:
                ScreenUtil.fillScreen(g, 0);
                break;

            case 4:
            case 5:
            case 6:
                ScreenUtil.fillScreen(g, 0);
                if (currentFrame != null) {
                    currentFrame.draw(g, animX, animY);
                    ScreenUtil.resetClip(g);
                }
                break;

            case 7:
                ScreenUtil.fillScreen(g, 0);
                backdrop.draw(g, originX, originY, 0);
                break;

            case 8: {
                ScreenUtil.fillScreen(g, 0);
                g.setColor(0);
                backdrop.draw(g, originX, originY, 0);
                // horizontal stripes that thicken over time
                int lines = backdrop.height * timer * 4 / 1000 / 10 / 3 + 1;
                // Example: a backdrop 120 pixels high at timer 500 gives 120 * 500 * 4 / 1000 / 10
                // / 3 + 1 = 9 lines per stripe. The ten stripes start 12 pixels apart, so at timer
                // 750 they reach 13 lines and close the gaps.
                for (int row = 0; row < 10; row++) {
                    int width = backdrop.width;
                    int rowY = animY + backdrop.height * row / 10;
                    for (int i = 0; i < lines; i++) {
                        g.drawLine(animX, rowY + i,
                                   animX + width, rowY + i);
                    }
                }
                break;
            }
        }
    }
}
