/*
 * Shows a list of found media as RecyclerView rows, each with a title, type label, thumbnail and
 * three buttons. onCreateViewHolder inflates a row, and ViewHolder binds its views through
 * ButterKnife. onBindViewHolder then fills those views from the Media at that position and
 * attaches click handlers. Tapping the row opens media info, play hands the media to the public
 * onPlay callback, queue adds it to the player's playlist, and options opens a popup whose items
 * choose where it is queued. Each queue action posts a QueueAddedEvent on the default EventBus.
 */
package com.rendatro.adapters;

import android.app.Activity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.PlayUtil;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.Media;
import com.rendatro.db.Playlist;
import com.rendatro.events.QueueAddedEvent;

import java.util.List;

import lib.ContentTypeResolver;
import lib.player.Player;
import lib.theme.Theme;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;

public class MediaFoundAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list is kept by reference, not copied; getItemCount and onBindViewHolder read it
     * directly, so it must be set before the list is shown.
     */
    List<Media> _medias;
    Activity _activity;

    public MediaFoundAdapter(Activity activity, List<Media> medias) {
        _medias = medias;
        _activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_media_found, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ViewHolder holder = (ViewHolder) viewHolder;
        // Final so that the click lambdas below capture this position's media; a recycled holder
        // has its listeners replaced on its next bind.
        final Media media = _medias.get(position);

        viewHolder.itemView.setOnClickListener(v -> AppUtils.openMediaInfo(_activity, media));

        holder.text_type.setText(ContentTypeResolver.getFriendlyName(media.type));
        holder.text_title.setText(media.title);
        // The title color is taken from the theme's colorPrimary attribute, resolved against the
        // row's own context.
        holder.text_title.setTextColor(Theme.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));

        holder.button_play.setOnClickListener(v -> {
            // onPlay is optional: if no callback has been assigned, the play button does nothing.
            if (onPlay != null) onPlay.call(media);
        });

        holder.button_queue.setOnClickListener(v -> {
            PlayUtil.addPlaylistMedia((Playlist) Player.playlist, media, 0);
            EventBus.getDefault().post(new QueueAddedEvent(media));
        });

        holder.button_options.setOnClickListener(v -> {
            createContextMenu(v, media);
        });

        // The fallback drawable passed to ThumbnailCache depends on the media kind: an antenna
        // icon for live streams, an album icon otherwise.
        if (media != null)
            ThumbnailCache.loadImageView(media, holder.image_thumbnail,
                    ContentTypeResolver.isLiveStream(media.type())
                            ? R.drawable.ic_settings_input_antenna_black_24dp
                            : R.drawable.ic_album_white_24dp);
    }

    private void createContextMenu(View view, final Media media) {
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_item_found, popup.getMenu());

        // Every item in the inflated menu gets the same listener, which picks its queue action by
        // the clicked item's id.
        for (int i = 0, n = popup.getMenu().size(); i < n; i++) {
            MenuItem item = popup.getMenu().getItem(i);

            item.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case R.id.action_next:
                        PlayUtil.queueNext(media);
                        break;
                    case R.id.action_next_in_session:
                        PlayUtil.playNextInSession(media);
                        break;
                    case R.id.action_begin:
                        PlayUtil.queueBegin(media);
                        break;
                    case R.id.action_end:
                        PlayUtil.queueEnd(media);
                        break;
                }
                // The event is posted after any clicked item, even one whose id matches no case.
                // Returning true marks the click as handled.
                EventBus.getDefault().post(new QueueAddedEvent(media));
                return true;
            });
        }

        popup.show();
    }

    public Action1<Media> onPlay;

    @Override
    public int getItemCount() {
        return _medias.size();
    }

    /**
     * ButterKnife.bind finds the generated MediaFoundAdapter$ViewHolder_ViewBinding for this
     * class, which fills these fields. They are package-private so that the generated class can
     * set them.
     */
    public static final class ViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.text_title)
        TextView text_title;
        @BindView(R.id.image_thumbnail)
        ImageView image_thumbnail;
        @BindView(R.id.text_type)
        TextView text_type;
        @BindView(R.id.button_play)
        ImageButton button_play;
        @BindView(R.id.button_queue)
        ImageButton button_queue;
        @BindView(R.id.button_options)
        ImageButton button_options;

        public ViewHolder(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
