/*
 * Turns music off in settings and backs out to save it in a file-backed record store, then quits.
 * It clears the statics a fresh VM would not have and starts the MIDlet again to check that the
 * setting comes back.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Settings toggles sound and music; Back saves them in RMS, and the next start restores them. */
public class SettingsTest {
  @Test
  public void musicOffIsSavedOnBackAndRestoredAtTheNextStart() throws Exception {
    Phone.keepStorage();
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.settingsLabel);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 5, 3000));
    // Each entry's label names the current state, so choosing Sound Off turns sound on and Music
    // On turns music off.
    Phone.choose(DialogScreen.soundLabel + " " + DialogScreen.offText);
    assertTrue("sound on", Phone.waitFor(() -> SoundPlayer.soundEnabled, 3000));
    Phone.choose(DialogScreen.musicLabel + " " + DialogScreen.onText);
    assertTrue("music off", Phone.waitFor(() -> !SoundPlayer.musicEnabled, 3000));
    Phone.choose(DialogScreen.soundLabel + " " + DialogScreen.onText);
    assertTrue("sound off", Phone.waitFor(() -> !SoundPlayer.soundEnabled, 3000));
    assertFalse("sound stops", Sound.playing());
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("back in the menu", Phone.waitFor(() -> GameState2.subState == 0, 3000));

    Object first = MIDletBridge.getCurrentMIDlet();
    Phone.choose(MenuController.exitLabel);
    Phone.choose(GameState2.firstChoiceLabel);
    assertTrue("quit", Phone.waitFor(() -> MIDletBridge.getMIDletContext((javax.microedition.midlet.MIDlet) first) == null, 5000));

    // What a new VM would not have: the old game loop, the old display, the music setting in memory.
    GameState2.gameThread = null;
    GameState2.controlThread.interrupt();
    GameState2.controlThread.join(3000);
    GameState2.display = null;
    SoundPlayer.musicEnabled = true;
    Phone.start();
    assertTrue("started again", Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != first, 5000));
    Phone.toMenu();
    assertFalse("music setting restored", SoundPlayer.musicEnabled);
  }
}
