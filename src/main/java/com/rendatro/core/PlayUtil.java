/*
 * Starts playback and edits the player's current playlist. openPickerAndPlay may connect to a cast
 * receiver first, then play checks remote media with retries before playInternal adds the item to
 * the queue if absent, starts the local HTTP server when needed and hands it to Player.Play. The
 * queue helpers all go through addPlaylistMedia, which moves or inserts under a lock on the
 * playlist, keeps ix on the same item, then persists the order and posts QueueChangeEvent. The
 * static sessionIndex is shared between addPlaylistMedia and the play-next helpers.
 */
package com.rendatro.core;

import android.app.Activity;
import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.App;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.db.User;
import com.rendatro.events.QueueChangeEvent;
import com.rendatro.web_api.PlaylistApi;
import com.rendatro.web_api.UserApi;

import lib.player.IMedia;
import lib.player.IPlaylist;
import lib.player.Player;
import lib.player.casting.CastUtil;
import lib.player.casting.CastingEvents;
import lib.utils.Retry;
import lib.utils.Utils;

import org.greenrobot.eventbus.EventBus;

public class PlayUtil {

    /**
     * Checked against the size before any move, so a full playlist also refuses to reorder an item
     * it already holds.
     */
    static final int MAX_PER_PLAYLIST = 200;
    /**
     * -1 means no session yet; playNextInSession then starts from the current ix.
     */
    public static int sessionIndex = -1;

    public static void openPickerAndPlay(Activity activity, final Media media) {
        // Plays directly when already connected or when no receiver is available.
        if (!CastUtil.isConnected() && CastUtil.hasAvailableDevices()) {
            if (CastUtil.currentConnectableDevice == null) {
                // Picker result true plays on the background executor; false only emits a message.
                CastUtil.openReceiverPicker(activity).continueWith(task -> {
                    if (task.getResult()) {
                        play(media);
                        return true;
                    } else {
                        CastingEvents.OnPlayMessages.onNext("could not connect to receiver");
                    }
                    return null;
                }, Task.BACKGROUND_EXECUTOR);
            } else if (!CastUtil.isConnected()) {
                // Reuses the remembered device; a failed connect plays nothing.
                CastUtil.connect(CastUtil.currentConnectableDevice).continueWith(task -> {
                    return task.getResult() ? play(media) : null;
                });
            }
        } else {
            play(media);
        }
    }

    static Task<Boolean> play(final Media media) {
        Log.i("PlayUtil", "play: " + media.title());

        final TaskCompletionSource<Boolean> taskCompletionSource = new TaskCompletionSource<>();
        Task task = null;

        // Local files and live streams skip the content-type check and report true at once.
        if (media.isLocal() || media.isLiveStream()) {
            playInternal(media);
            task = Task.forResult(true);

        } else {
            final String playUri = media.getPlayUri();
            // Each attempt blocks until the content-type request ends; throwing when no result was
            // set makes Retry attempt again.
            Retry.start(() -> {
                ContentTypeRequester.requestOne(playUri)
                        .continueWith(task1 -> {
                            if (task1.getResult() != null) {
                                playInternal(media);
                                taskCompletionSource.setResult(true);
                            }
                            return null;
                        }).waitForCompletion();
                if (!taskCompletionSource.getTask().isCompleted()) {
                    throw new Exception();
                }
                return null;
            }, 3, 500)
                    .continueWith(retryTask -> {
                        // The error is set only if no attempt completed the source and Retry
                        // itself reports failure.
                        if (!taskCompletionSource.getTask().isCompleted() && !retryTask.getResult()) {
                            Player.setError(new Exception("Could not retrieve media from the source content server, it may be offline."), media);
                        }
                        return null;
                    });

            task = taskCompletionSource.getTask();
        }

        return task;
    }

    static void playInternal(final Media media) {
        boolean exist = false;
        IPlaylist playlist = Player.playlist;
        // Matches by id, not by object identity.
        for (final IMedia item : playlist.medias()) {
            if (item.id().equals(media.id())) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            // The new item goes to the front and the server is told the index Player reports for
            // it.
            playlist.medias().add(0, media);
            UserApi.insertPlaylistMedia(User.id(), Player.playlist.id(), media, Player.GetMediaIndex(media));
            EventBus.getDefault().post(new QueueChangeEvent());
        }

        // Media already played to the end restarts from position 0.
        if (Player.IsMediaComplete(media)) {
            media.position(0);
        }

        // Subtitled media is served through the local server.
        if (media.subTitle != null) {
            media.useLocalServer = true;
            HttpServerUtil.start();
        }

        if (media.isLocal()) {
            HttpServerUtil.start();
            Player.Play(media);

        } else if (media.isLiveStream()) {
            // Only an explicit false routes through the phone; a null result still plays directly.
            LiveStream.isCORSEnabled(media.uri).continueWith(task -> {
                Boolean enabled = task.getResult();
                if (enabled != null && !enabled) {
                    playThroughPhone(media);
                } else {
                    Player.Play(media);
                }
                return null;
            });
        } else {
            Player.Play(media);
        }

        Settings.incrementPlayCount();
        Analytics.event("PLAY: " + media.id());
    }

    /**
     * Casts to Media, so any other IMedia implementation throws ClassCastException.
     */
    public static Task<Boolean> playThroughPhone(IMedia media) {
        HttpServerUtil.start();
        ((Media) media).useLocalServer = true;
        return Player.Play(media);
    }

    public static Task<Boolean> addPlaylistMedia(final Playlist playlist, final Media media, final int index) {
        // Null input yields false without touching sessionIndex.
        if (playlist == null || media == null) {
            return Task.forResult(false);

        } else if (MAX_PER_PLAYLIST <= playlist.medias().size()) {
            Utils.toast(App.Context(), String.format("maximum of %s exceeded, please remove before adding", MAX_PER_PLAYLIST));
            return Task.forResult(false);

        } else {
            sessionIndex = index; // record the last added index
            return Task.callInBackground(() -> {
                // Adds running at the same time take turns on the list and ix.
                synchronized (playlist) {
                    int origIndex = -1;

                    // Removing an existing copy first means index counts positions after the
                    // removal.
                    for (int i = 0; i < playlist.medias.size(); i++) {
                        final IMedia item = playlist.medias.get(i);
                        if (item.id().equals(media.id())) {
                            playlist.medias.remove(item);
                            origIndex = i;
                            break;
                        }
                    }

                    // index must lie in 0..size after removal or add throws
                    // IndexOutOfBoundsException.
                    playlist.medias.add(index, media);

                    // Keeps ix on the same item. With ix=3: a new item at 1 gives 4; moving the
                    // current item to 5 gives 5; moving item 6 to 2 gives 4; moving item 1 to 2 leaves
                    // 3; moving item 1 to 5 gives 2.
                    if (origIndex == playlist.ix) {
                        playlist.ix = index;

                    } else if (origIndex != -1 && origIndex < playlist.ix && index >= playlist.ix) {
                        playlist.ix -= 1;
                    } else if (index <= playlist.ix) {
                        if (playlist.ix < origIndex || origIndex == -1)
                            playlist.ix += 1;
                    }
                }

                // Front and end inserts wait for storage; a middle insert appends, then reorders
                // asynchronously without waiting, so the task may finish first.
                if (index == 0) {
                    Playlist.prependMedia(playlist.id(), media).waitForCompletion();
                } else if (index >= playlist.medias.size() - 1) {
                    Playlist.appendMedia(playlist.id(), media).waitForCompletion();
                } else {
                    Playlist.appendMedia(playlist.id(), media)
                            .continueWith(task -> {
                                Playlist.reorder(playlist.id(), playlist.medias());
                                return true;
                            });
                }

                UserApi.insertPlaylistMedia(User.id(), playlist.id(), media, index);
                EventBus.getDefault().post(new QueueChangeEvent());
                return true;
            });
        }
    }

    /**
     * add item directly behind current playing index, this meant to continue the next auto play in a continuous list.
     */
    public static void playNextInSession(final Media media) {
        if (sessionIndex < 0) {
            sessionIndex = Player.playlist.ix();
        }
        // An item already queued at or before that place is moved, so the place is one nearer.
        int at = Player.GetMediaIndex(media);
        // Example with ix=2 and no session: sessionIndex becomes 2, then 3, and the item goes to
        // 3; the next new item goes to 4.
        addPlaylistMedia((Playlist) Player.playlist, media, at >= 0 && at <= sessionIndex ? sessionIndex : ++sessionIndex);
    }

    /**
     * add item directly behind current playing index. Resets session counter.
     */
    public static void queueNext(final Media media) {
        // Restarts the session right after the current item, so a later playNextInSession uses
        // the place after it. An item already queued at or before the current one is moved, so
        // the place is one nearer.
        int at = Player.GetMediaIndex(media);
        // Example with ix=4: a new item goes to 5; an item already at 2 is moved to 4, which after
        // its removal is the slot right behind the current item.
        sessionIndex = Player.playlist.ix() + (at >= 0 && at <= Player.playlist.ix() ? 0 : 1);
        addPlaylistMedia((Playlist) Player.playlist, media, sessionIndex);
    }

    public static void queue(final Media media) {
    }

    public static void queueBegin(final Media media) {
        // A new item at 0 pushes ix up by one inside addPlaylistMedia.
        addPlaylistMedia((Playlist) Player.playlist, media, 0);
    }

    /**
     * Example with 10 items: a new item goes to index 10; one already present goes to 9, the last
     * slot of the 9 left after its removal.
     */
    public static void queueEnd(final Media media) {
        // An item already queued is moved, so the end is one place nearer.
        addPlaylistMedia((Playlist) Player.playlist, media, Player.playlist.medias().size() - (Player.GetMediaIndex(media) < 0 ? 0 : 1));
    }

    public static boolean removeFromPlaylist(String playlistId, String mediaId) {
        // The playing item is never removed; the caller gets false.
        if (!Player.IsPlaying(mediaId)) {
            int ix = 0;
            // When the id is absent the loop ends with ix equal to the size.
            for (ix = 0; ix < Player.playlist.medias().size(); ix++) {
                IMedia m = Player.playlist.medias().get(ix);
                if (m.id().equals(mediaId)) {
                    Player.playlist.medias().remove(m);
                    break;
                }
            }

            // Removing an item at or before the current one shifts ix down so it stays on the same
            // media.
            if (ix <= Player.playlist.ix()) {
                Player.playlist.ix(Player.playlist.ix() - 1);
                ((Playlist) Player.playlist).save();
            }

            // Removed on the server and in local storage, which keys the playlist by the
            // concatenated user and server id.
            PlaylistApi.removeMedia(playlistId, User.id(), mediaId);
            Playlist.removeMedia(Playlist.concatForServerId(User.id(), playlistId), mediaId);
            EventBus.getDefault().post(new QueueChangeEvent());
            return true;
        }
        return false;
    }

    /**
     * Only shifts ix to follow a move; the list items are not moved here. With ix=3: from 5 to 1
     * gives 4, from 1 to 5 gives 2, from 3 to 6 gives 6.
     */
    public static void reorderQueue(Playlist playlist, int from, int to) {
        int ix = playlist.ix();
        if (from > ix && to <= ix) {
            ix++;
        } else if (from < ix && to >= ix) {
            ix--;
        } else if (from == ix) {
            ix = to;
        }
        playlist.ix(ix);
        UserApi.insertPlaylist(User.id(), playlist, 0);
        // A null event tells listeners to refresh from the new state.
        Player.OnStateChangedEvents.onNext(null);
    }

}
