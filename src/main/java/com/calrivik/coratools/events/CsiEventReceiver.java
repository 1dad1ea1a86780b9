/*
 * Callback a dispatcher uses to deliver queued events to their target.
 */
package com.calrivik.coratools.events;

public interface CsiEventReceiver 
{
	 public void receive(CsiEvent ev);
}
