/*
 * Routes messages between one CsiConn and the CsiNode clients holding sessions on it. The
 * constructor hands itself to the connection through set_router; incoming messages arrive through
 * receive_message and a failed connection is reported through on_conn_failure. The routes map ties
 * each open session number to its node, and the connection is attached when the first session
 * opens and detached when the last one is removed.
 */
package com.calrivik.coratools.messaging;

import java.util.HashMap;
import java.util.Map;

/**
 * The router class acts as a central message shuffler and is directly attached to the connection
 */

public class CsiRouter {

	/** Constructor, calling connection passed as argument */
	public CsiRouter(CsiConn conn_) {
		conn = conn_;
		conn.set_router(this);
		last_session_no = 0;
		routes = new HashMap<Integer, CsiNode>();
	}
	
    /** Return an unused session number */
    public int open_session(CsiNode node) {
    	// Numbers are tried upward from the last one issued, skipping 0 and any still in use: with
    	// last 5 and session 6 open, the result is 7. Past Integer.MAX_VALUE the count wraps to
    	// negative numbers.
    	int rtn = last_session_no + 1;
    	boolean is_unique = false;
    	if (rtn == 0) rtn = 1;
    	while (is_unique == false) {
    		if (routes.containsKey(rtn) == false) is_unique = true;
    		else {
    			rtn++;
    			if (rtn == 0) rtn = 1;
    		}
    	}
    	if (routes.size() == 0) conn.attach();
        routes.put(rtn, node);
        last_session_no = rtn;
        
        return rtn;
    }

    public void close_session(int session_no) {
        // Unknown session numbers are ignored, so closing the same session twice sends only one
        // close command.
        if (routes.containsKey(session_no) == true) {
            // send close message
        	CsiMessage close_cmd = new CsiMessage(session_no, CsiDefs.message_session_close_cmd);
            conn.send_message(close_cmd);
            routes.remove(session_no);
            if (routes.size() == 0) conn.detach();
        }
    }

    public boolean session_is_valid(int session_no) {
    	return routes.containsKey(session_no);
    }

    public boolean send_message(CsiMessage message) {
    	boolean rtn = false;
    	if (routes.containsKey(message.session_no) == true) {
            rtn = true;
            conn.send_message(message);
    	}
    	return rtn;
    }

    public void receive_message(CsiMessage message) {
        try {
        	CsiNode node = routes.get(message.session_no);
            if (node == null) return;
            // check for close or rejection reply
            if (message.message_type == CsiDefs.message_session_closed_not || message.message_type == CsiDefs.message_session_close_cmd) {
            	// A close command from the other side carries no reason code and is reported as a
            	// connection failure.
            	SessionBrokenReason reason = SessionBrokenReason.reason_connection_failed;
            	if (message.message_type == CsiDefs.message_session_closed_not) {
            		// The constant of the server's code; an unknown code stays a connection failure.
            		long code = message.read_uint4();
            		for (SessionBrokenReason known : SessionBrokenReason.values())
            			if (known.getReason() == code) reason = known;
            	}
            	// The route is removed before the callback, so session_is_valid already returns
            	// false inside it. If the reason code was missing, MessageException skipped this
            	// step and the session stays open.
            	routes.remove(message.session_no);
            	if (routes.size() == 0) conn.detach();
                node.on_net_session_broken(this, message.session_no, reason);
            }
            else if (message.message_type == CsiDefs.message_rejected_not) {
            	long status = message.read_uint4();
            	if (status == CsiDefs.rejected_orphaned_session) {
            		routes.remove(message.session_no);
            		if (routes.size() == 0) conn.detach();
                    node.on_net_session_broken(this, message.session_no, SessionBrokenReason.reason_no_object);
            	} else {
            		// Other rejections leave the session open, and the reset lets the node reread
            		// the status from the body start.
            		message.reset();
            		node.on_net_message(this, message);
            	}
            }
            else {
            	message.reset();
                node.on_net_message(this, message);
            }
        } catch (CsiMessage.MessageException e) {
        	// malformed messages are ignored
        }
    }

    public void on_conn_failure() {
        // force-close all sessions
        HashMap<Integer, CsiNode> temp = new HashMap<Integer, CsiNode>(routes);
        routes.clear();
        for (Map.Entry<Integer, CsiNode> entry : temp.entrySet()) {
            entry.getValue().on_net_session_broken(this, entry.getKey(), SessionBrokenReason.reason_connection_failed);
        }
    }

    private CsiConn conn;
    private int last_session_no;
    private Map<Integer, CsiNode> routes;

}
