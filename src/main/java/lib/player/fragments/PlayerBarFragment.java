/*
 * A playback control bar that mirrors the static Player's current media, progress and play state
 * into its views, and sends button presses and seek bar drags back to Player. onCreateView
 * inflates and wires the views, then shows the current media's progress. onResume subscribes to
 * Player's Rx event streams and registers the listener callbacks, and onPause removes every one of
 * them, so the two calls must stay paired. Updates that can come from other threads reach the
 * views through runOnUiThread or rootView.post. _media caches the media last read from Player and
 * is used by the play and back buttons.
 */
package lib.player.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import es.claucookie.miniequalizerlibrary.EqualizerView;

import lib.player.IMedia;
import lib.player.Player;
import lib.player.PlayerBase;
import lib.player.PlayerUtils;
import lib.player.R;
import lib.utils.Thumbnail;
import lib.utils.Utils;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

public class PlayerBarFragment extends Fragment implements PlayerBase.OnPreparedListener, PlayerBase.OnPlaylistChangedListener, PlayerBase.OnErrorListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Seek bar progress units: playback position maps linearly onto 0..1000, so 30000 ms into a
     * 120000 ms track shows as 250.
     */
    static final int PROGRESS_MAX = 1000;
    /**
     * Created anew in each onResume and unsubscribed in onPause; it is null before the first
     * onResume.
     */
    CompositeSubscription _compositeSubscription;
    protected TextView text_position;
    protected TextView text_duration;
    protected SeekBar seekBar;
    protected ImageButton button_play;
    protected ImageButton button_pause;
    protected ImageButton button_rew;
    protected ImageButton button_ff;
    protected ImageButton button_next;
    protected ImageButton button_back;
    protected ImageButton button_star;
    protected ImageView thumbnail;
    protected TextView textTitle;
    protected EqualizerView equalizer;
    protected View rootView;
    /**
     * Set in onCreateView and on each UpdatePlayer run, so it can lag behind Player between
     * refreshes; it may be null.
     */
    protected IMedia _media;

    /**
     * When false, UpdatePlayer leaves the thumbnail view untouched.
     */
    public boolean loadThumbnail = true;


    public PlayerBarFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run first, because every line below dereferences view fields that findViews
        // assigns.
        findViews(inflater, container);

        rootView.findViewById(R.id.relativeLayout).setBackgroundColor(Utils.getThemeColor(getContext(), R.attr.colorPrimary));
        text_position.setTextColor(Utils.getThemeColor(getContext(), R.attr.colorAccent));
        text_duration.setTextColor(Utils.getThemeColor(getContext(), R.attr.colorAccent));

        setupButtonListeners();

        _media = Player.GetCurrentMedia();
        // Only the seek bar is set here; the time labels are filled when onResume calls
        // UpdatePlayer.
        if (_media != null)
            updateSeekBar(_media.position(), _media.duration());
        seekBar.setOnSeekBarChangeListener(this);

        return rootView;
    }

    void findViews(LayoutInflater inflater, ViewGroup container) {
        rootView = inflater.inflate(R.layout.fragment_player_bar, container, false);
        text_position = (TextView) rootView.findViewById(R.id.text_position);
        text_duration = (TextView) rootView.findViewById(R.id.text_duration);

        thumbnail = (ImageView) rootView.findViewById(R.id.thumbnail);
        textTitle = (TextView) rootView.findViewById(R.id.text_title);
        button_star = (ImageButton) rootView.findViewById(R.id.button_star);

        seekBar = (SeekBar) rootView.findViewById(R.id.seekBar);

        button_play = (ImageButton) rootView.findViewById(R.id.button_play);
        button_pause = (ImageButton) rootView.findViewById(R.id.button_pause);
        button_ff = (ImageButton) rootView.findViewById(R.id.button_ff);
        button_next = (ImageButton) rootView.findViewById(R.id.button_next);
        button_back = (ImageButton) rootView.findViewById(R.id.button_back);
        button_rew = (ImageButton) rootView.findViewById(R.id.button_rew);
        equalizer = (EqualizerView) rootView.findViewById(R.id.equalizer_view);
        // Bars start still; UpdatePlayer animates them only while Player.IsPlaying is true.
        equalizer.stopBars();
    }

    /**
     * Called from the ProgressEvents stream; ticks that arrive while the fragment is detached are
     * dropped. Position and duration are read inside the UI runnable, so they are the values at
     * run time.
     */
    private void UpdateProgress(final IMedia media) {

        if (isAdded()) {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    updateSeekBar(media.position(), media.duration());
                    updatePlayTimes(media.position(), media.duration());
                });
            }
        }
    }

    protected void updatePlayTimes(long currentTime, long totalTime) {
        text_position.setText(PlayerUtils.formatPlayTime(currentTime));
        text_duration.setText(PlayerUtils.formatPlayTime(totalTime));
    }

    /**
     * The null check covers calls made before findViews. Example: 45000 of 180000 ms gives 0.25 *
     * 1000 = 250; ResetPlayer passes 0 and 1 to land on 0.
     */
    protected void updateSeekBar(long currentTime, long totalTime) {

        if (seekBar != null) {
            // scale the playback position to the seek bar range 0..PROGRESS_MAX
            double pos = (1.0 * currentTime / totalTime) * PROGRESS_MAX;
            seekBar.setProgress((int) pos);
        }
    }


    /**
     * Work is posted to rootView so any thread may call this, but onCreateView must have run first
     * so that rootView is set.
     */
    public void ResetPlayer() {
        rootView.post(() -> {
            equalizer.stopBars();
            thumbnail.setImageDrawable(null);
            textTitle.setText("");
            updatePlayTimes(0, 0);
            updateSeekBar(0, 1);
            button_play.setVisibility(View.VISIBLE);
            button_pause.setVisibility(View.INVISIBLE);
            button_star.setImageResource(R.drawable.ic_star_off);
        });
    }

    /**
     * Re-reads the current media inside the posted runnable, so the refresh uses Player's state at
     * run time. The catch covers only the post call; the runnable itself runs later on the UI
     * thread.
     */
    public void UpdatePlayer() {

        try {
            rootView.post(() -> {
                _media = Player.GetCurrentMedia();
                if (_media == null)
                    ResetPlayer();

                else {
                    if (loadThumbnail && _media.thumbnail() != null)
                        Thumbnail.load(_media.thumbnail(), R.drawable.album_art_placeholder, thumbnail);

                    // The title is only replaced when it differs from the text shown.
                    if (!textTitle.getText().equals(_media.title()))
                        textTitle.setText(_media.title());
                    updatePlayTimes(_media.position(), _media.duration());
                    updateSeekBar(_media.position(), _media.duration());

                    // Preparing counts as active here, so pause shows while media loads; the
                    // equalizer check below uses IsPlaying alone, so the bars stay still during
                    // preparation.
                    if (!Player.IsPlaying() && !Player.IsPreparing()) {

                        button_play.setVisibility(View.VISIBLE);
                        button_pause.setVisibility(View.INVISIBLE);
                    } else {
                        button_play.setVisibility(View.INVISIBLE);
                        button_pause.setVisibility(View.VISIBLE);
                    }

                    if (Player.IsPlaying()) {
                        equalizer.animateBars();
                    } else {
                        equalizer.stopBars();
                    }

                    onUpdateStar(button_star);
                }
            });
        } catch (Exception ex) {
            PlayerUtils.toast(rootView, ex.getMessage());
        }
    }

    /**
     * Subclass hook for the star state; the default leaves the button as is.
     */
    protected void onUpdateStar(ImageButton btn) {

    }

    /**
     * Player callbacks may arrive off the UI thread; each one hops to it and does nothing once the
     * fragment has no activity.
     */
    @Override
    public synchronized void OnPrepared(IMedia media) {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> setEnableButtons(true));
        }
    }

    @Override
    public synchronized void OnPlaylistChanged() {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> UpdatePlayer());
        }
    }

    @Override
    public synchronized void OnError(Exception e, IMedia media) {

        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                UpdatePlayer();
                setEnableButtons(true);
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh CompositeSubscription is needed because in RxJava 1 one that has been
        // unsubscribed immediately unsubscribes anything added to it.
        _compositeSubscription = new CompositeSubscription();

        _compositeSubscription.add(Player.OnStateChangedEvents.subscribe(o -> {
            final Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> UpdatePlayer());
            }
        }));

        _compositeSubscription.add(Player.ProgressEvents.subscribe(media -> {
            UpdateProgress(media);
        }));

        // Redraws at once so the bar reflects changes that happened while the fragment was paused.
        UpdatePlayer();

        _compositeSubscription.add(Player.OnPreparingEvents.subscribe(o -> {
            final Activity activity = getActivity();
            if (activity != null) {
                getActivity().runOnUiThread(() -> {
                    UpdatePlayer();
                    textTitle.setText("(starting playback...)");
                    setEnableButtons(false);
                    equalizer.stopBars();
                });
            }
        }));

        Player.addOnPreparedListener(this);
        Player.addOnPlaylistChangedListener(this);
        Player.addOnErrorListener(this);

        // Calls UpdatePlayer directly, which is fine from any thread since it posts its work to
        // rootView.
        _compositeSubscription.add(Player.OnCanceledEvents.subscribe(o -> {
            UpdatePlayer();
            setEnableButtons(true);
        }));

        setEnableButtons(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes each listener that onResume added, so Player stops calling into a paused
        // fragment.
        Player.removeOnPreparedListener(this);
        Player.removeOnPlaylistChangedListener(this);
        Player.removeOnErrorListener(this);

        _compositeSubscription.unsubscribe();
    }


    protected void setupButtonListeners() {


        // Visibility flips before Player.pause so the bar responds at once; the next UpdatePlayer
        // reconciles it with Player's real state.
        button_pause.setOnClickListener(view -> {

            view.setVisibility(View.INVISIBLE);
            button_play.setVisibility(View.VISIBLE);
            Player.pause();
        });
        button_pause.setFocusable(false);

        // Rewind, like fast forward below, is ignored unless something is playing.
        button_rew.setOnClickListener(view -> {
            if (Player.IsPlaying()) {
                Player.Rewind();
            }
        });
        button_rew.setFocusable(false);

        button_play.setOnClickListener(view -> {
            if (Player.GetCurrentMedia() == null) {
                PlayerUtils.toast(getActivity(), "nothing queued");
            } else {
                view.setVisibility(View.INVISIBLE);
                rootView.findViewById(R.id.button_pause).setVisibility(View.VISIBLE);
                // When set, onPlay replaces Player.Play and receives _media, the media from the
                // last refresh, not the value just checked from Player.
                if (onPlay != null) {
                    onPlay.call(_media);
                } else {
                    Player.Play();
                }
            }
        });
        button_play.setFocusable(false);

        button_ff.setOnClickListener(view -> {
            if (Player.IsPlaying()) {
                Player.Forward();
            }
        });
        button_ff.setFocusable(false);

        // While playing, PlayNext is used; when stopped, moveNext is called instead.
        button_next.setOnClickListener(view -> {
            if (Player.IsPlaying()) {
                Player.PlayNext();
            } else {
                Player.moveNext();
            }
        });
        button_next.setFocusable(false);

        button_back.setOnClickListener(view -> {

            // more than 5 seconds in: restart the current track instead of going back
            if (_media != null && _media.position() > 5000) {
                // Both the media and Player are reset to 0. When not playing, UpdatePlayer redraws
                // the times and seek bar for the new position. Example: at 7000 ms this restarts
                // the track; at 3000 ms it goes to the previous one.
                _media.position(0);
                Player.Seek(0);
                if (!Player.IsPlaying())
                    UpdatePlayer();
            } else if (Player.IsPlaying()) {
                Player.PlayPrev();
            } else {
                Player.movePrev();
            }
        });
        button_back.setFocusable(false);

        button_star.setOnClickListener(this::onStarClicked);

        thumbnail.setOnClickListener(v -> {
        });
        thumbnail.setFocusable(false);
    }

    /**
     * Subclass hook for star clicks; it does nothing here.
     */
    protected void onStarClicked(View view) {

    }

    /**
     * Empty in this class, so the enable and disable calls in the callbacks have no visible effect
     * here.
     */
    void setEnableButtons(boolean setting) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {

        // Only user drags are handled; the programmatic setProgress calls from updateSeekBar are
        // ignored here.
        if (fromUser) {
            IMedia media = Player.GetCurrentMedia();
            if (media != null) {
                // Inverse of updateSeekBar: progress 500 on a 240000 ms track stores 120000. The
                // time labels follow the drag, but the actual seek waits for release.
                media.position((int) (media.duration() * (1.0 * position / PROGRESS_MAX)));
                updatePlayTimes(media.position(), media.duration());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

        // On release, Player seeks only when playing; when paused, the new position stays stored
        // on the media.
        if (Player.IsPlaying())
            Player.Seek(Player.GetCurrentMedia().position());
    }

    /**
     * Optional handler for the play button; when it is null, Player.Play is called.
     */
    public Action1<IMedia> onPlay;

}
