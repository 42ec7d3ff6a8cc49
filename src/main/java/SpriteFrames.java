/*
 * Frame-sequence playback for a sprite handle {int[12] state, int[] delays, int[4] {group, set, anim, side}}.
 * state: [0] 1 while playing, 0 when finished; [1] speed factor; [2] plays left (0 or less = endless);
 * [3] 1 = backwards; [4] ms elapsed in the step; [8] step index. A negative delay holds its step.
 */
public final class SpriteFrames {
	public static void apply(int[][] sprite, int[] delays, int speed, int loops, boolean reverse, int startTime) {
		int[] st = sprite[0];
		sprite[1] = delays;
		st[0] = 1;
		st[1] = speed;
		st[2] = loops;
		st[3] = reverse ? 1 : 0;
		st[4] = 0;
		// A backward run starts at the last step.
		st[8] = reverse ? delays.length - 1 : 0;
		advance(sprite, startTime);
	}

	public static void advance(int[][] sprite, int ms) {
		int[] st = sprite[0];
		int[] delays = sprite[1];
		if (delays == null || st[0] == 0 || delays.length == 0) {
			return;
		}
		// Elapsed time is scaled by the speed factor: 50 ms at speed 2 adds 100.
		st[4] += ms * st[1];
		int delay;
		int zeroSteps = 0;
		while ((delay = delays[st[8]]) >= 0 && st[4] >= delay) {
			// Stops an endless loop over steps that all have zero delay.
			if (delay == 0 && ++zeroSteps > delays.length) {
				return;
			}
			st[4] -= delay;
			int next = st[8] + (st[3] != 0 ? -1 : 1);
			if (next < 0 || next >= delays.length) {
				// A play is counted at each wrap, so 3 plays three times. A count of 0 or less
				// never ends.
				if (st[2] > 0 && --st[2] == 0) {
					st[0] = 0;
					st[4] = 0;
					// A finished run rests on its last step, without wrapping.
					return;
				}
				next = st[3] != 0 ? delays.length - 1 : 0;
			}
			st[8] = next;
		}
	}
}
