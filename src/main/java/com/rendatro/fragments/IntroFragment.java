/*
 * Inflates the intro screen and wires its search button. A click posts a new GoToSearchEvent on
 * the default EventBus, and any subscriber to that event handles what follows.
 */
package com.rendatro.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.rendatro.R;
import com.rendatro.events.GoToSearchEvent;

import org.greenrobot.eventbus.EventBus;

public class IntroFragment extends Fragment {

    static boolean _hideVideo;

    @BindView(R.id.button_search) ImageButton button_search;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_intro_, container, false);
        ButterKnife.bind(this, v);

        // A click does nothing but post the event, so whatever happens next depends entirely on
        // the subscribers.
        button_search.setOnClickListener((view) -> {
            EventBus.getDefault().post(new GoToSearchEvent());
        });


        return v;
    }

}
