package com.rendatro.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rendatro.events.GoToBrowserEvent;
import com.rendatro.search.SearchItem;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows search results as two-line rows. Tapping a row opens its url in the browser.
 */
public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {
    Activity _activity;
    public List<SearchItem> SearchResults = new ArrayList<>();

    public SearchAdapter(Activity activity) {
        _activity = activity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SearchItem item = SearchResults.get(position);
        holder.text_title.setText(item.title);
        holder.text_url.setText(item.url);
        holder.itemView.setOnClickListener(v -> EventBus.getDefault().post(new GoToBrowserEvent(item.url)));
    }

    @Override
    public int getItemCount() {
        return SearchResults.size();
    }

    public static final class ViewHolder extends RecyclerView.ViewHolder {
        TextView text_title;
        TextView text_url;

        public ViewHolder(View itemView) {
            super(itemView);
            text_title = (TextView) itemView.findViewById(android.R.id.text1);
            text_url = (TextView) itemView.findViewById(android.R.id.text2);
        }
    }
}
