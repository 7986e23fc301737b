/*
 * Shows bookmarks in a RecyclerView, each row with a rounded thumbnail, a title in the theme's
 * primary colour and a remove button. onCreateViewHolder inflates item_bookmark for every row, and
 * onBindViewHolder fills it from the bookmark at that position. Clicking a row posts a
 * GoToBrowserEvent carrying the bookmark URL on the default EventBus. The remove button deletes
 * the stored bookmark by URL, drops it from the list this adapter shares with its caller, and
 * redraws every row.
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
import com.rendatro.db.Bookmark;
import com.rendatro.events.GoToBrowserEvent;

import java.util.List;

import lib.theme.Theme;
import lib.utils.Thumbnail;

import org.greenrobot.eventbus.EventBus;

public class BookmarksAdapter extends
        RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Activity _activity;
    /**
     * Held by reference from the constructor, so removals made by the remove button change the
     * caller's list too.
     */
    List<Bookmark> _bookmarks;

    public BookmarksAdapter(Activity activity, List<Bookmark> bookmarks) {
        _activity = activity;
        _bookmarks = bookmarks;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent,
                                         int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_bookmark, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {

        // The cast holds because onCreateViewHolder only ever returns this adapter's ViewHolder.
        final ViewHolder holder = (ViewHolder) viewHolder;
        final Bookmark bookmark = _bookmarks.get(position);

        Thumbnail.loadRounded(Bookmark.getCachedImageUri(bookmark.url), R.drawable.ic_album_white_24dp, holder.image_thumbnail);
        holder.itemView.setBackground(holder.itemView.getContext().getResources().getDrawable(R.drawable.bg_round));


        holder.text_title.setText(bookmark.title);
        holder.text_title.setTextColor(Theme.getThemeColor(holder.itemView.getContext(), R.attr.colorPrimary));

        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new GoToBrowserEvent(bookmark.url)));

        holder.button_remove.setOnClickListener(v -> {
            Bookmark.remove(bookmark.url);
            // Removes by the captured object rather than by the bind-time position, which shifts
            // once earlier rows are removed; notifyDataSetChanged then rebinds all rows with fresh
            // positions.
            _bookmarks.remove(bookmark);
            notifyDataSetChanged();
        });

    }

    @Override
    public int getItemCount() {
        // A null list is shown as zero rows rather than failing.
        return _bookmarks == null ? 0 : _bookmarks.size();
    }

    public static final class ViewHolder extends
            RecyclerView.ViewHolder  {
        @BindView(R.id.text_title)
        TextView text_title;

        @BindView(R.id.image_thumbnail)
        ImageView image_thumbnail;

        @BindView(R.id.button_remove)
        ImageView button_remove;

        public ViewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

    }
}
