/*
 * Connects the MIDlet lifecycle to the game: the constructor creates the game canvas, startApp
 * attaches it to the display on first start and restores the recorded screen on later starts, and
 * pauseApp and destroyApp hand off to the game state. As a Runnable, run performs one step chosen
 * by GameState2.progressType, such as loading the splash frames.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet implements Runnable {

	private static GameCanvas game;
	private static Displayable currentScreen;

	public GameMidlet() {
		GameState2.midlet = this;
		game = GameState2.initGame();
	}

	@Override
	public void destroyApp(boolean unconditional) {
		if (LevelController.gameStarted) {
			LevelController.runUntilIdle();
		}
	}

	@Override
	public void pauseApp() {
		GameState2.pauseGame();
	}

	public final void setScreen(Displayable d) {
		Display display;

		// Until GameState2.display is set, the display is fetched directly and the screen is not
		// recorded in currentScreen; a null screen changes nothing.
		if (GameState2.display == null && d != null) {
			display = Display.getDisplay(this);
		} else if (d != null) {
			currentScreen = d;
			display = GameState2.display;
		} else {
			return;
		}

		display.setCurrent(d);
	}

	@Override
	public void startApp() {
		if (GameState2.display == null) {
			GameState2.display = Display.getDisplay(this);
			setScreen(game);
		} else if (currentScreen != null && GameState2.display.getCurrent() != currentScreen) {
			GameState2.display.setCurrent(currentScreen);
		}

		GameState2.resumeGame();
	}

	public void run() {
		GameState2.runDepth++;

		switch (GameState2.progressType) {
		case 3:
			SceneManager2.openScreen();
			SceneManager2.transitionStarted = false;
			break;

		case 0:
			GameState2.releaseResources();

			// The five consecutive ids are batched and loaded by loadRequested before
			// ImageLoader.load builds the splash frames from them, and the loader is released only
			// afterwards.
			ResourceLoader.request(570557386);
			ResourceLoader.request(570557387);
			ResourceLoader.request(570557388);
			ResourceLoader.request(570557389);
			ResourceLoader.request(570557390);
			ResourceLoader.request(50332434);
			ResourceLoader.request(50332435);
			ResourceLoader.loadRequested();

			Utils.sleep(300L);

			GameState2.loadDeferredResources();
			SceneManager2.handleEvent(-2000000004, 0, null);

			SplashScreen.frameSequence = new Sprite[5];
			SplashScreen.frameSequence[0] = ImageLoader.load(570557386);
			SplashScreen.frameSequence[1] = ImageLoader.load(570557387);
			SplashScreen.frameSequence[2] = ImageLoader.load(570557388);
			SplashScreen.frameSequence[3] = ImageLoader.load(570557389);
			SplashScreen.frameSequence[4] = ImageLoader.load(570557390);

			ResourceLoader.release();
			break;

		case 2:
			GameState2.setLoading(false);
			break;

		default:
			break;
		}

		GameState2.runDepth--;
	}
}
