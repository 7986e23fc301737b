/*
 * Crash screen opened by the crash handler. onCreate builds a report from the version code, device
 * model, serial and stack trace, passes it to Server.emailAdmin on a background thread, and wires
 * a restart or close button and a report button. It finishes itself ten seconds later.
 */
package lib.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import bolts.Task;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;

import lib.utils.DeviceUtil;
import lib.utils.Utils;

public class ErrorActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customactivityoncrash_default_error_activity);

        //Get the error detail, which is the full stack trace
        String stackTrace = CustomActivityOnCrash.getStackTraceFromIntent(getIntent());

        // The fields are joined with newlines, and stackTrace + "" turns a null trace into the
        // text "null".
        final String body = String.format("%s\n%s\n%s\n%s",
                Utils.getPackageInfo(this).versionCode,
                DeviceUtil.getModel(),
                DeviceUtil.getSerial(this),
                stackTrace + "");

        Task.callInBackground(() ->
        {
            // Newlines become <br /> tags for the HTML body sent to the server.
            Server.emailAdmin("", "Error From " + getString(R.string.app_name),
                    body.replace("\n", "<br />")); //server emails admin

            return null;
        });

        Button restartButton = (Button) findViewById(R.id.customactivityoncrash_error_activity_restart_button);

        final Class<? extends Activity> restartActivityClass = CustomActivityOnCrash.getRestartActivityClassFromIntent(getIntent());

        final CustomActivityOnCrash.EventListener eventListener = CustomActivityOnCrash.getEventListenerFromIntent(getIntent());

        // Without a restart class, the button keeps its layout text and closes the app instead.
        if (restartActivityClass != null)
        {
            restartButton.setText("Restart App");
            restartButton.setOnClickListener((v) ->
            {
                Intent intent = new Intent(ErrorActivity.this, restartActivityClass);
                CustomActivityOnCrash.restartApplicationWithIntent(ErrorActivity.this, intent, eventListener);
            });
        }
        else
        {
            restartButton.setOnClickListener((v) ->
            {
                CustomActivityOnCrash.closeApplication(ErrorActivity.this, eventListener);
            });
        }

        Button reportButton = (Button) findViewById(R.id.customactivityoncrash_error_activity_more_info_button);
        reportButton.setText("Report Error");
        reportButton.setOnClickListener((v) ->
        {
            // The email intent gets the plain body with its newlines unchanged.
            Utils.openEmailIntent(this,
                    "reports@errors.example",
                    "Error Report For " + getResources().getString(R.string.app_name),
                    body, "Email Error With: ");
        });

        // 10 * 1000 ms is ten seconds, and the screen closes then whether or not a button was
        // pressed.
        Task.delay(10 * 1000).continueWith((task) ->
        {
            finish();
            return null;
        });
    }
}
