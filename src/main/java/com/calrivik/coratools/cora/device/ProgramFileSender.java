package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * A component that sends a program file to a datalogger.
 */
public class ProgramFileSender extends DeviceBase implements CsiEventReceiver {

    /** The name the program will have on the datalogger. */
    public String logger_program_name;
    /** Where to send feedback to from this component. */
    private ProgramFileSenderClient client = null;
    /**
     * Supplies the program bytes one fragment at a time. It is set only while the component is out
     * of standby, and finish() clears it.
     */
    private FileSenderSource source = null;
    private my_state_type my_state = my_state_type.state_standby;
    /**
     * Stays -1 until on_devicebase_ready assigns a transaction number. Every fragment of one
     * upload carries the same number.
     */
    private int send_tran = -1;
    /**
     * Refreshed from source.at_end() after each read. Once it is true, an ok acknowledgement sends
     * nothing more, and the upload then waits for a status notification.
     */
    private boolean sent_all = false;
    // When set, fragment progress is not reported to the client
    private boolean received_extended = false;
    /** Option flag sent to the server along with the first fragment of the program. */
    public boolean prevent_first_stop = false;
    /** Buffer for the fragments read from the source. */
    private byte[] send_buff = new byte[2048];

    /** Initializes and runs this component (for uploading a program file to a datalogger).
     *
     * @param new_client The {@link ProgramFileSenderClient} for this request.
     * @param new_source Supplies the program file to be sent.
     * @param router The {@link CsiRouter} that will process this request.
     * @return <code>true</code> if the process initiation was successful.
     */
    public boolean start(ProgramFileSenderClient new_client, FileSenderSource new_source, CsiRouter router) {
        boolean rtn = false;

        // Starts only from standby and with both client and source given. Any other call returns
        // false and changes nothing.
        if (my_state == my_state_type.state_standby && new_client != null && new_source != null) {
            // The state is set before super.start so that finish() in the failure branch sees a
            // non-standby state and does its clean up.
            my_state = my_state_type.state_delegate;
            client = new_client;
            source = new_source;
            rtn = super.start(router);
            if (!rtn) {
                // Returns the component to standby so it can be started again.
                finish();
            }
        }

        return rtn;
    }

    /** Initializes and runs this component (for uploading a program file to a datalogger).
     *
     * @param new_client The {@link ProgramFileSenderClient} for this request.
     * @param new_source Supplies the program file to be sent.
     * @param other_client The other client that is associated with the datalogger to which the program file will be sent.
     * @param own_logon If <code>true</code>, this component will use its own logon data so it can perform its job
     *     somewhat independent of the <code>other_client</code>.
     * @return <code>true</code> if the process initiation was successful.
     */
    public boolean start(ProgramFileSenderClient new_client, FileSenderSource new_source, ClientBase other_client,
                         boolean own_logon) {
        boolean rtn = false;

        if (my_state == my_state_type.state_standby && new_client != null && new_source != null) {
            my_state = my_state_type.state_delegate;
            client = new_client;
            source = new_source;
            rtn = super.start(other_client, own_logon);
            if (!rtn) {
                finish();
            }
        }

        return rtn;
    }

    /** Closes the session with the server (for uploading a program file to a datalogger) and removes this component from
     * the <em>event register</em>.
     */
    @Override
    public void finish() {
        // The guard lets finish() be called more than once, for example from receive() and again
        // from the client, without a second super.finish().
        if (my_state != my_state_type.state_standby) {
            my_state = my_state_type.state_standby;
            client = null;
            source = null;
            // Drops any completion event still queued, so a finished component is not reported on
            // twice.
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
            ProgramFileSenderClient report = client;
            finish();
            report.on_complete(this, event.outcome);
        }
    }

    /** Sends the first fragment of the program file (for uploading a program to a datalogger).
     *
     * Called after the logon to the server associated with the upload has succeeded.
     */
    @Override
    protected void on_devicebase_ready() {
        // Each upload takes a new transaction number and resets the per-upload flags before the
        // first fragment goes out.
        send_tran = ++last_tran_no;
        my_state = my_state_type.state_active;
        sent_all = false;
        received_extended = false;
        // false marks the first fragment, which also carries the program name and run options.
        send_next(false);
    }

    /** Calls {@link ProgramFileSenderClient#on_complete} (for uploading a program to a datalogger).
     *
     * Called after the logon to the server associated with the upload has failed.
     *
     * @param failure The type of logon failure that occurred.
     */
    @Override
    protected void on_devicebase_failure(DeviceBase.DevicebaseFailure failure) {
        ProgramFileSenderClient.OutcomeType outcome;

        switch (failure) {
            case failure_session:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_session;
                break;
            case failure_logon:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_logon;
                break;
            case failure_security:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_security;
                break;
            case failure_unsupported:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unsupported;
                break;
            case failure_invalid_device_name:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_invalid_device_name;
                break;
            default:
                outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unknown;
                break;
        }

        // Failure is posted as an event rather than reported directly, so the client always hears
        // of it through receive(), after finish().
        new event_complete(this, outcome).post();
    }

    /**
     * @param is_continuation (for uploading a program to a datalogger) if false, this is the first fragment and the
     *                    program name and run options are sent along with it.
     */
    private void send_next(boolean is_continuation) {
        // Message 232 carries: transaction, last-fragment flag, fragment length, the fragment
        // bytes, and a false flag. The first fragment then adds the program name, a zero byte,
        // true and prevent_first_stop, in that order.
        CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_program_file_send_cmd);
        int fragment_len = source.read_buff(send_buff);
        // at_end() is checked after the read, so the fragment that empties the source is the one
        // sent with the last-fragment flag set.
        sent_all = source.at_end();
        cmd.add_int4(send_tran);
        cmd.add_bool(sent_all);
        cmd.add_int4(fragment_len);
        cmd.add_block(send_buff, 0, fragment_len);
        cmd.add_bool(false);

        if (!is_continuation) {
            // The destination name is sent only with the first fragment, so it must be set before
            // start().
            cmd.add_str(logger_program_name);//Program Destination Filename
            cmd.add_uint1(0);
            cmd.add_bool(true);
            cmd.add_bool(prevent_first_stop);
        }

        router.send_message(cmd);
    }

    /**
     * Handles various responses from the server (for uploading a program to a datalogger).
     *
     * @param router The {@link CsiRouter} that lets this component talk to the server.
     * @param message The message received.
     */
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message) {
        // Messages 233, 234 and 385 are handled here only while active. Before the session is
        // ready, or after finish(), they go to the base class.
        if (my_state == my_state_type.state_active) {

            switch (message.message_type) {
                case DeviceDefs.message_program_file_send_ack:
                    on_send_ack(message);
                    break;
                case DeviceDefs.message_program_file_send_status_not:
                    on_status_not(message);
                    break;
                case DeviceDefs.message_program_file_send_status_not_ex:
                    on_status_not_ex(message);
                    break;
                default:
                    super.on_net_message(router, message);
                    break;
            }
        } else {
            super.on_net_message(router, message);
        }
    }

    /** Responds to a <em>send acknowledge</em> message (for uploading a program to a datalogger).
     *
     * @param message Stores command fields.
     */
    private void on_send_ack(CsiMessage message) {
        // A null outcome means the upload continues. Any non-null value ends it.
        ProgramFileSenderClient.OutcomeType outcome = null;
        try {
            message.move_past(4);
            int resp_code = message.read_int4();

            switch (resp_code) {
                case 0: // ok
                    // After the last fragment, an ok only confirms receipt, and completion waits
                    // for a status notification.
                    if (!sent_all) {
                        // true: later fragments do not repeat the name and options.
                        send_next(true);
                    }
                    break;
                case 1: // in progress
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_in_progress;
                    break;
                // Codes 3 and 4 both mean the program name cannot be used.
                case 3: // no program name
                case 4: // invalid program name
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_invalid_program_name;
                    break;
                case 5: // insufficient server resources
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_server_resource;
                    break;
                case 6: // comms disabled
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_comms_disabled;
                    break;
                case 8: // network locked
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_network_locked;
                    break;
                // Code 2, code 7 and any unlisted code end the upload as an unknown failure.
                default:
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unknown;
                    break;
            }
        }
        catch (CsiMessage.MessageException e) {
            // A truncated or malformed acknowledgement ends the upload.
            outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unknown;
        }

        if (outcome != null) {
            new event_complete(this, outcome).post();
        }

    }

    /**
     * Responds to a <em>status notification</em> command (for uploading a program to a datalogger) and exits the server session when
     * the upload process completes.
     *
     * @param message Stores command fields.
     */
    private void on_status_not(CsiMessage message) {
        ProgramFileSenderClient.OutcomeType outcome = null;
        try {
            message.move_past(4);
            int resp_code = message.read_int4();

            long bytes_sent = message.read_uint4();
            long bytes_total = message.read_uint4();

            // Progress is reported before the code is examined, so the client also gets the byte
            // counts that come with the final status, unless an extended status has already told
            // of the last fragment.
            if (!received_extended) {
                client.on_fragment_sent(this, bytes_sent, bytes_total);
            }

            switch (resp_code) {
                case 0: // success
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_success;
                    break;
                case 1: // in progress
                    // pass
                    break;
                case 2: // compile fail
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_compile;
                    break;
                case 3: // communication fail
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_comms;
                    break;
                case 4: // security fail
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_logger_security;
                    break;
                case 5: // buffer full
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_logger_buffer;
                    break;
                case 6: // comms disabled
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_comms_disabled;
                    break;
                case 7:
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_table_defs;
                    break;
                case 9: // invalid program name
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_invalid_program_name;
                    break;
                case 10: // datalogger inaccessible
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_inaccessable;
                    break;
                case 11: // root directory full
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_root_dir_full;
                    break;
                // Code 8 and any unlisted code end the upload as an unknown failure.
                default:
                    outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unknown;
                    break;
            }

            if (outcome != null) {
                new event_complete(this, outcome).post();
            }
        }
        catch (CsiMessage.MessageException e) {
            outcome = ProgramFileSenderClient.OutcomeType.outcome_failure_unknown;
            new event_complete(this, outcome).post();
        }
    }

    /**
     * Extended status: event 1 means the last fragment was sent, and event 2 means table
     * definitions are being read. These only inform the client and never end the upload. Other
     * event values are ignored.
     */
    private void on_status_not_ex(CsiMessage message) {
        received_extended = true;
        try {
            message.move_past(4);
            int event = message.read_int4();
            if (event == 1) {
                client.on_last_fragment_sent(this);
            }
            else if (event == 2) {
                client.on_getting_tables(this);
            }
        }
        catch (CsiMessage.MessageException e) {
            // Only a malformed extended status ends the upload.
            new event_complete(this, ProgramFileSenderClient.OutcomeType.outcome_failure_unknown).post();
        }
    }

    /**
     * standby -> delegate on start(), delegate -> active once the device session is ready, and any
     * state -> standby on finish().
     */
    private enum my_state_type {
        /** (for uploading a program to a datalogger) the server session has not been attempted. */
        state_standby,
        /** (for uploading a program to a datalogger) waiting for the device session to become ready. */
        state_delegate,
        /** (for uploading a program to a datalogger) the server session has been established. */
        state_active,
    }

    /** The event that represents the completion of uploading a program to a datalogger. */
    private class event_complete extends CsiEvent {

        /** Used for notifying the client associated with the upload of a program to a datalogger to notify
         * that client of the outcome using one of the reasons provided.
         */
        ProgramFileSenderClient.OutcomeType outcome;

        event_complete(ProgramFileSender component, ProgramFileSenderClient.OutcomeType new_outcome) {
            // receive() casts every event to event_complete without checking event_id.
            event_id = 1;
            receiver = component;
            outcome = new_outcome;
        }
    }
}
