/*
 * Adapts the library player bar to this app. Play requests go through the app's picker for the
 * current media. The thumbnail shows the media's cached bitmap. Tapping the thumbnail opens the
 * media info screen. UpdatePlayer runs the base update first and then refreshes the thumbnail and
 * its click listener.
 */
package com.rendatro.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bolts.Task;

import com.rendatro.R;
import com.rendatro.core.AppUtils;
import com.rendatro.core.PlayUtil;
import com.rendatro.core.ThumbnailCache;
import com.rendatro.db.Media;

import lib.player.fragments.PlayerBarFragment;

public class CustomPlayerBarFragment extends PlayerBarFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The lambda ignores its argument and casts the _media field, so it plays whatever media
        // is loaded when it fires.
        onPlay = media -> PlayUtil.openPickerAndPlay(getActivity(), (Media)_media);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void UpdatePlayer() {
        super.UpdatePlayer();

        // The bitmap is fetched asynchronously and applied on the UI thread. A null result falls
        // back to the album icon, center-cropped.
        if(_media != null)
            ThumbnailCache.getBitmap((Media) _media)
                    .continueWith(task -> {

                        if(task.getResult()!= null){
                            thumbnail.setImageBitmap(task.getResult());
                        }else{
                            thumbnail.setImageDrawable(getResources().getDrawable(R.drawable.ic_album_white_24dp));
                            thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        }

                        return null;
                    }, Task.UI_THREAD_EXECUTOR);

        // When _media is null, neither the thumbnail nor its listener is touched.
        if(_media != null)
            thumbnail.setOnClickListener(v -> AppUtils.openMediaInfo(getActivity(), (Media)_media));
    }

}
