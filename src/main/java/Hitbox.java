/**
 * Hit records of the collision pass in SceneManager.updateEntities. A record is
 * Object[]{int[89], owner}: [0] attack-box count, [1] body-box count, [2] stun ms, [3] damage,
 * [4],[5] push, [6] hit type, [8] invulnerability, [9..48] attack boxes, [49..88] body boxes.
 * Each class fills and answers them through its own handler.
 */
public final class Hitbox {

    private static int classOf(Object[] e) {
        int[] s = (int[]) e[0];
        // Only type-1 entities have a class; anything else falls to the default handling.
        return s[0] == 1 ? s[15] : 0;
    }

    public static void prepare(Object[] e, Object[] rec) {
        int id = classOf(e);
        if (id == 1) {
            UnitAi.fillHitInfo(e, rec);
        } else if (id >= 12 && id < 22) {
            StateTransition.linkState(e, rec);
        } else if (id >= 22 && id < 72) {
            PageController.copyState(e, rec);
        } else if (id >= 72 && id < 112) {
            PlayerMover.fillHitInfo(e, rec);
        } else {
            int[] r = (int[]) rec[0];
            // Clears the counts, damage and push fields. Boxes 9..88 are left as they were, but
            // with counts 0 none are listed.
            for (int i = 0; i < 9; i++) {
                r[i] = 0;
            }
            rec[1] = e;
        }
    }

    /** Lets the victim take the hit described by rec; true when the hit was blocked. */
    public static boolean takeHit(Object[] victim, Object[] rec) {
        int id = classOf(victim);
        if (id == 1) {
            return UnitAi.takeHit(victim, rec);
        } else if (id >= 22 && id < 72) {
            return PageController.update(victim, rec);
        }
        // Every other class never blocks.
        return false;
    }

    /** The attacker's reaction to its hit landing (recoil and spark, or a projectile's burst). */
    public static void applyHit(Object[] attacker, Object[] victim, int type, boolean blocked) {
        int id = classOf(attacker);
        if (id == 1) {
            UnitAi.applyTarget(attacker, victim, type, blocked);
        } else if (id >= 72 && id < 112) {
            PlayerMover.burst(attacker, blocked);
        }
    }
}
