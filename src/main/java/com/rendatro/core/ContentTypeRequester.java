/*
 * Finds which URLs point to media by fetching each one's Content-Type header through one shared
 * OkHttp client. requestForMedia drops excluded extensions and URLs already recorded in
 * NothingFound, then queue() adds the URL to a list, with priority URLs at the front, and keeps
 * one completion source per URL in _tasks. A 250 ms poller started by initialize() takes one URL
 * per tick, requests it, and createMedia turns the content type into a Media that resolves the
 * shared source. Hosts that yield media are saved so later URLs from them jump the queue, and the
 * poller disposes itself once queue and task map are both empty; queue() restarts it.
 */
package com.rendatro.core;

import android.util.Log;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.db.ContentHost;
import com.rendatro.db.Media;
import com.rendatro.db.NothingFound;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lib.ContentTypeResolver;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class ContentTypeRequester {
	static final String TAG = ContentTypeRequester.class.getSimpleName();

	/**
	 * Emits each URL at the moment the poller starts requesting it.
	 */
	public static PublishSubject OnRequestingEvents = PublishSubject.create();
	/**
	 * Emits each URL whose content type produced a Media.
	 */
	public static PublishSubject<String> OnMediaFoundEvents = PublishSubject.create();

	static OkHttpClient _httpClient;
	static Subscription _intervalSubscription;
	/**
	 * Maps each queued or in-flight URL to the completion source its callers await; an entry
	 * leaves only when that URL's request completes or fails, or when dispose() clears the map.
	 */
	static HashMap<String, TaskCompletionSource<Media>> _tasks = new HashMap<>();
	/**
	 * Pending URLs in request order; the poller always takes index 0.
	 */
	static List<String> _urlQueue = new ArrayList<>();
	/**
	 * Substrings that send a URL to the front of the queue even when its host is not yet known.
	 */
	static final String[] PRIORITY_MATCHES = {"mp4", "stream", "video", "mime"};
	static final String[] EXCLUDE_EXTENTIONS = {".js", ".png", ".jpg", ".css", ".ttf", ".gif"};
	/**
	 * Substrings of a content type that mark it as media, matched with contains rather than
	 * equality.
	 */
	static final String[] MEDIA_CONTENT_TYPES = {"video/mp4", "mpeg"};

	/**
	 * Cap on waiting non-priority URLs; priority URLs are inserted regardless of it.
	 */
	static int MAX_IN_QUEUE = 200;

	public ContentTypeRequester() {
		initialize();
	}

	/**
	 * Calls dispose() first so an earlier poller and its running calls do not keep working next to
	 * the new client and collections.
	 */
	public synchronized static void initialize() {
		Log.i("ContentTypeRequester", "initialize");
		ContentTypeRequester.dispose();

		_httpClient = new OkHttpClient.Builder()
			.connectTimeout(10, TimeUnit.SECONDS)
			.writeTimeout(10, TimeUnit.SECONDS)
			.readTimeout(10, TimeUnit.SECONDS)
			.followRedirects(true)
			.followSslRedirects(true)
			.build();

		// Calls beyond 20 in total or 5 per host wait inside OkHttp's dispatcher, after they have
		// already left _urlQueue.
		_httpClient.dispatcher().setMaxRequests(20);
		_httpClient.dispatcher().setMaxRequestsPerHost(5);

		_tasks = new HashMap<>();
		_urlQueue = new ArrayList<>();

		// Each tick runs requestNext on an io thread, so at most four URLs leave the queue per
		// second however fast responses come back.
		_intervalSubscription = Observable.interval(250, TimeUnit.MILLISECONDS)
			.subscribeOn(Schedulers.io())
			.observeOn(Schedulers.io())
			.onBackpressureBuffer(50)
			.doOnError(throwable -> Log.e("doOnError", throwable.getMessage()))
			.subscribe(aLong -> {
				requestNext();
			});
	}

	/**
	 * Stops the poller, empties queue and task map and cancels running calls; the client object is
	 * kept, and initialize() or the next queue() call starts everything again.
	 */
	public synchronized static void dispose() {
		Log.i(TAG, "dispose");
		if (_intervalSubscription != null) {
			_intervalSubscription.unsubscribe();
			_intervalSubscription = null;
		}

		if (_tasks != null)
			_tasks.clear();
		if (_urlQueue != null)
			_urlQueue.clear();
		if (_httpClient != null)
			_httpClient.dispatcher().cancelAll();
	}

	static void requestNext() {

		Log.i(TAG, String.format("requestNext: tasks:%s, urlQueue:%s, queuedCallsCount:%s, runningCallsCount:%s",
			_tasks.size(), _urlQueue.size(),
			_httpClient.dispatcher().queuedCallsCount(),
			_httpClient.dispatcher().runningCallsCount()));

		Task.callInBackground(() -> {
			// Under the same lock as queue() and dispose(), so a URL queued meanwhile is neither lost
			// nor cleared by the poller stopping itself.
			synchronized (ContentTypeRequester.class) {
				if (_urlQueue.size() > 0) {
					// Removing the head means a priority URL inserted at index 0 is the next one
					// requested.
					final String url = _urlQueue.remove(0);
					OnRequestingEvents.onNext(url);
					// requestContentType only enqueues the call, so the lock is released long
					// before the response; the result is handled in onRequestComplete or
					// onRequestError, which take the class lock again.
					return requestContentType(url)
						.continueWithTask(task -> {
							if (!task.isFaulted()) {
								onRequestComplete(url, task.getResult());
							} else {
								onRequestError(url);
							}
							return null;
						});
				} else {
					// The poller shuts itself down only when no URL is waiting in the queue or
					// awaiting a result.
					if (_tasks.size() == 0) {
						dispose();
					}
					return Task.forResult(null);
				}
			}
		});

	}

	synchronized static void onRequestComplete(String url, String contentType) {
		// The entry stays in _tasks until its request ends, so repeated queue() calls for the same
		// URL share one completion source. A re-initialization in between may have cleared it.
		TaskCompletionSource<Media> taskCompletionSource = _tasks.remove(url);
		// A response without a Content-Type header gives a null type, which yields Media only for
		// URLs containing ".m3u8".
		Media media = createMedia(url, contentType);
		if (media != null) {
			if (taskCompletionSource != null)
				taskCompletionSource.setResult(media);
			OnMediaFoundEvents.onNext(url);

			// Saving the host makes isPriority true for later URLs from the same host.
			ContentHost contentHost = new ContentHost();
			contentHost.host = parseHost(url);
			contentHost.save();
			Log.i(TAG, "onRequestComplete: FOUND:" + url);
		} else {
			if (taskCompletionSource != null)
				taskCompletionSource.setResult(null);
			// Recording the URL lets requestForMedia answer null for it later without any request.
			NothingFound.save(url);
		}
	}

	/**
	 * A network failure resolves waiters with null but records nothing, so the same URL can be
	 * queued and tried again.
	 */
	synchronized static void onRequestError(String url) {
		TaskCompletionSource<Media> taskCompletionSource = _tasks.remove(url);
		if (taskCompletionSource != null)
			taskCompletionSource.setResult(null);
	}

	/**
	 * Filtering and queueing run on a background thread; the returned task resolves with null for
	 * excluded, already-empty or overflowed URLs, and otherwise with whatever the shared per-URL
	 * source ends with.
	 */
	public static Task<Media> requestForMedia(String url) {
		if (url == null)
			return Task.forResult(null);

		TaskCompletionSource<Media> taskCompletionSource = new TaskCompletionSource<>();

		Task.callInBackground(() -> {

			for (String s : EXCLUDE_EXTENTIONS) {
				if (url.endsWith(s)) {
					Log.i(TAG, "Exclude_Extentions: " + url);
					taskCompletionSource.setResult(null);
					return Task.forResult(null);
				}
			}

			if (NothingFound.exists(url)) {
				Log.i(TAG, "NothingFound: " + url);
				taskCompletionSource.setResult(null);
				return Task.forResult(null);
			} else {
				TaskCompletionSource<Media> t = queue(url);
				if (t != null) {
					// Relays the shared source, so several callers asking for one URL all get the
					// same Media or null.
					t.getTask().continueWith(task -> {
						taskCompletionSource.setResult(task.getResult());
						return null;
					});
				} else {
					taskCompletionSource.setResult(null);
				}
			}

			return null;
		});

		return taskCompletionSource.getTask();
	}

	/**
	 * Any URL containing ".m3u8" becomes Media, typed with its content type when
	 * ContentTypeResolver calls it video and "video/hls" otherwise; other URLs need a type
	 * containing "video/mp4" or "mpeg", and the full header value, parameters included, becomes
	 * the type.
	 */
	static Media createMedia(String url, String contentType) {
		Media media = null;
		if (url.contains(".m3u8")) {
			media = new Media();
			media.uri = url;
			media.type = ContentTypeResolver.isVideo(contentType) ? contentType : "video/hls";
		} else {
			if (contentType != null) {
				for (String s : MEDIA_CONTENT_TYPES) {
					if (contentType.contains(s)) {
						media = new Media();
						media.uri = url;
						media.type = contentType;
						break;
					}
				}
			}

		}
		return media;
	}

	/**
	 * For a known URL returns its existing source. For a new one, a priority URL goes to the front
	 * without any cap, while another is appended only when fewer than 200 wait; with 200 waiting,
	 * that call gets null and nothing is stored, whereas a priority URL still becomes the 201st.
	 */
	public synchronized static TaskCompletionSource<Media> queue(String url) {
		TaskCompletionSource<Media> tcs = null;

		if (_intervalSubscription == null) {
			initialize();
		}

		if (!_tasks.containsKey(url)) {

			if (isPriority(url)) {
				_urlQueue.add(0, url);
			} else if (_urlQueue.size() < MAX_IN_QUEUE) {
				_urlQueue.add(url);
			} else {
				Log.i(TAG, "MAX_IN_QUEUE REACHED");
				return null;

			}

			tcs = new TaskCompletionSource<>();
			_tasks.put(url, tcs);

		} else {
			Log.i(TAG, "_tasks.containsKey: " + url);
			tcs = _tasks.get(url);
		}

		return tcs;

	}

	/**
	 * A host saved by an earlier match decides first; otherwise any PRIORITY_MATCHES substring
	 * anywhere in the URL counts, for example "video" in its path.
	 */
	static boolean isPriority(String url) {
		String host = parseHost(url);
		if (ContentHost.exists(host)) {
			Log.i(TAG, "isPriority: true: " + url);
			return true;
		}

		for (String s : PRIORITY_MATCHES) {
			if (url.contains(s)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a GET through the shared client and resolves with the Content-Type header for any
	 * status code, following redirects first; a network failure, or a URL the request builder
	 * rejects, makes the task fault.
	 */
	static Task<String> requestContentType(String url) {
		final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();

		try {
			Request request = new Request.Builder().url(url).build();
			Call call = _httpClient.newCall(request);
			call.enqueue(new Callback() {
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					try {

						if (response.isRedirect()) {
							Log.i(TAG, String.format("isRedirect %s-----%s", url, response.request().url().url().toString()));
						}

						String contentType = response.header("Content-Type");

						Log.i(TAG, String.format("requestContentType, %s [%s]:%s", response.code(), contentType, url));
						taskCompletionSource.setResult(contentType);

					} finally {
						// Closing releases the connection; the response body is never read.
						response.close();
					}
				}

				@Override
				public void onFailure(Call c, IOException e) {
					Log.e(TAG, String.format("onFailure: %s : %s", url, e.getMessage()));
					taskCompletionSource.setError(e);
					c.cancel();
				}
			});
		} catch (Exception ex) {
			taskCompletionSource.setError(ex);
		}

		return taskCompletionSource.getTask();
	}

	/**
	 * Skips the queue, the task map and NothingFound, and creates a default client only when
	 * initialize() has never run.
	 */
	public static Task<Media> requestOne(String url) {
		if (_httpClient == null) {
			_httpClient = new OkHttpClient();
		}
		return requestContentType(url)
			.continueWith(task -> createMedia(url, task.getResult()));
	}

	/**
	 * Returns null for a malformed URL; the host never includes the port.
	 */
	static String parseHost(String url) {
		String host = null;
		try {
			URL U = new URL(url);
			host = U.getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return host;
	}

	/**
	 * True only when requestOne builds a Media and ContentTypeResolver accepts its type.
	 */
	public static Task<Boolean> isVideo(String url) {
		return requestOne(url)
			.continueWith(task -> {
				Media m = task.getResult();
				return m != null && ContentTypeResolver.isVideo(m.type());
			});
	}
}
