/**
 * attach marks an entity with flag 0x40 and stores a source id and a data array in it; updateAll
 * reads a count through slot 4 and, if positive, passes the button to every group-6 entity, last
 * first.
 */
public final class EntityUpdater
{
    public static void attach(Object[] target, int index, int source, Object[] data)
    {
        ActorState2.init(target, 2 + index);
        target[4] = data;
        ((int[])target[0])[32] = source;
        ((int[])target[0])[7] |= 0x40;
    }

    public static void updateAll(Object[] data, int button)
    {
        int[] arr = ((int[])((Object[])data[4])[0]);
        int count = arr[16];
        // A zero or negative count skips the group entirely.
        if(count > 0)
        {
            Object[][] children = SceneManager.entityGroups[6];
            for(int i = SceneManager.entityCounts[6] - 1; i > -1; i--)
            {
                Object[] child = children[i];
                ActorState.applyInput(child, button, count);
            }

        }
    }
}
