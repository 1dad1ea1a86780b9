package com.calrivik.coratools.messaging;

/**
 * Message types and rejection reasons used by the session protocol.
 */

public class CsiDefs {
	
	public static final int message_heart_beat = 1;

	// close message has no response

	public static final int message_session_close_cmd = 2;

	// body:
	//	u4 - reason

	public static final int message_session_closed_not = 3;

	// body:
	//	u4 - reason (1=unsupported, 2=malformed, 3=orphaned session, 4=security)

	static public final int rejected_unsupported = 1; 
	/**
	 * These are the reason values carried in message_rejected_not and message_session_closed_not
	 * bodies.
	 */
	static public final int rejected_malformed = 2; 
	static public final int rejected_orphaned_session = 3;
	static public final int rejected_security = 4;
	
	/**
	 * The body starts with a u4 reason, one of the rejected_ values; CsiRouter ends the session
	 * only for the orphaned-session reason.
	 */
	public static final int message_rejected_not = 4;
	
	public static final int message_query_server_cmd = 5;

	public static final int message_query_server_ack = 6;


}
