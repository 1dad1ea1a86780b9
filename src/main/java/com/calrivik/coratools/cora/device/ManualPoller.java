package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/// <summary>
/// The Device.ManualPoller component is used to request a manual poll of a data logger from the LoggerNet server.
/// </summary>
public class ManualPoller extends DeviceBase implements CsiEventReceiver {

    /**
     * Set only between start and finish; receive copies it before finish nulls it.
     */
    private ManualPollerClient client = null;
    private my_state_type my_state = my_state_type.state_standby;

    /**
     * Standby is idle and reusable, delegate means session setup is in progress, and active means
     * the poll command has been sent and replies 254 and 1009 are handled here.
     */
    private enum my_state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /// <summary>
    /// Start the component's device session setup and optional logon.
    /// </summary>
    /// <param name="in_delegate">the client interface</param>
    /// <param name="router">the active communications router</param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( ManualPollerClient in_delegate, CsiRouter router ) {
        // A null client or a poll already underway makes start return false. State and client are
        // set before super.start so that a failed start can be undone by finish, which acts only
        // outside standby.
        boolean rtn = false;
        if( this.my_state == ManualPoller.my_state_type.state_standby &&
            in_delegate != null ) {
            this.my_state = ManualPoller.my_state_type.state_delegate;
            this.client = in_delegate;
            rtn = super.start( router );
            if( !rtn ) {
                finish();
            }
        }

        return rtn;
    }

    /// <summary>
    /// Start the component's device session setup and optional logon, using a different client's session.
    /// </summary>
    /// <param name="in_delegate">the client interface</param>
    /// <param name="in_client">The existing component client.</param>
    /// <param name="own_logon">
    ///     <b>true</b> if the component will initiate a logon sequence after the device session setup.
    /// </param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( ManualPollerClient in_delegate, ClientBase in_client,
                          boolean own_logon ) {
        // Same rules as the router overload; only the session source differs.
        boolean rtn = false;
        if( this.my_state == my_state_type.state_standby &&
            in_delegate != null ) {
            this.my_state = my_state_type.state_delegate;
            this.client = in_delegate;
            rtn = super.start( in_client, own_logon );
            if( !rtn ) {
                finish();
            }
        }

        return rtn;
    }

    /// <summary>
    /// Cancel an in-progress collection. The client interface <see cref="ManualPollerClient.on_complete"/> method
    /// will <b>not</b> be called afterwards.
    /// </summary>
    public void finish() {
        // Repeat calls do nothing. Clearing queued events means an outcome already posted will not
        // reach on_complete after a cancel.
        if( my_state != my_state_type.state_standby ) {
            client = null;
            my_state = my_state_type.state_standby;

            CsiEvent.clear_events_for_receiver( this );
            super.finish();
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void receive( CsiEvent ev ) {
        // on_complete is reported at most once per start, because finish returns to standby before
        // the callback and later events are then ignored. That order also lets the callback start
        // a new poll on this instance.
        if( my_state != my_state_type.state_standby ) {
            event_complete event = (event_complete) ev;
            ManualPollerClient report = client;

            finish();
            report.on_complete( this, event.outcome );
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_ready() {
        CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_manual_poll_cmd );

        // A new transaction number is taken for every poll.
        cmd.add_int4( ++last_tran_no );
        cmd.add_bool( true );

        // Active must be set before sending so that the replies are dispatched to the handlers
        // below.
        my_state = my_state_type.state_active;
        router.send_message( cmd );
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_failure( DeviceBase.DevicebaseFailure failure ) {
        ManualPollerClient.OutcomeType outcome;

        switch( failure ) {
            case failure_session:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_session;
                break;

            case failure_logon:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_logon;
                break;

            case failure_security:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_security;
                break;

            case failure_unsupported:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_unsupported;
                break;

            case failure_invalid_device_name:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_invalid_device_name;
                break;

            default:
                outcome = ManualPollerClient.OutcomeType.outcome_failure_unknown;
                break;
        }

        new event_complete( this, outcome ).post();
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void on_net_message( CsiRouter router, CsiMessage message ) {
        if( my_state == my_state_type.state_active ) {
            // Message 254 ends the poll; 1009 only reports progress and does not end it.
            if( message.message_type == DeviceDefs.message_manual_poll_ack ) {
                on_manual_poll_ack( message );
            } else if( message.message_type == DeviceDefs.message_manual_poll_status_not ) {
                on_manual_poll_status_not( message );
            } else {
                super.on_net_message( router, message );
            }
        } else {
            super.on_net_message( router, message );
        }
    }

    private void on_manual_poll_ack( CsiMessage message ) {
        ManualPollerClient.OutcomeType outcome;

        try {
            message.move_past( 4 );

            // Every acknowledgement ends the poll, including success; codes not listed, such as 2,
            // map to outcome_failure_unknown.
            int resp_code = message.read_int4();

            switch( resp_code ) {
                case 1:
                    outcome = ManualPollerClient.OutcomeType.outcome_success;
                    break;

                case 3:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_logger_security;
                    break;

                case 4:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_comms;
                    break;

                case 5:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_comms_disabled;
                    break;

                case 6:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_invalid_table_defs;
                    break;

                case 7:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_aborted;
                    break;

                case 8:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_logger_locked;
                    break;

                case 9:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_file_io;
                    break;

                case 10:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_no_tables;
                    break;

                default:
                    outcome = ManualPollerClient.OutcomeType.outcome_failure_unknown;
                    break;
            }
        }
        catch( CsiMessage.MessageException e ) {
            outcome = ManualPollerClient.OutcomeType.outcome_failure_unknown;
        }
        new event_complete( this, outcome ).post();
    }

    private void on_manual_poll_status_not( CsiMessage message ) {
        try {
            // The leading four bytes are skipped unread.
            message.move_past( 4 );

            long expected = message.read_uint4();
            long collected = message.read_uint4();

            // Progress is passed straight through, with no check that collected stays within
            // expected.
            client.on_status( this, expected, collected );
        }
        catch( CsiMessage.MessageException e ) {
            // A malformed progress notification ends the whole poll, not just that report.
            new event_complete( this, ManualPollerClient.OutcomeType.outcome_failure_unknown ).post();
        }
    }

    private class event_complete extends CsiEvent {

        ManualPollerClient.OutcomeType outcome;

        public event_complete( ManualPoller poller, ManualPollerClient.OutcomeType outcome_ ) {
            event_id = 1;
            receiver = poller;
            outcome = outcome_;
        }
    }
}
