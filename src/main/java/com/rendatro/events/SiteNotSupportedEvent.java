/*
 * Checks a URL against the app's list of unsupported sites and posts an event naming the first
 * match on the default EventBus.
 */
package com.rendatro.events;

import com.rendatro.App;
import com.rendatro.R;

import org.greenrobot.eventbus.EventBus;

public class SiteNotSupportedEvent {

    public String site;

    public SiteNotSupportedEvent(String site){
        this.site = site;
    }

    public static void postIfSiteNotSupported(String url){

        // A null URL posts nothing.
        if(url == null) return;

        String[] sites = App.Context().getResources().getStringArray(R.array.site_not_supported);
        for (String site: sites) {
            // Plain substring match, so the order of the resource array decides which site is
            // reported when several entries match.
            if(url.contains(site)){
                EventBus.getDefault().post(new SiteNotSupportedEvent(site));
                return;
            }
        }

    }

}
