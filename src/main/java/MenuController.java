/*
 * Drives the front-end menu as a state machine whose current state lives in GameState2.subState.
 * handleEvent takes coded events: one creates the back stacks, one requests resources, one loads
 * the strings and background image, one resets to an entry state, one frees the image and one
 * calls resolveNextState on each update. resolveNextState reads consumed key flags and the
 * selected menu label to choose a new state. processState then shows the matching screen through
 * MenuScreen or DialogScreen, sets soft keys and records the state. stateStack and indexStack are
 * pushed together and popped together on state 8, so going back restores the previous screen and
 * its selected entry.
 */
import java.util.Stack;
import java.util.Vector;

public final class MenuController 
{

    /**
     * Guards the string loading in event -2000000006, and while false makes -2000000005 request
     * the string resource.
     */
    private static boolean resourcesLoaded = false;
    public static String newGameLabel;
    public static String continueLabel;
    public static String exitLabel;
    private static String firstOptionLabel;
    /**
     * Read and reset to 0 in state 2000000001: value 1 opens the high-score table, anything else
     * the main menu.
     */
    private static int pendingAction = 0;
    /**
     * States to return to on the back action, kept in step with indexStack, which holds the
     * selected entry for each.
     */
    private static Stack stateStack;
    private static Stack indexStack;
    private static String[] mainMenu;
    /**
     * pushState takes its boxed values from here, so any pushed state or index must lie in 0..19.
     */
    private static Integer[] indexCache;
    /**
     * Single background image passed to every screen; set to null on event -2000000008 with arg 2
     * and loaded again on the next -2000000006.
     */
    public static Sprite[] screens = new Sprite[1];
    public static boolean newGame;
    private static String[] mainMenuWithContinue;
    public static String fullGameLabel;
    private static String secondOptionLabel;
    private static String creditsText;
    private static String trialMessage;
    private static String aboutText;
    private static String trialLabel;
    public static String settingsLabel;
    public static String helpLabel;
    public static String aboutLabel;
    public static String optionalLabel;
    public static String overwriteText;
    private static String noticeText;

    /**
     * Lists the main menu labels in display order: full-game entry only in demo mode 2, continue
     * when asked for, new game, settings unless disabled, help, about, the optional label when
     * set, then exit. That is at most eight entries, within the Vector's initial capacity of ten,
     * and the labels must be loaded before this runs.
     */
    private static String[] buildMainMenu(final boolean withContinue)
    {
        final Vector vector = new Vector(10);
        if (GameState2.demoModeEnabled && GameState2.demoMode == 2)
            vector.addElement(MenuController.fullGameLabel);
        if (withContinue)
            vector.addElement(MenuController.continueLabel);
        vector.addElement(MenuController.newGameLabel);
        if (!GameState2.noSettings)
            vector.addElement(MenuController.settingsLabel);
        vector.addElement(MenuController.helpLabel);
        vector.addElement(MenuController.aboutLabel);
        if (MenuController.optionalLabel != null)
            vector.addElement(MenuController.optionalLabel);
        vector.addElement(MenuController.exitLabel);
        return StringUtils.toStringArray(vector);
    }

    public static boolean handleEvent(
        final int event,
        final int arg,
        final Object data) 
    {
        // Only event -2000000004 returns true; all other codes, known or not, return false.
        boolean status = false;
        switch (event) 
        {
            case -2000000009:
                MenuController.resolveNextState();
                break;
            case -2000000008:
                if (arg == 2) 
                {
                    MenuController.screens[0] = null;
                }
                break;
            case -2000000007:
                // Needs the stacks created by event -2000000004; after clearing them, state
                // 2000000001 lets the next resolveNextState call pick the first screen from
                // pendingAction.
                stateStack.removeAllElements();
                indexStack.removeAllElements();
                MenuController.processState(2000000001);
                break;
            case -2000000006:
                // Strings load only once; both menus are built here because buildMainMenu needs
                // the labels just loaded.
                if (!MenuController.resourcesLoaded) 
                {
                    SceneManager2.infoText = ResourceLoader.getString(570360522);
                    MenuController.newGameLabel = ResourceLoader.getString(GameState2.demoModeEnabled ? 570360584 : 570360511);
                    MenuController.continueLabel = ResourceLoader.getString(570360512);
                    ResourceLoader.getString(570360513);
                    MenuController.settingsLabel = ResourceLoader.getString(570360515);
                    MenuController.helpLabel = ResourceLoader.getString(570360514);
                    MenuController.aboutLabel = ResourceLoader.getString(570360516);
                    MenuController.exitLabel = ResourceLoader.getString(570360517);
                    if (GameState2.demoModeEnabled && GameState2.demoMode == 2)
                    {
                        MenuController.fullGameLabel = ResourceLoader.getString(570360583);
                    }
                    if (GameState2.upSellMode != 0) 
                    {
                        MenuController.optionalLabel = GameState2.extraLinkLabel;
                    }
                    MenuController.mainMenu = MenuController.buildMainMenu(false);
                    MenuController.mainMenuWithContinue = MenuController.buildMainMenu(true);
                    DialogScreen.onText = ResourceLoader.getString(570360523);
                    DialogScreen.offText = ResourceLoader.getString(570360524);
                    MenuController.overwriteText = ResourceLoader.getString(570360518);
                    ResourceLoader.getString(570360526);
                    MenuController.creditsText = ResourceLoader.getString(570360519);
                    // Every "@" in the credits is replaced by another loaded string before the
                    // about text is assembled.
                    MenuController.creditsText = StringUtils.replaceAll(MenuController.creditsText, "@", ResourceLoader.getString(570360527));
                    MenuController.noticeText = ResourceLoader.getString(570360520);
                    MenuController.aboutText = (new StringBuffer()).append("Transformers\nv ").append(GameState2.version).append("\n").append("Acme Games").
                        append("\n\n").append(MenuController.creditsText).append("\n\n").append(MenuController.noticeText).toString();
                    // The whole about text, credits and notice included, is uppercased.
                    MenuController.aboutText = MenuController.aboutText.toUpperCase();
                    if (GameState2.demoModeEnabled) 
                    {
                        if (GameState2.demoExpired)
                        {
                            MenuController.trialMessage = ResourceLoader.getString(570360593);
                        }
                        else 
                        {
                            // %U becomes demoTimeLeft divided by 1000, truncated toward zero.
                            MenuController.trialMessage = StringUtils.replaceAll(ResourceLoader.getString(570360588), "%U", (new StringBuffer()).append("").append(GameState2.demoTimeLeft / 1000).toString());
                        }
                        MenuController.trialLabel = ResourceLoader.getString(570360584);
                    }
                    MenuController.resourcesLoaded = true;
                }
                // Checked apart from resourcesLoaded, so an image released by event -2000000008 is
                // loaded again here.
                if (MenuController.screens[0] == null) 
                {
                    MenuController.screens[0] = ImageLoader.load(570557388, 604111823);
                }
                break;

            case -2000000005:
                // Requests only what the next -2000000006 event needs: the string resource until
                // it is loaded, and both image resources while the image is absent.
                if (!MenuController.resourcesLoaded) 
                {
                    ResourceLoader.request(629015493);
                }
                if (MenuController.screens[0] == null) 
                {
                    ResourceLoader.request(570557388);
                    ResourceLoader.request(604111823);
                }
                break;

            case -2000000004:
                // New stacks on each such event drop any back history, while the Integer cache
                // built the first time is kept.
                MenuController.stateStack = new Stack();
                MenuController.indexStack = new Stack();
                if (MenuController.indexCache == null) 
                {
                    MenuController.indexCache = new Integer[20];
                    for (int index = 0; index < MenuController.indexCache.length; index++) 
                    {
                        MenuController.indexCache[index] = new Integer(index);
                    }

                }
                status = true;
                break;

            default:
                break;
        }
        return status;
    }

    public static void setPendingAction(
        final int action) 
    {
        MenuController.pendingAction = action;
    }

    /**
     * States -1 and 0 discard back history and state 8 pops a saved state and selection before the
     * switch; states without a case, such as -1 or -2000000000, show no new screen but are still
     * stored in subState. Each call also sets soft keys, except for state 2000000001, and requests
     * a repaint through firstPaint.
     */
    private static void processState(int state) 
    {
        int selection = 0;
        int softKeyMode = 0;
        MenuScreen.drawEnabled = true;
        DialogScreen.currentState = -1;
        if (state != -1 && state != 0) 
        {
            // state 8 returns to the previous state and its selected entry
            if (state == 8) 
            {
                state = (Integer) MenuController.stateStack.pop();
                selection = (Integer) MenuController.indexStack.pop();
            }
        } 
        else 
        {
            MenuController.stateStack.removeAllElements();
            MenuController.indexStack.removeAllElements();
        }
        switch (state) 
        {
            case 0:
                // Continue is listed only with a saved state outside demo mode; resolveNextState
                // uses the same test to decide whether new game asks before overwriting.
                MenuScreen.showList(1, GameState2.hasSavedState && !GameState2.demoModeEnabled ? MenuController.mainMenuWithContinue : MenuController.mainMenu,
                    MenuController.screens, 1107297235, 0, null);
                softKeyMode = 5;
                break;

            case 2:
                MenuController.showMenu(HighScoreTable.getNames(), HighScoreTable.getScores());
                softKeyMode = 4;
                break;

            case 5:
                DialogScreen.show(1, 1, MenuController.settingsLabel, null, MenuController.screens);
                softKeyMode = 6;
                break;

            case 6:
                DialogScreen.show(0, 1, MenuController.helpLabel, null, MenuController.screens);
                softKeyMode = 4;
                break;

            case 7:
                MenuScreen.showMessage(1, MenuController.aboutText, MenuController.screens, 1107297235, MenuController.aboutLabel);
                softKeyMode = 4;
                break;

            case 13:
                MenuScreen.showMessage(1, MenuController.overwriteText, MenuController.screens, 1107297235, null);
                softKeyMode = 5;
                break;

            case 14:
                MenuScreen.showMessage(1, GameState2.upSellMessage, MenuController.screens, 1107297235, null);
                softKeyMode = 4;
                break;

            case 16:
                MenuScreen.showMessage(1, MenuController.trialMessage, MenuController.screens, 1107297235, MenuController.trialLabel);
                softKeyMode = 5;
                break;

            default:
                break;
        }
        // selection stays 0 unless a pop restored it, so a newly opened screen starts at its first
        // entry.
        MenuScreen.moveSelection(selection);
        if (state != 2000000001) 
        {
            GameState2.setSoftKeys(softKeyMode);
        }
        GameState2.subState = state;
        GameState2.firstPaint = true;
        return;
    }

    /**
     * Runs on event -2000000009 and applies at most one state change, at the end, unless a branch
     * has already called processState itself.
     */
    private static void resolveNextState()
    {
        final int state = GameState2.subState;
        // 2000000000 means the state does not change
        int newState = 2000000000;
        // Key flag 2097152 is checked first. It saves options when leaving settings (5), sends
        // demo state -2000000003 back to the main menu and sends the main menu to -2000000000.
        // Elsewhere it goes back through state 8, but only when history exists, so an empty stack
        // leaves the state as it is.
        if (GameState2.consumeKeyFlag(2097152))
        {
            if (state == 5)
                GameState2.saveOptions();
            if (GameState2.demoModeEnabled && state == -2000000003)
                newState = 0;
            else if (state != 0)
            {
                if (!MenuController.stateStack.empty())
                    newState = 8;
            }
            else
                newState = -2000000000;
        }
        else
        {
            switch (state)
            {
            case 0:
            case 14:
                // Either flag selects; the || short-circuits, so when flag 16 is set, 4194304 is
                // left unconsumed in this call.
                if (GameState2.consumeKeyFlag(16) || GameState2.consumeKeyFlag(4194304))
                {
                    // Pushing the main menu and its selection lets state 8 return to the same
                    // entry; state 14 is never pushed and its selection leads nowhere.
                    if (state != 14)
                    {
                        MenuController.pushState(state, MenuScreen.selectedIndex);
                    }
                    // Entries are matched by label text, so labels must differ; a null label never
                    // matches, and any unmatched label, exit included, leads to state -2000000000.
                    final String s = MenuScreen.getSelectedItem();
                    if (state == 0)
                    {
                        // The full-game entry stores demoUrl as pending, enters -2000000000 and
                        // exits the app.
                        if (s.equals(MenuController.fullGameLabel))
                        {
                            GameState2.pendingUrl = GameState2.demoUrl;
                            MenuController.processState(-2000000000);
                            GameState2.exitApp();
                        }
                        if (s.equals(MenuController.newGameLabel) || s.equals(MenuController.continueLabel))
                        {
                            if (s.equals(MenuController.continueLabel))
                            {
                                MenuController.newGame = false;
                                newState = -1;
                            }
                            else 
                            {
                                MenuController.newGame = true;
                                // New game over an existing save, outside demo mode, goes to the
                                // overwrite prompt (13) and does not reset progress yet.
                                if (GameState2.hasSavedState && !GameState2.demoModeEnabled)
                                    newState = 13;
                                else
                                {
                                    GameState2.resetProgress();
                                    newState = -1;
                                }
                            }
                            // In demo mode the choice can be overridden. With retries left, one is
                            // used if retryCounter is positive, otherwise state -2000000003 is
                            // entered. With none left, positive time or an expired demo shows the
                            // trial message (16).
                            if (GameState2.demoModeEnabled)
                            {
                                if (GameState2.retriesLeft > 0)
                                {
                                    if (GameState2.retryCounter > 0)
                                        GameState2.decrementRetries();
                                    else
                                        newState = -2000000003;
                                }
                                else
                                if (GameState2.demoTimeLeft > 0)
                                    newState = 16;
                                else
                                if (GameState2.demoExpired)
                                    newState = 16;
                            }
                        }
                        else
                        if (s.equals(MenuController.settingsLabel))
                            newState = 5;
                        else
                        if (s.equals(MenuController.helpLabel))
                            newState = 6;
                        else
                        if (s.equals(MenuController.aboutLabel))
                            newState = 7;
                        else
                        if (s.equals(MenuController.optionalLabel))
                        {
                            newState = 14;
                            // Upsell mode 2 also stores upSellUrl as pending and exits at once.
                            if (GameState2.upSellMode == 2)
                            {
                                GameState2.pendingUrl = GameState2.upSellUrl;
                                MenuController.processState(-2000000000);
                                GameState2.exitApp();
                            }
                        }
                        else
                            newState = -2000000000;
                    }
                }
                break;

            case 13:
                // Confirming the overwrite prompt resets progress and enters -1 directly; leaving
                // it uses the key flag branch above.
                if (GameState2.consumeKeyFlag(16) || GameState2.consumeKeyFlag(4194304))
                {
                    GameState2.resetProgress();
                    MenuController.processState(-1);
                }
                break;

            case 16:
                // Confirming the trial message enters -1 without resetting progress.
                if (GameState2.consumeKeyFlag(16) || GameState2.consumeKeyFlag(4194304))
                    MenuController.processState(-1);
                break;

            case 2000000001: 
                int nextState;
                // pendingAction 1 opens the high-score table with the main menu already pushed, so
                // going back leads there; the action is reset after it is used once.
                switch (MenuController.pendingAction)
                {
                case 1:
                    MenuController.pushState(0, 0);
                    nextState = 2;
                    break;
                default:
                    nextState = 0;
                    break;
                }
                newState = nextState;
                MenuController.pendingAction = 0;
                break;

            default:
                break;
            }
        }
        if (newState != 2000000000)
            MenuController.processState(newState);
    }

    private static void showMenu(final String[] labels, final int[] ids)
    {
        // Shows the high-score names and scores as a table.
        MenuScreen.showTable(labels, ids, 1107297235, null);
    }

    /**
     * Both stacks grow together, so each pop in state 8 gets a matching pair; the stacks must
     * exist, and state and index must index indexCache.
     */
    private static void pushState(final int state, final int index)
    {
        MenuController.stateStack.push(MenuController.indexCache[state]);
        MenuController.indexStack.push(MenuController.indexCache[index]);
    }
}
