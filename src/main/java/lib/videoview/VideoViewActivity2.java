/*
 * Plays the current media of Player on a resizable surface, reusing the MediaPlayer that Player
 * already holds instead of creating one. onCreate registers this activity as a Player listener,
 * hooks the surface callback and builds the on-screen controller; surfaceCreated then gives the
 * player the surface and starts asynchronous preparation, and OnPrepared swaps the loading view
 * for the video. The controller drives playback through the listener methods here, which delegate
 * to mMediaPlayer or to Player and fall back to 0 or false on failure. Completion or error
 * finishes the activity, and onDestroy unregisters the listeners and, while a player is still
 * held, releases it through exit.
 */
package lib.videoview;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import lib.player.IMedia;
import lib.player.IVideoViewContainer;
import lib.player.Player;
import lib.player.PlayerBase;

public class VideoViewActivity2 extends AppCompatActivity implements IVideoViewContainer, SurfaceHolder.Callback, VideoControllerView.MediaPlayerControlListener, MediaPlayer.OnVideoSizeChangedListener, PlayerBase.OnPreparedListener, PlayerBase.OnPlayCompleteListener, PlayerBase.OnErrorListener {

    private static final String TAG = "VideoViewActivity";

    /**
     * Null when there was no media or player at creation, and after resetPlayer; most methods
     * check it before touching the player.
     */
    MediaPlayer mMediaPlayer;
    ResizeSurfaceView mVideoSurface;
    VideoControllerView controller;

    private View mContentView;
    private View mLoadingView;
    /**
     * Last size read in onVideoSizeChanged; stays 0 until then, so onConfigurationChanged skips
     * resizing before a size is known.
     */
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Set by OnPlayComplete, cleared again on prepare or start.
     */
    private boolean mIsComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);
        IMedia media = Player.GetCurrentMedia();
        // Without current media and a player nothing is wired up: no listeners, controller or
        // surface callback, and the views stay unassigned.
        if(media != null) {
            if(Player.mediaPlayer != null) {
                mMediaPlayer = (MediaPlayer) Player.mediaPlayer;
                // Each listener added here is removed in onDestroy.
                Player.addOnPreparedListener(this);
                Player.addOnPlayCompleteListener(this);
                Player.addOnErrorListener(this);

                mVideoSurface = (ResizeSurfaceView) findViewById(R.id.videoSurface);
                mContentView = findViewById(R.id.video_container);
                mLoadingView = findViewById(R.id.loading);
                SurfaceHolder videoHolder = mVideoSurface.getHolder();
                // The player is only bound and prepared once this surface exists, in
                // surfaceCreated.
                videoHolder.addCallback(this);
                mMediaPlayer.setOnVideoSizeChangedListener(this);
                controller = new VideoControllerView.Builder(this, this).withVideoTitle(media.title())
                        .withVideoSurfaceView(mVideoSurface).canControlBrightness(true).canControlVolume(true)
                        .canSeekVideo(true).exitIcon(R.drawable.video_top_back).pauseIcon(R.drawable.ic_media_pause)
                        .playIcon(R.drawable.ic_media_play).shrinkIcon(R.drawable.ic_media_fullscreen_shrink).stretchIcon(R.drawable.ic_media_fullscreen_stretch).build((FrameLayout) findViewById(R.id.videoSurfaceContainer));
                // Stays visible until OnPrepared hides it.
                mLoadingView.setVisibility(View.VISIBLE);
                mVideoSurface.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        controller.toggleControllerView();
                        // Returning false leaves the touch unconsumed by the listener, so the
                        // surface's own touch handling still runs after the controller toggles.
                        return false;
                    }
                });
            }

        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        try {
            // Reads the size from the player rather than the arguments; both must be positive
            // because 0 means the size is not known yet.
            mVideoHeight = mediaPlayer.getVideoHeight();
            mVideoWidth = mediaPlayer.getVideoWidth();
            if (mVideoHeight > 0 && mVideoWidth > 0) {
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Passes the container's size then the video's size, e.g. a 1080x1920
                            // container with 1280x720 video; views are read and resized on the UI
                            // thread.
                            mVideoSurface.adjustSize(mContentView.getWidth(), mContentView.getHeight(), mMediaPlayer.getVideoWidth(), mMediaPlayer.getVideoHeight());
                        } catch (Exception e) {
                        }
                    }

                });

            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "onVideoSizeChanged" : ex.getMessage());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try {
            super.onConfigurationChanged(newConfig);
            if (mVideoWidth > 0 && mVideoHeight > 0) {
                // After a configuration change the surface is fitted to the device display, using
                // its own current width and height as the content size.
                mVideoSurface.adjustSize(getDeviceWidth(VideoViewActivity2.this), getDeviceHeight(VideoViewActivity2.this), mVideoSurface.getWidth(), mVideoSurface.getHeight());
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "onConfigurationChanged" : ex.getMessage());
        }
    }

    private void resetPlayer() {
        try {
            if (mMediaPlayer != null) {
                // Reset, then release, then drop the reference, so later calls see null and
                // onDestroy does not run exit a second time; exceptions are swallowed so exit
                // carries on.
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        } catch (Exception e) {
        }
    }

    public static int getDeviceWidth(Context context) {
        // 100 is returned if the display lookup throws.
        int deviceWidth = 100;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            deviceWidth = displayMetrics.widthPixels;
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return deviceWidth;
    }

    public static int getDeviceHeight(Context context) {
        // 100 is returned if the display lookup throws.
        int deviceHeight = 100;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displayMetrics);
            deviceHeight = displayMetrics.heightPixels;
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
        return deviceHeight;
    }


    public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height) {

    }

    public void surfaceCreated(SurfaceHolder holder) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.setDisplay(holder);
                // Preparation runs asynchronously; the loading view stays up until OnPrepared is
                // called. The screen is kept bright only when the media type contains "video".
                mMediaPlayer.prepareAsync();
                IMedia media = Player.GetCurrentMedia();
                if (media.type() != null && media.type().contains("video")) {
                    mMediaPlayer.setWakeMode(this, PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "surfaceCreated" : ex.getMessage());
        }
    }

    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        // The player is Player's and plays on; it only lets go of the surface, and a recreated
        // surface is set on it again.
        if (mMediaPlayer != null)
            mMediaPlayer.setDisplay(null);
    }

    @Override
    public void OnPrepared(final IMedia media) {
        // Touches views, so the work is posted to the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "OnPrepared: " + media.title());
                mLoadingView.setVisibility(View.GONE);
                mVideoSurface.setVisibility(View.VISIBLE);
                mIsComplete = false;
            }
        });
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    /**
     * Milliseconds from the player, or 0 with no player or on an exception.
     */
    @Override
    public int getCurrentPosition() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getCurrentPosition();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "getCurrentPosition" : ex.getMessage());
        }
        return 0;
    }

    @Override
    public int getDuration() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.getDuration();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "getDuration" : ex.getMessage());
        }
        return 0;
    }


    @Override
    public boolean isPlaying() {
        try {
            if (mMediaPlayer != null) {
                return mMediaPlayer.isPlaying();
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "isPlaying" : ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean isComplete() {
        return mIsComplete;
    }

    @Override
    public void pause() {
        // Pausing goes through Player, while seekTo acts on mMediaPlayer directly.
        Player.pause();
    }

    @Override
    public void seekTo(int position) {
        try {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(position);
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "seekTo" : ex.getMessage());
        }
    }

    @Override
    public void start() {
        try {
            if (mMediaPlayer != null) {
                // Starts through Player, but only while this activity still holds a player.
                Player.Play();
                mIsComplete = false;
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage() == null ? "start" : ex.getMessage());
        }
    }

    @Override
    public boolean isFullScreen() {
        // Full screen means the requested orientation is landscape; any other requested value,
        // including unspecified, counts as not full screen.
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    @Override
    public void toggleFullScreen() {
        if (isFullScreen()) {
            // Switches only between portrait and landscape, and onConfigurationChanged then refits
            // the surface.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    @Override
    public void exit() {
        // Runs once: onDestroy skips it when the controller has already exited, which nulled
        // mMediaPlayer.
        resetPlayer();
        // The local reference is released first, then Player releases its own, and only after
        // finish is a null state pushed to OnStateChangedEvents observers.
        Player.releaseMediaPlayer();
        finish();
        Player.OnStateChangedEvents.onNext(null);
    }

    @Override
    public void OnPlayComplete(IMedia media) {
        // The flag is set before finishing; onDestroy then still sees the player and releases it
        // through exit.
        mIsComplete = true;
        finish();

    }

    @Override
    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    @Override
    public void setMediaPlayer(MediaPlayer value) {
        // A non-null value here makes onDestroy run exit and release that player.
        mMediaPlayer = value;
    }

    @Override
    protected void onDestroy() {
        Player.removeOnPreparedListener(this);
        Player.removeOnPlayCompleteListener(this);
        Player.removeOnErrorListener(this);
        // Covers every way out other than the controller's exit, such as back, completion or
        // error, so the shared player is released when this screen goes away.
        if (mMediaPlayer != null)
            exit();
        super.onDestroy();
    }

    @Override
    public void OnError(Exception ex, IMedia media) {
        // Only closes the screen; releasing the player is left to onDestroy.
        finish();
    }
}
