/*
 * Runs a top-level state machine: handleEvent receives the host's paint, update and setup events,
 * setState enters a state by storing it in GameState2.subState and choosing soft keys, and update
 * acts on the current state every tick. Inside the play state, the static screen field picks which
 * subsystem is updated and painted: the level controller, the carousel, a story page or the scene
 * view. Screen changes go through state 6. A caller sets pendingScreen and calls setState(6), and
 * update then runs openScreen, which tears down the old screen and builds the new one before
 * returning to state 1. backState records where the back key leads, and story pages are chained
 * through storyTable.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SceneManager2 {
	/**
	 * Read by openScreen: 0 builds the scene view (screen 4), 1 and 2 the level screen (screen 1),
	 * 3 the carousel (screen 2), 4 a story page (screen 3).
	 */
	public static int pendingScreen;
	public static int stage;
	/**
	 * Read by update and paint: 1 level screen, 2 carousel, 3 story page, 4 scene view, 5 loading
	 * text only.
	 */
	public static int screen;
	public static int levelIndex;
	public static int levelMode;
	public static int carouselIndex;
	public static int storyIndex;
	/**
	 * Screen value restored when a story chain ends; 0 instead unloads everything and enters state
	 * -1.
	 */
	public static int returnScreen;
	/**
	 * State 6 resets this to 1 when a story page opens, so the next dismissal raises it to 2 and
	 * follows the chain link.
	 */
	public static int storyPage;
	// two bytes per story entry: page count, index of the following entry (255 ends the chain)
	public static byte[] storyTable;
	private static int result;
	private static String resultText;
	public static String infoText;
	public static String loadingText;
	// 2000000000 means there is no state to go back to
	private static int backState = 2000000000;
	private static String[] menuItems;
	private static String[] confirmItems = new String[2];
	private static String confirmTitle;
	private static String menuTitle;
	private static String resumeLabel;
	private static String playLabel;
	private static String helpLabel;
	private static String settingsLabel;
	private static String infoLabel;
	public static byte[] buffer = new byte[53];
	public static boolean newGameIntro;
	public static long lastSoundTime = 0L;
	/**
	 * Set by setState(6) when a worker is started; while it and transitionStarted are both set,
	 * update leaves state 6 alone and paint blanks the screen.
	 */
	public static boolean transitionActive = false;
	public static boolean transitionStarted = false;
	public static boolean playStorySound = false;
	public static int elapsed;

	/**
	 * Id 0 is ignored, and a sound that arrives inside the throttle window is dropped rather than
	 * queued.
	 */
	public static void playSound(int id) {
		if(id != 0) {
			long now = System.currentTimeMillis();
			// at most one sound every two seconds
			if(now - lastSoundTime > 2000L) {
				// Stops whatever is playing first, so only one sound plays at a time.
				SoundPlayer.stopPlayback();
				SoundPlayer.playSound(id, 1);
				lastSoundTime = now;
			}
		}
	}

	public static void preload() {
		ResourceLoader.request(629015508);
		ResourceLoader.loadRequested();
		ResourceLoader.release(629015508);
		ResourceLoader.purge();
	}

	/**
	 * Returns false on every path. Paint and update events are forwarded, setup events load
	 * strings and tables, and the -2000000007 and -2000000001 cases end in setState.
	 */
	public static boolean handleEvent(int event, int arg, Object data) {
		int next;
		switch(event) {
		case -2000000010:
			paint((Graphics)data);
			return false;
		case -2000000009:
			update(arg);
			return false;
		case -2000000008:
			GameHud.clearTiles();
			return false;
		case -2000000007:
			// The 2000000001 state in update always overwrites pendingScreen, choosing 2 or 4.
			pendingScreen = 5;
			screen = 0;
			next = 2000000001;
			break;
		case -2000000006:
			loadingText = ResourceLoader.getString(570360533);
			menuTitle = ResourceLoader.getString(570360532);
			resumeLabel = ResourceLoader.getString(570360530);
			playLabel = ResourceLoader.getString(570360529);
			helpLabel = ResourceLoader.getString(570360514);
			settingsLabel = ResourceLoader.getString(570360515);
			infoLabel = ResourceLoader.getString(570360531);
			// The settings label is left out when noSettings is set; update matches the chosen
			// item by its label text, not by its position.
			Vector options = new Vector(5);
			options.addElement(resumeLabel);
			if(!GameState2.noSettings) {
				options.addElement(settingsLabel);
			}

			options.addElement(helpLabel);
			options.addElement(infoLabel);
			menuItems = StringUtils.toStringArray(options);
			confirmTitle = ResourceLoader.getString(570360535);
			confirmItems[0] = ResourceLoader.getString(570360534);
			confirmItems[1] = ResourceLoader.getString(570360536);
			GameHud.layoutAndLoad();
			return false;
		case -2000000005:
			ResourceLoader.request(629015494);
			GameHud.freeAllImages();
			return false;
		case -2000000004:
			LevelLoader.loadTables();
			Camera.viewLeft = 0;
			Camera.viewTop = 0;
			Camera.maxRight = GameState2.screenWidth;
			Camera.maxBottom = GameState2.screenHeight - 20;
			Camera.anchorX = GameState2.screenWidth >> 1;
			// The view is the screen minus a 20-row strip at the bottom, and the anchor is its
			// centre; e.g. 240x320 gives an anchor of 120,150.
			Camera.anchorY = ((GameState2.screenHeight - 20) >> 1) + 0;
			TileMapLoader.handleCommand(-2000000004, 0);
			SceneManager.handleEvent(-2000000004, 0);
			try {
				DataInputStream in = new DataInputStream(ResourceLoader.openStream(50332434));
				// The first 43 bytes of this stream are not used here; the story count follows
				// them.
				in.skipBytes(43);
				int storyCount = in.readUnsignedByte();
				storyTable = new byte[storyCount * 2];

				for(int i = 0; i < storyTable.length; i += 2) {
					storyTable[i + 0] = in.readByte();
					storyTable[i + 1] = in.readByte();
				}

				byte stageCount = in.readByte();
				// Each stage gets a 25-int record: slot 0, slots 11 to 14, a count in slot 6 with
				// its values from slot 7, a count in slot 1 with its values from slot 2, then five
				// int pairs in slots 15 to 24.
				LevelIndex.entries = new int[stageCount][25];

				for(int i = 0; i < stageCount; i++) {
					int[] entry = LevelIndex.entries[i];
					entry[0] = in.readByte();
					entry[11] = in.readByte();
					entry[12] = in.readByte();
					entry[13] = in.readByte();
					entry[14] = in.readByte();
					entry[6] = in.readByte();

					for(int j = 0; j < entry[6]; j++) {
						entry[7 + j] = in.readByte();
					}

					entry[1] = in.readByte();

					for(int j = 0; j < entry[1]; j++) {
						entry[2 + j] = in.readByte();
					}

					in.skipBytes(1);

					for(int j = 0; j < 5; j++) {
						entry[15 + 2 * j + 0] = in.readInt();
						entry[15 + 2 * j + 1] = in.readInt();
					}
				}

				in.close();
				System.gc();
				LevelTable.load();
				System.gc();
				return false;
			} catch(Throwable e) {
				// A read failure of any kind becomes an Error that carries only the exception's
				// text.
				throw new Error(e.toString());
			}
		case -2000000001:
			// Reduces to subState being 1; it enters state 8 only while a back target is stored,
			// and otherwise changes nothing.
			if(GameState2.subState != 8 && GameState2.subState == 1 && backState != 2000000000) {
				next = 8;
				break;
			}

			return false;
		default:
			return false;
		}

		setState(next);
		return false;
	}

	public static String getResultText() {
		return resultText;
	}

	public static int getResult() {
		return result;
	}

	private static void showLoadingBox() {
		MenuScreen.active = true;
		MenuScreen.showStatus(loadingText);
		MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2 + TextRenderer.lineHeight, GameState2.screenWidth / 2, 6, 16);
	}

	/**
	 * Sends the same -2000000008 command with the current stage to the three loaders, then clears
	 * the visited grid.
	 */
	private static void leaveStage() {
		ResourceCache.loadResources(-2000000008, stage);
		TileMapLoader.handleCommand(-2000000008, stage);
		SceneManager.handleEvent(-2000000008, stage);
		VisitedGrid.resetVisited();
	}

	public static void unloadAll() {
		LevelController.unloadResources();
		CarouselMenu.hide();
		leaveStage();
	}

	/**
	 * First releases what the current screen holds, then builds pendingScreen and sets screen to
	 * the matching value.
	 */
	public static void openScreen() {
		switch(screen) {
		case 1:
			// When a story page is next, the level controller keeps its resources so the level
			// screen can be shown again afterwards.
			if(pendingScreen != 4) {
				LevelController.unloadResources();
			}
			break;
		case 2:
			CarouselMenu.hide();
			break;
		default:
			break;
		}

		System.gc();
		switch(pendingScreen) {
		case 0: {
			SceneManager.loaded = false;
			ResourceCache.loadResources(-2000000006, stage);
			TileMapLoader.handleCommand(-2000000006, stage);
			SceneManager.handleEvent(-2000000006, stage);
			HudRenderer.reset();
			// The first entity of group 0 supplies the camera target from its slots 5 and 6.
			int[] player = (int[])SceneManager.entityGroups[0][0][0];
			Camera.setTarget(player[5], player[6]);
			SceneManager.updateEntities(0, 0, 0);
			SceneManager.loaded = true;
			// Sets bits 1 and 4; the scene paint clears them after drawing.
			Camera.dirtyFlags |= 5;
			screen = 4;
			System.gc();
			return;
		}
		case 1:
			screen = 1;
			LevelController.loadResources();
			// A new game starts at level 0 and saves at once; levelMode -1 skips the save
			// otherwise.
			if(MenuController.newGame) {
				LevelController.levelIndex = 0;
				levelIndex = 0;
				LevelController.loadLevel(0);
				GameState2.hasSavedState = true;
				UnitAi.saveState();
			} else if(levelMode != -1) {
				GameState2.hasSavedState = true;
				UnitAi.saveState();
			}

			LevelController.centerCameraAndPrune();
			if(LevelController.playerState[1] != 1) {
				GameHud.startText(LevelController.getLabel(LevelController.playerState[0]));
			}

			LevelController.setPendingAction(levelMode);
			LevelController.clearPendingAction();
			return;
		case 2:
			screen = 1;
			LevelController.loadResources();
			LevelController.loadLevel(levelIndex);
			LevelController.restoreState();
			return;
		case 3:
			screen = 2;
			CarouselMenu.startIndex = carouselIndex;
			CarouselMenu.open();
			return;
		case 4:
			// Resources are requested only when the chain starts; moving from one story page to
			// the next reuses them.
			if(screen != 3) {
				playStorySound = true;
				int index = storyIndex;

				// Requests each entry along the chain until a link of 255; e.g. links 0 to 3 to
				// 255 request entries 0 and 3.
				do {
					ResourceLoader.request(1644102133 + index);
				} while((index = storyTable[index * 2 + 1] & 0xff) >= 0 && index < 255);

				for(int i = 0; i < 10; i++) {
					ResourceLoader.request(1644102318 + i);
				}

				ResourceLoader.loadRequested();
			}

			screen = 3;
			GameState2.setSoftKeys(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the title string for storyIndex and a page-count text; the flag passed after them is
	 * true when the entry has no following link.
	 */
	private static void showStoryPage(boolean initial) {
		int next = storyTable[storyIndex * 2 + 1] & 0xff;
		int hasNext = next >= 0 && next < 255 ? 1 : 0;
		int pages = getStoryPageCount();
		// Counts below 10 pick texts 0 to 9 directly, and larger ones wrap; e.g. 12 pages gives 12
		// % 10 + 1 = 3.
		int textIndex = pages < 10 ? pages : pages % 10 + 1;
		MenuScreen.showPrompt(ResourceLoader.getString(1644102133 + storyIndex), 1107297235, ResourceLoader.getString(1644102318 + textIndex), hasNext == 0, initial);
		// The sound plays once per chain, because openScreen sets the flag only when the chain
		// starts.
		if(playStorySound) {
			playSound(721486082);
			playStorySound = false;
		}

	}

	/**
	 * Does the entry work for newState, stores the back target and soft-key set, and finally
	 * records newState in GameState2.subState.
	 */
	public static void setState(int newState) {
		int commands = 0;
		// Resets the dialog result, so state 5 in update waits for a new choice.
		DialogScreen.currentState = -1;
		switch(newState) {
		case 1:
			// From play the back key opens the menu (2); the menu goes back to play, and each
			// dialog goes back to the menu.
			backState = 2;
			commands = 8;
			MenuScreen.active = false;
			// Story and loading screens get soft-key set 9 instead of 8.
			if(screen != 3 && screen != 5) {
				break;
			}

			commands = 9;
			break;
		case 2:
			backState = 1;
			MenuScreen.showList(2, menuItems, null, 1107297235, 1107297235, menuTitle);
			MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2, GameState2.screenWidth, GameState2.screenHeight, 176);
			commands = 5;
			break;
		case 3:
			backState = 2;
			DialogScreen.show(0, 2, helpLabel, null, null);
			commands = 4;
			break;
		case 4:
			backState = 2;
			DialogScreen.show(1, 2, settingsLabel, null, null);
			commands = 5;
			break;
		case 5:
			backState = 2;
			DialogScreen.show(2, 2, infoText, null, null);
			commands = 5;
			break;
		case 6:
			backState = 2000000000;
			elapsed = 0;
			transitionActive = true;
			// Moving from one story page to the next skips the loading box and the worker, so
			// update opens the page on its next tick.
			if(pendingScreen == 4 && screen == 3) {
				transitionActive = false;
			}

			if(transitionActive) {
				showLoadingBox();
				transitionStarted = true;
				GameState2.startWorker(3, null);
			}
			break;
		case 7:
			LevelController.pendingMeterChange -= 102;
			MenuScreen.showList(2, confirmItems, null, 1107297235, 1107297235, confirmTitle);
			MenuScreen.setArea(GameState2.screenWidth / 2, GameState2.screenHeight / 2, GameState2.screenWidth, GameState2.screenHeight, 176);
			// Backing out of the confirm list runs a transition to the level screen.
			backState = 6;
			pendingScreen = 1;
			commands = 5;
			break;
		case 8:
			backState = 2000000000;
			GameState2.clearKeyFlags();
			GameState2.pendingFlags = 0;
			DialogScreen.show(3, 2, "", null, null);
			break;
		default:
			break;
		}

		// The value 2000000001 keeps the current soft keys.
		if(newState != 2000000001) {
			GameState2.setSoftKeys(commands);
		}

		// Clears key flags, so the press that caused the change is not read again by the new
		// state.
		GameState2.clearKeyFlags();
		GameState2.subState = newState;
	}

	private static int getStoryPageCount() {
		return storyTable[storyIndex * 2 + 0];
	}

	private static void restartStage() {
		SceneManager.loaded = false;
		TileMapLoader.loadTiles(SceneManager.pendingScene, false);
		SceneManager.loadScene(SceneManager.pendingScene, false);
		HudRenderer.reset();
		int[] player = (int[])SceneManager.entityGroups[0][0][0];
		Camera.setTarget(player[5], player[6]);
		SceneManager.updateEntities(0, 0, 0);
		SceneManager.loaded = true;
		Camera.dirtyFlags |= 5;
		System.gc();
	}

	/**
	 * Restores what the current screen shows when a menu closes: the story page is shown again,
	 * the scene view hides the menu, and the carousel and level screens restart their title text.
	 */
	private static void restoreTitle() {
		HudRenderer.dirty = true;
		if(screen == 3) {
			showStoryPage(false);
			return;
		}

		if(screen == 4) {
			MenuScreen.active = false;
			return;
		}

		String title;
		if(screen == 5) {
			title = "";
		} else if(screen == 2) {
			title = CarouselMenu.labels[CarouselMenu.selectedIndex];
		} else {
			if(screen == 2) {
				String[] items;
				int index;
				if(GameHud.dragState != 1) {
					items = CarouselMenu.labels;
					index = CarouselMenu.selectedIndex;
				} else {
					items = CarouselMenu.labels;
					index = 3;
				}

				GameHud.startText(items[index]);
			}

			// The level screen shows a title only when playerState[1] is not 1.
			if(screen != 1 || LevelController.playerState[1] == 1) {
				return;
			}

			title = LevelController.getLabel(LevelController.playerState[0]);
		}

		GameHud.startText(title);
	}

	private static void update(int delta) {
		// Back-key side effects run before the switch below, so they act on the state being left:
		// options are saved, the title is restored, or the stage is left.
		if(backState != 2000000000 && GameState2.consumeKeyFlag(2097152)) {
			if(GameState2.subState == 4) {
				GameState2.saveOptions();
			} else if(GameState2.subState == 2) {
				restoreTitle();
			} else if(GameState2.subState == 7) {
				leaveStage();
			}

			setState(backState);
		}

		switch(GameState2.subState) {
		case 1: {
			elapsed += delta;
			int held = GameState2.keyFlags;
			int pressed = GameState2.pendingFlags;
			// -10 means no cheat key was pressed; values 0 to 3 are passed to
			// EntityLoader.changeState in the scene view.
			int direction = -10;
			if(GameState2.cheatsEnabled) {
				if((pressed & 0x200) != 0) {
					direction = 1;
				} else if((pressed & 0x100000) != 0) {
					direction = 2;
				} else if((pressed & 0x400) != 0) {
					direction = 3;
				} else if((held & 0x400000) != 0) {
					direction = 0;
				}
			}

			switch(screen) {
			case 1:
				MenuScreen.active = false;
				LevelController.update(delta);
				break;
			case 2:
				MenuScreen.active = false;
				CarouselMenu.update(delta);
				break;
			case 3:
				MenuScreen.active = true;
				// The story prompt reports a dismissal by this state value.
				if(MenuScreen.state == -2000000000) {
					storyPage++;
					int index = storyIndex;
					if(storyPage == 2) {
						index = storyTable[storyIndex * 2 + 1] & 0xff;
					}

					// A link of 255 ends the chain: every story string and the ten page texts are
					// released, and the screen to return to is chosen.
					if(index >= 0 && index < 255) {
						pendingScreen = 4;
						storyIndex = index;
						setState(6);
						break;
					}

					int count = storyTable.length / 2;
					for(int i = 0; i < count; i++) {
						ResourceLoader.release(1644102133 + i);
					}

					for(int i = 0; i < 10; i++) {
						ResourceLoader.release(1644102318 + i);
					}

					// A new-game intro ends by entering the scene view through a transition.
					if(returnScreen == 4 && newGameIntro) {
						newGameIntro = false;
						pendingScreen = 0;
						setState(6);
					} else {
						if(returnScreen == 0) {
							unloadAll();
							setState(-1);
							return;
						}

						// The scene view needs rebuilding when it was not loaded; otherwise the
						// stored screen is simply shown again.
						if(returnScreen == 4 && !SceneManager.loaded) {
							pendingScreen = 0;
							setState(6);
						} else {
							screen = returnScreen;
							GameState2.clearKeyFlags();
							GameState2.setSoftKeys(8);
						}

						HudRenderer.dirty = true;
					}

					// Back on the level screen the title is shown again and levelMode becomes 4.
					if(screen == 1) {
						if(LevelController.playerState[1] != 1) {
							GameHud.startText(LevelController.getLabel(LevelController.playerState[0]));
						}

						levelMode = 4;
						LevelController.setPendingAction(4);
						LevelController.clearPendingAction();
					}
				}
				break;
			case 4: {
				MenuScreen.active = false;
				int stateKeys = GameState2.keyFlags;
				int pressKeys = GameState2.pendingFlags;
				GameState2.clearKeyFlags();
				if(GameState2.cheatsEnabled && direction >= 0) {
					EntityLoader.changeState(direction);
					break;
				}

				// Caps the step so that a long stall moves entities by at most 100; e.g. a 250 ms
				// frame counts as 100.
				if(delta > 100) {
					delta = 100;
				}

				SceneManager.updateEntities(delta, stateKeys, pressKeys);
				int[] player = (int[])SceneManager.entityGroups[0][0][0];
				// The camera follows the player only while player slot 46 is zero or less.
				if(player[46] <= 0) {
					if(SceneManager.entityCounts[5] > 0) {
						int targetX = player[5];
						// Aims 1024 units ahead of slot 5, or 1024 behind when bit 4 of slot 7 is
						// set (1024 - 2048 = -1024).
						targetX += 1024;
						if((player[7] & 4) != 0) {
							targetX -= 2048;
						}

						int targetY = player[6];
						// The step is twice delta and is quartered when the focus entity holds the
						// camera; e.g. delta 40 gives 80, or 20.
						int step = delta << 1;
						int[] focus = (int[])SceneManager.entityGroups[5][0][0];
						// The phase is read from the focus entity's slot 11 plus its slot 9.
						int phase = focus[11 + focus[9]];
						switch(focus[15]) {
						case 2:
							if(phase != 2) {
								targetX = focus[5];
								step >>= 2;
							}
							break;
						case 3:
							if(phase != 3) {
								targetX = focus[5];
								step >>= 2;
							}
							break;
						default:
							break;
						}

						Camera.setClampedTarget(targetX, targetY);
						Camera.animateToTarget(step);
					} else {
						// Shifts the camera by the distance between player slots 5 and 16, then
						// eases toward the look-ahead point at half of delta.
						Camera.setTarget(Camera.currentX + (player[5] - player[16]), player[6]);
						int targetX = player[5] + 1024;
						if((player[7] & 4) != 0) {
							targetX -= 2048;
						}

						if(targetX != Camera.currentX || Camera.currentY != player[6]) {
							Camera.setClampedTarget(targetX, player[6]);
							Camera.animateToTarget(delta >> 1);
						}
					}
				}

				SceneManager.updateVisibleRange();
				elapsed += delta;
				Flags.update(delta);
				HudRenderer.update(delta);
				break;
			}
			case 5:
				MenuScreen.active = false;
				if(!GameState2.consumeKeyFlag(16) && !GameState2.consumeKeyFlag(4194304)) {
					break;
				}

				leaveStage();
				// On the last stage the ending story is picked by the meter: below 512 the
				// second-to-last entry, otherwise the last entry, after saving progress;
				// returnScreen 0 makes the chain end in unloadAll.
				if(stage == LevelIndex.entries.length - 1) {
					int count = storyTable.length / 2;
					result = GameHud.meterValue;
					resultText = GameState2.firstRunText;
					if(GameHud.meterValue < 512) {
						storyIndex = count - 2;
					} else {
						storyIndex = count - 1;
						LevelController.setPendingAction(levelMode);
						LevelController.clearPendingAction();
						GameState2.hasSavedState = true;
						GameState2.saveProgress();
					}

					pendingScreen = 4;
					returnScreen = 0;
					setState(6);
					break;
				}

				pendingScreen = 1;
				setState(6);
				break;
			default:
				break;
			}

			// Outside the scene view, key flags are cleared unless the menu is active.
			if(screen != 4 && !MenuScreen.active) {
				GameState2.clearKeyFlags();
			}
			break;
		}
		case 2: {
			// Fire is consumed before the test, so both keys are cleared whichever one triggered.
			boolean fire = GameState2.consumeKeyFlag(16);
			if(!GameState2.consumeKeyFlag(4194304) && !fire) {
				break;
			}

			String selected = MenuScreen.getSelectedItem();
			// The play label, or any label that is not matched, returns to state 1.
			int target = 1;
			if(selected.equals(resumeLabel)) {
				target = backState;
				restoreTitle();
			} else if(!selected.equals(playLabel)) {
				if(selected.equals(helpLabel)) {
					target = 3;
				} else if(selected.equals(settingsLabel)) {
					target = 4;
				} else if(selected.equals(infoLabel)) {
					target = 5;
				}
			}

			setState(target);
			// 4194320 is 4194304 | 16, clearing both confirm keys.
			GameState2.consumeKeyFlag(4194320);
			break;
		}
		case 5: {
			int target;
			// -2 goes back to backState; -1 runs the level until idle, unloads and enters state
			// -2000000000; any other value keeps the dialog open.
			switch(DialogScreen.currentState) {
			case -2:
				target = backState;
				break;
			case -1:
				LevelController.runUntilIdle();
				unloadAll();
				target = -2000000000;
				break;
			default:
				GameState2.updating = false;
				return;
			}

			setState(target);
			break;
		}
		case 6:
			if(elapsed == 0) {
				elapsed += delta;
			}

			// Waits while the worker started by setState(6) runs.
			if(transitionStarted && transitionActive) {
				break;
			}

			// When no worker was started, openScreen runs here on the update path.
			if(!transitionActive) {
				openScreen();
				setState(1);
				if(pendingScreen == 4) {
					storyPage = 1;
					showStoryPage(true);
					MenuScreen.active = true;
				}
				break;
			}

			setState(1);
			if(pendingScreen == 4) {
				storyPage = 1;
				showStoryPage(true);
				MenuScreen.active = true;
			} else if(pendingScreen == 0) {
				// Entering the scene view plays one of three sounds, chosen at random.
				playSound(721486083 + Utils.randomInt(3));
			}

			GameState2.clearKeyFlags();
			break;
		case 7: {
			boolean fire = GameState2.consumeKeyFlag(16);
			if(!GameState2.consumeKeyFlag(4194304) && !fire) {
				break;
			}

			// The first item rebuilds the stage in place; the other leaves it for the level
			// screen.
			if(MenuScreen.selectedIndex == 0) {
				restartStage();
				screen = 4;
				setState(1);
				playSound(721486083 + Utils.randomInt(3));
				break;
			}

			leaveStage();
			pendingScreen = 1;
			setState(6);
			break;
		}
		case 8:
			// Any held key leaves state 8 for the menu.
			if(GameState2.keyFlags != 0) {
				setState(2);
			}
			break;
		case 2000000001:
			newGameIntro = false;
			MenuScreen.pendingId = -1;
			LevelController.reset();
			// A continued game opens the saved level; a new game first plays the story chain from
			// entry 0 and then returns to the scene view.
			if(!MenuController.newGame) {
				pendingScreen = 2;
				levelIndex = GameState.savedLevelIndex;
			} else {
				pendingScreen = 4;
				storyIndex = 0;
				returnScreen = 4;
				stage = 0;
				newGameIntro = true;
			}

			setState(6);
			break;
		default:
			break;
		}

		GameState2.updating = false;
	}

	/**
	 * During a worker transition the screen is blanked; otherwise the current screen is drawn, and
	 * story pages draw nothing here.
	 */
	private static void paint(Graphics graphics) {
		if(GameState2.subState == 6) {
			if(transitionActive) {
				ScreenUtil.fillScreen(graphics, 0);
				return;
			}
		} else {
			switch(screen) {
			case 1:
				LevelController.render(graphics);
				return;
			case 2:
				CarouselMenu.render(graphics);
				return;
			case 3:
				return;
			case 4:
				graphics.setClip(Camera.viewLeft, Camera.viewTop, Camera.maxRight, Camera.maxBottom);
				if(TileMapLoader.loaded && SceneManager.loaded) {
					TileMapLoader.paintMap(graphics, 1);
					// Entities more than 3072 units past the view's right edge are not drawn.
					int limit = Camera.currentX + Camera.toFixedUnits(Camera.maxRight - Camera.anchorX) + 3072;

					for(int layer = 0; layer < 8; layer++) {
						Object[][] group = SceneManager.entityGroups[layer];
						int end = SceneManager.entityCounts[layer];

						// Each layer starts at its start index and stops at the first entity whose
						// slot 5 passes the limit, so later entities in that layer are skipped.
						for(int i = SceneManager.entityStartIndex[layer]; i < end && ((int[])group[i][0])[5] <= limit; i++) {
							EntityState.draw(group[i], graphics);
						}
					}

					TileMapLoader.paintMap(graphics, 4);
					// Clears the dirty bits set when the scene was built and records the position
					// that was painted.
					Camera.dirtyFlags &= ~5;
					Camera.paintedX = Camera.currentX;
					Camera.paintedY = Camera.currentY;
					Flags.paint(graphics);
					// The clip is reset so the HUD can also draw over the 20-row strip below the
					// view.
					graphics.setClip(0, 0, GameState2.screenWidth, GameState2.screenHeight);
					HudRenderer.paint(graphics);
				}
				break;
			case 5:
				ScreenUtil.fillScreen(graphics, 0);
				TextRenderer.loadSheet(1107297235);
				TextRenderer.drawString(graphics, loadingText, GameState2.screenWidth / 2, GameState2.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
				GameHud.paint(graphics, true);
				return;
			default:
				break;
			}
		}
	}
}
