package com.rendatro;

import com.rendatro.activities.MainActivity;
import com.rendatro.db.Bookmark;
import com.rendatro.fragments.CustomPlayerBarFragment;
import com.rendatro.fragments.IntroFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsOnTheHomeScreenWithAddressBarAndPlayerBar() {
        assertEquals(2, Bookmark.count(Bookmark.class));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof IntroFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.player_bar) instanceof CustomPlayerBarFragment);
        assertNotNull(activity.findViewById(R.id.text_address));
        assertNotNull(activity.findViewById(R.id.button_search));
        assertNotNull(activity.findViewById(R.id.seekBar));
    }
}
