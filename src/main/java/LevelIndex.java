/**
 * Level entries, plus thirty flags that LevelTable checks per table 2 record.
 */
public final class LevelIndex
{
	public static int[][] entries;
	public static boolean[] loaded;

	static
	{
		loaded = new boolean[30];
	}
}
