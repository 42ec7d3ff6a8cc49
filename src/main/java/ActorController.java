/**
 * Drives an actor through a fixed sequence against a target, using int records stored at index 0
 * of each object array. initActor attaches the actor to the target, places it one screen height
 * above a height derived from the target, and sets the stop height 1024 units below that.
 * updateActor, called each tick with the elapsed time, picks its step from the actor's current
 * frame state: descend to the stop height, wait for flag 16, fire a counted series of projectiles,
 * then move away until off screen.
 */
public final class ActorController {

	public static void initActor( Object actor[], int type, 
    Object target[])
	{
		EntityUpdater.attach( actor, 2, type, target);
		int actorRecord[], slotRecord[], slotBounds[];
		actorRecord = (int[])actor[ 0];
		EntityState.setFrame( actor, 0);
		slotRecord= (int[])target[ 0];
		slotBounds= EntityState.getBounds( target);
		// Fields 17 and 18 are shifted left 10 bits (times 1024), so the result is in the same
		// fixed-point units that Camera.toFixedUnits produces.
		int heightTarget= slotRecord[ 6] + slotBounds[ 1] + 
        ( slotRecord[ 18] << 10);
		actorRecord[ 5] = slotRecord[ 5] + slotBounds[ 0] + 
        ( slotRecord[ 17] << 10);
		actorRecord[ 6] = heightTarget - 
        Camera.toFixedUnits( GameState2.screenHeight);
		actorRecord[ 33] = heightTarget + 1024;
		actorRecord[ 35] = 0;
		actorRecord[ 23] = 0;
		actorRecord[ 22] = 0;
		actorRecord[ 19] = 0;
		actorRecord[ 18] = 0;
	}

	public static void updateActor( Object actor[], int dt) {
		int actorRecord[], visibleLimit;
		int state;
		actorRecord = (int[])actor[ 0];
		// The current state is read from slot 11 plus the index held in field 9.
		state = actorRecord[ 11 + actorRecord[ 9]];
		EntityState.updateFrames( actor, dt);
		EntityState.setFacing( actor, 0);
		actorRecord[ 34] = actorRecord[ 34] - dt;
		// The shot count scales with field 32, for example a value of 1 gives (1 + 1) * 5 = 10
		// shots.
		visibleLimit = ( actorRecord[ 32] + 1) * 5;
		switch( state) {
		case 0: 
			ActorState2.move( actor, dt);
			if( actorRecord[ 6] >= actorRecord[ 33]) {
				actorRecord[ 6] = actorRecord[ 33];
				EntityState.setFrame( actor, 1);
			}
			return;
		case 1: 
			if( ( actorRecord[ 7] & 16) != 0) {
				EntityState.setFrame( actor, 2);
				actorRecord[ 34] = 0;
				EntityUpdater.updateAll( actor, 16);
			}
			return;
		default: 
			if( actorRecord[ 35] < visibleLimit) {
				// Field 34 counts down by dt each tick; when it goes negative, frames cycle 2, 3,
				// 4 by shot count mod 3, and the timer restarts at 50.
				if( actorRecord[ 34] < 0) {
					EntityState.setFrame( actor, 2 + 
              actorRecord[ 35] % 3);
					ActorState2.spawnProjectile( actor, actorRecord[ 32], 0, 
						0, true, false);
					actorRecord[ 34] = 50;
					actorRecord[ 35] = actorRecord[ 35] + 1;
				}
				if( actorRecord[ 35] == visibleLimit) {
					EntityState.setFrame( actor, 5);
				}
				return;
			}
			// This is reached only after every shot has been fired.
			if( state == 5 && actorRecord[ 34] < 0) {
				EntityState.setFrame( actor, 6);
				return;
			}
			if( state == 6) {
				ActorState2.move( actor, dt);
				int offsetData[]= EntityState.getFrameData( actor);
				actorRecord[ 18]= - offsetData[ 0];
				actorRecord[ 19]= - offsetData[ 1];
				if( !Camera.isInView( actor)) 
					actorRecord[ 1]= 1;
			}
		}
		return;
	}

}
