public final class ActorTicker {

	public static void refreshFlagState(Object[] entity)
	{
		EntityState.setFrame(entity, (((int[])entity[0])[7] & 0x400) != 0 ? 1 : 0);
	}

	public static boolean applyActorState(Object[] entity, int type)
	{
		// The sprite's current frame sits at [2][2] of the entity's second slot; frame 4 never
		// reacts to event 0.
		final int frame = ((int[][])entity[1])[2][2];
		final int[] entityState = (int[])entity[0];

		switch(type)
		{
		case 0:
			if (frame != 4) {
				// With entityState[2] at zero the actor is reset and the first unit of group 0 is
				// notified; otherwise, unless bit 0x400 is set, it aims at the middle height of
				// that unit.
				if (entityState[2] == 0) {
					entityState[3] = 1;
					entityState[27] = 0;
					entityState[19] = 0;
					entityState[26] = 0;
					entityState[18] = 0;
					EntityState.setFrame(entity, 4);
					UnitAi.onEvent(SceneManager.entityGroups[0][0], 10, entity);
				}
				else if ((entityState[7] & 0x400) == 0) {
					final Object[] unit = SceneManager.entityGroups[0][0];
					final int[] mineVector = (int[])unit[0];
					final int[] bounds = EntityState.getBounds(unit);

					final int deltaX = (mineVector[5]) - (entityState[5]);
					final int deltaY = mineVector[6] + bounds[1] + (bounds[3] >> 1) - (entityState[6]);
					if (deltaX < 0)
						EntityState.setFacing(entity, 4);
					else if (deltaX > 0)
						EntityState.setFacing(entity, 0);

					// Normalize the step by the larger of the two distances.
					final int absX = deltaX < 0 ? -deltaX : deltaX;
					// The divisor is the larger of |deltaX| and |deltaY|, so the dominant axis
					// gets exactly 2000 in 10-bit fixed point: dx 30, dy -10 gives velocities
					// 2048000 and -682666. With both deltas 0 the divisor is 1 and the velocities 0.
					final int refDistance = (deltaY < 0 && absX < -deltaY) ? -deltaY : (absX < deltaY) ? deltaY : Math.max(absX, 1);
					// The long multiply keeps 2000 * 1024 * delta from overflowing int.
					entityState[22] = (int) ((deltaX * 2000L << 10) / refDistance);
					entityState[23] = (int) ((deltaY * 2000L << 10) / refDistance);

					if (frame == 0)
						EntityState.setFrame(entity, 1);
				}
				else if (frame == 1)
					EntityState.setFrame(entity, 0);
			}
			return true;
		case 2:
			if (frame == 4 && (entityState[7] & 0x10) != 0)
				entityState[1] = 1;
			return true;
		};

		return false;
	}
}
