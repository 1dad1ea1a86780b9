/*
 * Asks the device to poll one named collect area and relays progress and the final outcome to a
 * CollectAreaPollerClient. start, guarded by state and a non-empty collect_area_name, hands
 * session setup to DeviceBase; on_devicebase_ready sends the poll command and enters active; poll
 * acks and status notices then arrive through on_net_message. Progress goes straight to the
 * client, while completion is posted as an event_complete and delivered by receive after the
 * poller returns to standby.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

public class CollectAreaPoller extends DeviceBase implements CsiEventReceiver {

    private CollectAreaPollerClient client;
    /**
     * Standby accepts start; delegate waits on DeviceBase; active handles poll replies. A client
     * is held in every state but standby.
     */
    private my_state_type my_state;
    public String collect_area_name;
    /**
     * Sent with the poll as its get_value number; set it before start. It defaults to
     * priority_higher.
     */
    public Priority priority;

    private enum my_state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /**
     * Each constant carries the number written into the poll command: 1 for lower, 2 for same, 3
     * for higher.
     */
    public enum Priority {
        priority_lower(1),
        priority_same(2),
        priority_higher(3);

        private int value;

        Priority(int value) {
            this.value = value;
        }

        public int get_value() {
            return value;
        }
    }


    public  CollectAreaPoller () {
        priority = Priority.priority_higher;
        collect_area_name = "";
        client = null;
        my_state = my_state_type.state_standby;
    }

    /**
     * Returns false, changing nothing, when already running, when the client is null, or when
     * collect_area_name is null or empty. A refused DeviceBase start calls finish so the poller is
     * back in standby.
     */
    public boolean start (CollectAreaPollerClient client_, CsiRouter _router) {
        boolean rtn = false;
        if (my_state == my_state_type.state_standby && client_ != null) {
            if (collect_area_name != null && collect_area_name.length() > 0) {
                my_state = my_state_type.state_delegate;
                client = client_;
                rtn = super.start(_router);
                if (!rtn) finish();
            }
        }
        return rtn;
    }

    /**
     * Same checks as the router overload; the session comes from a ClientBase passed on to
     * DeviceBase with should_start_base.
     */
    public boolean start (CollectAreaPollerClient the_client, ClientBase base, boolean should_start_base) {
        boolean rtn = false;
        if (my_state == my_state_type.state_standby && the_client != null) {
            if (collect_area_name != null && collect_area_name.length() != 0) {
                my_state = my_state_type.state_delegate;
                client = the_client;
                rtn = super.start(base, should_start_base);
                if (!rtn) {
                    finish();
                }
            }
        }
        return rtn;
    }

    /**
     * Only acts outside standby, so repeated calls do nothing; the client is cleared before
     * DeviceBase.finish runs.
     */
    public void finish() {
        if (my_state != my_state_type.state_standby) {
            my_state = my_state_type.state_standby;
            client = null;
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }

    public void receive(CsiEvent ev) {
        // Events reaching a poller in standby are ignored, so the client hears at most one
        // completion per start.
        if (my_state != my_state_type.state_standby) {
            event_complete event = (event_complete)ev;
            CollectAreaPollerClient report = client;
            // Because finish runs first, the client can start this poller again inside
            // on_complete.
            finish(); // clears client
            report.on_complete(this, event.outcome);
        }
    }

    protected void on_devicebase_ready () {
        CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_selective_manual_poll_cmd);
        //   contains:
        //     uint4   transaction no
        //     wstr    collect area name
        //     uint4   priority level (see Priority)
        //     bool
        cmd.add_uint4(++last_tran_no);
        cmd.add_wstr(collect_area_name);
        cmd.add_uint4(priority.get_value());
        cmd.add_bool(true);
        // on_net_message only treats poll replies as this poller's while it is active, so the
        // state changes here before sending.
        my_state = my_state_type.state_active;
        router.send_message(cmd);
    }

    protected void on_devicebase_failure (DeviceBase.DevicebaseFailure failure) {
        CollectAreaPollerClient.OutcomeType outcome;
        switch (failure) {
            case failure_logon: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_logon; break;
            case failure_session: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_session; break;
            case failure_unsupported: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_unsupported; break;
            case failure_invalid_device_name: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_invalid_device_name; break;
            case failure_security: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_security; break;
            default: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_unknown; break;
        }
        new event_complete(this, outcome).post();
    }

    public void on_net_message(CsiRouter _router, CsiMessage buf) {
        if (my_state == my_state_type.state_active) {
            if (buf.message_type == DeviceDefs.message_selective_manual_poll_ack) on_poll_ack (buf);
            else if (buf.message_type == DeviceDefs.message_selective_manual_poll_status_not) on_status_not (buf);
            else super.on_net_message(_router, buf);
        } else super.on_net_message(_router, buf);
    }

    private void on_poll_ack (CsiMessage pBuf) {
        try {
            pBuf.move_past(4); // transaction_no
            int resp_code = pBuf.read_int4();
            // Progress counts are optional in the ack; when 8 or more bytes remain, they are
            // reported before the outcome is posted.
            if (pBuf.whats_left() >= 8) {
                long values_expected = pBuf.read_uint4();
                long values_stored = pBuf.read_uint4();
                client.on_progress(this, values_expected, values_stored);
            }
            CollectAreaPollerClient.OutcomeType outcome;
            // Two response codes share each of the busy and comms outcomes: 10 and 13 are busy, 6
            // and 7 are comms. Unlisted codes give outcome_failure_unknown.
            switch (resp_code) {
                case 1: outcome = CollectAreaPollerClient.OutcomeType.outcome_success; break;
                case 3: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_invalid_collect_area_name; break;
                case 5: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_comms_disabled; break;
                case 11: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_file_io; break;
                case 10:
                case 13: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_logger_busy; break;
                case 6:
                case 7: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_comms; break;
                case 9: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_table_defs; break;
                default: outcome = CollectAreaPollerClient.OutcomeType.outcome_failure_unknown; break;
            }
            new event_complete(this, outcome).post();
        } catch (CsiMessage.MessageException e) {
            new event_complete(this, CollectAreaPollerClient.OutcomeType.outcome_failure_unknown).post();
        }
    }

    // progress notification
    private void on_status_not (CsiMessage pBuf) {
        // Skips the transaction number, then passes both counts straight to the client while
        // staying active; a short message ends the poll with outcome_failure_unknown.
        try {
            pBuf.move_past(4);
            long values_expected = pBuf.read_uint4();
            long values_stored = pBuf.read_uint4();
            client.on_progress(this, values_expected, values_stored);
        } catch (CsiMessage.MessageException e) {
            new event_complete(this, CollectAreaPollerClient.OutcomeType.outcome_failure_unknown).post();
        }
   }

        /**
         * Carries only the outcome; posting it defers the client's on_complete to receive.
         */
        private class event_complete extends CsiEvent {
            public CollectAreaPollerClient.OutcomeType outcome;

            public  event_complete(CollectAreaPoller poller, CollectAreaPollerClient.OutcomeType _outcome) {
                event_id = 1;
                receiver = poller;
                outcome = _outcome;
            }
        }
}
