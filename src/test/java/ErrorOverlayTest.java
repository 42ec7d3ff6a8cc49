import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** An exception in the loop is shown on the screen (MessageLog): here the splash loses its logo, which its loading state draws. */
public class ErrorOverlayTest {
  @Test
  public void anExceptionWhilePaintingIsShownInTheLog() throws Exception {
    Phone.start();
    assertTrue(Phone.waitFor(() -> GameState2.subState == 3, 10000));
    Phone.press(Phone.FIRE);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 4, 5000));
    // Without the backdrop, the loading state's drawing throws.
    SplashScreen.backdrop = null;
    // Pixel (3, 5) of the 176-wide screen, index 883: the log's green text.
    assertTrue("green log line at the top", Phone.waitFor(() -> (Phone.picture()[5 * 176 + 3] & 0xFFFFFF) == 0x008000, 8000));
  }
}
