package lib.external;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView with its own grid: as many columns as fit its width, each at least
 * android:columnWidth wide (160dp when the layout gives none), and never fewer than one.
 */
public class AutofitRecyclerView extends RecyclerView {

    GridLayoutManager manager;
    int columnWidth;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        int defaultWidth = (int) (160 * context.getResources().getDisplayMetrics().density);
        TypedArray array = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.columnWidth});
        columnWidth = array.getDimensionPixelSize(0, defaultWidth);
        array.recycle();

        manager = new GridLayoutManager(context, 1);
        setLayoutManager(manager);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);
        int spanCount = Math.max(1, getMeasuredWidth() / columnWidth);
        // Changing the count asks for a new layout, so it is set only when it changes.
        if (manager.getSpanCount() != spanCount)
            manager.setSpanCount(spanCount);
    }
}
