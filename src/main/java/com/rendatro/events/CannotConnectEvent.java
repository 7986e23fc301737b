package com.rendatro.events;

/**
 * Carries no fields; posting the type alone is the message.
 */
public class CannotConnectEvent {
    public CannotConnectEvent(){
    }
}
