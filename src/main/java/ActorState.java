/**
 * Puts an actor into a state keyed by a stored parameter; applyInput then lets button codes 18, 17
 * and 16 switch it to frames 0, 1 and 2 while the current frame allows it.
 */
public final class ActorState {

	public static void resetState(final Object[] actor, final int baseState, final int param0, final int param1) {
		EntityState.resetState(actor, baseState + 4);

		final int[] fields = (int[]) actor[0];
		fields[2] = 1;
		fields[7] &= ~0x40;
		fields[15] = param0;

		EntityState.setFrame(actor, param1);
	}

	public static void applyInput(final Object[] actor, final int button, final int param) {
		final int[] fields = (int[]) actor[0];
		// Input is ignored unless param matches the value stored in fields[15] by resetState.
		if (fields[15] != param) {
			return;
		}

		final int[] frameFields = EntityState.getFrameData(actor);
		if (frameFields[1] != 1) {
			return;
		}

		int targetFrame = -1;
		if (button == 18) {
			targetFrame = 0;
		} else if (button == 17) {
			targetFrame = 1;
		} else if (button == 16) {
			targetFrame = 2;

			if (frameFields[2] != 0) {
				fields[7] |= 0x40;
			}
		}

		if (targetFrame > -1) {
			EntityState.setFrame(actor, targetFrame);
		}
	}
}
