package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/** Gets general information about a compiled program in the datalogger's program store, if there is one. */
public class ProgramStatsGetter extends DeviceBase implements CsiEventReceiver {

    /** Where to send feedback from this component. */
    ProgramStatsGetterClient client = null;
    /** If true, the server may answer with the stats it has cached for this logger. */
    public boolean use_cached = true;
    /** The current activity being performed. */
    private my_state_type my_state = my_state_type.state_standby;

    /** Initializes and runs this component (for retrieving the logger program stats).
     *
     * @param new_client The {@link ProgramStatsGetterClient} for this request.
     * @param router The {@link CsiRouter} that will process this request.
     * @return <code>true</code> if the process initiation was successful.
     */
    public boolean start(ProgramStatsGetterClient new_client, CsiRouter router) {
        boolean rtn = false;

        // Starts only from standby with a client given. Any other call returns false and changes
        // nothing.
        if (new_client != null && my_state == my_state_type.state_standby) {
            client = new_client;
            // The state is set before super.start so that finish() in the failure branch sees a
            // non-standby state and does its clean up.
            my_state = my_state_type.state_delegate;
            rtn = super.start(router);
            if (!rtn) {
                // Returns the component to standby so it can be started again.
                finish();
            }
        }

        return rtn;
    }

    /** Initializes and runs this component (for retrieving the logger program stats).
     *
     * @param new_client The {@link ProgramStatsGetterClient} for this request.
     * @param other_client Where to send messages from this component.
     * @param own_logon If true, this component will use its own logon data so it can perform its job
     *     somewhat independent of the <code>other_client</code>.
     * @return <code>true</code> if the process initiation was successful.
     */
    public boolean start(ProgramStatsGetterClient new_client, ClientBase other_client, boolean own_logon) {
        boolean rtn = false;

        if (new_client != null && my_state == my_state_type.state_standby) {
            client = new_client;
            my_state = my_state_type.state_delegate;
            rtn = super.start(other_client, own_logon);
            if (!rtn) {
                finish();
            }
        }

        return rtn;
    }

    /** Gets rid of this component and removes this component from the <em>event register</em>.
     */
    @Override
    public void finish() {
        // The guard lets finish() be called more than once without a second super.finish().
        if (my_state != my_state_type.state_standby) {
            my_state = my_state_type.state_standby;
            client = null;
            // Drops any completion event still queued, so the client is not reported on twice.
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }

    /** Receives <code>this</code> from the <em>event register</em>.
     *
     * @param ev The "complete" event.
     */
    @Override
    public void receive(CsiEvent ev) {
        if (my_state != my_state_type.state_standby) {
            event_complete event = (event_complete) ev;
            // The client is taken before finish() nulls it. It is notified only after finish(), so
            // on_complete may start this component again.
            ProgramStatsGetterClient report = client;
            finish();
            report.on_complete(this, event.outcome, event.stats);
        }
    }

    /** Called after the logon to the server associated with the retrieval of the datalogger program stats has succeeded, and sends <em>get</em>.
     */
    @Override
    protected void on_devicebase_ready() {
        // Message 1030 carries a new transaction number, then the use_cached flag.
        CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_get_program_stats_cmd);
        cmd.add_int4(++last_tran_no);
        cmd.add_bool(use_cached);
        // The state is set before sending so that the 1031 acknowledgement is handled by
        // on_get_ack and not passed to the base class.
        my_state = my_state_type.state_active;
        router.send_message(cmd);
    }

    /** Called to notify the client associated with the retrieval of the datalogger program stats that the logon to the server has failed.
     *
     * @param failure The type of logon failure that occurred.
     */
    @Override
    protected void on_devicebase_failure(DeviceBase.DevicebaseFailure failure) {
        ProgramStatsGetterClient.OutcomeType outcome;

        switch (failure) {
            case failure_session:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_session;
                break;
            case failure_logon:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_logon;
                break;
            case failure_security:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_security;
                break;
            case failure_unsupported:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_unsupported;
                break;
            case failure_invalid_device_name:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_invalid_device_name;
                break;
            default:
                outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_unknown;
                break;
        }

        // Failure is posted as an event rather than reported directly, so the client always hears
        // of it through receive(), after finish().
        new event_complete(this, outcome).post();
    }

    /** Intercepts messages from the server after this component has been initialized.
     *
     * @param router The {@link CsiRouter} that can process the <code>message</code>.
     * @param message The command and associated data to process.
     */
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message) {
        if (my_state == my_state_type.state_active) {
            if (message.message_type == DeviceDefs.message_get_program_stats_ack) {
                on_get_ack(message);
            }
            else {
                super.on_net_message(router, message);
            }
        }
        else {
            super.on_net_message(router, message);
        }
    }

    /** Uses the response from the server for the retrieval of the datalogger program stats and reports the outcome.
     *
     * @param message Stores command fields.
     */
    private void on_get_ack(CsiMessage message) {
        // The outcome starts as success, and failure codes overwrite it. Stats are filled only for
        // code 1, so a failure reports null stats.
        event_complete event = new event_complete(this, ProgramStatsGetterClient.OutcomeType.outcome_success);

        try {
            message.move_past(4);
            int resp_code = message.read_int4();
            switch (resp_code) {
                case 1: // ok
                    event.stats = new ProgramStats();
                    event.stats.os_version = message.read_str();
                    event.stats.os_sig = message.read_uint2();
                    event.stats.serial_no = message.read_str();
                    event.stats.power_up_prog = message.read_str();
                    int program_state = message.read_int4();
                    // An unlisted program state value leaves program_state null while the rest of
                    // the stats are still read.
                    switch (program_state) {
                        case 0: // no program
                            event.stats.program_state = ProgramStats.ProgramStateType.state_no_program;
                            break;
                        case 1: // running
                            event.stats.program_state = ProgramStats.ProgramStateType.state_running;
                            break;
                        case 2: // compile error
                            event.stats.program_state = ProgramStats.ProgramStateType.state_compile_error;
                            break;
                        case 3: // paused
                            event.stats.program_state = ProgramStats.ProgramStateType.state_program_paused;
                            break;
                    }
                    event.stats.program_name = message.read_str();
                    event.stats.program_sig = message.read_uint2();
                    event.stats.compile_time = message.read_stamp();
                    event.stats.compile_result = message.read_str();
                    // the station name is optional
                    if (message.whats_left() >= 4) {
                        event.stats.station_name = message.read_str();
                    }
                    break;
                case 2: // communication error
                    event.outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_comms;
                    break;
                case 3: // security code fail
                    event.outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_logger_security;
                    break;
                case 5: // communication disabled
                    event.outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_comms_disabled;
                    break;
                // Code 4 and any unlisted code report an unknown failure.
                default:
                    event.outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_unknown;
                    break;
            }
        }
        catch (CsiMessage.MessageException E) {
            event.outcome = ProgramStatsGetterClient.OutcomeType.outcome_failure_unknown;
            // Stats that were partly read before the error are dropped, so the client never gets
            // half-filled stats.
            event.stats = null;
        }

        // Every acknowledgement ends the request, whether it succeeded or failed.
        event.post();
    }

    private enum my_state_type {
        /** the server session has not been attempted to get the logger program stats. */
        state_standby,
        /** waiting for the device session to become ready. */
        state_delegate,
        /** the server session has been established to retrieve the logger program stats. */
        state_active;
    }

    /** The event that represents the completion of the call to get the logger program stats. */
    private class event_complete extends CsiEvent {

        /** Provides information about a program stored in the datalogger if there is one available.*/
        ProgramStats stats;
        /** Used for notifying the client associated with the retrieval of the datalogger program stats to notify
         * that client of the outcome using one of the reasons provided.
         */
        ProgramStatsGetterClient.OutcomeType outcome;

        /** Constructor.
         *
         * @param getter The {@link ProgramStatsGetter} that initiated this retrieval of the datalogger program stats.
         * @param new_outcome Reason to be set for the event.
         */
        public event_complete(ProgramStatsGetter getter, ProgramStatsGetterClient.OutcomeType new_outcome) {
            outcome = new_outcome;
            event_id = 1;
            receiver = getter;
        }
    }
}
