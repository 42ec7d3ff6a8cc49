import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** Job 10: Settings toggles sound and music; Back saves them in RMS, and the start's load restores them. */
public class SettingsTest {
  @Test
  public void musicOffIsSavedOnBackAndRestoredByTheStartsLoad() throws Exception {
    Phone.start();
    Phone.toMenu();
    Phone.choose(MenuController.playLabel);
    assertTrue(Phone.waitFor(() -> GameState2.eventCode == 5, 3000));
    Phone.choose(DialogScreen.soundLabel + " " + DialogScreen.offText);
    assertTrue("sound on", Phone.waitFor(() -> SoundPlayer.soundEnabled, 3000));
    Phone.choose(DialogScreen.musicLabel + " " + DialogScreen.onText);
    assertTrue("music off", Phone.waitFor(() -> !SoundPlayer.musicEnabled, 3000));
    Phone.choose(DialogScreen.soundLabel + " " + DialogScreen.onText);
    assertTrue("sound off", Phone.waitFor(() -> !SoundPlayer.soundEnabled, 3000));
    assertFalse("sound stops", Sound.playing());
    Phone.press(Phone.RIGHT_SOFT);
    assertTrue("back in the menu", Phone.waitFor(() -> GameState2.eventCode == 0, 3000));

    SoundPlayer.musicEnabled = true;
    Method load = GameState2.class.getDeclaredMethod("loadOptions");
    load.setAccessible(true);
    load.invoke(null);
    assertFalse("music setting restored", SoundPlayer.musicEnabled);
  }
}
