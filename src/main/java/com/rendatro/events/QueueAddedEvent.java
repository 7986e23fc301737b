package com.rendatro.events;

import com.rendatro.db.Media;

public class QueueAddedEvent {

    public Media media;

    public QueueAddedEvent(Media media){
        this.media = media;
    }
}
