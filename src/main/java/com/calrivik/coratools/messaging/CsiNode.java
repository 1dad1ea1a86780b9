package com.calrivik.coratools.messaging;

/** Interface to a client-type object */
public interface CsiNode {

	/** Generic callback to handle incoming message */
	public void on_net_message(CsiRouter sender, CsiMessage message);

	/** Callback sent to a session client when it has been aborted */
	public void on_net_session_broken(CsiRouter sender, long session_no, SessionBrokenReason reason_code);

}
