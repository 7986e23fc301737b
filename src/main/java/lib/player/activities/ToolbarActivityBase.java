/*
 * Wraps every content view set on this activity inside a layout that also holds a
 * SmoothProgressBar, and drives that bar from Player preparation events. onResume registers the
 * prepared and error listeners and the preparing and canceled subscriptions. onPause removes them
 * and hides the bar, so only a resumed activity reacts to playback events. Preparing shows the
 * bar, while prepared, canceled or error hides it, and an error also shows its message as a toast.
 * The bar is found only when a setContentView overload runs, so that must happen before any start
 * or stop call.
 */
package lib.player.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import lib.player.IMedia;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerUtils;
import lib.player.R;

import rx.Subscription;

public class ToolbarActivityBase extends ActionBarActivity {

    /**
     * Assigned only by init, so it stays null until some setContentView overload has run.
     */
    private SmoothProgressBar _progressBar;
    Subscription _onPreparingSubscription;
    Subscription _onCanceledSubscription;

    PlayerBase.OnPreparedListener _onPreparedListener = new PlayerBase.OnPreparedListener() {
        @Override
        public void OnPrepared(IMedia m) {
            stopProgressBar();
        }
    };
    PlayerBase.OnErrorListener _onErrorListener =  new PlayerBase.OnErrorListener() {
        @Override
        public void OnError(Exception ex, IMedia m) {
            stopProgressBar();
            PlayerUtils.toast(ToolbarActivityBase.this, ex.getMessage());
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        registerEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterEvents();
        stopProgressBar();
    }

    private void registerEvents(){
        Player.addOnPreparedListener(_onPreparedListener);
        Player.addOnErrorListener(_onErrorListener);
        // The subscriptions are kept so unRegisterEvents can cancel them, and each onResume
        // replaces them with new ones.
        _onPreparingSubscription = Player.OnPreparingEvents.subscribe(o -> startProgressBar());
        _onCanceledSubscription = Player.OnCanceledEvents.subscribe(o -> stopProgressBar());
    }

    private void unRegisterEvents(){
        Player.removeOnErrorListener(_onErrorListener);
        Player.removeOnPreparedListener(_onPreparedListener);

        // Both subscriptions are null until registerEvents has run at least once.
        if (_onPreparingSubscription!=null)
            _onPreparingSubscription.unsubscribe();
        if (_onCanceledSubscription!=null)
            _onCanceledSubscription.unsubscribe();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The action bar home button finishes this activity, and every other item is left to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Set the view for the Content View Container in the wrapper layout
     */
    @Override
    public void setContentView(View view)
    {
        // init replaces the whole window content with the wrapper layout, so each call discards
        // any earlier content and places the new view in the activity_frame container.
        init().addView(view);
    }

    /**
     * Set the view for the Content View Container in the wrapper layout
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // With attachToRoot true, the inflated layout is added straight into the container that
        // init returns.
        getLayoutInflater().inflate(layoutResID, init(), true);
    }

    /**
     * Set the view for the Content View Container in the wrapper layout
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params)
    {
        init().addView(view, params);
    }

    /**
     * Initializes the Activity:
     * <ul>
     * <li>Hide the ProgressBar</li>
     * </ul>
     * @return The ViewGroup which will store contentView
     */
    private ViewGroup init()
    {
        // Inflate the wrapper layout and set it as the main view
        super.setContentView(R.layout.smooth_progressbar);

        // Get a reference to the ProgressBar and hide it
        _progressBar = (SmoothProgressBar) findViewById(R.id.progressbar);
        // The bar starts hidden and stopped, and startProgressBar reverses both steps.
        _progressBar.setVisibility(View.INVISIBLE);
        _progressBar.progressiveStop();
        // Return the Content View Container
        return (ViewGroup) findViewById(R.id.activity_frame);
    }

    protected SmoothProgressBar getProgressBar(){
        return _progressBar;
    }

    protected void startProgressBar() {
        // Posting through runOnUiThread lets Player callbacks call this from any thread, because
        // the view may only be changed on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                _progressBar.setVisibility(View.VISIBLE);
                _progressBar.progressiveStart();
            }
        });
    }

    protected void stopProgressBar(){
        runOnUiThread(new Runnable() {
            public void run() {
                _progressBar.setVisibility(View.INVISIBLE);
                _progressBar.progressiveStop();
            }
        });
    }
}
