/*
 * Finds cast receivers on the local network through Connect SDK and the Cast companion library,
 * lets the user pick one in a dialog, and connects, disconnects or resyncs playback with it.
 * initialize must run first: it stores the context and starts the discovery whose device map every
 * other method reads through DiscoveryManager.getInstance().getAllDevices(). Devices whose name or
 * model contains "chrome" are connected through ChromecastPlayer via a MediaRouter route matched
 * by IP address, and all others through ConnectSdkPlayer. The picked device is kept in the shared
 * static currentConnectableDevice, and connection changes are published on
 * CastingEvents.OnConnectionChanged.
 */
package lib.player.casting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.connectsdk.core.MediaInfo;
import com.connectsdk.core.Util;
import com.connectsdk.device.ConnectableDevice;
import com.connectsdk.device.DevicePicker;
import com.connectsdk.device.DevicePickerListView;
import com.connectsdk.discovery.DiscoveryManager;
import com.connectsdk.discovery.DiscoveryManagerListener;
import com.connectsdk.discovery.provider.CastDiscoveryProvider;
import com.connectsdk.discovery.provider.FireTVDiscoveryProvider;
import com.connectsdk.discovery.provider.SSDPDiscoveryProvider;
import com.connectsdk.discovery.provider.ZeroconfDiscoveryProvider;
import com.connectsdk.service.AirPlayService;
import com.connectsdk.service.CastService;
import com.connectsdk.service.FireTVService;
import com.connectsdk.service.DLNAService;
import com.connectsdk.service.NetcastTVService;
import com.connectsdk.service.RokuService;
import com.connectsdk.service.WebOSTVService;
import com.connectsdk.service.capability.MediaControl;
import com.connectsdk.service.capability.MediaPlayer;
import com.connectsdk.service.command.ServiceCommandError;
import com.google.android.gms.cast.CastDevice;
import com.google.android.libraries.cast.companionlibrary.cast.CastConfiguration;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.Map;

import lib.player.Player;
import lib.player.R;
import lib.utils.ThreadUtil;
import lib.utils.Utils;

import rx.Observable;

public class CastUtil {

	static final int MAX_CONNECT_RETRIES = 3;
	static final String TAG = CastUtil.class.getSimpleName();
	/**
	 * Set only by initialize and read by toasts, the Wi-Fi service lookup and the MediaRouter
	 * lookup in connect, so it stays null until initialize has run.
	 */
	static Context _context;
	/**
	 * Device last picked in the list; the play button sets it to null, while disconnect() leaves
	 * it unchanged.
	 */
	public static ConnectableDevice currentConnectableDevice;

	/**
	 * Each service class is registered with the provider that discovers it, several sharing the
	 * SSDP provider, and discovery starts before the Cast manager is set up; both singletons must
	 * exist before any other method here calls getInstance(). The Cast receiver app id comes from
	 * string resources.
	 */
	public static void initialize(Context context)
	{
		_context = context;
		DiscoveryManager.init(context);
		DiscoveryManager.getInstance().registerDeviceService(CastService.class, CastDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(FireTVService.class, FireTVDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(RokuService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(WebOSTVService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(NetcastTVService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(DLNAService.class, SSDPDiscoveryProvider.class);
		DiscoveryManager.getInstance().registerDeviceService(AirPlayService.class, ZeroconfDiscoveryProvider.class);
		DiscoveryManager.getInstance().start();

		CastConfiguration options = new CastConfiguration.Builder(context.getResources().getString(R.string.google_cast_app_id))
				.enableAutoReconnect()
				.enableLockScreen()
				.enableNotification()
				.enableWifiReconnection()
				.build();

		VideoCastManager.initialize(context, options);
	}

	/**
	 * Writes the same value to both player backends, so the timeout holds whichever one connect
	 * picks.
	 */
	public static void setLoadMediaTimeout(int seconds)
	{
		ChromecastPlayer.loadMediaTimeout = seconds;
		ConnectSdkPlayer.loadMediaTimeout = seconds;
	}

	/**
	 * The task completes with true when a picked device's connect returns true or the play button
	 * is used, and with false after the disconnect button or when a "chrome" device has no
	 * matching route.
	 */
	public static bolts.Task<Boolean> openReceiverPicker(Activity activity)
	{
		return openPickerInternal(activity, R.layout.view_cast_connect_onplay);
	}

	static bolts.Task<Boolean> openPickerInternal(Activity activity, int layoutID)
	{
		// Completed by exactly one of the button or list handlers below.
		bolts.TaskCompletionSource<Boolean> tcs = new bolts.TaskCompletionSource();

		DevicePicker picker = new DevicePicker(activity);
		AlertDialog dialog = null;
		DevicePickerListView lv = (DevicePickerListView) picker.getListView();
		// Snapshot of devices known when the dialog opens; it backs the adapter, and the rescan
		// handler appends to this same list.
		ArrayList<ConnectableDevice> connectableDevices = new ArrayList<>();
		for(Map.Entry<String,ConnectableDevice> e : DiscoveryManager.getInstance().getAllDevices().entrySet())
		{
			connectableDevices.add(e.getValue());
		}
		ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.item_cast_device, connectableDevices)
		{
			@Override
			@NonNull
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = activity.getLayoutInflater().inflate(R.layout.item_cast_device, null);

				ConnectableDevice device = (ConnectableDevice) this.getItem(position);
				TextView txt = (TextView) view.findViewById(R.id.text_title);
				// First line is the friendly name, second the model name, left blank when the
				// model is null.
				txt.setText(device.getFriendlyName()+"\n"+(device.getModelName()==null?"":device.getModelName()));

				// Prefixing "" turns a null friendly name into the text "null", so toLowerCase
				// cannot throw; the checks run in order "roku", "fire", "chrome", so a name
				// containing both "fire" and "chrome" gets the fire icon.
				String lower = ("" + device.getFriendlyName()).toLowerCase();
				ImageView iv = (ImageView) view.findViewById(R.id.image_thumbnail);
				if (lower.contains("roku")){
					iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_roku));
				}
				else if (lower.contains("fire"))
				{
					iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_firetv));
				}
				else if (lower.contains("chrome")) {
					iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_chromecast));
				}
				else
				{
					iv.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_mr_button_connected_22_light));
				}

				// Uses isConnected(device), which matches by IP, to highlight rows already
				// connected with the theme's primary color.
				if (isConnected(device))
				{
					view.setBackgroundColor(Utils.getThemeColor(activity, R.attr.colorPrimary));
				}
				else
				{
					view.setBackground(getContext().getResources().getDrawable(R.drawable.button));
				}
				return view;
			}
		};
		lv.setAdapter(adapter);
		final View title = activity.getLayoutInflater().inflate(layoutID, null);
		// The inflated title layout carries the rescan, Wi-Fi reset, disconnect and optional play
		// buttons; dialog2 is a final copy so the lambdas can capture it.
		dialog = new AlertDialog.Builder(activity).setCustomTitle(title).setCancelable(true).setView(lv).create();
		final AlertDialog dialog2 = dialog;

		title.findViewById(R.id.button_rescan).setOnClickListener(v->{
			// A reported device is skipped when any listed device has the same IP, so repeated
			// added or updated reports do not duplicate rows; the adapter refresh and hiding the
			// empty notice are posted to the main thread.
			scanConnectSdk().subscribe(device->{

				for(ConnectableDevice d : connectableDevices)
				{
					if (d.getIpAddress().equals(device.getIpAddress())) return;
				}

				connectableDevices.add(device);

				ThreadUtil.runOnMain(()-> {
					adapter.notifyDataSetChanged();
					title.findViewById(R.id.layout_no_devices).setVisibility(View.GONE);
				});
			});
			Utils.toast(_context, "scanning...");
		});

		title.findViewById(R.id.button_reset_wifi).setOnClickListener(v->{
			resetWifi();
		});

		// Disconnects every receiver and completes the task with false.
		title.findViewById(R.id.button_disconnect).setOnClickListener(v->{
			CastUtil.disconnect();
			tcs.setResult(false);
			dialog2.dismiss();
		});

		// Only some title layouts contain a play button, hence the null check.
		Button button_play = (Button)title.findViewById(R.id.button_play);
		if (button_play!=null)
		{
			button_play.setOnClickListener(v->{
				CastUtil.disconnect();
				currentConnectableDevice=null;
				tcs.setResult(true);
				dialog2.dismiss();
			});
		}

		// The empty notice depends only on devices known at open time; a later rescan hit hides it
		// again.
		if (connectableDevices.size()==0)
		{
			showNoDevices(activity, title);
		}

		// Position indexes connectableDevices, the same list the adapter shows, so rows added by a
		// rescan are selectable.
		lv.setOnItemClickListener((parent, view, position, id) -> {
			currentConnectableDevice = connectableDevices.get(position);
			// After connect finishes, passes its result to the caller, closes picker and dialog,
			// broadcasts the picked device, and for isRoku devices shows the limits dialog.
			connect(currentConnectableDevice).continueWith(t->{
				tcs.setResult(t.getResult());
				picker.cancelPicker();
				dialog2.dismiss();
				CastingEvents.OnConnectionChanged.onNext(currentConnectableDevice);

				if (isRoku(currentConnectableDevice)) {
					showRokuAlert(activity);
				}

				return null;
			});
		});

		dialog.show();

		dialog.setOnCancelListener(v->dialog2.dismiss());
		// Three seconds after any dismissal, syncIfCasting checks whether a receiver is already
		// playing; removing the item listener stops taps on the dismissed list from starting
		// another connect.
		dialog.setOnDismissListener(v->{
			Task.delay(3000).continueWith(t->{
				syncIfCasting();
				return null;
			});
			picker.cancelPicker();
			lv.setOnItemClickListener(null);
		});

		return tcs.getTask();
	}

	/**
	 * Shows the empty notice and wires the report button to an email chooser whose subject
	 * includes the app name.
	 */
	private static void showNoDevices(Activity activity, View title) {
		title.findViewById(R.id.layout_no_devices).setVisibility(View.VISIBLE);
		title.findViewById(R.id.button_report).setOnClickListener(v -> {
			Intent Email = new Intent(Intent.ACTION_SEND);
			Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@app.example"});
			Email.putExtra(Intent.EXTRA_SUBJECT, "Feedback From "+ activity.getResources().getString(R.string.app_name)+" App");
			Email.putExtra(Intent.EXTRA_TEXT, "");
			Email.setType("message/rfc822");
			activity.startActivity(Intent.createChooser(Email, "Send Email:"));
		});
	}

	/**
	 * Runs on a Bolts background thread and turns Wi-Fi off then on; any exception, such as a
	 * SecurityException when the permission is missing, is only logged.
	 */
	public static void resetWifi() {
		Task.callInBackground(() -> {
			try {
				Utils.toast(_context, "resetting wifi...");
				WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
				wm.setWifiEnabled(false);
				wm.setWifiEnabled(true);
			}
			catch (Exception ex)
			{
				Log.i(TAG, "resetWifi() " + ex.getMessage());
			}
			return null;
		});
	}

	/**
	 * Nothing runs until subscribe; each subscription restarts discovery on the main thread with
	 * its own listener. Added and updated devices are both emitted, so one device may arrive
	 * several times, while removals and failures are only logged; after 60 seconds the listener is
	 * removed, and the Observable never calls onCompleted or onError.
	 */
	public static Observable<ConnectableDevice> scanConnectSdk()
	{
		return Observable.create(subscriber -> {
			ThreadUtil.runOnMain(()->{
				DiscoveryManager.getInstance().stop();
				DiscoveryManagerListener listener= new DiscoveryManagerListener() {
					@Override
					public void onDeviceAdded(DiscoveryManager manager, ConnectableDevice device) {
						Log.i(TAG, "onDeviceAdded " + device.getFriendlyName());
						subscriber.onNext(device);
					}

					@Override
					public void onDeviceUpdated(DiscoveryManager manager, ConnectableDevice device) {
						Log.i(TAG, "onDeviceUpdated " + device.getFriendlyName());
						subscriber.onNext(device);
					}

					@Override
					public void onDeviceRemoved(DiscoveryManager manager, ConnectableDevice device) {
						Log.i(TAG, "onDeviceRemoved " + device.getFriendlyName());
					}

					@Override
					public void onDiscoveryFailed(DiscoveryManager manager, ServiceCommandError error) {
						Log.i(TAG, "onDiscoveryFailed " + error);
					}
				};
				// The listener is added before start so devices reported as discovery begins reach
				// this subscriber.
				DiscoveryManager.getInstance().addListener(listener);
				DiscoveryManager.getInstance().start();
				// stop reporting scan results after a minute
				Task.delay(60*1000).continueWith(t->{
					DiscoveryManager.getInstance().removeListener(listener);
					return null;
				});
				Log.i(TAG,"scanConnectSdk");
			});
		});
	}

	/**
	 * When no local media is set and the Cast manager is connected and playing, syncs to its
	 * content id. Otherwise, including whenever Player.media is set, asks the first connected
	 * Connect SDK device for its play state and, for Playing, Buffering or Unknown, fetches media
	 * info and syncs to its URL. Errors from the async calls are ignored; synchronous exceptions
	 * become a toast on Player.Context.
	 */
	public static void syncIfCasting() {
		try {
			VideoCastManager vm = VideoCastManager.getInstance();
			if (Player.media == null && vm.isConnected() && vm.isRemoteMediaPlaying()) {
				Utils.toast(_context, "syncing...");
				Player.SyncCurrentMedia(vm.getRemoteMediaInformation().getContentId());
			}
			else
			{
				ConnectableDevice device = getConnectedDevice();
				if (device != null) {
					MediaControl media = device.getCapability(MediaControl.class);
					if (media != null) {
						media.getPlayState(new MediaControl.PlayStateListener() {
							@Override
							public void onSuccess(MediaControl.PlayStateStatus playState) {
								if (playState.equals(MediaControl.PlayStateStatus.Playing)||playState.equals(MediaControl.PlayStateStatus.Unknown)||playState.equals(MediaControl.PlayStateStatus.Buffering)) {
									MediaPlayer mp = device.getCapability(MediaPlayer.class);
									if (mp != null) {
										mp.getMediaInfo(new MediaPlayer.MediaInfoListener() {
											@Override
											public void onSuccess(MediaInfo mediaInfo) {
												// Only the toast is posted to the UI thread;
												// SyncCurrentMedia runs on the callback's own
												// thread.
												Util.runOnUI(() -> Utils.toast(_context, "syncing..."));
												Player.SyncCurrentMedia(mediaInfo.getUrl());
											}

											@Override
											public void onError(ServiceCommandError error) {

											}
										});
									}
								}
							}

							@Override
							public void onError(ServiceCommandError error) {

							}
						});
					}
				}
			}
		}
		catch (Exception ex){
			Utils.toast(Player.Context, "syncIfCasting: "+ ex.getMessage());
		}
	}

	/**
	 * Case-insensitive "chrome" substring in model or friendly name, with null names skipped; for
	 * example the friendly name "Den CHROME" matches. This choice decides which backend connect
	 * uses.
	 */
	static boolean isChromeCast(ConnectableDevice device){
		return (device.getModelName()!=null && device.getModelName().toLowerCase().contains("chrome")) ||
				(device.getFriendlyName()!=null && device.getFriendlyName().toLowerCase().contains("chrome"));
	}

	/**
	 * Same substring test for "roku"; it decides whether the picker shows the limits dialog after
	 * connecting.
	 */
	static boolean isRoku(ConnectableDevice device){
		return (device.getModelName()!=null && device.getModelName().toLowerCase().contains("roku")) ||
				(device.getFriendlyName()!=null && device.getFriendlyName().toLowerCase().contains("roku"));
	}

	/**
	 * Returns the first connected device in the map's iteration order, or null when none is
	 * connected, logging every entry it checks.
	 */
	static ConnectableDevice getConnectedDevice()
	{
		for(Map.Entry<String,ConnectableDevice> e : DiscoveryManager.getInstance().getAllDevices().entrySet())
		{
			Log.i(TAG, String.format("getConnectedDevice: %s %s %s", e.getValue().getFriendlyName(), e.getKey(), e.getValue().isConnected()));
			if (e.getValue().isConnected()) return e.getValue();
		}
		return null;
	}

	/**
	 * Counts every discovered device, connected or not.
	 */
	public static boolean hasAvailableDevices()
	{
		int size = DiscoveryManager.getInstance().getAllDevices().size();
		Log.i(TAG, "hasAvailableDevices: "+size);
		return size > 0;
	}

	/**
	 * The Cast manager is checked first; otherwise true as soon as any discovered device reports
	 * itself connected.
	 */
	public static boolean isConnected()
	{
		if (VideoCastManager.getInstance().isConnected())
		{
			Log.i(TAG, "VideoCastManager.getInstance().isConnected(): ");
			return true;
		}

		boolean retn = false;
		for(Map.Entry<String,ConnectableDevice> e : DiscoveryManager.getInstance().getAllDevices().entrySet())
		{
			if (e.getValue().isConnected())
			{
				retn = true;
				break;
			}
		}
		Log.i(TAG, "isConnected: ConnectableDevice "+ retn);
		return retn;
	}

	/**
	 * Matches by IP text: first the host address of the Cast manager's current route device, then
	 * any connected discovered device whose IP string equals this one.
	 */
	public static boolean isConnected(ConnectableDevice connectableDevice)
	{
		Log.i(TAG, "isConnected(ConnectableDevice connectableDevice)"+connectableDevice.getFriendlyName()+connectableDevice.getIpAddress());

		if (VideoCastManager.getInstance().isConnected()) {
			MediaRouter.RouteInfo route = VideoCastManager.getInstance().getRouteInfo();
			if (route != null) {
				final CastDevice castDevice =
						CastDevice.getFromBundle(route.getExtras());
				if (castDevice.getIpAddress().getHostAddress().equals(connectableDevice.getIpAddress()))
				{
					return true;
				}
			}
		}

		boolean retn = false;
		for(Map.Entry<String,ConnectableDevice> e : DiscoveryManager.getInstance().getAllDevices().entrySet())
		{
			if (e.getValue().isConnected() && e.getValue().getIpAddress().equals(connectableDevice.getIpAddress()))
			{
				retn = true;
				break;
			}
		}
		return retn;
	}

	/**
	 * The work is posted to the main thread, where MediaRouter must be used, and the returned task
	 * completes from there. A "chrome" device needs a MediaRouter route whose Cast device host
	 * address equals its IP; the first match connects through ChromecastPlayer and completes true
	 * once that finishes, and no match completes false. Other devices complete true once
	 * ConnectSdkPlayer.connect finishes.
	 */
	public static bolts.Task<Boolean> connect(ConnectableDevice device)
	{
		bolts.TaskCompletionSource<Boolean> tcs = new bolts.TaskCompletionSource();
		ThreadUtil.runOnMain(()-> {
			CastingEvents.OnPlayMessages.onNext("connecting...");
			if (isChromeCast(device)) {
				Log.i(TAG, "is chromecast: true");
				MediaRouter mr = MediaRouter.getInstance(_context);
				for (MediaRouter.RouteInfo route : mr.getRoutes()) {
					Log.i(TAG, "router.getRoutes(): " + route.getName());
					// getFromBundle yields null for routes that are not Cast routes, which the
					// null check skips.
					CastDevice cd = CastDevice.getFromBundle(route.getExtras());
					if (cd != null && cd.getIpAddress().getHostAddress().equals(device.getIpAddress())) {
						Log.i(TAG, "found chromecast:" + device.getFriendlyName());
						ChromecastPlayer.connect(route).continueWith(t -> {
							Log.i(TAG, "ChromecastPlayer.connect result:" + t.getResult());
							tcs.setResult(true);
							return null;
						});
						// Returning ends the whole runnable, so the false result below is not also
						// set.
						return;
					}
				}
				// No route has the device's address, so nothing is connected.
				tcs.setResult(false);
			} else {
				Log.i(TAG, "is chromecast: false");
				ConnectSdkPlayer.connect(device).continueWith(t -> {
					tcs.setResult(true);
					return null;
				});
			}
		});
		return tcs.getTask();
	}

	/**
	 * Disconnects every discovered device and the Cast manager, clears both players' static
	 * targets so neither keeps a stale receiver, then broadcasts null as the new connection.
	 */
	public static void disconnect()
	{
		for(Map.Entry<String,ConnectableDevice> e : DiscoveryManager.getInstance().getAllDevices().entrySet())
		{
			e.getValue().disconnect();
		}
		VideoCastManager.getInstance().disconnect();
		ChromecastPlayer.routeInfo = null;
		ConnectSdkPlayer.device = null;
		Log.i(TAG,"disconnect");

		CastingEvents.OnConnectionChanged.onNext(null);
	}

	/**
	 * Posted through runOnUiThread so it can be called from the connect continuation, which need
	 * not be on the main thread.
	 */
	public static void showRokuAlert(Activity activity) {
		activity.runOnUiThread(() -> {
			new MaterialDialog.Builder(activity)
					.content("Roku devices currently have limited support. Things like seeking will not work. Also, content from google videos and dropbox are restricted by Roku.")
					.positiveText("OK")
					.show();
		});
	}
}
