/*
 * Wraps every content view set on the activity inside a shared layout that also holds a
 * SmoothProgressBar, so subclasses get a progress indicator without adding it themselves. Each
 * setContentView variant first calls init, which inflates that wrapper, finds the bar, hides it,
 * and returns the frame that receives the caller's content. Subclasses then show or hide the bar
 * with startProgressBar and stopProgressBar, which post to the UI thread so they can be called
 * from any thread. The Up/home action bar item finishes the activity.
 */
package lib.utils.SmoothProgress;

import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import lib.utils.R;

/**
 * Activity class providing a progress bar
 * initialization and a default set of ActionBar options.
 */
public class SmoothProgressActivity extends AppCompatActivity {
    /**
     * Null until a setContentView variant has run init, so the protected helpers below need
     * content to be set first.
     */
    protected SmoothProgressBar _progressBar;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's Up/home button closes this screen instead of navigating to a
            // parent.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void setContentView(View view) {
        init().addView(view);
    }

    @Override
    public void setContentView(int layoutResID) {
        getLayoutInflater().inflate(layoutResID, init(), true);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        init().addView(view, params);
    }

    private ViewGroup init() {
        // Runs on every setContentView call, so the wrapper layout is re-inflated and the bar
        // looked up again each time, replacing earlier content.
        super.setContentView(R.layout.smooth_progressbar);

        _progressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
        _progressBar.setVisibility(View.INVISIBLE);
        // The bar starts hidden and stopped; startProgressBar is what makes it appear.
        _progressBar.progressiveStop();

        setSmoothProgressGravity(Gravity.TOP);
        return (ViewGroup) findViewById(R.id.activity_frame);
    }

    protected void setSmoothProgressGravity(int gravity) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, gravity);
        // Full width, content height; gravity pins the bar, so Gravity.TOP sits it on the frame's
        // top edge.
        params.gravity = gravity;
        _progressBar.setLayoutParams(params);
    }

    protected SmoothProgressBar getProgressBar() {
        return _progressBar;
    }

    protected void startProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressBar.setVisibility(View.VISIBLE);
                _progressBar.progressiveStart();
            }
        });
    }

    protected void startProgressBar(int duration) {
        startProgressBar();

        // Bolts Task.delay counts milliseconds, so startProgressBar(2000) hides the bar about two
        // seconds later. stopProgressBar posts to the UI thread itself, so the thread running this
        // continuation does not matter.
        Task.delay(duration).continueWith(new Continuation<Void, Object>() {
            @Override
            public Object then(Task<Void> task) throws Exception {
                stopProgressBar();
                return null;
            }
        });
    }

    protected void stopProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _progressBar.setVisibility(View.INVISIBLE);
                _progressBar.progressiveStop();
            }
        });
    }

}
