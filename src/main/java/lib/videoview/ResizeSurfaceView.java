package lib.videoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * A SurfaceView that sizes itself to show a video at its own aspect ratio.
 */
public class ResizeSurfaceView extends SurfaceView {

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizeSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Fits a videoWidth x videoHeight picture inside width x height, keeping its aspect ratio. For
     * example, 1280x720 in 1080x1920 gives 1080x607.
     */
    public void adjustSize(int width, int height, int videoWidth, int videoHeight) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if ((long) videoWidth * height > (long) width * videoHeight) {
            lp.width = width;
            lp.height = width * videoHeight / videoWidth;
        } else {
            lp.width = height * videoWidth / videoHeight;
            lp.height = height;
        }
        setLayoutParams(lp);
    }
}
