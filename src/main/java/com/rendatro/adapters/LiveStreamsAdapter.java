/*
 * Displays media items in a RecyclerView using a row layout chosen by the caller, and handles drag
 * reordering and swipe dismissal through ItemTouchHelperAdapter. onItemMove swaps entries in the
 * shared list while a drag is in progress, onItemDrop passes the final positions to the onItemDrop
 * callback, and onItemDismiss removes the swiped row. Each bound row shows a thumbnail, with an
 * antenna icon as the fallback for live streams, and the title. Rows whose item is queued in
 * Player are highlighted, in one way while playback runs and in another while it does not.
 */
package com.rendatro.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.Media;
import com.rendatro.events.GoToBrowserEvent;

import java.util.Collections;
import java.util.List;

import lib.ContentTypeResolver;
import lib.external.dragswipelistview.ItemTouchHelperAdapter;
import lib.external.dragswipelistview.OnStartDragListener;
import lib.player.IMedia;
import lib.player.Player;
import lib.theme.Theme;

import org.greenrobot.eventbus.EventBus;

import rx.functions.Action1;
import rx.functions.Action2;

public class LiveStreamsAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
    Activity _activity;
    /**
     * Every element must be a Media, because onBindViewHolder casts to it; any other IMedia throws
     * ClassCastException when bound.
     */
    List<? extends IMedia> _medias;

    /**
     * Remains null when the three-argument constructor is used.
     */
    private OnStartDragListener _onStartDragListener;


    /**
     * The layout resource inflated for every row; it must contain text_title, image_thumbnail and
     * button_play, or binding the holder throws.
     */
    int _itemLayout;

    public LiveStreamsAdapter(Activity activity, List<IMedia> items, int itemLayout) {
        _activity = activity;
        _medias = items;
        _itemLayout = itemLayout;
    }
    public LiveStreamsAdapter(Activity activity, List<IMedia> items, int itemLayout,
                              OnStartDragListener onStartDragListener) {
        _activity = activity;
        _medias = items;
        _itemLayout = itemLayout;
        _onStartDragListener = onStartDragListener;
    }


    public Action2<Integer, Integer> onItemDrop;
    public Action1<Media> onPlay;

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Swaps the two entries in place; for example, moving from 2 to 3 on [A,B,C,D] gives
        // [A,B,D,C]. Returning true accepts the move.
        Collections.swap(_medias, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    @Override
    public void onItemDrop(int from, int to) {
        // The callback is optional; with none set, a drop is ignored and the reordered list stays
        // as it is.
        if (onItemDrop != null)
            onItemDrop.call(from, to);
    }

    @Override
    public void onItemDismiss(int position) {
        // Removes by index from the shared list, and notifyItemRemoved lets the view animate only
        // that row instead of redrawing all of them.
        _medias.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                                      int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(_itemLayout, parent, false);


        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        final ViewHolder holder = (ViewHolder) viewHolder;
        Media item = (Media)_medias.get(position);

        int defaultImage = R.drawable.ic_album_white_24dp;
        // Live streams fall back to an antenna icon, and all other types fall back to the album
        // icon.
        if (ContentTypeResolver.isLiveStream(item.type()))
            defaultImage = R.drawable.ic_settings_input_antenna_black_24dp;

        ThumbnailCache.loadImageView(item, holder.image_thumbnail, defaultImage);

        // Reset on every bind because the highlight below may recolour a recycled row; otherwise
        // that row would keep a previous item's highlight.
        holder.itemView.setBackground(holder.itemView.getContext().getResources().getDrawable(R.drawable.bg_round));

        holder.itemView.setOnClickListener(v -> AppUtils.openMediaInfo(_activity,item));

        holder.text_title.setText(item.title);

        // The title is also set back to the primary colour first, since a playing highlight turns
        // it white.
        holder.text_title.setTextColor(Theme.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));

        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new GoToBrowserEvent(item.link)));

        // highlight the item when it is queued in the player
        if (Player.isQueued(item.id())) {
            // Queued and playing: white title on a primary-coloured background. Queued but not
            // playing: light gray background, with the title kept in the primary colour.
            if (Player.IsPlaying()) {
                holder.text_title.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.white));
                holder.itemView.setBackgroundColor(Theme.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));
            }
            else {
                holder.itemView.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.holo_gray_light));
            }
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return _medias == null ? 0 : _medias.size();
    }


    /**
     * Does not notify the view, so the caller must call a notify method for the new list to show.
     */
    public void setMedias(List<? extends IMedia> medias) {
        _medias = medias;
    }

    public static final class ViewHolder extends
            RecyclerView.ViewHolder  {
        @BindView(R.id.text_title)
        TextView text_title;

        @BindView(R.id.image_thumbnail)
        ImageView image_thumbnail;

        @BindView(R.id.button_play)
        ImageView button_play;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
