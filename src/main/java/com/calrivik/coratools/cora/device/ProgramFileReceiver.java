package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/// <summary>
/// The Device.ProgramFileReceiver component is used to retrieve the program file from a data logger. The received
/// file fragments are passed to the specified <see cref="FileReceiverSink"/>.
/// </summary>
public class ProgramFileReceiver extends DeviceBase implements CsiEventReceiver {

    /**
     * Sent as the requested fragment size and also the upper bound accepted in on_receive_ack,
     * which keeps buffer at no more than 2048 bytes.
     */
    private static final int max_fragment_len = 2048;

    private int receive_tran;
    private my_state_type my_state = my_state_type.state_standby;
    private ProgramFileReceiverClient client = null;
    private long total_bytes_received = 0;
    /**
     * Reused across fragments and grown only when too small, so the array handed to the sink is
     * overwritten by the next fragment; only the first fragment_len bytes are valid.
     */
    private byte[] buffer = null;
    /**
     * Closed by finish on every way out of a running transfer, including cancel, so the component
     * owns the sink from start to finish.
     */
    private FileReceiverSink sink = null;

    private enum my_state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /// <summary>
    /// Start the component's device session setup and optional logon.
    /// </summary>
    /// <param name="client_">the client interface</param>
    /// <param name="in_sink">The <see cref="FileReceiverSink"/> component sink.</param>
    /// <param name="in_router">the active communications router</param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( ProgramFileReceiverClient client_, FileReceiverSink in_sink, CsiRouter in_router ) {
        // Both client and sink are required, and a running transfer makes start return false.
        // Fields are set before super.start so a failed start is undone by finish.
        boolean rtn = false;
        if( this.my_state == my_state_type.state_standby &&
            client_ != null      &&
            in_sink != null ) {
            my_state = ProgramFileReceiver.my_state_type.state_active;
            client = client_;
            sink = in_sink;

            rtn = super.start( in_router );

            if( !rtn ) {
                finish();
            }
        }

        return rtn;
    }

    /// <summary>
    /// Start the component's device session setup and optional logon, using a different client's session.
    /// </summary>
    /// <param name="client_">the client interface</param>
    /// <param name="sink_">The <see cref="FileReceiverSink"/> component sink.</param>
    /// <param name="in_client">The existing component client.</param>
    /// <param name="own_logon">
    ///     <b>true</b> if the component will initiate a logon sequence after the device session setup.
    /// </param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( ProgramFileReceiverClient client_, FileReceiverSink sink_, ClientBase in_client,
                          boolean own_logon ) {
        // Same rules as the router overload; only the session source differs.
        boolean rtn = false;
        if( this.my_state == my_state_type.state_standby &&
            client_ != null      &&
            sink_ != null ) {
            this.my_state = my_state_type.state_delegate;
            this.client = client_;
            this.sink = sink_;

            rtn = super.start( in_client, own_logon );

            if( !rtn ) {
                finish();
            }
        }

        return rtn;
    }

    /// <summary>
    /// Cancel the file receive and release component resources.
    /// Note: <see cref="ProgramFileReceiverClient.on_complete"/>
    /// will <b>not</b> be called afterwards.
    /// </summary>
    public void finish() {
        // Repeat calls do nothing. Clearing queued events keeps an outcome already posted from
        // reaching on_complete after a cancel.
        if( my_state != my_state_type.state_standby ) {
            sink.close();
            my_state = my_state_type.state_standby;
            sink = null;
            client = null;

            CsiEvent.clear_events_for_receiver( this );
            buffer = null;

            super.finish();
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void receive( CsiEvent ev ) {
        if( my_state != my_state_type.state_standby ) {
            // The client is copied before finish clears it; finish runs first so the callback may
            // start a new transfer.
            ProgramFileReceiverClient report = client;
            event_complete event = (event_complete) ev;

            finish();
            report.on_complete( this, event.outcome );
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_ready() {
        CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_program_file_receive_cmd );

        receive_tran = ++last_tran_no;

        cmd.add_int4( receive_tran );
        cmd.add_bool( false );
        cmd.add_int4( max_fragment_len );

        // Reset for each transfer so the reported total counts only this file.
        total_bytes_received = 0;

        my_state = my_state_type.state_active;
        router.send_message( cmd );
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_failure( DeviceBase.DevicebaseFailure failure ) {
        ProgramFileReceiverClient.OutcomeType outcome;

        switch( failure ) {
            case failure_session:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_session;
                break;

            case failure_logon:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_logon;
                break;

            case failure_security:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_security;
                break;

            case failure_unsupported:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_unsupported;
                break;

            case failure_invalid_device_name:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_invalid_device_name;
                break;

            default:
                outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_unknown;
                break;
        }

        new event_complete( this, outcome ).post();
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void on_net_message( CsiRouter router, CsiMessage message ) {
        if( my_state == my_state_type.state_active ) {
            if( message.message_type == DeviceDefs.message_program_file_receive_ack ) {
                on_receive_ack( message );
            } else {
                super.on_net_message( router, message );
            }
        } else {
            super.on_net_message( router, message );
        }
    }

    private void on_receive_ack( CsiMessage message ) {
        try {
            int fragment_len;
            int resp_code;

            message.move_past( 4 );

            resp_code = message.read_int4();
            // Any code up to 1 carries a fragment: 0 marks the last one, and any other value in
            // that range asks for the next. Codes above 1 are failures without data.
            if( resp_code <= 1 ) {
                fragment_len = message.read_int4();

                // An out-of-range length ends the transfer before anything is read into buffer,
                // and no continue command is sent.
                if( fragment_len < 0 || fragment_len > max_fragment_len ) {
                    new event_complete( this, ProgramFileReceiverClient.OutcomeType.outcome_failure_unknown ).post();
                    return;
                }

                if( buffer == null || buffer.length < fragment_len )
                    buffer = new byte[fragment_len];

                message.read_block( buffer, fragment_len );

                // The sink's answer is used only in the continue command; on the last fragment
                // success is posted whatever it returned.
                boolean accepted = sink.on_fragment( buffer, fragment_len );

                // Cumulative, so fragments of 2048, 2048 and 100 bytes report 2048, 4096, then
                // 4196.
                total_bytes_received += fragment_len;
                client.on_fragment( this, total_bytes_received );

                if( resp_code == 0 ) {
                    new event_complete( this, ProgramFileReceiverClient.OutcomeType.outcome_success ).post();
                } else {
                    // Continues under the same transaction number taken in on_devicebase_ready.
                    CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_program_file_receive_cont_cmd );

                    cmd.add_int4( receive_tran );
                    cmd.add_bool( !accepted ); // may ask for cancel

                    router.send_message( cmd );
                }
            } else {
                ProgramFileReceiverClient.OutcomeType outcome;
                // Codes not listed, including 2, 4 and 6, map to outcome_failure_unknown.
                switch( resp_code ) {
                    case 3:
                        outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_comms;
                        break;

                    case 5:
                        outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_logger_security;
                        break;

                    case 7:
                        outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_comms_disabled;
                        break;

                    case 8:
                        outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_unsupported;
                        break;

                    default:
                        outcome = ProgramFileReceiverClient.OutcomeType.outcome_failure_unknown;
                        break;
                }

                new event_complete( this, outcome ).post();
            }
        }
        catch( CsiMessage.MessageException e ) {
            // A truncated or malformed acknowledgement ends the transfer as
            // outcome_failure_unknown.
            new event_complete( this, ProgramFileReceiverClient.OutcomeType.outcome_failure_unknown ).post();
        }
    }

    private class event_complete extends CsiEvent {

        ProgramFileReceiverClient.OutcomeType outcome;

        event_complete( ProgramFileReceiver receiver, ProgramFileReceiverClient.OutcomeType outcome_ ) {
            this.event_id = 1; // Only one event
            this.receiver = receiver;
            this.outcome = outcome_;
        }

    }
}
