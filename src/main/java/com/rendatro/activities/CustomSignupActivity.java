/*
 * Extends the library sign-up screen with email/password login and with completion of a verified
 * sign-in, both through Server.signUpOrLoginUser. A non-null user from the server is stored as the
 * single local user via initializeUser, after which the screen closes; a null result leaves it
 * open. initializeUser also moves the queue playlist to the title-based format and pushes
 * bookmarks to the server.
 */
package com.rendatro.activities;

import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.rendatro.R;
import com.rendatro.db.Playlist;
import com.rendatro.db.User;
import com.rendatro.web_api.Server;
import com.rendatro.web_api.UserApi;

import lib.signup.SignupActivity;
import lib.theme.Theme;

public class CustomSignupActivity extends SignupActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        button_go.setOnClickListener(v -> loginByEmail());

        text_info.setText("Sync across devices on the cloud");
        findViewById(R.id.root).setBackground(getResources().getDrawable(R.drawable.bg_signup));
    }


    @Override
    protected void onVerified(String email, String name, String photo) {
        // Verified sign-ins pass no password, and the verified name and photo overwrite the
        // server's values before saving. text_guest is enabled again whatever the result.
        Server.signUpOrLoginUser(email, null).continueWith(task -> {
            text_guest.setEnabled(true);
            User userFromServer = task.getResult();
            if (userFromServer != null) {
                userFromServer.name = name;
                userFromServer.image = photo;
                userFromServer.save();

                initializeUser(userFromServer);
                finish();
            }

            return null;
        });
    }

    private void loginByEmail() {
        if (!validateInputs())
            return;
        Server.signUpOrLoginUser(text_email.getText().toString(), text_password.getText().toString())
                .continueWith(task -> {
                    User userFromServer = task.getResult();
                    if (userFromServer == null) {
                        // A null user is shown as invalid credentials for 3 seconds.
                        Snackbar.make(text_message, "Invalid Credentials", 3000).show();
                    } else {
                        initializeUser(userFromServer);
                        finish();
                    }
                    return null;
                });
    }

    /**
     * The instance is set and saved first because the queue setup and the playlist sync read the
     * current user; User.initialize runs last. The phone keeps one user, so an earlier one is removed.
     */
    void initializeUser(User userFromServer) {
        User.setInstance(userFromServer);
        // deleteAll also removes any stored row for this same user, so the save below writes the
        // instance back.
        User.deleteAll(User.class);
        User.getInstance().save();
        // new users start with an empty queue
        if (userFromServer.isNew)
            User.createEmptyQueue();
        syncForServerUpgrade();
        User.initialize();
    }

    void syncForServerUpgrade() {
        // Any exception while starting the sync is ignored, so initializeUser still goes on to
        // User.initialize.
        try {
            // renaming playlist._id to playlist.title
            Playlist.get("QUEUE").continueWith(task -> {
                Playlist playlist = task.getResult();
                if (playlist == null)
                    return null;
                playlist.title = playlist._id;
                UserApi.insertPlaylist(User.id(), playlist, 0);
                return null;
            });

            User.syncBookmarksToServer();
        } catch (Exception e) {
        }
    }
}
