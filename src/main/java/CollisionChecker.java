public final class CollisionChecker {
    public static int[] pointA = new int[4];
    public static int[] pointB = new int[4];

    /** Returns true if any point of the first area set meets any point of the
     * second. If checkSprites is true, the points are made relative to the
     * entity positions and compared by distance; otherwise the areas are
     * tested for overlap. */
    public static boolean checkCollision(Object[] areas1, Object[] areas2, Object[] entity1, Object[] entity2,
                                         boolean checkSprites) {
        int[] state1 = (int[])areas1[0];
        int[] state2 = (int[])areas2[0];
        int[] es1 = (int[])entity1[0];
        int[] es2 = (int[])entity2[0];
        // Only the first state word of the first area set is used as its point count and the
        // second word of the second set as its count; when either is zero the method returns
        // false.
        int numModelPoints = state1[0];
        int numCollisionPoints = state2[1];
        for (int k = 0; k < numModelPoints; k++) {
            if (checkSprites) {
                // Make the point relative to the first entity.
                ArrayCopier.copyRect(pointA, 0, state1, 9 + k * 4);
                pointA[0] -= es1[5];
                pointA[1] -= es1[6];
            }
            for (int l = 0; l < numCollisionPoints; l++) {
                if (checkSprites) {
                    // Collision points of the second set start at offset 49 with the same stride
                    // of 4.
                    ArrayCopier.copyRect(pointB, 0, state2, 49 + l * 4);
                    pointB[0] -= es2[5];
                    pointB[1] -= es2[6];
                    // A result of at most 1024 counts as a hit.
                    if (SceneManager.computeSweepFraction(pointA, pointB, entity1, entity2, false) <= 1024) return true;
                } else {
                    if (ArrayCopier.intersect(null, 0, state1, 9 + k * 4,
                            state2, 49 + l * 4)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
