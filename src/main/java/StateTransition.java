/**
 * Moves an entity into and out of a child state: enterState initialises it with childIndex + 12,
 * sets slot 2 to 1 and resets its frame, exitState moves and animates it and sets slot 1 once slot
 * 32 is 1 and flag 0x10 is up, and linkState points a child at its parent.
 */
public final class StateTransition {

	public static void enterState(Object[] parentEntity, int childIndex)
	{
		ActorState2.init(parentEntity, childIndex + 12);
		int[] mine = (int[])parentEntity[0];
		mine[2] = 1;
		mine[32] = 0;

		EntityState.setFrame(parentEntity, 0);
	}

	public static void exitState(Object[] parentEntity, int dt)
	{
		EntityState.updateFrames(parentEntity, ActorState2.move(parentEntity, dt));

		int[] mine = (int[])parentEntity[0];
		if (mine[32] == 1 && (mine[7] & 0x10) != 0)
			mine[1] = 1;
	}

	public static void linkState(Object[] parentEntity, Object[] childEntity)
	{
		final int[] mine = (int[])parentEntity[0];
		childEntity[1] = parentEntity;

		int[] childVector = (int[])childEntity[0];
		childVector[0] = 0;
		childVector[1] = 0;
		childVector[2] = 0;
		childVector[3] = 0;
		childVector[4] = 0;
		childVector[5] = 0;
		childVector[6] = 0;
		childVector[7] = 0;
		childVector[8] = 0;

		// Only while the parent's slot 32 is 0 does the child get flag 1 and the parent's bounds
		// shifted to its position in slots 5 and 6.
		if (mine[32] == 0) {
			childVector[0] = 1;
			final int[] bounds = EntityState.getBounds(parentEntity);
			childVector[9] = bounds[0] + mine[5];
			childVector[10] = bounds[1] + mine[6];
			childVector[11] = bounds[2];
			childVector[12] = bounds[3];
		}
	}
}
