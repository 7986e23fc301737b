/*
 * Android screen that mirrors the shared Player's state and drives it from transport buttons, a
 * seek bar and a sleep-timer menu. onResume subscribes to Player's state, progress and preparing
 * event streams and registers a minute-tick receiver and a prepared listener; onPause undoes each
 * of these, so the two must stay paired. UpdatePlayer pulls the current media from Player and
 * refreshes thumbnail, title, detail HTML, play/pause visibility, elapsed text and seek bar, while
 * UpdateProgress refreshes only the last two. Seek bar drags write a position into the media
 * object, which reaches Player on release.
 */
package lib.player.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import lib.player.IMedia;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerUtils;
import lib.player.R;
import lib.player.SleepTimer;
import lib.utils.SmoothProgress.SmoothProgressActivity;
import lib.utils.Thumbnail;
import lib.utils.Utils;

import rx.subscriptions.CompositeSubscription;

public class PlayerActivity extends SmoothProgressActivity implements SeekBar.OnSeekBarChangeListener, PlayerBase.OnPreparedListener {
    static final int PROGRESS_MAX = 1000;
    protected IMedia _media;
    protected View _rootView;
    protected ImageButton _btnFavorite;
    protected ImageButton _btnSpeed;
    protected ImageView _thumbnail;
    protected ImageView _background;
    protected Menu _menu;
    /**
     * Static, so one value is shared by every instance; rewind and forward multiply it by 1000 to
     * get milliseconds, so 15 gives a 15000 ms jump.
     */
    public static int SkipSeconds = 15;
    /**
     * When false, UpdatePlayer still records the thumbnail tag but leaves the image view
     * untouched.
     */
    public boolean loadThumbnail = true;
    /**
     * A new instance is built on each onResume because an unsubscribed CompositeSubscription
     * cannot take new subscriptions.
     */
    CompositeSubscription _compositeSubscription;

    @Override
    public void onResume() {
        super.onResume();
        _compositeSubscription = new CompositeSubscription();
        // Events may arrive off the UI thread; UpdatePlayer itself also posts its work to the UI
        // thread.
        _compositeSubscription.add(Player.OnStateChangedEvents.subscribe(o -> runOnUiThread(this::UpdatePlayer)));
        _compositeSubscription.add(Player.ProgressEvents.subscribe(o -> this.UpdateProgress(o)));
        _compositeSubscription.add(Player.OnPreparingEvents.subscribe(o -> {
            // Starts the smooth progress bar that OnPrepared stops once the media is ready.
            super.startProgressBar();
            this.UpdatePlayer();
        }));

        // ACTION_TIME_TICK arrives once a minute, so the sleep label is refreshed only while this
        // screen is resumed.
        registerReceiver(_sleepBroadcastReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        Player.addOnPreparedListener(this);
        UpdatePlayer();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(_sleepBroadcastReceiver);
        Player.removeOnPreparedListener(this);
        _compositeSubscription.unsubscribe();
    }

// Activity Implementation

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        super.setSmoothProgressGravity(Gravity.BOTTOM);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        // Must run before UpdatePlayer, which loads the thumbnail into the _thumbnail view bound
        // here.
        bindViews();
        setupButtonListeners();
        UpdatePlayer();
    }

    void bindViews() {
        _rootView = findViewById(R.id.root);
        _background = (ImageView) findViewById(R.id.background);
        _thumbnail = (ImageView) findViewById(R.id.thumbnail);
        _btnFavorite = (ImageButton) findViewById(R.id.button_favorite);
        _btnSpeed = (ImageButton) findViewById(R.id.button_sleep);
    }

    // refreshes the sleep timer label on every minute tick
    private BroadcastReceiver _sleepBroadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(() -> PlayerActivity.this.updateSleepTimer());
        }
    };

    /**
     * Shows the remaining minutes only when positive, e.g. 30 gives "sleep timer: 30"; zero or
     * less clears the label.
     */
    private void updateSleepTimer() {
        if (SleepTimer.Minutes > 0)
            ((TextView)this.findViewById(R.id.text_timer)).setText("sleep timer: " + SleepTimer.Minutes);
        else
            ((TextView)this.findViewById(R.id.text_timer)).setText("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.player_action, menu);
        _menu = menu;
        // The menu may be created after UpdatePlayer has set _media, so the star hook gets the
        // first menu item only once media is known.
        if (_media != null) onUpdateStar(_menu.getItem(0));
        return true;
    }

    protected void onUpdateStar(MenuItem item) {
        // hook for subclasses
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_sleep) {
            CharSequence[] labels = new CharSequence[] {"10 minutes", "15 minutes", "30 minutes", "45 minutes", "60 minutes", "90 minutes", "120 minutes" };
            // Parallel to labels: the tapped index picks the minutes here, so both arrays must keep
            // the same length and order.
            final int[] minutes = new int[] { 10, 15, 30, 45, 60, 90, 120};

            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Set Sleep Timer");
            // which is the tapped row index, e.g. tapping "45 minutes" (index 3) sets the timer to
            // minutes[3] = 45.
            b.setItems(labels, (dialog, which) -> {
                SleepTimer.setTimer(minutes[which]);
                PlayerActivity.this.updateSleepTimer();
            });
            b.show();
        }
        else if (id == android.R.id.home) {
            this.finish();
        }
        // Returns false for every item, including the two handled above.
        return false;
    }


    private void setupButtonListeners() {
        ImageButton btnPrev = (ImageButton) findViewById(R.id.button_prev);
        btnPrev.setOnClickListener((v) -> {
            // Beyond 10000 ms into the track, the button restarts the track; e.g. at 12000 ms it
            // seeks to 0, while at 8000 ms it goes to the previous track instead.
            if (_media != null && _media.position() > 10000L) { // 10 secs
                _media.position(0L);
                Player.Seek(0L);
                if (!Player.IsPlaying()) // while playing, the seek itself rewinds
                    UpdatePlayer();
            }
            else if (Player.IsPlaying()) {
                // Playing moves to and plays the previous track; otherwise only the selection
                // moves.
                Player.PlayPrev();
            }
            else {
                Player.movePrev();
            }
        });

        ImageButton btnRew = (ImageButton) findViewById(R.id.button_rew);
        btnRew.setOnClickListener((v) -> {
            // Offsets from Player's live position, not _media's; e.g. 40000 ms minus 15000 gives
            // 25000.
            Player.Seek(Player.GetCurrentPosition()-(SkipSeconds*1000));
        });

        ImageButton btnPlay = (ImageButton) findViewById(R.id.button_play);
        btnPlay.setOnClickListener((v) -> {
            // Buttons are swapped at once instead of waiting for a state event; a later
            // UpdatePlayer sets them again from IsPlaying and IsPreparing.
            Player.Play();

            PlayerActivity.this.findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
            PlayerActivity.this.findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
            Utils.toast(this, "starting playback...");
        });

        ImageButton pause = (ImageButton) findViewById(R.id.button_pause);
        pause.setOnClickListener((v) -> {
            Player.pauseAsync();

            PlayerActivity.this.findViewById(R.id.button_play).setVisibility(View.VISIBLE);
            PlayerActivity.this.findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
        });

        ImageButton btnFwd = (ImageButton) findViewById(R.id.button_forward);
        btnFwd.setOnClickListener((v) -> {
            Player.Seek(Player.GetCurrentPosition()+(SkipSeconds*1000));
        });

        ImageButton btnNext = (ImageButton) findViewById(R.id.button_next);
        btnNext.setOnClickListener((v) -> {
            // Mirrors the previous button: playing starts the next track, otherwise only the
            // selection advances.
            if (Player.IsPlaying())
                Player.PlayNext();
            else
                Player.moveNext();
        });

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.button_repeat);
        btnRepeat.setOnClickListener((v) -> {

        });

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.button_shuffle);
        btnShuffle.setOnClickListener((v) -> {

        });

        findViewById(R.id.button_sleep).setOnClickListener((v) -> {
            PlayerUtils.openSleepTimer(PlayerActivity.this);
        });
    }

    public void UpdateProgress(IMedia media) {
        runOnUiThread(() -> {
            // Any failure here, such as a missing view, drops this single update without notice.
            try {
                SeekBar progress = (SeekBar) findViewById(R.id.seekBar);
                // The 0–100 scale matches the division by 100 in onProgressChanged; e.g. 30000 of
                // 120000 ms gives 25.
                double percent = (1.0 * media.position() / media.duration()) * 100.0;
                progress.setProgress((int) percent);
                TextView chrono = (TextView) findViewById(R.id.text_chrono);
                chrono.setText(PlayerUtils.formatProgress(media.position(), media.duration()));
            } catch (Exception ex) {
                // ignored
            }
        });
    }

    public void UpdatePlayer() {
        runOnUiThread(() ->{
            try {
                _media = Player.GetCurrentMedia();
                if (_media != null) {
                    View root = findViewById(R.id.root);
                    // The thumbnail URL is kept as the root view's tag, so the image reloads only
                    // when the media's thumbnail changes, not on every state event.
                    if (root.getTag() == null || !root.getTag().equals(_media.thumbnail())) {
                        root.setTag(_media.thumbnail());
                        String url = _media.thumbnail();
                        if (PlayerActivity.this.loadThumbnail)
                            Thumbnail.loadRounded(url, R.drawable.ic_rss, _thumbnail);
                    }

                    TextView txtTitle = (TextView) findViewById(R.id.text_title);
                    // Title text is replaced only when it differs from the media title.
                    if (!txtTitle.getText().equals(_media.title())) {
                        txtTitle.setText(_media.title());
                    }

                    // Builds the detail HTML as the localized date, a line break, then the
                    // description; a null date or description contributes an empty string.
                    String html = (_media.date() == null ? "" : _media.date().toLocaleString() + "\n<br />") + (_media.description() == null ? "" : _media.description());
                    WebView detail = (WebView) findViewById(R.id.webView);
                    Utils.loadWebView(detail, html);

                    // Preparing counts as playing, so the pause button shows while the media
                    // loads.
                    if (!Player.IsPlaying() && !Player.IsPreparing()) {
                        findViewById(R.id.button_play).setVisibility(View.VISIBLE);
                        findViewById(R.id.button_pause).setVisibility(View.INVISIBLE);
                    }
                    else {
                        findViewById(R.id.button_play).setVisibility(View.INVISIBLE);
                        findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
                    }

                    TextView chrono = (TextView) findViewById(R.id.text_chrono);
                    chrono.setText(PlayerUtils.formatProgress(_media.position(), _media.duration()));

                    SeekBar progress = (SeekBar) findViewById(R.id.seekBar);
                    double percent = (1.0 * _media.position() / _media.duration()) * 100.0;
                    progress.setProgress((int) percent);

                    updateSleepTimer();
                }
            }
            catch(Exception ex) {
                // Any error while refreshing is shown to the user as a toast carrying the
                // exception message.
                PlayerUtils.toast(this, ex.getMessage());
            }
        });
    }

    // event seek bar
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags act here, so setProgress calls from UpdateProgress and UpdatePlayer do
        // not write positions back into the media.
        if (fromUser && _media != null) {
            // Turns the 0–100 bar value into a fraction of the duration; e.g. progress 25 of a
            // 120000 ms track sets position 30000.
            double percent = 1.0 * progress / 100.0;
            _media.position((int)(percent * _media.duration()));
            TextView chrono = (TextView) findViewById(R.id.text_chrono);
            chrono.setText(PlayerUtils.formatProgress(_media.position(), _media.duration()));
        }
    }
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // While paused, the dragged position stays only in the media object; while playing it is
        // sent to Player when the finger lifts.
        if (Player.IsPlaying()) {
            Player.Seek(_media.position());
        }
    }

    @Override
    public void OnPrepared(IMedia m) {
        // Ends the progress bar started by the preparing event in onResume.
        super.stopProgressBar();
    }
}
