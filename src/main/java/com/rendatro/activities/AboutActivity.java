/*
 * Shows the about text from an HTML string resource and the app name with the installed version,
 * and links to the store page and the intro tour. Tapping the version text three times throws a
 * RuntimeException to exercise the crash reporting set up in App.
 */
package com.rendatro.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.rendatro.R;

import lib.theme.Theme;

public class AboutActivity extends AppCompatActivity {
    @BindView(R.id.text_about)
    TextView text_about;
    @BindView(R.id.text_version)
    TextView text_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Theme.setTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        ButterKnife.bind(this);
        // Html.fromHtml renders the tags in the string resource as styled text.
        text_about.setText(Html.fromHtml(getResources().getString(R.string.about)));

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String info = String.format("%s version: %s", getResources().getString(R.string.app_name), pInfo.versionName);
            text_version.setText(info);
            text_version.setOnClickListener(v -> {
                // count is never reset, so the throw happens on the third tap in the activity's
                // lifetime and reaches the app-wide uncaught exception handler.
                if (++count == 3) {
                    throw new RuntimeException("TESTING ERROR REPORTING");
                }
            });

        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the version text stays as in the layout and gets no tap
            // handler.
            e.printStackTrace();
        }
    }

    int count;

    @OnClick(R.id.text_review)
    public void onClick(View view) {
        String url = getResources().getString(R.string.play_store_app_url);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    @OnClick(R.id.button_tour)
    public void onIntro(View view) {
        startActivity(new Intent(this, IntroActivity.class));
    }
}
