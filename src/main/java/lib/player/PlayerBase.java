/*
 * Provides the player's event plumbing: static Rx subjects for callers to subscribe to, and four
 * static listener registries for prepared, playlist-changed, play-complete and error events. Each
 * registry is an ArrayList guarded by synchronizing on the list itself; add and remove take that
 * lock, and each notify method takes it on a bolts background thread while looping. So listeners
 * never run on the notifying caller's thread, and registration waits while a delivery is in
 * progress. Logging helpers tag messages with this class's simple name.
 */
package lib.player;

import android.util.Log;

import bolts.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.subjects.PublishSubject;

public class PlayerBase extends PlayerService {

    /**
     * Static, so subscribers see events no matter which instance emits them; a PublishSubject
     * hands each subscriber only the items emitted after it subscribed.
     */
    public static PublishSubject<IMedia> OnMediaChanged = PublishSubject.create();

    public static PublishSubject<IMedia> OnPausedEvents = PublishSubject.create();
    /**
     * Raw-typed subjects, so the items they carry are not type-checked.
     */
    public static PublishSubject OnStateChangedEvents = PublishSubject.create();
    public static PublishSubject OnPreparingEvents = PublishSubject.create();
    public static PublishSubject OnCanceledEvents = PublishSubject.create();

    /**
     * Shared by all instances; a listener stays referenced until it is removed.
     */
    static List<OnPreparedListener> _onPreparedListeners = new ArrayList<>();
    static List<OnPlaylistChangedListener> _onPlaylistChangedListeners = new ArrayList<>();
    static List<OnPlayCompleteListener> _onPlayCompleteListeners = new ArrayList<>();
    static List<OnErrorListener> _onErrorListeners = new ArrayList<>();

    public interface OnPreparedListener {
        void OnPrepared(IMedia item);
    }
    public interface OnPlaylistChangedListener {
        void OnPlaylistChanged();
    }
    public interface OnPlayCompleteListener {
        void OnPlayComplete(IMedia item);
    }
    public interface OnErrorListener {
        void OnError(Exception ex, IMedia item);
    }

    /**
     * No duplicate check: registering the same listener twice makes it run twice per event. The
     * log line reports the new count.
     */
    public static void addOnPreparedListener(OnPreparedListener listener) {
        synchronized (_onPreparedListeners) {
            _onPreparedListeners.add(listener);
            logInfo("addOnPreparedListener: " + _onPreparedListeners.size());
        }
    }
    /**
     * Matches by reference, so an equal but distinct object is not removed, and removing a
     * listener that was never added does nothing.
     */
    public static void removeOnPreparedListener(OnPreparedListener listener) {
        synchronized (_onPreparedListeners) {
            for (int i = 0; i < _onPreparedListeners.size(); i++) {
                if (listener == _onPreparedListeners.get(i))
                    _onPreparedListeners.remove(listener);
            }
        }
    }
    /**
     * Returns at once; listeners run later on a background thread in registration order, with the
     * list locked for the whole pass.
     */
    protected void notifyOnPreparedListeners(final IMedia media) {

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                synchronized (_onPreparedListeners) {
                    // A listener that throws ends the pass, so listeners after it miss this event;
                    // one that adds or removes listeners of this kind from inside its callback
                    // changes the list mid-loop, which the for-each iterator rejects with
                    // ConcurrentModificationException.
                    for (OnPreparedListener e : _onPreparedListeners)
                        e.OnPrepared(media);

                    return null;
                }
            }
        });
    }






    public static void addOnPlaylistChangedListener(OnPlaylistChangedListener listener) {
        synchronized (_onPlaylistChangedListeners) {
            _onPlaylistChangedListeners.add(listener);
            logInfo("addOnPlaylistChangedListener: " + _onPlaylistChangedListeners.size());
        }
    }
    public static void removeOnPlaylistChangedListener(OnPlaylistChangedListener listener) {
        synchronized (_onPlaylistChangedListeners) {
            for (int i = 0; i < _onPlaylistChangedListeners.size(); i++) {
                if (listener == _onPlaylistChangedListeners.get(i))
                    _onPlaylistChangedListeners.remove(listener);
            }
        }
    }
    /**
     * Static, unlike the prepared and complete notifiers, so static code can call it; delivery
     * follows the same background, locked, in-order pattern.
     */
    protected static void notifyOnPlaylistChangedListeners() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                synchronized (_onPlaylistChangedListeners) {
                    for (OnPlaylistChangedListener e : _onPlaylistChangedListeners)
                        e.OnPlaylistChanged();

                    return null;
                }
            }
        });
    }




    public static void addOnPlayCompleteListener(OnPlayCompleteListener listener) {
        synchronized (_onPlayCompleteListeners) {
            _onPlayCompleteListeners.add(listener);
            logInfo("addOnPlayCompleteListener: " + _onPlayCompleteListeners.size());
        }
    }
    public static void removeOnPlayCompleteListener(OnPlayCompleteListener listener) {
        synchronized (_onPlayCompleteListeners) {
            for (int i = 0; i < _onPlayCompleteListeners.size(); i++) {
                if (listener == _onPlayCompleteListeners.get(i))
                    _onPlayCompleteListeners.remove(listener);
            }
        }
    }
    /**
     * Same pattern as notifyOnPreparedListeners; media is final so the background callable can
     * capture it.
     */
    protected void notifyOnPlayCompleteListeners(final IMedia media) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                synchronized (_onPlayCompleteListeners) {
                    for (OnPlayCompleteListener e : _onPlayCompleteListeners)
                        e.OnPlayComplete(media);

                    return null;
                }
            }
        });
    }




    public static void addOnErrorListener(OnErrorListener listener) {
        synchronized (_onErrorListeners) {
            _onErrorListeners.add(listener);
            logInfo("addOnErrorListener: " + _onErrorListeners.size());
        }
    }
    public static void removeOnErrorListener(OnErrorListener listener) {
        synchronized (_onErrorListeners) {
            for (int i = 0; i < _onErrorListeners.size(); i++) {
                if (listener == _onErrorListeners.get(i))
                    _onErrorListeners.remove(listener);
            }
        }
    }
    /**
     * Sends the exception together with the item it concerns; since delivery is asynchronous,
     * listeners may not have seen the error yet when this returns.
     */
    protected static void notifyOnErrorListeners(final Exception ex, final IMedia media) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                synchronized (_onErrorListeners) {
                    for (OnErrorListener e : _onErrorListeners)
                        e.OnError(ex, media);

                    return null;
                }
            }
        });
    }

    /**
     * Hands the exception to PlayerUtils.logInfo under this class's simple name.
     */
    protected static void logInfo(Exception ex) {
        PlayerUtils.logInfo(PlayerBase.class.getSimpleName(), ex);
    }

    protected static void logException(Exception ex) {
        PlayerUtils.logException(PlayerBase.class.getSimpleName(), ex);
    }

    /**
     * Writes straight to Android's info log rather than going through PlayerUtils.
     */
    protected static void logInfo(String log) {
        Log.i(PlayerBase.class.getSimpleName(), log);
    }
}
