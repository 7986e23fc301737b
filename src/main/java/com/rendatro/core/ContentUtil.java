/*
 * Checks whether a URL is media by sending HEAD requests through HttpURLConnection on a background
 * thread, following 301, 302 and 303 redirects by recursion, and comparing the final Content-Type
 * with "video/mp4". Also offers an extension check on the URL and a MimeTypeMap lookup.
 */
package com.rendatro.core;

import android.util.Log;
import android.webkit.MimeTypeMap;

import bolts.Continuation;
import bolts.Task;
import bolts.TaskCompletionSource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class ContentUtil {

	/**
	 * Only an exact "video/mp4" type gives true, so a header such as "video/mp4; codecs=…" gives
	 * false.
	 */
	public static Task<Boolean> isMedia(String url) {
		final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
		try {
			requestContentType(url, taskCompletionSource);
			return taskCompletionSource.getTask()
				.continueWith(new Continuation<String, Boolean>() {
					@Override
					public Boolean then(Task<String> task) throws Exception {
						return checkContentType(task.getResult());
					}
				});

		} catch (IOException e) {
			e.printStackTrace();
			return Task.forResult(false);
		}
	}

	/**
	 * Each redirect hop starts a new background task that shares the same completion source, and
	 * only a final non-redirect response sets its result.
	 */
	public static void requestContentType(final String urlString, final TaskCompletionSource<String> taskCompletionSource)
		throws IOException {
		Task.callInBackground(new Callable<String>() {
			@Override
			public String call() throws Exception {
				URL url = new URL(urlString);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("HEAD");

				String contentType = null;
				// Reading the status code is what sends the HEAD request.
				int responseCode = connection.getResponseCode();

				if (isRedirect(responseCode)) {
					String newUrl = connection.getHeaderField("Location");
					Log.i("requestContentType", String.format("Original request URL: %s redirected to: %s", urlString, newUrl));
					// This hop returns a null content type, and the continuation below ignores
					// results that are not faults, so only the last hop fills the source.
					requestContentType(newUrl, taskCompletionSource);
				} else {

					contentType = connection.getContentType();

					Log.i("requestContentType", "contentType: " + contentType);
					taskCompletionSource.setResult(contentType);

				}

				return contentType;
			}
		}).continueWith(new Continuation<String, Void>() {
			@Override
			public Void then(Task<String> task) throws Exception {
				// A failed request (network error, bad redirect location) still completes the source.
				if (task.isFaulted())
					taskCompletionSource.trySetError(task.getError());
				return null;
			}
		});

	}

	/**
	 * Only 301, 302 and 303 count; 307, 308 and every other status are treated as final and their
	 * Content-Type is used.
	 */
	protected static boolean isRedirect(int statusCode) {
		if (statusCode != HttpURLConnection.HTTP_OK) {
			if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP
				|| statusCode == HttpURLConnection.HTTP_MOVED_PERM
				|| statusCode == HttpURLConnection.HTTP_SEE_OTHER)
				return true;
		}
		return false;
	}

	final static String[] MEDIA_EXTENSIONS = {
		".mp4",
	};

	final static String[] MEDIA_CONTENT_TYPES = {
		"video/mp4",
	};

	/**
	 * Exact, case-sensitive comparison; a null type gives false.
	 */
	static boolean checkContentType(String contentType) {
		boolean isMedia = false;
		for (String s : MEDIA_CONTENT_TYPES) {
			if (s.equals(contentType)) {
				isMedia = true;
				break;
			}
		}
		return isMedia;
	}

	/**
	 * Substring match anywhere in the URL, so ".mp4" inside a query string also counts.
	 */
	static boolean checkExtension(String url) {
		boolean isMedia = false;
		for (String s : MEDIA_EXTENSIONS) {
			if (url.contains(s)) {
				isMedia = true;
				break;
			}
		}
		return isMedia;
	}

	/**
	 * Looks up the MIME type from the URL's extension and returns null when MimeTypeMap has no
	 * mapping for it.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
}
