/*
 * Lists autocomplete suggestion strings in a RecyclerView, each as one line of text inflated from
 * the support dropdown item layout. onBindViewHolder writes the string at the row's position into
 * text1, and the list is read by position on every bind.
 */
package com.rendatro.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

public class BrowserAutoCompleteAdapter extends
        RecyclerView.Adapter<BrowserAutoCompleteAdapter.viewHolder> {
    /**
     * The empty list is replaced by the constructor argument, which may be null; getItemCount then
     * reports zero rows.
     */
    List<String> _suggestions = new ArrayList<>();

    public BrowserAutoCompleteAdapter(List<String> suggestions){
        _suggestions = suggestions;
    }

    public Action1<String> onSelected;

    @Override
    public viewHolder onCreateViewHolder(final ViewGroup parent,
                                         int viewType) {

        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        View view = inflater.inflate(R.layout.support_simple_spinner_dropdown_item, parent, false);
        return new viewHolder(view);
    }

    @Override
    public void onBindViewHolder(final BrowserAutoCompleteAdapter.viewHolder holder, int position) {

        holder.text1.setText(_suggestions.get(position));

    }

    @Override
    public int getItemCount() {
        return _suggestions == null ? 0 : _suggestions.size();
    }

    /**
     * Declared as an inner, non-static class, so each holder keeps a reference to its adapter
     * instance.
     */
    public final class viewHolder extends
            RecyclerView.ViewHolder  {
        @BindView(android.R.id.text1)
        TextView text1;

        public viewHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }
    }

}
