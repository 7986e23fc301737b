/*
 * Collects a feedback message and an optional email, sends them with Server.submitFeedback, and
 * closes the screen only on success.
 */
package com.rendatro.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rendatro.R;
import com.rendatro.web_api.Server;

import lib.theme.Theme;
import lib.utils.Utils;

public class FeedbackActivity extends AppCompatActivity {
    @BindView(R.id.text_email)
    EditText text_email;
    @BindView(R.id.text_message)
    EditText text_message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.button_submit)
    public void onClick(View view) {
        // A message that is empty or only whitespace is rejected before any request; the email is
        // sent unchecked, even when empty.
        if (text_message.getText().toString().trim().equals("")) {
            Utils.toast(this, "Please enter a message.");
            return;
        }

        Server.submitFeedback(text_message.getText().toString(), text_email.getText().toString())
                .continueWith(task -> {
                    // Only an explicit true counts as sent; false or a null result shows the error
                    // toast and keeps the text for a retry.
                    if (Boolean.TRUE.equals(task.getResult())) {
                        Utils.toast(this, "Thanks for sending your feedback.");
                        finish();
                    } else {
                        Utils.toast(this, "A problem occurred while sending.");
                    }
                    return null;
                });
    }
}
