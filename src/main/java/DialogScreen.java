/*
 * Drives four MenuScreen dialogs through one entry point, show, which records the state it opened
 * in currentState: state 0 shows helpText, state 1 a sound and music toggle list, state 2 a
 * two-choice list, and state 3 a message taken from a resource string. handleEvent passes one
 * input code to handleSelection, which reads the chosen item. In state 1 it flips a sound setting
 * and rebuilds the list; in state 2 it stores the answer as -2 or -1 in currentState. The toggle
 * and choice labels are captured on the first show call, so they must be assigned before it.
 */
import java.util.Vector;

public final class DialogScreen
{
	public static String helpText;
	public static String onText;
	public static String offText;
	public static String soundLabel;
	public static String musicLabel;

	/**
	 * Filled once, on the first show; later changes to soundLabel or musicLabel change the
	 * comparisons in handleSelection but not the list text.
	 */
	private static String[] toggleLabels;
	private static String[] choiceLabels;
	/**
	 * Reused buffer for the state 1 list, cleared and refilled on each show.
	 */
	private static Vector menuItems;

	/**
	 * Negative values make handleEvent ignore input; state 2 ends as -2 when the second choice
	 * label was picked and -1 otherwise.
	 */
	public static int currentState;
	private static boolean initialized;

	static
	{
		menuItems = new Vector(3);
	}

	public static void show(int stateId, int animMode, String prompt, String extraPrompt,
			Sprite[] bgSprites)
	{
		if (!initialized)
		{
			toggleLabels = new String[]{soundLabel, musicLabel};
			choiceLabels = new String[]{GameState2.firstChoiceLabel, GameState2.secondChoiceLabel};
			initialized = true;
		}

		switch (stateId)
		{
		case 0:
			MenuScreen.showMessage(animMode, helpText, bgSprites, 0x420003D3, prompt);
			if (animMode != 2)
			{
				break;
			}

			// Text layout only applies when animMode is 2. It centres the text slightly below the
			// middle, offset by TextRenderer.lineHeight, in a box two thirds of the screen high.
			MenuScreen.setArea(GameState2.screenWidth / 2,
					(GameState2.screenHeight / 2) + TextRenderer.lineHeight,
					GameState2.screenWidth, (GameState2.screenHeight * 2) / 3, 48);
			break;

		case 1:
			// Each entry is the label, a space and the on or off text; the music entry is left out
			// when music is unavailable, so the list has one or two items.
			menuItems.removeAllElements();
			menuItems.addElement(toggleLabels[0] + " "
					+ (SoundPlayer.soundEnabled ? onText : offText));
			if (!GameState2.musicUnavailable)
			{
				menuItems.addElement(toggleLabels[1] + " "
						+ (SoundPlayer.musicEnabled ? onText : offText));
			}
			MenuScreen.showList(animMode, StringUtils.toStringArray(menuItems), bgSprites, 0x420003D3,
					0, prompt);
			MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2,
					GameState2.screenWidth, GameState2.screenHeight, 176);
			break;

		case 2:
			currentState = stateId;
			MenuScreen.showList(animMode, choiceLabels, bgSprites, 0x420003D3, 0, prompt);
			MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2,
					GameState2.screenWidth, GameState2.screenHeight, 176);
			break;

		case 3:
			MenuScreen.showMessage(animMode, ResourceLoader.getString(0x21FF02D0), bgSprites, 0x420003D3, "");
			if (animMode != 2)
			{
				break;
			}

			MenuScreen.setArea(GameState2.screenWidth / 2,
					(GameState2.screenHeight / 2) + TextRenderer.lineHeight,
					GameState2.screenWidth, (GameState2.screenHeight * 2) / 3, 48);
			break;
		}

		currentState = stateId;
	}

	public static boolean handleEvent(int input, int extra)
	{
		if (currentState < 0)
		{
			return false;
		}

		// Only this one input code does anything, and every path returns false.
		switch (input)
		{
		case -2000000009:
			handleSelection();
			break;
		}

		return false;
	}

	private static void handleSelection()
	{
		// State 0 never selects. In other states the || stops at the first flag that is set, so
		// the second flag is consumed only when the first was not.
		boolean selected = currentState == 0
				? false
				: GameState2.consumeKeyFlag(4194304) || GameState2.consumeKeyFlag(16);
		if (!selected)
		{
			return;
		}

		String chosen = MenuScreen.getSelectedItem();
		switch (currentState)
		{
		case 1:
			// Matched by prefix because each entry carries an on or off suffix after its label.
			if (chosen.startsWith(soundLabel))
			{
				SoundPlayer.setSoundEnabled(!SoundPlayer.soundEnabled);
				if (SoundPlayer.soundEnabled)
				{
					SceneManager2.playSound(721486082);
				}
				else
				{
					SoundPlayer.stopPlayback();
				}
			}
			else if (chosen.startsWith(musicLabel))
			{
				SoundPlayer.setMusicEnabled(!SoundPlayer.musicEnabled);
			}

			// show rebuilds the list, so the old index is reapplied afterwards to keep the cursor
			// on the entry just toggled.
			int savedSelection = MenuScreen.selectedIndex;
			show(1, MenuScreen.mode, MenuController.settingsLabel, null, MenuScreen.sprites);
			MenuScreen.moveSelection(savedSelection);
			break;

		case 2:
			currentState = chosen.equals(GameState2.secondChoiceLabel) ? -2 : -1;
			break;
		}
	}
}
