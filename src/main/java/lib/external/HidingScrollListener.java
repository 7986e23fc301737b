package lib.external;

import android.support.v7.widget.RecyclerView;

/**
 * Calls onHide once the list has scrolled down past a threshold, and onShow once it has scrolled
 * back up past it (or reached the top). Each is called once per change of direction.
 */
public abstract class HidingScrollListener extends RecyclerView.OnScrollListener {

    static final int HIDE_THRESHOLD = 20;

    int scrolledDistance = 0;
    boolean controlsVisible = true;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        boolean atTop = !recyclerView.canScrollVertically(-1);

        if (controlsVisible && scrolledDistance > HIDE_THRESHOLD && !atTop) {
            onHide();
            controlsVisible = false;
            scrolledDistance = 0;
        } else if (!controlsVisible && (scrolledDistance < -HIDE_THRESHOLD || atTop)) {
            onShow();
            controlsVisible = true;
            scrolledDistance = 0;
        }

        // Only movement against the current state counts toward the next change.
        if ((controlsVisible && dy > 0) || (!controlsVisible && dy < 0))
            scrolledDistance += dy;
    }

    public abstract void onHide();

    public abstract void onShow();
}
