/**
 * Both methods pick a handler from element 20 of the entity's frame data: 0 goes to ActionHandler
 * and 1 to ActorTicker. Any other value does nothing on update and makes dispatchQuery return
 * false.
 */
public final class ModeDispatcher {
   public static void dispatchUpdate(Object[] entity) {
      switch(EntityState.getFrameData(entity)[20]) {
      case 0:
         ActionHandler.applyState(entity);
         return;
      case 1:
         ActorTicker.refreshFlagState(entity);
      default:
      }
   }

   public static boolean dispatchQuery(Object[] entity, int action, Object argument, int extra) {
      switch(EntityState.getFrameData(entity)[20]) {
      case 0:
         if(!ActionHandler.handleAction(entity, action)) {
            return false;
         }
         break;
      case 1:
         if(!ActorTicker.applyActorState(entity, action)) {
            return false;
         }
         break;
      default:
         return false;
      }

      return true;
   }
}
