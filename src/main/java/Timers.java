/**
 * Five countdown timers, ids 0 to 4. start sets up a one-shot timer, and startRepeating also
 * stores an interval. tick subtracts the time step and reports firing once the remaining time
 * reaches zero. A repeating timer then adds its interval and keeps the overshoot: remaining 10,
 * step 30, interval 100 leaves 80. A one-shot timer is switched off instead.
 */
public final class Timers
{
	private static boolean[] active;
	private static int[] remaining;
	private static int[] interval;

	static
	{
		active = new boolean[5];
		remaining = new int[5];
		interval = new int[5];
	}

	public static boolean isActive(int id)
	{
		return active[id];
	}

	public static void start(int id, int duration)
	{
		interval[id] = 0;
		remaining[id] = duration;
		active[id] = true;
	}

	/**
	 * Starts a timer that restarts after each period.
	 *
	 * @param id timer index
	 * @param duration timer interval.
	 */
	public static void startRepeating(int id, int duration)
	{
		start(id, duration);

		interval[id] = duration;
	}

	public static boolean tick(int id, int deltaTime)
	{
		boolean hasFired = false;

		if (active[id])
		{
			remaining[id] -= deltaTime;
			if (remaining[id] <= 0)
			{
				if (interval[id] > 0)
				{
					remaining[id] += interval[id];
				}
				else
				{
					active[id] = false;
				}

				hasFired = true;
			}
		}

		return hasFired;
	}
}
