/*
 * Static helpers that tie the app's screens to Android and the rest of the app. Two bottom-sheet
 * builders show a media item's details or its playback error, and wire their buttons to playback
 * (PlayUtil), sharing, external intents and GoToBrowserEvent posts on the default EventBus. The
 * other methods open help and feedback screens and build share choosers. They also compare the
 * server's app version with the installed versionCode, decide which rating prompt to show, copy
 * skip lengths into Player.Settings and build the storage folder path. The class keeps no fields;
 * it reads Settings, History and App.Context().
 */
package com.rendatro.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.rendatro.App;
import com.rendatro.R;
import com.rendatro.activities.TroubleshootActivity;
import com.rendatro.activities.WebViewActivity;
import com.rendatro.db.History;
import com.rendatro.db.Media;
import com.rendatro.events.GoToBrowserEvent;
import com.rendatro.web_api.Server;

import java.io.File;

import lib.ContentTypeResolver;
import lib.app_rating.AppRating;
import lib.player.Player;
import lib.theme.Theme;

import org.greenrobot.eventbus.EventBus;

public class AppUtils {

    /**
     * Builds, shows and returns the info sheet for one media item. The title, the thumbnail and
     * the link button all do the same thing: post a GoToBrowserEvent for media.link and dismiss
     * the sheet. The online status is filled in later, once a content-type request for the play
     * URI completes, so the sheet first appears with whatever the layout holds in text_status.
     */
    public static BottomSheetDialog openMediaInfo(final Activity a, final Media media) {

        View view = LayoutInflater.from(a).inflate(R.layout.view_media_info, null);
        final Button button_link = (Button) view.findViewById(R.id.button_link);
        final BottomSheetDialog dialog = new BottomSheetDialog(a);
        dialog.setContentView(view);

        button_link.setText(media.link);

        TextView text_title = (TextView) view.findViewById(R.id.text_title);
        text_title.setText(media.title);
        text_title.setTextColor(Theme.getThemeColor(a, R.attr.colorPrimary));
        text_title.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new GoToBrowserEvent(media.link));
            dialog.dismiss();
        });

        ImageView image_thumbnail = (ImageView) view.findViewById(R.id.image_thumbnail);
        // The placeholder depends on the media type: live-stream types get the antenna icon and
        // everything else gets the album icon.
        ThumbnailCache.loadImageView(media, image_thumbnail, ContentTypeResolver.isLiveStream(media.type()) ? R.drawable.ic_settings_input_antenna_black_24dp : R.drawable.ic_album_white_24dp);
        image_thumbnail.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new GoToBrowserEvent(media.link));
            dialog.dismiss();
        });

        TextView text_type = (TextView) view.findViewById(R.id.text_type);
        text_type.setText(media.type);

        TextView text_uri = (TextView) view.findViewById(R.id.text_uri);
        text_uri.setText(media.uri);

        // ACTIONS
        View button_share = view.findViewById(R.id.button_share);
        button_share.setOnClickListener(view1 -> a.startActivity(createShareIntent(media)));
        View button_play = view.findViewById(R.id.button_play);
        button_play.setOnClickListener(view1 -> PlayUtil.openPickerAndPlay(a, media));

        // The continuation is run on Task.UI_THREAD_EXECUTOR because it changes a TextView, and
        // Android views may only be touched from the main thread. A null result is shown as red
        // OFFLINE; any non-null Media is shown as green ONLINE.
        ContentTypeRequester.requestOne(media.getPlayUri()).continueWith(new Continuation<Media, Void>() {
            @Override
            public Void then(@NonNull Task<Media> task) throws Exception {
                TextView textView = (TextView) view.findViewById(R.id.text_status);
                if (task.getResult() == null) {
                    textView.setText("OFFLINE");
                    textView.setTextColor(a.getResources().getColor(R.color.holo_red_light));
                } else {
                    textView.setText("ONLINE");
                    textView.setTextColor(a.getResources().getColor(R.color.holo_green_light));
                }
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

        // Only non-local media get a clickable URI, which hands media.uri to whichever app handles
        // ACTION_VIEW for its scheme. For local items the URI is display-only text.
        if (!media.isLocal()) {
            view.findViewById(R.id.text_uri).setOnClickListener(view1 -> {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(media.uri));
                a.startActivity(intent);
            });
        }

        button_link.setOnClickListener(view1 -> {
            EventBus.getDefault().post(new GoToBrowserEvent(media.link));
            dialog.dismiss();
        });

        dialog.show();
        return dialog;
    }


    /**
     * Builds, shows and returns the sheet shown after playback of media fails, with the
     * exception's message as its text. Retry, play-through-phone and the link button dismiss the
     * sheet. The browser, URI and troubleshoot actions leave it open, so the user can come back
     * and pick another option.
     */
    public static BottomSheetDialog openMediaErrored(Activity a, Exception e, final Media media) {
        View view = LayoutInflater.from(a).inflate(R.layout.view_media_errored, null);
        final BottomSheetDialog dialog = new BottomSheetDialog(a);
        dialog.setContentView(view);

        TextView textMessage = (TextView) view.findViewById(R.id.text_message);
        textMessage.setText(e.getMessage());

        view.findViewById(R.id.button_retry).setOnClickListener(view1 -> {
            PlayUtil.openPickerAndPlay(a, media);
            dialog.dismiss();
        });
        view.findViewById(R.id.button_play_through_phone).setOnClickListener(view1 -> {
            PlayUtil.playThroughPhone(media);
            dialog.dismiss();
        });
        view.findViewById(R.id.button_open_in_browser).setOnClickListener(view1 -> {
            // getPlayUri() can be null, and in that case the click does nothing rather than
            // passing null to Uri.parse.
            String url = media.getPlayUri();
            if (url != null) openInSystemBrowser(a, url);
        });

        TextView text_uri = (TextView) view.findViewById(R.id.text_uri);
        text_uri.setText(media.uri);
        view.findViewById(R.id.text_uri).setOnClickListener(view1 -> {
            String url = media.getPlayUri();
            if (url != null) openInSystemBrowser(a, url);
        });

        TextView text_link = (TextView) view.findViewById(R.id.text_link);
        text_link.setText(media.link);
        view.findViewById(R.id.button_link).setOnClickListener(view1 -> {
            EventBus.getDefault().post(new GoToBrowserEvent(media.link));
            dialog.dismiss();
        });

        view.findViewById(R.id.button_troubleshoot).setOnClickListener(view1 -> a.startActivity(new Intent(a, TroubleshootActivity.class)));

        dialog.show();
        return dialog;
    }


    /**
     * Accepts any Context, not just an Activity. Android picks the target app from the URL's
     * scheme.
     */
    public static void openInSystemBrowser(Context a, String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        a.startActivity(i);
    }

    /**
     * The URL is formed by plain concatenation, so the server_host string must end with a slash: a
     * value of "h/" gives "h/help". FLAG_ACTIVITY_NEW_TASK is required because the start comes
     * from the application context, not from an Activity.
     */
    public static void openHelpPage() {
        String url = App.Context().getString(R.string.server_host) + "help";

        Intent intent;
        intent = new Intent(App.Context(), WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);

        App.Context().startActivity(intent);
    }

    /**
     * Does nothing if either argument is null. Otherwise it asks the server for the latest version
     * code. Only when that code is strictly greater than the installed one does a Snackbar appear,
     * for 10000 ms, with an UPDATE action that opens the store URL. For example, with the server
     * at 42 and the installed app at 41, the bar shows; at 41 against 41, nothing happens.
     */
    public static void checkForNewVersion(final Activity activity, final View view) {
        if (view == null) return;
        if (activity == null) return;

        Server.getAppVersion().continueWith(new Continuation<Integer, Object>() {
            @Override
            public Object then(@NonNull Task<Integer> task) throws Exception {
                if (task.getResult() != null) {
                    Integer cloud_version = task.getResult();
                    if (cloud_version > AppUtils.getAppVersion()) {
                        final String appName = activity.getString(R.string.app_name);
                        Snackbar.make(view, "new " + appName + " version available!", 10000).setActionTextColor(activity.getResources().getColor(R.color.holo_green_light)).setAction("UPDATE", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getResources().getString(R.string.play_store_app_url))));
                            }
                        }).show();
                    }
                }
                return null;
            }
        });
    }

    /**
     * The count checks are exclusive. The plain rating prompt appears only when the open count is
     * exactly 5. On any other open, the expert prompt appears once plays or saved history
     * positions exceed 10. So with 5 opens and 20 plays only the plain prompt shows; with 6 opens,
     * 3 plays and 11 positions the expert prompt shows.
     */
    public static void askForRAppRating(Activity activity) {
        if (Settings.getAppOpenCount() == 5) {
            AppRating.askForAppRating(activity, false);
        } else {
            int plays = Settings.getPlayCount();
            int downloads = History.getPositions().size();
            if (plays > 10 || downloads > 10) {
                AppRating.askForExpertAppRating(activity);
            }
        }

    }

    /**
     * Returns the installed versionCode, or 0 when the package lookup fails. With a 0 result, any
     * positive server version counts as newer in checkForNewVersion.
     */
    public static int getAppVersion() {
        int v = 0;
        Context context = App.Context();
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            v = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Looks the resource up through the application context, so it works without an Activity.
     */
    public static String string(int id) {
        return App.Context().getResources().getString(id);
    }

    /**
     * Shares media.uri both as EXTRA_STREAM and inside the text body. The body holds the title,
     * the URI and the store URL on separate lines. The intent is wrapped in a chooser titled
     * "share...".
     */
    public static Intent createShareIntent(final Media media) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(media.uri));
        intent.putExtra(Intent.EXTRA_SUBJECT, media.title);

        String s = String.format("%s\n%s\n\nSent from my Android with %s",
                media.title,
                media.uri,
                App.Context().getString(R.string.play_store_app_url));
        intent.putExtra(Intent.EXTRA_TEXT, s);

        return Intent.createChooser(intent, "share...");
    }

    /**
     * Same layout as the Media overload, except the body inserts the app name before the store
     * URL.
     */
    public static Intent createShareIntent(final String url, String title) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(url));
        intent.putExtra(Intent.EXTRA_SUBJECT, title);

        String s = String.format("%s\n%s\n\nSent from my Android with %s %s",
                title,
                url,
                App.Context().getString(R.string.app_name),
                App.Context().getString(R.string.play_store_app_url));
        intent.putExtra(Intent.EXTRA_TEXT, s);

        return Intent.createChooser(intent, "share...");
    }

    public static void setPlayerSettings() {
        // Settings stores skip lengths in seconds, while Player expects milliseconds: 10 becomes
        // 10000. Player reads these static fields, so this must run again after the settings
        // change.
        Player.Settings.SkipBackMs = Settings.getSkipBack() * 1000;
        Player.Settings.SkipForwardMs = Settings.getSkipForward() * 1000;
    }

    /**
     * The message/rfc822 type narrows the chooser to email-capable apps. The body starts empty,
     * with only the recipient and subject filled in.
     */
    public static void openFeedbackActvity(Activity activity) {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
        i.putExtra(Intent.EXTRA_SUBJECT, "Feedback From RendaTro App");
        i.putExtra(Intent.EXTRA_TEXT, "");
        i.setType("message/rfc822");
        activity.startActivity(Intent.createChooser(i, "Send Email:"));
    }

    /**
     * Returns the external storage root plus a separator and the app_name string, for example root
     * + "/" + name. It only builds the path and does not create the directory.
     */
    public static String getAppLocationFolder() {
        String location = Environment.getExternalStorageDirectory().toString();
        final String app_name = App.Context().getResources().getString(R.string.app_name);
        location += File.separator + app_name;
        return location;
    }

}
