/*
 * Reads an actor's two scaled values and mirror flag from a stream. launchPlayer then acts when
 * the first entity of group 0 is in state 4, shares that flag and moves faster than 6400 the
 * matching way, copying a vector from its frame data into its fields.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class CameraSync {

	public static final int[][] bounds = {
		{     0, 0, 4096, 1024 },
		{ -2048, 0, 4096, 1024 },
	};

	public static void readFrom(final Object[] actor, final DataInputStream is) throws IOException {
		EntityState.resetState(actor, 3);

		final int[] fields = (int[]) actor[0];

		// Shifting by 10 then dividing by 8 scales by 128, so a stored 16 becomes 2048; even 65535
		// << 10 still fits an int.
		fields[5] = (is.readUnsignedShort() << 10) / 8;
		fields[6] = (is.readUnsignedShort() << 10) / 8;

		if (is.readByte() == 0) {
			fields[7] |= 0x4;
		}
	}

	public static void launchPlayer(final Object[] actor) {
		final int[] fields = (int[]) actor[0];
		final Object[] target = SceneManager.entityGroups[0][0];
		final int[] targetFields = (int[]) target[0];

		if (targetFields[33] != 4) {
			return;
		}

		final int flags = fields[7] & 0x4;
		if (flags != (targetFields[7] & 0x4)) {
			return;
		}

		// The launch applies only when the target moves in the direction matching its mirror flag, and
		// its speed is then made positive.
		int speed = targetFields[18];
		if (speed < 0) {
			if (flags == 0) {
				return;
			}

			speed = -speed;
		} else if (flags != 0) {
			return;
		}

		if (speed > 6400) {
			final int[] targetFrameFields = EntityState.getFrameData(target);

			targetFields[26] = targetFrameFields[50];
			targetFields[27] = targetFrameFields[51];

			if (flags == 0x4) {
				targetFields[26] = -targetFields[26];
			}

			targetFields[7] &= ~0x20;
		}
	}
}
