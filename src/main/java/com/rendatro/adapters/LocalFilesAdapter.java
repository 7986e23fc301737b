/*
 * Lists playlist groups in a RecyclerView, each row inflated from item_local_files_group and
 * showing the group title and a thumbnail. Clicks on a row are passed to the onSelected callback
 * with that group. Only a group holding exactly one media gets a loaded thumbnail; every other
 * group shows an empty image.
 */
package com.rendatro.adapters;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.Media;

import java.util.ArrayList;
import java.util.List;

import lib.player.IPlaylist;

import rx.functions.Action1;

public class LocalFilesAdapter extends RecyclerView.Adapter<LocalFilesAdapter.viewHolder> {
    List<IPlaylist> _groups = new ArrayList<>();

    public LocalFilesAdapter(List<IPlaylist> groups){
        _groups = groups;
    }

    public Action1<IPlaylist> onSelected;

    @Override
    public viewHolder onCreateViewHolder(final ViewGroup parent,
                                         int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.item_local_files_group, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(final LocalFilesAdapter.viewHolder holder, int position) {

        final IPlaylist item = _groups.get(position);

        // A null entry returns before any view is touched.
        if (item == null)
            return;

        holder.text_title.setText(item.title());

        // The listener is attached only if onSelected is already set at bind time; setting it
        // later has no effect on rows that are already bound.
        if (onSelected != null) {
            holder.itemView.setOnClickListener(v -> onSelected.call(item));
        }

        // Cleared first so that a recycled row does not keep the previous group's thumbnail when
        // this group does not get one loaded.
        holder.image_thumbnail.setImageDrawable(null);

        // The cast assumes that the only media in the group is a Media.
        if (item.medias().size() == 1) {
            ThumbnailCache.loadImageView((Media) item.medias().get(0), holder.image_thumbnail, R.drawable.ic_item);
        }
    }

    /**
     * Uppercases and keeps the first three characters of titles longer than three, so
     * "Documentary" becomes "DOC". Shorter titles are returned unchanged and not uppercased, so
     * "ab" stays "ab".
     */
    String getLetters(String title){
        if (title.length()> 3)
            return title.toUpperCase().substring(0, 3);

        return title;
    }

    @Override
    public int getItemCount() {
        // A null group list counts as zero rows.
        return _groups == null ? 0 : _groups.size();
    }

    public final class viewHolder extends
            RecyclerView.ViewHolder  {
        @BindView(R.id.text_title)
        TextView text_title;

        @Nullable
        @BindView(R.id.button_play)
        ImageButton button_play;

        @BindView(R.id.image_thumbnail)
        ImageView image_thumbnail;

        @BindView(R.id.text_letter)
        TextView text_letter;

        public viewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }
}
