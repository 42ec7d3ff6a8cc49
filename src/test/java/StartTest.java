/*
 * Starts the MIDlet and checks that its loop runs, that the sound prompt comes, that every splash
 * state from 4 to 9 appears, and that the main menu is reached with sound on and music playing.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The build's own test: the MIDlet starts in MicroEmulator, its loop runs, and the start reaches the menu. */
public class StartTest {
  @Test
  public void startRunsFromTheSoundPromptThroughTheSplashToTheMainMenuWithItsMusic() throws Exception {
    Phone.start();
    // Taken before waiting, so only a frame drawn after the start can satisfy the check.
    final long first = System.currentTimeMillis();
    assertTrue("game loop runs", Phone.waitFor(() -> GameState2.lastFrameTime > first, 5000));
    assertTrue("sound prompt", Phone.waitFor(() -> GameState2.screenState == 0 && GameState2.subState == 3, 10000));
    Phone.press(Phone.UP);
    Phone.press(Phone.FIRE);
    // Polling marks each subState 0 to 11 seen while screenState is 0, and the bounds keep the
    // index inside the array.
    boolean[] seen = new boolean[12];
    assertTrue("main menu", Phone.waitFor(() -> {
      if (GameState2.screenState == 0 && GameState2.subState >= 0 && GameState2.subState < 12) {
        seen[GameState2.subState] = true;
      }
      return GameState2.screenState == 1;
    }, 40000));
    for (int state : new int[] {4, 5, 6, 7, 8, 9}) {
      assertTrue("splash state " + state + " shown", seen[state]);
    }
    assertTrue(SoundPlayer.soundEnabled);
    assertTrue("menu music plays (the splash music stopped at the fade)", Sound.playing());
  }
}
