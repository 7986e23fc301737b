// Stand-in for the mini equalizer view: a few bars that bounce while animating and rest low when
// stopped (stubs/, see README).
package es.claucookie.miniequalizerlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class EqualizerView extends View {
    private static final int BARS = 3;
    private static final long FRAME_MS = 100;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean animating;

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.LTGRAY);
    }

    public void animateBars() {
        animating = true;
        invalidate();
    }

    public void stopBars() {
        animating = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barWidth = getWidth() / (BARS * 2f - 1);
        int height = getHeight();
        long now = SystemClock.uptimeMillis();

        for (int i = 0; i < BARS; i++) {
            // Each bar swings between 20% and 100% of the height at its own pace.
            float level = animating
                    ? 0.6f + 0.4f * (float) Math.sin(now / (150.0 + 60 * i) + i)
                    : 0.2f;
            float left = i * 2 * barWidth;
            canvas.drawRect(left, height * (1 - level), left + barWidth, height, paint);
        }

        if (animating)
            postInvalidateDelayed(FRAME_MS);
    }
}
