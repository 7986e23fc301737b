/*
 * Plain event object that holds a link and a redirect setting; the one-argument constructor leaves
 * allowRedirects at 0.
 */
package com.rendatro.events;

public class GoToBrowserEvent {

    public String link;
    public int allowRedirects;

    public GoToBrowserEvent(String link){
        this.link = link;
    }

    public GoToBrowserEvent(String link, int allowRedirects){
        this.link = link;
        this.allowRedirects = allowRedirects;
    }
}
