/*
 * Runs one datalogger clock check or clock set over a device session and reports the result to a
 * ClockSetterClient. start moves from standby to delegate and hands session setup to DeviceBase;
 * on_devicebase_ready sends the command and enters active; the matching ack or a DeviceBase
 * failure posts an event_complete, and receive returns to standby before calling the client. The
 * transaction number kept in clock_tran ties the ack to the command that was sent.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

public class ClockSetter extends DeviceBase implements CsiEventReceiver {

    public boolean should_set_clock;
    // true requests that the datalogger clock be set;
    // false requests only a check of the datalogger clock;
    public LoggerDate server_time;
    // sent as the new clock time only when should_set_clock is true and this is non-null;


    private enum state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /**
     * Standby accepts start; delegate waits on DeviceBase; active waits for the ack. A client is
     * held in every state but standby.
     */
    private state_type my_state;
    private ClockSetterClient client;
    /**
     * Transaction number sent with the current command; an ack carrying any other number is
     * dropped without posting an outcome.
     */
    private int clock_tran;

    public  ClockSetter () {
        should_set_clock = false;
        server_time = null;
        my_state = state_type.state_standby;
        client = null;
    }

    /**
     * Returns false, changing nothing, when the client is null or an operation is already running.
     * If DeviceBase refuses to start, finish puts the object back in standby so it can be started
     * again.
     */
    public boolean start (ClockSetterClient the_client, CsiRouter _router) {
        boolean rtn = false;
        if (the_client != null && my_state == state_type.state_standby) {
            client = the_client;
            my_state = state_type.state_delegate;
            rtn = super.start(_router);
            if (!rtn) {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Same rules as the router overload, but the session comes through a ClientBase that is passed
     * on to DeviceBase together with should_start_base.
     */
    public boolean start (ClockSetterClient the_client, ClientBase base, boolean should_start_base) {
        boolean rtn = false;
        if (the_client != null && my_state == state_type.state_standby) {
            client = the_client;
            my_state = state_type.state_delegate;
            rtn = super.start(base, should_start_base);
            if (!rtn) {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Does nothing in standby, so calling it twice is harmless; otherwise it drops the client and
     * the events queued for this object before calling DeviceBase.finish.
     */
    public void finish () {
        if (my_state != state_type.state_standby) {
            my_state = state_type.state_standby;
            client = null;
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }

    @Override
    public void receive(CsiEvent ev) {
        // Events that arrive while in standby are ignored, so only the first completion after a
        // start reaches the client.
        if (my_state != state_type.state_standby) {
            event_complete event = (event_complete)ev;
            ClockSetterClient report = client;
            // Finishing before the callback means the client sees standby and may start this
            // object again from inside on_complete.
            finish(); // clears client
            report.on_complete(this, event.outcome, event.logger_time, event.nsec_diff);
        }
    }

    @Override
    protected void on_devicebase_ready () {
        CsiMessage cmd = new CsiMessage(device_session_no,
                should_set_clock ? DeviceDefs.message_clock_set_cmd : DeviceDefs.message_clock_check_cmd);
        clock_tran = ++last_tran_no;
        cmd.add_int4(clock_tran);
        // A set command without server_time carries only the transaction number, just like a
        // check.
        if (should_set_clock && server_time != null)
            cmd.add_stamp(server_time);
        // on_net_message only looks at acks in active, so this state must be set for the reply to
        // be handled.
        my_state = state_type.state_active;
        router.send_message(cmd);
    }

    @Override
    protected void on_devicebase_failure (DevicebaseFailure failure) {
        ClockSetterClient.OutcomeType outcome;
        // Any failure not listed maps to outcome_failure_unknown.
        switch (failure) {
            case failure_logon:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_logon;
                break;
            case failure_session:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_session;
                break;
            case failure_unsupported:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_unsupported;
                break;
            case failure_invalid_device_name:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_invalid_device_name;
                break;
            case failure_security:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_security;
                break;
            default:
                outcome = ClockSetterClient.OutcomeType.outcome_failure_unknown;
                break;
        }
        new event_complete(this, outcome).post();
    }

    public void on_net_message(CsiRouter _router, CsiMessage buf) {
        if (my_state == state_type.state_active) {
            if (buf.message_type == DeviceDefs.message_clock_set_ack
                    || buf.message_type == DeviceDefs.message_clock_check_ack) {
                try {
                    int tran_no = buf.read_int4();
                    int resp_code = buf.read_int4();
                    event_complete event = new event_complete(this, ClockSetterClient.OutcomeType.outcome_failure_unknown);
                    // Only codes 1 and 2 carry the logger time and the nanosecond difference; for
                    // other codes these stay null and 0.
                    if (resp_code == 1 || resp_code == 2) {
                        event.logger_time = buf.read_stamp();
                        event.nsec_diff = buf.read_int8();
                    }
                    if (tran_no == clock_tran) {
                        // Codes not listed keep the outcome_failure_unknown set when the event was
                        // built.
                        switch(resp_code) {
                            case 1:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_clock_checked;
                                break;
                            case 2:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_clock_set;
                                break;
                            case 6:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_failure_comms_disabled;
                                break;
                            case 4:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_failure_logger_security;
                                break;
                            case 3:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_failure_comms;
                                break;
                            case 8:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_failure_logger_busy;
                                break;
                            case 7:
                                event.outcome = ClockSetterClient.OutcomeType.outcome_failure_cancelled;
                                break;
                        }
                        event.post();
                    }
                } catch (CsiMessage.MessageException ex) {
                    // A short or malformed ack ends the operation with outcome_failure_unknown,
                    // even when its transaction number was never checked.
                    new event_complete(this, ClockSetterClient.OutcomeType.outcome_failure_unknown).post();
                }
            } else super.on_net_message(_router, buf);
        } else super.on_net_message(_router, buf);
    }

    /**
     * Posted rather than delivered directly, so the client is called later from receive; the
     * defaults are an unknown outcome, no logger time and a zero difference.
     */
    private class event_complete extends CsiEvent {
        public ClockSetterClient.OutcomeType outcome;
        public LoggerDate logger_time;
        public long nsec_diff; // 1 nsec == 10^-9 sec == 10^-6 msec == 10^-3 usec

        public  event_complete(ClockSetter component, ClockSetterClient.OutcomeType _outcome) {
            event_id = 1;
            receiver = component;
            outcome = _outcome;
            logger_time = null;
            nsec_diff = 0;
        }
    }

}
