/*
 * Resolves a URL into a one-item media list through ContentTypeRequester, returning null rather
 * than an empty list when no media is found.
 */
package com.rendatro.core;

import bolts.Task;

import java.util.ArrayList;
import java.util.List;

import lib.player.IMedia;

public class BasicMediaResolver implements IMediaResolver {
    @Override
    public Task<List<IMedia>> resolve(String url) {
        return ContentTypeRequester.requestForMedia(url)
                .continueWith(task -> {
                    IMedia m = task.getResult();
                    return m != null ? new ArrayList<IMedia>() {{
                        add(m);
                    }} : null;
                });
    }

}
