package com.calrivik.coratools.events;

import android.os.Handler;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

/**
 * Batches posted events and delivers them on the thread whose Looper the Handler was bound to,
 * which is the thread that built the dispatcher.
 */
public class CsiAndroidEventDispatcher implements CsiEventDispatcher 
{
	List<CsiEvent> event_queue = new LinkedList<CsiEvent>();
	private MyHandler handler = new MyHandler(this);
	private boolean waiting_for_event = false;

	@Override
	public void post_event(CsiEvent event) 
	{
		// Note that access to the event list is synchronized
		// since events can occur on our main UI thread and
		// our CORA protocol delivery thread.
		//
		synchronized(event_queue)
		{
			event_queue.add(event);
			// Only one handler message is outstanding at a time. The flag is reset under the lock
			// when a batch is taken.
			if (!waiting_for_event)
			{
				// Note that we delay sending the message so that other messages can be added to our
				// list before we process them all.
				// 
				handler.sendEmptyMessageDelayed(1, 1);
				waiting_for_event = true;
			}
		}
	}
	
	private void dispatch_events()
	{
		// Loop through all events, dispatching each to its
		//  associated receiver
		//
		List<CsiEvent> temp;
		synchronized(event_queue)
		{
			// Make a temporary copy of our event list then clear 
			// the actual list. We must do this so that other incoming 
			// events don't get deleted unexpectedly when we clear 
			// the queue later.
			// 
			temp = new LinkedList<CsiEvent>(event_queue);
			waiting_for_event = false;
			event_queue.clear();
		}
			
		for (CsiEvent event : temp)
		{
			// Deliver each event that still has a receiver, then
			//  invalidate it
			// 
			if (event.receiver != null)
				event.receiver.receive(event);
			event.invalidate();
		}
	}


	@Override
	public void clear_all_events() 
	{
		// For each event that is waiting to be delivered, call its
		//  invalidate() method and delete it from the list
		//
		synchronized(event_queue)
		{
			for (CsiEvent event : event_queue)
				event.invalidate();
			event_queue.clear();
		}
	}


	@Override
	public void clear_events_for_receiver(CsiEventReceiver receiver) 
	{
		// For each event that goes to the specified receiver, call its
		//  invalidate() method
		//
		synchronized(event_queue)
		{
			// Matching events stay queued with their receiver nulled, and dispatch then drops
			// them. A batch already taken by dispatch_events is not affected.
			for (CsiEvent event : event_queue)
			{
				if (event.receiver == receiver)
					event.invalidate();
			}
		}
	}
	
	
	class MyHandler extends Handler
	{
		CsiAndroidEventDispatcher dispatcher;

		MyHandler(CsiAndroidEventDispatcher dispatcher_)
		{
			dispatcher = dispatcher_;
		}
		
		public void handleMessage(Message msg) 
		{
			dispatcher.dispatch_events();
		}
	}
}
