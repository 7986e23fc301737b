package lib.external.dragswipelistview;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

/**
 * Rows drag up and down and swipe in the directions of swipeFlags; the moves, the release and the
 * swipe go to the adapter.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    public boolean enableSwipe;
    public boolean enableLongPress;
    /**
     * ItemTouchHelper direction bits, e.g. LEFT | RIGHT.
     */
    public int swipeFlags;

    final ItemTouchHelperAdapter _adapter;
    /**
     * -1 when no drag is in progress.
     */
    int _dragFrom = -1;
    int _dragTo = -1;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        _adapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return enableLongPress;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return enableSwipe;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Read before the move: once the adapter reports it, the target's position changes.
        int to = target.getAdapterPosition();
        boolean moved = _adapter.onItemMove(source.getAdapterPosition(), to);
        if (moved)
            _dragTo = to;
        return moved;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        _adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            _dragFrom = viewHolder.getAdapterPosition();
            _dragTo = _dragFrom;
        }
    }

    /**
     * Runs when the row is let go, after a drag or a swipe; only a drag reports a drop.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        if (_dragFrom != -1) {
            _adapter.onItemDrop(_dragFrom, _dragTo);
            _dragFrom = -1;
            _dragTo = -1;
        }
    }
}
