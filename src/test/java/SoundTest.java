/*
 * Answers Yes at the sound prompt and expects the logo screen's sound, then music on the main
 * menu, reached by pressing 1 through the slides. Turning sound off in settings then stops it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With sound on the MIDI sounds play (the logo's, then the menu's music); turning sound off stops them. */
public class SoundTest {
  @Test
  public void soundsPlayWhileSoundIsOnAndStopWhenItIsTurnedOff() throws Exception {
    Phone.start();
    assertTrue(Phone.waitFor(() -> GameState2.subState == 3, 10000));
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("the logo's sound", Phone.waitFor(() -> GameState2.subState == 4 && Sound.playing(), 3000));
    assertTrue("menu music", Phone.waitFor(() -> {
      if (GameState2.screenState != 1) {
        Phone.press(Phone.KEY_1);
      }
      return GameState2.screenState == 1 && GameState2.subState == 0 && Sound.playing();
    }, 30000));
    Phone.choose(MenuController.settingsLabel);
    // The entry shows the current state, so Sound On is the one that switches sound off.
    Phone.choose(DialogScreen.soundLabel + " " + DialogScreen.onText);
    assertTrue(Phone.waitFor(() -> !SoundPlayer.soundEnabled, 3000));
    assertFalse("stopped", Sound.playing());
  }
}
