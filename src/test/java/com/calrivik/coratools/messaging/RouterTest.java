/*
 * Drives a CsiRouter over a connection whose methods do nothing, with a node that records each
 * ended session's reason and its code. A session-closed notice carrying code 1 is fed in as if
 * from the wire. A second session is then ended by a connection failure. The node must see the
 * server's reason first and the router's own, code 0, second.
 */
package com.calrivik.coratools.messaging;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** How the router tells a session's node that the session has ended. */
public class RouterTest {

    @Test
    public void a_closed_session_gets_the_servers_reason_and_a_lost_connection_its_own() throws Exception {
        List<String> seen = new ArrayList<String>();
        CsiNode node = new CsiNode() {
            public void on_net_message(CsiRouter sender, CsiMessage message) { }
            public void on_net_session_broken(CsiRouter sender, long session_no, SessionBrokenReason reason) {
                seen.add(reason + " " + reason.getReason());
            }
        };
        CsiRouter router = new CsiRouter(new CsiConn() {
            public void set_router(CsiRouter router) { }
            public void attach() { }
            public void detach() { }
            public void send_message(CsiMessage message) { }
        });
        CsiMessage closed = new CsiMessage(router.open_session(node), CsiDefs.message_session_closed_not);
        closed.add_uint4(1);
        // The four spare bytes hold the length that write puts first, so the message is rebuilt
        // from offset 4.
        byte[] buff = new byte[closed.get_length() + 4];
        closed.write(buff, 0);
        router.receive_message(new CsiMessage(buff, 4, closed.get_length()));
        router.open_session(node);
        router.on_conn_failure();
        assertEquals(List.of("reason_no_object 1", "reason_connection_failed 0"), seen);
    }
}
