import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The left soft key selects, with its icon drawn; No at the sound prompt leaves sound off. */
public class SoftKeysTest {
  @Test
  public void theLeftSoftKeyAnswersTheSoundPromptAndItsIconIsDrawn() throws Exception {
    Phone.start();
    assertTrue(Phone.waitFor(() -> GameState2.subState == 3, 10000));
    // The pixel at x 25, 11 rows above the bottom, is index (208 - 11) * 176 + 25 = 34697, and
    // must be the icon's grey 0x707070.
    assertTrue("left soft-key icon", Phone.waitFor(() -> (Phone.picture()[(208 - 11) * 176 + 25] & 0xFFFFFF) == 0x707070, 3000));
    Phone.press(Phone.LEFT_SOFT);
    assertTrue("No chosen", Phone.waitFor(() -> GameState2.subState != 3, 3000));
    assertFalse(SoundPlayer.soundEnabled);
    // Gives a sound time to start before checking that none plays.
    Thread.sleep(500);
    assertFalse("no sound plays", Sound.playing());
  }
}
