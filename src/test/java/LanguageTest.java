/*
 * Starts with the multi-language property, moves the language list from its initial index 7 to
 * entry 1, and checks that the sound prompt then shows the French string read straight from the
 * resource file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

/** With ms-multiLang=1 the start shows the six languages, and the choice loads that language's strings. */
public class LanguageTest {
  @Test
  public void choosingFrancaisLoadsTheFrenchStrings() throws Exception {
    Phone.start("ms-multiLang: 1");
    assertTrue("language list", Phone.waitFor(() -> GameState2.screenState == 0 && GameState2.subState == 0, 10000));
    assertEquals(7, GameState2.languageIndex);
    Phone.press(Phone.DOWN);
    assertTrue("Francais", Phone.waitFor(() -> MenuScreen.selectedIndex == 1, 3000));
    Phone.press(Phone.FIRE);
    assertTrue("sound prompt", Phone.waitFor(() -> GameState2.subState == 3, 5000));
    assertEquals(1, GameState2.languageIndex);
    assertEquals(french("21ff02fd"), SplashScreen.message);
  }

  static String french(String id) throws Exception {
    return text("fr", id);
  }

  static String english(String id) throws Exception {
    return text("en", id);
  }

  /** A string as the strings file of that language ships it. */
  static String text(String language, String id) throws Exception {
    BufferedReader r = new BufferedReader(new InputStreamReader(
        new FileInputStream("src/main/resources/res/strings_" + language + ".txt"), "UTF-8"));
    for (String line; (line = r.readLine()) != null; ) {
      if (line.startsWith(id + "=")) {
        // The 9 characters cut off are an 8-character id such as 21ff02fd plus the '=' sign, so
        // ids are expected to be that long.
        return line.substring(9);
      }
    }
    // No line with the id gives null, which fails the equality check against a real message.
    return null;
  }
}
