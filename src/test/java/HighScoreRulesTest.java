import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The high-score rules: HighScoreTable keeps the five best in descending order; the defaults carry the player name. */
public class HighScoreRulesTest {
  @Test
  public void scoresGoInOrderAndALowerScoreThanAllStaysOut() {
    HighScoreTable.fillDefaults("PLAYER");
    assertEquals("PLAYER 1", HighScoreTable.getNames()[0]);
    // 5 is below every default (50 down to 10), so the table is unchanged.
    HighScoreTable.addScore(5, "LOW");
    assertArrayEquals(new int[] {50, 40, 30, 20, 10}, HighScoreTable.getScores());
    HighScoreTable.addScore(35, "MID");
    HighScoreTable.addScore(99, "TOP");
    // By now the lowest kept score is 30, so 20 stays out.
    HighScoreTable.addScore(20, "TIE");
    assertArrayEquals(new int[] {99, 50, 40, 35, 30}, HighScoreTable.getScores());
    assertEquals("TOP", HighScoreTable.getNames()[0]);
    assertEquals("MID", HighScoreTable.getNames()[3]);
  }
}
