/*
 * Starts with ms-upSell 1 and checks that the extra menu entry reaches subState 14 showing the
 * upsell message.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** With ms-upSell 1, a main-menu entry shows the upsell text. */
public class UpsellTest {
  @Test
  public void theUpsellEntryShowsTheUpsellText() throws Exception {
    Phone.start("ms-upSell: 1");
    Phone.toMenu();
    Phone.choose(GameState2.extraLinkLabel);
    assertTrue(Phone.waitFor(() -> GameState2.subState == 14, 3000));
    // The private lines field of MenuScreen is read, and its first line must match the message.
    assertEquals(GameState2.upSellMessage, ((String[]) Phone.field(MenuScreen.class, "lines"))[0]);
    assertTrue(GameState2.upSellMessage.length() > 0);
  }
}
