/*
 * Reasons passed to on_net_session_broken; each code is matched against the reason in a
 * session-closed notification.
 */
package com.calrivik.coratools.messaging;

public enum SessionBrokenReason {
    reason_connection_failed(0),
    reason_no_object(1),
    reason_no_resources(2),
    reason_shut_down(3);

	private long reason;
	
	private SessionBrokenReason(long reason_) { reason = reason_; }
	public long getReason() { return reason; }
	public void setReason(long reason_) { reason = reason_; }

}
