/*
 * Builds the notification for a media item as a pair of views: a compact one with play/pause and
 * close, and an expanded one that adds previous, next, rewind and fast-forward plus a date line.
 * Every button is a PendingIntent that starts PlayerService with ACTION_MEDIA_BUTTON and a key
 * code, so button handling lives in PlayerService.onStartCommand. createNotification only returns
 * the Notification; posting it is up to the caller, and cancel removes it by NOTIFICATION_ID.
 */
package lib.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.widget.RemoteViews;

@SuppressWarnings("deprecation")
public class PlayerNotification2 implements PlayerBase.OnPreparedListener 
{

 	public final static int NOTIFICATION_ID = 1;

	public Service _service;


	public static Notification createNotification(final Service service, Bitmap bitmap, IMedia media)
	{
		RemoteViews _remoteViewSm = new RemoteViews(service.getPackageName(), R.layout.status_bar);
		RemoteViews _remoteViewBig = new RemoteViews(service.getPackageName(), R.layout.status_bar_expanded);

		Intent notificationIntent = new Intent(service, PlayerService.PendingIntentActivity);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		// Tapping the body starts PlayerService.PendingIntentActivity with ACTION_MAIN in a new
		// task, clearing that task's existing activities.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,notificationIntent, 0);

		// Each button sends its key code to PlayerService as a media button intent.
		Intent prevIntent = new Intent(service, PlayerService.class);
		prevIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		// The extra holds a bare int key code rather than a KeyEvent; PlayerService reads it back
		// with getIntExtra under the same key.
		prevIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		// The key code doubles as request code. These intents differ only in extras, which
		// PendingIntent matching ignores, so with one shared code FLAG_UPDATE_CURRENT would
		// collapse them into a single PendingIntent carrying the last key code set.
		PendingIntent prevPending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_PREVIOUS, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent rewIntent = new Intent(service, PlayerService.class);
		rewIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		rewIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_REWIND);
		PendingIntent rewPending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_REWIND, rewIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent playIntent = new Intent(service, PlayerService.class);
		playIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		playIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_PLAY);
		// PlayerService treats KEYCODE_MEDIA_PLAY as a toggle, pausing when already playing, so
		// this one PendingIntent serves both play and pause.
		PendingIntent playPausePending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_PLAY, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent ffIntent = new Intent(service, PlayerService.class);
		ffIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		ffIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD);
		PendingIntent ffPending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD, ffIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Intent nextIntent = new Intent(service, PlayerService.class);
		nextIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		nextIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_NEXT);
		PendingIntent nextPending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_NEXT, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);


		Intent stopIntent = new Intent(service, PlayerService.class);
		stopIntent.setAction(Intent.ACTION_MEDIA_BUTTON);
		stopIntent.putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent.KEYCODE_MEDIA_CLOSE);
		PendingIntent stopPending = PendingIntent.getService(service, KeyEvent.KEYCODE_MEDIA_CLOSE, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// The compact view wires only close and play/pause; the other buttons are set on the
		// expanded layout alone.
		_remoteViewSm.setOnClickPendingIntent(R.id.button_close, stopPending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_close, stopPending);

		_remoteViewSm.setOnClickPendingIntent(R.id.button_play, playPausePending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_play, playPausePending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_prev, prevPending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_next, nextPending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_rewind, rewPending);
		_remoteViewBig.setOnClickPendingIntent(R.id.button_forward, ffPending);

		_remoteViewSm.setImageViewResource(R.id.button_play, R.drawable.ic_play);
		_remoteViewBig.setImageViewResource(R.id.button_play, R.drawable.ic_play);

		// Create notification builder.
		android.support.v7.app.NotificationCompat.Builder builder =  new android.support.v7.app.NotificationCompat.Builder(service);

		// Set notification small icon.
		builder.setSmallIcon(R. drawable.ic_player_notification);

		// Auto-cancel removes the notification once its body is tapped, and not being ongoing lets
		// the user dismiss it.
		builder.setAutoCancel(true);
		builder.setOngoing(false);

		Notification _notification = builder.build();
		// The custom views are set on the built object directly, replacing whatever content the
		// builder produced.
		_notification.contentView = _remoteViewSm;
		_notification.bigContentView = _remoteViewBig;
		_notification.contentIntent = pendingIntent;

		// The shared play button shows the pause icon while playing and the play icon otherwise.
		if (Player.IsPlaying()){
			_remoteViewSm.setImageViewResource(R.id.button_play, R.drawable.ic_pause);
			_remoteViewBig.setImageViewResource(R.id.button_play, R.drawable.ic_pause);
		}
		else{
			_remoteViewSm.setImageViewResource(R.id.button_play, R.drawable.ic_play);
			_remoteViewBig.setImageViewResource(R.id.button_play, R.drawable.ic_play);
		}

		_remoteViewSm.setTextViewText(R.id.status_bar_track_name, media.title());
		_remoteViewBig.setTextViewText(R.id.status_bar_track_name, media.title());

		// The date line exists only in the expanded view and is left untouched when the media has
		// no date.
		if(media.date() != null)
			_remoteViewBig.setTextViewText(R.id.status_bar_date, media.date().toLocaleString());

		if(bitmap == null){
			_remoteViewSm.setImageViewResource(R.id.thumbnail, R.drawable.ic_item);
			_remoteViewBig.setImageViewResource(R.id.thumbnail, R.drawable.ic_item);
		} else {
			_remoteViewSm.setImageViewBitmap(R.id.thumbnail, bitmap);
			_remoteViewBig.setImageViewBitmap(R.id.thumbnail, bitmap);
		}

		return _notification;
	}


	static PlayerNotification2 _instance = null;
	public static String _thumbnail;
	Bitmap _bitmap;
	
	
	@Override
	public void OnPrepared(IMedia media) {
	}

	 
	
	/**
	 * Unregisters the listener, clears the static state and cancels NOTIFICATION_ID through
	 * Player.Context; since PlayerNotification uses the same id, its notification is removed too.
	 * Any exception is only printed.
	 */
	public static void cancel()
	{
		try
        {
			Player.removeOnPreparedListener(_instance);
	        if(_instance != null)
	        {
				_thumbnail = null;
				_instance =null;
	        }
	        NotificationManager notificationManager = (NotificationManager) Player.Context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
        }
	}

}
