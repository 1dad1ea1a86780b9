package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>A {@link WfMessagesGetter} retrieves the warning and fault messages reported for devices
 * and hands them to a {@link WfMessagesGetterClient}.
 */
public class WfMessagesGetter
    extends DeviceBase
    implements CsiEventReceiver
{
    /**
     * The client used to report the retrieved messages or the reason for failure.
     * @see WfMessagesGetterClient
     */
    private WfMessagesGetterClient client = null;

    /**
     * Start retrieving the messages using an existing {@link CsiRouter} 
     * and report the outcome to the specified {@link WfMessagesGetterClient} implementation.
     * @return <code>true</code> if the process has started, <code>false</code> if this {@link WfMessagesGetter} 
     * is already in use, no client was given, or the start failed.
     */
    public boolean start( WfMessagesGetterClient client_, CsiRouter router )
    {
        boolean rtn = false;
        // Starts only from standby with a non-null client. The state leaves standby before
        // super.start so that finish() can undo a failed start.
        if( my_state == my_state_type.state_standby && client_ != null )
        {
            my_state = my_state_type.state_delegate;
            client = client_;
            rtn = super.start( router );
            if( !rtn )
                finish();
        }
        return rtn;
    }

    /**
     * Start retrieving the messages using a {@link ClientBase}
     * and report the outcome to the specified {@link WfMessagesGetterClient} implementation.
     *
     * @return <code>true</code> if the process has started, <code>false</code> if this {@link WfMessagesGetter} 
     * is already in use, no client was given, or the start failed.
     */
    public boolean start( WfMessagesGetterClient client_, ClientBase other_client, boolean own_logon )
    {
        boolean rtn = false;
        if( my_state == my_state_type.state_standby )
        {
            if( client_ != null )
            {
                my_state = my_state_type.state_delegate;
                client = client_;
                rtn = super.start( other_client, own_logon );
                if( !rtn )
                    finish();
            }
        }
        return rtn;
    }

    /**
     * Releases the resources being used by {@link WfMessagesGetter} and returns it to standby
     * so that it can be used again.
     */
    @Override
    public void finish()
    {
        // The guard makes repeated calls harmless. Clearing pending events drops any outcome not
        // yet delivered.
        if( my_state != my_state_type.state_standby )
        {
            my_state = my_state_type.state_standby;
            client = null;
            CsiEvent.clear_events_for_receiver( this );
            super.finish();
        }
    }

    @Override
    public void receive( CsiEvent ev )
    {
        if( my_state != my_state_type.state_standby )
        {
            event_complete event = (event_complete)ev;

            // The client is copied first because finish() nulls it. Calling it after finish lets
            // on_complete restart this getter.
            WfMessagesGetterClient report = client;

            finish();

            report.on_complete( this, event.outcome, event.entries );
        }
    }

    @Override
    protected void on_devicebase_ready()
    {
        // The request carries only a transaction number.
        CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_get_link_wf_messages_cmd );
        cmd.add_int4( ++last_tran_no );
        // The state becomes active before sending, so on_net_message claims reply 1028 only while
        // the request is outstanding.
        my_state = my_state_type.state_active;
        router.send_message( cmd );
    }

    @Override
    protected void on_devicebase_failure( DevicebaseFailure failure )
    {
        WfMessagesGetterClient.OutcomeType outcome;
        switch( failure )
        {
            case failure_session:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_session;
                break;
            case failure_logon:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_logon;
                break;
            case failure_security:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_security;
                break;
            case failure_unsupported:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_unsupported;
                break;
            case failure_invalid_device_name:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_invalid_device_name;
                break;
            default:
                outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_unknown;
                break;
        }
        // Failure events carry an empty entry list.
        new event_complete( this, outcome ).post();
    }

    @Override
    public void on_net_message( CsiRouter router, CsiMessage message )
    {
        if( my_state == my_state_type.state_active )
        {
            // The reply holds a transaction number and an entry count. Each entry then holds a
            // device name, time stamp, 4-byte severity and text.
            if( message.message_type == DeviceDefs.message_get_link_wf_messages_ack )
            {
                event_complete event = new event_complete( this, WfMessagesGetterClient.OutcomeType.outcome_success );
                try
                {
                    // skip the transaction number
                    message.move_past( 4 );

                    int count = message.read_int4();
                    for( int i = 0; i < count; ++i )
                    {
                        WfMessagesEntry entry = new WfMessagesEntry();
                        entry.device_name = message.read_wstr();
                        entry.time_stamp = message.read_stamp();
                        int severity = message.read_int4();
                        entry.text = message.read_str();
                        // Any severity other than 1, including unrecognised codes, is recorded as
                        // a fault.
                        if( severity == 1 )
                            entry.severity = WfMessagesEntry.Severity.severity_warning;
                        else
                            entry.severity = WfMessagesEntry.Severity.severity_fault;
                        event.entries.add( entry );
                    }
                }
                catch( CsiMessage.MessageException e )
                {
                    // Entries read before a malformed field are discarded, so a failure always
                    // comes with an empty list.
                    event.outcome = WfMessagesGetterClient.OutcomeType.outcome_failure_unknown;
                    event.entries.clear();
                }
                event.post();
            }
            else
                super.on_net_message( router, message );
        }
        else
            super.on_net_message( router, message );
    }

    private enum my_state_type
    {
        state_standby,
        state_delegate,
        state_active
    };
    private my_state_type my_state = my_state_type.state_standby;

    /**
     * The receiver is the getter itself. The entry list starts empty and is handed to the client
     * as is.
     */
    private class event_complete extends CsiEvent
    {
        WfMessagesGetterClient.OutcomeType outcome;
        List<WfMessagesEntry> entries;

        event_complete( WfMessagesGetter component, WfMessagesGetterClient.OutcomeType outcome_ )
        {
            super();
            event_id = 1;
            receiver = component;
            outcome = outcome_;
            entries = new ArrayList<WfMessagesEntry>();
        }
    }
}
