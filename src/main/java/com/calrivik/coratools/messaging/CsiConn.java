package com.calrivik.coratools.messaging;

/** Interface to a server connection */

public interface CsiConn {

	/** Set router to receive messages.  There should always
	 * be one router associated with a connection. */
	public void set_router(CsiRouter router);

	/** Register the calling router as handling incoming messages. */
	public void attach();
	
	/** Stop registration of router. */
	public void detach();
	
	/** Send a message. */
	public void send_message(CsiMessage message);

	
	
}
