/*
 * Contract for turning a URL into a list of playable media asynchronously.
 */
package com.rendatro.core;

import bolts.Task;

import java.util.List;

import lib.player.IMedia;

public interface IMediaResolver {
    Task<List<IMedia>>resolve(String url);
}
