/**
 * Moves an entity through a placed entry and a three-phase update. spawn links it to a partner,
 * places it one screen height above the first entity of group 0, zeroes its motion slots, sets bit
 * 1024 of state[7] and disables scene layers 0 to 2. updateStep reads the phase from state[11 +
 * state[9]]. In phase 0 the entity moves until its y reaches the anchor's, phase 1 fires a
 * particle burst on contact, and phase 2 moves it away until it leaves the view.
 */
public final class GameLogic {
   public static void spawn(Object[] entity, int kind, Object[] partner) {
      EntityUpdater.attach(entity, 0, kind, partner);
      int[] state = (int[])entity[0];
      EntityState.setFrame(entity, 0);
      Object[] anchor = SceneManager.entityGroups[0][0];
      int[] bounds = EntityState.getBounds(anchor);
      int[] anchorState = (int[])anchor[0];
      state[5] = anchorState[5] - bounds[2];
      state[6] = anchorState[6] - Camera.toFixedUnits(GameState2.screenHeight);
      state[23] = 0;
      state[22] = 0;
      state[19] = 0;
      state[18] = 0;
      // Bit 1024 arms spawnBurst, which clears it after firing, so each spawn yields at most one
      // burst.
      state[7] |= 1024;
      ((int[])partner[0])[15] = 255;
      SceneManager.setLayerDisabled(2, true);
      SceneManager.setLayerDisabled(1, true);
      SceneManager.setLayerDisabled(0, true);
   }

   public static void updateStep(Object[] entity, int step) {
      int[] state = (int[])entity[0];
      int phase = state[11 + state[9]];
      EntityState.updateFrames(entity, step);
      EntityState.setFacing(entity, 0);
      if(phase == 0) {
         ActorState2.move(entity, step);
         int[] anchorState = (int[])SceneManager.entityGroups[0][0][0];
         // Clamping to the anchor's y removes any overshoot from the last move step.
         if(state[6] >= anchorState[6]) {
            state[6] = anchorState[6];
            EntityState.setFrame(entity, 1);
            EntityUpdater.updateAll(entity, 16);
         }
      } else if(phase == 1) {
         if(EntityState.findContact(entity, 2)) {
            spawnBurst(entity, EntityState.hitX, EntityState.hitY);
         }

         if((state[7] & 16) != 0) {
            EntityState.setFrame(entity, 2);
            return;
         }
      } else if(phase == 2) {
         int[] frame = EntityState.getFrameData(entity);
         state[18] = -frame[0];
         state[19] = -frame[1];
         ActorState2.move(entity, step);
         if(!Camera.isInView(entity)) {
            state[1] = 1;
         }
      }

   }

   private static void spawnBurst(Object[] entity, int offsetX, int offsetY) {
      int[] state = (int[])entity[0];
      if((state[7] & 1024) != 0) {
         offsetX += state[5];
         offsetY += state[6];
         int[] frame = EntityState.getFrameData(entity);
         int spawnState = frame[7];
         int velocityX = 3200;
         int velocityY = -6400;

         for(int remaining = state[32]; remaining > 0; --remaining) {
            Object[] particle = SceneManager.entityGroups[3][SceneManager.entityCounts[3]++];
            StateTransition.enterState(particle, spawnState);
            int[] particleState = (int[])particle[0];
            particleState[5] = offsetX;
            particleState[6] = offsetY;
            particleState[18] = velocityX;
            particleState[19] = velocityY;
            // Each particle is 1.2 times faster than the one before, with truncation: 3200, 3840,
            // 4608 in x and -6400, -7680, -9216 in y.
            velocityX = velocityX * 60 / 50;
            velocityY = velocityY * 60 / 50;
            EntityUpdater.updateAll(entity, 16);
         }

         state[7] &= -1025;
      }
   }
}
