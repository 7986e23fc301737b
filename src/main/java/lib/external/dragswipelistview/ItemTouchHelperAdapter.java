package lib.external.dragswipelistview;

/**
 * An adapter that SimpleItemTouchHelperCallback drives.
 */
public interface ItemTouchHelperAdapter {
    /**
     * Called for each step of a drag, moving a row one place; true accepts the move.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called once when a dragged row is released: from is where the drag began, to where it ended.
     */
    void onItemDrop(int from, int to);

    /**
     * Called when a row has been swiped away.
     */
    void onItemDismiss(int position);
}
