/*
 * Shows one player notification with a custom layout whose buttons rewind, pause, play,
 * fast-forward, skip to next and close. GetInstance stores the context and builds the single
 * instance; the constructor points each button at a broadcast tagged with a per-instance random
 * token and registers the inner receiver for those actions. The receiver ignores broadcasts
 * without that token and turns the rest into Player calls or a full teardown. UpdatePlayer redraws
 * thumbnail, play/pause state and title and reposts, on creation, on playlist changes and from
 * OnPreparing.
 */
package lib.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import bolts.Continuation;
import bolts.Task;

import java.util.UUID;
import java.util.concurrent.Callable;

import lib.utils.Thumbnail;

@SuppressWarnings("deprecation")
public class PlayerNotification extends Notification implements PlayerBase.OnPlaylistChangedListener 
{

 	/**
 	 * Same value as PlayerNotification2.NOTIFICATION_ID, so posting or cancelling through either
 	 * class affects the same notification.
 	 */
 	public final static int NOTIFICATION_ID = 1;
	private static Notification Instance = null;
	/**
	 * Set only by the first GetInstance call; later callers' contexts are ignored while Instance
	 * exists. Field initializers read it, so it must be set before an instance is constructed.
	 */
	private static Context _context;
	Bitmap _bitmap;

	public static Class<?> PendingIntentActivity = null;

	private static final String EXTRA_COMMAND_TOKEN = "command_token";
	/**
	 * New random value per instance. Every button intent carries it, and the receiver acts only on
	 * broadcasts with an equal token, so one carrying an earlier instance's token is ignored.
	 */
	private final String _commandToken = UUID.randomUUID().toString();

	private Intent commandIntent(String action)
	{
		Intent intent = new Intent(action);
		intent.setPackage(_context.getPackageName());
		intent.putExtra(EXTRA_COMMAND_TOKEN, _commandToken);
		return intent;
	}

	public static Notification GetInstance(Context context)
	{
		if(Instance == null)
		{
			_context = context;
			Instance = new PlayerNotification();
		}

		return Instance;
	}

	public PlayerNotification()
	{
		 super(R.drawable.ic_player_notification, null, System.currentTimeMillis());
		
		// Button actions are broadcast with resource ids as action strings.
		Intent i = commandIntent("" + R.string.playerservice_cmd_play_prev);
		PendingIntent pIntent = null;
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

		// All these PendingIntents share request code 0 with FLAG_UPDATE_CURRENT; they stay
		// separate because each intent has its own action string, which counts in PendingIntent
		// matching while extras do not.
		i = commandIntent("" + R.id.button_rew);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        this._remoteView.setOnClickPendingIntent(R.id.button_rew, pIntent);
        _context.registerReceiver(_notificationListener, new IntentFilter("" + R.id.button_rew));

		i = commandIntent("" + R.string.playerservice_cmd_pause);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		this._remoteView.setOnClickPendingIntent(R.id.button_pause, pIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_pause));

		i = commandIntent("" + R.string.playerservice_cmd_play);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		this._remoteView.setOnClickPendingIntent(R.id.button_play, pIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_play));

		i = commandIntent("" + R.id.button_ff);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		this._remoteView.setOnClickPendingIntent(R.id.button_ff, pIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.id.button_ff));

		i = commandIntent("" + R.string.playerservice_cmd_play_next);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		this._remoteView.setOnClickPendingIntent(R.id.button_next, pIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_play_next));

		i = commandIntent("" + R.string.playerservice_cmd_stop_service);
		pIntent = PendingIntent.getBroadcast(_context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		this._remoteView.setOnClickPendingIntent(R.id.button_close, pIntent);
		_context.registerReceiver(_notificationListener, new IntentFilter("" + R.string.playerservice_cmd_stop_service));

		// Tap-to-open is wired only if PendingIntentActivity was assigned before construction;
		// NEW_TASK is required to start an activity from a non-activity context, and SINGLE_TOP
		// reuses one already on top.
		if(PendingIntentActivity !=null)
		{
			i = new Intent(_context, PendingIntentActivity);
			i.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
					| android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP);
	
			PendingIntent pendingNotificationIntent = PendingIntent.getActivity(_context, 0, i, 0);
			this.contentIntent = pendingNotificationIntent ;
		}

		this.contentView = this._remoteView;
		this.flags |= Notification.FLAG_NO_CLEAR;
		if (Build.VERSION.SDK_INT >= 21 ) 
		{
			this._remoteView.setTextColor(R.id.text_title, Color.BLACK);
		}

		UpdatePlayer();
		Player.addOnPlaylistChangedListener(this);
	}

	/**
	 * Although declared below the constructor, this initializer, like the token and receiver
	 * fields, runs before the constructor body, which is why the button wiring can use it. It
	 * reads the static _context, so GetInstance must set that first.
	 */
	RemoteViews _remoteView = new RemoteViews(_context.getPackageName(), R.layout.player_notification);

	public BroadcastReceiver _notificationListener  = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// A broadcast without the extra yields null here, and equals(null) is false, so it
				// returns too.
				if (!_commandToken.equals(intent.getStringExtra(EXTRA_COMMAND_TOKEN)))
				{
					return;
				}
				Intent i = new Intent(context, PlayerService.class);
				final String action =intent.getAction();
				 if (action.equals(""+R.string.playerservice_cmd_stop_service) )
				{
					{
						 // Teardown order: stop receiving button and playlist events first, then
						 // stop the service and cancel the notification, and last clear Instance
						 // so the next GetInstance builds a new instance with a new token and
						 // fresh registrations.
						 _context.unregisterReceiver(_notificationListener);
						 Player.removeOnPlaylistChangedListener(PlayerNotification.this);
						 
						PlayerService.StopService();

						NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(NOTIFICATION_ID);
						Instance =null;
					}
				}
				else  if (action.equals(""+R.string.playerservice_cmd_play) )
				{
					Player.Play();
				}
				else  if (action.equals(""+R.string.playerservice_cmd_pause) )
				{
					Player.pauseAsync();
				}
				else  if (action.equals(""+R.string.playerservice_cmd_play_next) )
				{
					Player.PlayNext();
				}
				else if(action.equals(""+R.id.button_rew) )
				{
					// Moves 15 * 1000 = 15000 ms back; at 40000 ms the target is 25000, and at
					// 10000 ms it is -5000, as no bounds are applied here.
					Player.Seek(Player.GetCurrentPosition()- (15*1000));
				}
				else if(action.equals(""+R.id.button_ff) )
				{
					Player.Seek(Player.GetCurrentPosition()+ (15*1000));
				}
				else
				{
					i.setAction(_context.getString(Integer.parseInt(action)));
				}
			}
			catch (Exception ex)
			{
				PlayerUtils.logException(this.getClass().getSimpleName(), ex);
			}
		}

	
	};
	/**
	 * Does nothing when Player has no current media; any failure is logged and leaves the posted
	 * notification as it was.
	 */
	public void UpdatePlayer( )
	{
		try
		{
			IMedia media = Player.GetCurrentMedia();
			if (media != null) 
			{
				_bitmap = null;
				System.gc();
				try 
				{
					_bitmap = Thumbnail.bitmap(_context, media.thumbnail(), R.drawable.ic_item,100,100);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				// A failed or empty thumbnail load falls back to the ic_item resource.
				if (_bitmap != null) {
					_remoteView.setImageViewBitmap(R.id.thumbnail, _bitmap);
				} else {
					_remoteView.setImageViewResource(R.id.thumbnail, R.drawable.ic_item);
				}
				// Only the button matching the current state is visible; INVISIBLE keeps the
				// hidden one's layout space.
				if (Player.IsPlaying()) 
				{
					_remoteView.setViewVisibility(R.id.button_pause, View.VISIBLE);
					_remoteView.setViewVisibility(R.id.button_play, View.INVISIBLE);
				} 
				else
				{
					_remoteView.setViewVisibility(R.id.button_pause, View.INVISIBLE);
					_remoteView.setViewVisibility(R.id.button_play, View.VISIBLE);

				}
				_remoteView.setTextViewText(R.id.text_title, media.title());
				((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, this);  

			}
		}
		catch(Exception ex)
		{
			PlayerUtils.logException(this.getClass().getSimpleName(), ex);
		}
	}

	

	@Override
	public void OnPlaylistChanged() {
		UpdatePlayer();
	}


    /**
     * Runs UpdatePlayer on a Bolts background thread; the continuation then runs whether or not
     * that task failed, so the placeholder title replaces the media title and is reposted while
     * playback is being prepared.
     */
    public void OnPreparing() {
 
        Task.callInBackground(new Callable<Object>()
            {

                @Override
                public Object call() throws Exception {
                    UpdatePlayer();
                    return null;
                }
            }).continueWith(new Continuation<Object, Object>()
                {

                @Override
                public Object then(Task<Object> task) throws Exception {
                    _remoteView.setTextViewText(R.id.text_title, "(starting playback...)");
                    ((NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, PlayerNotification.this);  
                    return null;
                }
                
            });
    }
    
    

    }
