/*
 * Wraps one IMedia reference, set by the constructor, as an event payload.
 */
package lib.player.events;

import lib.player.IMedia;

public class OnCastStartingEvent
{
    IMedia media;

    public OnCastStartingEvent(IMedia media)
    {
        this.media = media;
    }
}
