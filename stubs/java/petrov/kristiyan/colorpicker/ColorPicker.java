// Stand-in for the colour picker dialog: a plain AlertDialog of colour swatches; tapping one reports
// its position and colour (stubs/, see README).
package petrov.kristiyan.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ColorPicker {
    private static final int COLUMNS = 5;

    public interface OnFastChooseColorListener {
        void setOnFastChooseColorListener(int position, int color);

        void onCancel();
    }

    private final Context context;
    private final List<Integer> colors = new ArrayList<>();
    private String title;
    private Integer defaultColor;
    private OnFastChooseColorListener listener;

    public ColorPicker(Context context) {
        this.context = context;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setColors(List<String> colors) {
        this.colors.clear();
        for (String color : colors)
            this.colors.add(Color.parseColor(color));
    }

    public void setOnFastChooseColorListener(OnFastChooseColorListener listener) {
        this.listener = listener;
    }

    /**
     * The swatch with this colour is shown ticked.
     */
    public void setDefaultColorButton(int color) {
        defaultColor = color;
    }

    public void show() {
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(COLUMNS);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, (d, which) -> d.cancel())
                .setOnCancelListener(d -> listener.onCancel())
                .create();

        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        for (int i = 0; i < colors.size(); i++) {
            final int position = i;
            final int color = colors.get(i);

            TextView swatch = new TextView(context);
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            if (defaultColor != null && defaultColor == color)
                swatch.setText("\u2713");
            swatch.setOnClickListener(v -> {
                dialog.dismiss();
                listener.setOnFastChooseColorListener(position, color);
            });
            grid.addView(swatch, size, size);
        }

        dialog.show();
    }
}
