package com.rendatro;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rendatro.activities.CustomSignupActivity;
import com.rendatro.activities.MainActivity;
import com.rendatro.db.Bookmark;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.db.User;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import lib.player.Player;
import stubs.backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J13: sign up or log in from the main screen's "Sign in" item, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = Backend.startOn(8089);
    }

    @Test
    public void signUpStoresUserCreatesQueueSyncsBookmarksAndNextStartRestores() throws Exception {
        String email = "new-" + System.nanoTime() + "@mail.example";
        CustomSignupActivity signup = openSignup();
        submit(signup, email, "secret");

        waitFor(() -> signup.isFinishing() && backend.playlists.containsKey(email + "|QUEUE")
                && backend.users.get(email).getAsJsonArray("bookmarks").size() == 2);
        assertTrue(User.isSignedUp());
        assertEquals(email, User.id());
        assertEquals(email + "|QUEUE", Player.playlist.id());

        // Another device played a video and queued it; the next start (App.onCreate) restores both.
        JsonObject video = new JsonParser().parse("{\"_id\":\"http://localhost:8089/v.mp4\",\"title\":\"V\","
                + "\"type\":\"video/mp4\"}").getAsJsonObject();
        backend.playlists.get(email + "|QUEUE").getAsJsonArray("medias").add(video);
        backend.users.get(email).add("history", new JsonParser().parse(
                "[{\"_id\":\"http://localhost:8089/v.mp4\",\"position\":42000}]"));
        backend.users.get(email).getAsJsonArray("bookmarks").add(new JsonParser().parse(
                "{\"_id\":\"http://localhost:8089/news\",\"title\":\"News\"}"));
        History.deleteAll();
        User.setInstance(null);
        User.initialize();

        waitFor(() -> Player.playlist.medias().size() == 1 && Bookmark.count(Bookmark.class) == 3);
        Media queued = (Media) Player.playlist.medias().get(0);
        assertEquals("V", queued.title);
        assertEquals(42000L, (long) History.getPositions().get(queued.uri));
        assertEquals("News", Bookmark.find(Bookmark.class, "url = ?", "http://localhost:8089/news").get(0).title);

        // A second account signed in on the same phone takes the first one's place, here and at the next start.
        String other = "other-" + System.nanoTime() + "@mail.example";
        CustomSignupActivity second = openSignup();
        submit(second, other, "secret2");
        waitFor(() -> second.isFinishing() && other.equals(User.id()) && (other + "|QUEUE").equals(Player.playlist.id()));
        User.setInstance(null);
        User.initialize();
        waitFor(() -> other.equals(User.id()) && (other + "|QUEUE").equals(Player.playlist.id()));
        assertEquals(1, User.count(User.class));
    }

    @Test
    public void wrongPasswordIsRefusedAndEmptyFieldsAreCaught() throws Exception {
        String email = "known-" + System.nanoTime() + "@mail.example";
        JsonObject known = new JsonObject();
        known.addProperty("_id", email);
        known.addProperty("password", "right");
        known.add("history", new JsonArray());
        known.add("bookmarks", new JsonArray());
        known.add("playlists", new JsonArray());
        backend.users.put(email, known);

        CustomSignupActivity signup = openSignup();
        submit(signup, email, "wrong");
        waitFor(() -> find(signup.getWindow().getDecorView(), "Invalid Credentials") != null);
        assertFalse(signup.isFinishing());
        assertFalse(User.isSignedUp());

        submit(signup, "", "");
        assertEquals("Enter your email", ((EditText) signup.findViewById(R.id.text_email)).getError().toString());
        assertEquals("Enter a password", ((EditText) signup.findViewById(R.id.text_password)).getError().toString());
        assertFalse(signup.isFinishing());

        submit(signup, email, "right");
        waitFor(signup::isFinishing);
        assertEquals(email, User.id());
    }

    CustomSignupActivity openSignup() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_signup);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomSignupActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CustomSignupActivity.class, intent).setup().get();
    }

    static void submit(CustomSignupActivity signup, String email, String password) {
        ((EditText) signup.findViewById(R.id.text_email)).setText(email);
        ((EditText) signup.findViewById(R.id.text_password)).setText(password);
        signup.findViewById(R.id.button_go).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    /**
     * Idles the main looper (Retrofit's callbacks land there) until the condition holds, up to 10 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !holds(condition); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    static boolean holds(Callable<Boolean> condition) {
        try {
            return condition.call();
        } catch (Exception e) {
            return false;
        }
    }
}
