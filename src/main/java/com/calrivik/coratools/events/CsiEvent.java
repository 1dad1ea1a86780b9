package com.calrivik.coratools.events;

/**
 * The dispatcher is static and shared by every event.
 */
public class CsiEvent 
{
	// Define the static member variables that queue and process
	// user events
	//
	private static CsiEventDispatcher dispatcher;
	
	// Events are only posted once a dispatcher has been set
	// 
	static public void set_dispatcher(CsiEventDispatcher dispatcher_)
	{
		// If we already have a dispatcher and we're being
		// reset, clear all its events so that none of them
		// are delivered later
		//
		if (dispatcher != null)
			dispatcher.clear_all_events();
		
		// Passing null disables posting. Events already queued on the old dispatcher are
		// invalidated first.
		dispatcher = dispatcher_;
	}

	public static void clear_events_for_receiver(CsiEventReceiver receiver)
	{
		if (dispatcher != null)
			dispatcher.clear_events_for_receiver(receiver);
	}

	public static void create_and_post(int event_id, CsiEventReceiver receiver) 
	{
		// With no dispatcher set, the post is silently dropped.
		if (dispatcher != null)
		{
			CsiEvent event = new CsiEvent();
			event.event_id = event_id;
			event.receiver = receiver;
			dispatcher.post_event(event);
		}
	}

	public static void post(CsiEvent event) 
	{
		if (dispatcher != null)
			dispatcher.post_event(event);
	}

	// Define the methods and variables that define a user event
	//
	public int event_id;
 	public CsiEventReceiver receiver;

	
	public void post() 
	{
		// Hand this event to the dispatcher, which will  
		//  deliver it for us
		//
		if (dispatcher != null)
			dispatcher.post_event(this);
	}
	 
	/**
	 * Every event is invalidated after delivery, so reposting the same object needs its receiver
	 * set again.
	 */
	public void invalidate() 
	{
		//  This is called to invalidate the receiver pointer if the 
		//   receiver is no longer valid
		// 
		receiver = null;
	}
}
