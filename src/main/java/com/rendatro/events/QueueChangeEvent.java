/*
 * Event with no fields, so an instance conveys only its type.
 */
package com.rendatro.events;

public class QueueChangeEvent {

    public QueueChangeEvent(){

    }
}
