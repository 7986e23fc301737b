/*
 * Moves one list element to a new index by removing it and reinserting it, with the target index
 * applied to the shortened list.
 */
package lib.utils;

import java.util.List;

public class CollectionUtil
{
    public static void move(List list, int from, int to)
    {
        Object item = list.remove(from);
        list.add(to, item);
    }
}
