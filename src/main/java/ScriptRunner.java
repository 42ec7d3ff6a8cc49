/** Default script controller. */
public final class ScriptRunner {
    /**
     * The default code list, which is restored by messages -2000000008 and -2000000004.
     */
    public static final int[] commandIds = { 2, -2000000000 };

    /**
     * Slots 1 to 3 are read as the title, the dialog question and the message text. Integer
     * entries are resource ids, which message -2000000006 replaces with loaded resources.
     */
    private static Object[] stateData = { null, null, new Integer (570360521), null };
    private static int[] codeList = commandIds;
    /**
     * Read position in codeList; it is advanced by post-increment whenever a code is entered.
     */
    private static int codeIndex;
    
    public static void setState (int[] codes, Object[] data) {
        codeList = codes;
        stateData = data;
    }

    public static Object[] getState () {
        return stateData;
    }
    
    public static boolean dispatch (int msg, int type, Object control) {
        // Only message -2000000004 reports that it was used.
        boolean msgUsed = false;
        switch (msg) {
          case -2000000009:
            advance ();
            break;
          case -2000000008:
            setState (commandIds, getState());
            break;
          case -2000000007:
            // Restarts from index 0. The next advance() enters codeList[0] through the 2000000001
            // branch.
            codeIndex = 0;
            enterState (2000000001);
            break;
          case -2000000006:
            for (int k = 0; k < stateData.length; k++) {
                if (stateData[k] instanceof Integer) {
                    // Replaces each id in place, so a second call finds no Integers left to load.
                    stateData[k] = ResourceLoader.loadResource ((Integer)stateData[k]);
                }
            }
            break;
          case -2000000005:
            for (int k = 0; k < stateData.length; k++) {
                if (stateData[k] instanceof Integer) {
                    // Releases only the entries still held as Integer ids.
                    ResourceLoader.release ((Integer)stateData[k]);
                }
            }
            break;
          case -2000000004:
            setState (commandIds, getState());
            msgUsed = true;
            break;
        }
        return msgUsed;
    }

    private static void enterState (int state) {
        MenuScreen.drawEnabled = true;
        DialogScreen.currentState = -1;

        // Depending on the next command, the transition is slightly different.
        int transition = 4;
        int nextState = codeList[codeIndex];
        // Transition 4 is used when the next code is the -1 end marker, and transition 5
        // otherwise.
        if (nextState != -1) {
            transition = 5;
        }
        
        switch (state) {
          case 2:
            // This cast requires slot 2 to hold a String when state 2 is shown.
            String question = (String)stateData[2];
            DialogScreen.show (2, 1, question, null, MenuController.screens);
            break;
          case 1:
            String title = (String)stateData[1];
            Object control = stateData[3];
            MenuScreen.showMessage (1, title, MenuController.screens, 1107297235, (String)control);
            MenuScreen.setArea (0, GameState2.screenHeight / 2, GameState2.screenWidth, GameState2.screenHeight / 2, 288);
            break;
        }
        
        // State 2000000001 only advances the script, without a screen transition.
        if (state != 2000000001) {
            GameState2.setSoftKeys (transition);
        }
        // advance() branches on this value in later calls.
        GameState2.subState = state;
    }

    private static void advance () {
        switch (GameState2.subState) {
          case 0:
          case 1:
            // In states 0 and 1, key flag 4194304 or 16 moves to the next code unless that code is
            // -1.
            if ((GameState2.consumeKeyFlag (4194304) || GameState2.consumeKeyFlag (16))
                    && codeList[codeIndex] != -1) {
                enterState (codeList[codeIndex++]);
            }
            break;
          case 2:
            // The dialog's state picks the next step: -2 ends with -1, and -1 goes to -2000000000.
            switch (DialogScreen.currentState) {
              case -2:
                enterState (-1);
                break;
              case -1:
                enterState (-2000000000);
                break;
            }
            break;
          case 2000000001:
            // Takes the next code without waiting for a key.
            enterState (codeList[codeIndex++]);
            break;
        }
        // Checked after the branch above; this flag ends the script from any state.
        if (GameState2.consumeKeyFlag (2097152)) {
            enterState (-1);
        }
    }
    
}
