/*
 * Caches WebVTT subtitle files in a "subtitles" folder under the app location folder. save asks
 * SubtitleApi to convert the subtitle at a URI, writes the text to a file named from the encoded
 * URI, and reports that path. get rebuilds the same name from an id and returns the path only if
 * the file exists, so get finds a saved file only when it is given the same string that was passed
 * to save.
 */
package com.rendatro.core;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.rendatro.web_api.SubtitleApi;

import java.io.File;

import lib.utils.FileUtil;
import lib.utils.Utils;

public class SubTitleUtil {
    static final int MAX_FILE_LENGTH = 146;

    static final String STORAGE_FOLDER = "subtitles";

    public static String get(String id) {
        File dir = createFolder();
        // This name must match the one built in save: same encoder, same 146 length limit, same
        // .vtt suffix. Changing either side alone leaves saved files unreachable.
        File file = new File(dir + File.separator + Utils.encodeFileName(id, MAX_FILE_LENGTH) + ".vtt");
        if (file.exists()) {
            return file.getAbsolutePath();
        }

        return null;
    }

    public static Task<String> save(final String uri) {
        final TaskCompletionSource<String> taskCompletionSource = new TaskCompletionSource<>();
        SubtitleApi.srt2vtt(uri)
                .continueWith(t -> {
                    // A faulted conversion and a failed write both complete the returned task with
                    // null instead of faulting it, so callers must check the result for null.
                    if (!t.isFaulted()) {
                        String str = createFolder() + File.separator + Utils.encodeFileName(uri, MAX_FILE_LENGTH) + ".vtt";
                        boolean isWrote = FileUtil.writeToFile(t.getResult(), str);
                        if (isWrote) {
                            taskCompletionSource.setResult(str);
                        } else {
                            taskCompletionSource.setResult(null);
                        }
                    } else {
                        taskCompletionSource.setResult(null);
                    }
                    return null;
                });

        return taskCompletionSource.getTask();
    }


    public static File createFolder() {
        File f = new File(AppUtils.getAppLocationFolder() + File.separator + STORAGE_FOLDER);
        if (!f.exists()) {
            //noinspection ResultOfMethodCallIgnored
            f.mkdirs();
        }
        // The result of mkdirs is ignored, so the returned File may name a folder that could not
        // be created.
        return f;
    }


}
