/*
 * Contract for queuing events and voiding pending ones before delivery.
 */
package com.calrivik.coratools.events;

public interface CsiEventDispatcher 
{
	public void post_event(CsiEvent event);
	public void clear_all_events();
	public void clear_events_for_receiver(CsiEventReceiver receiver);
}
