/*
 * Asks a device to start managing a communication resource at a chosen priority and keeps that
 * request open until it stops. After a start overload, on_devicebase_ready sends the start command
 * with the priority value and enters active. The start acknowledgement then triggers on_started,
 * and reset_link_time can send further commands. A stopped notification, a malformed one or a base
 * failure is posted as event_failure, and receive finishes the manager before calling on_failure.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

public class CommResourceManager extends DeviceBase implements CsiEventReceiver
{
    private enum StateType
    {
        state_standby,
        state_delegate,
        state_active
    }
    private CommResourceManagerClient client;
    private StateType my_state = StateType.state_standby;

    /**
     * Sent as its numeric value: high 0, normal 1, low 2.
     */
    public enum PriorityType
    {
        priority_high( 0 ),
        priority_normal( 1 ),
        priority_low ( 2 );

        private int value;

        PriorityType( int value_ )
        {
            value = value_;
        }

        public int get_value()
        {
            return value;
        }
    }
    /**
     * Read only when the start command is built, so changes after the session becomes ready are
     * not sent.
     */
    public PriorityType priority = PriorityType.priority_normal;

    public boolean start(
        CommResourceManagerClient client_,
        CsiRouter router )
    {
        boolean rtn = false;

        // A null client, or a start while not in standby, returns false without changing anything.
        if ( client_ != null  &&  my_state == StateType.state_standby )
        {
            client = client_;

            // Leaving standby first lets finish undo a failed base start, since finish does
            // nothing in standby.
            my_state = StateType.state_delegate;

            rtn = super.start( router );
            if ( !rtn )
                finish();
        }

        return rtn;
    }

    /**
     * Uses another client's session; own_logon is handed to the base unchanged.
     */
    public boolean start( CommResourceManagerClient client_, ClientBase other_client, boolean own_logon )
    {
        boolean rtn = false;

        if ( client_ != null  &&  my_state == StateType.state_standby )
        {
            client = client_;
            my_state = StateType.state_delegate;

            rtn = super.start( other_client, own_logon );

            if ( !rtn )
                finish();
        }

        return rtn;
    }

    @Override
    public void finish()
    {
        // Calls after the first do nothing, which lets receive finish before it reports.
        if ( my_state != StateType.state_standby )
        {
            my_state = StateType.state_standby;
            client = null;

            // Clears events still queued for this object, so an earlier failure is not delivered
            // after finishing.
            CsiEvent.clear_events_for_receiver( this );

            super.finish();
        }
    }

    /**
     * Sends the reset command only while active and returns true after handing it to the router.
     * In any other state nothing is sent and it returns false. The acknowledgement gives the
     * client no result.
     */
    public boolean reset_link_time()
    {
        boolean rtn = false;
        if ( my_state == StateType.state_active )
        {
            CsiMessage cmd = new CsiMessage( device_session_no,  DeviceDefs.message_reset_link_time_remain_cmd );
            cmd.add_int4( ++last_tran_no );
            router.send_message( cmd );
            rtn = true;
        }

        return rtn;
    }

    @Override
    public void receive( CsiEvent event )
    {
        if ( my_state != StateType.state_standby )
        {
            // Store the event data and the client, then finish before reporting.
            event_failure failure = (event_failure)event;
            CommResourceManagerClient report = client;
            // finish clears client, hence the local copy used for the report; the client may start
            // again from on_failure.
            finish();

            // Post report.
            report.on_failure( this, failure.failure );
        }
    }

    @Override
    protected void on_devicebase_ready()
    {
        CsiMessage cmd = new CsiMessage( device_session_no,  DeviceDefs.message_manage_comm_resource_start_cmd );
        cmd.add_int4( ++last_tran_no );
        // Body is the transaction number, then the priority value, e.g. 1 for priority_normal.
        cmd.add_int4( priority.get_value() );

        // Becoming active before sending lets on_net_message accept the acknowledgement and later
        // notifications.
        my_state = StateType.state_active;

        router.send_message( cmd );
    }

    @Override
    protected void on_devicebase_failure( DevicebaseFailure failure_ )
    {
        CommResourceManagerClient.FailureType failure;
        // Base failures map one to one; others become failure_unknown and reach the client through
        // receive.
        switch ( failure_ )
        {
            case failure_invalid_device_name:
                failure = CommResourceManagerClient.FailureType.failure_invalid_device_name;
                break;

            case failure_unsupported:
                failure = CommResourceManagerClient.FailureType.failure_unsupported;
                break;

            case failure_session:
                failure = CommResourceManagerClient.FailureType.failure_session;
                break;

            case failure_security:
                failure = CommResourceManagerClient.FailureType.failure_security;
                break;

            case failure_logon:
                failure = CommResourceManagerClient.FailureType.failure_logon;
                break;

            default:
                failure = CommResourceManagerClient.FailureType.failure_unknown;
                break;
        }

        new event_failure( this, failure ).post();
    }

    @Override
    public void on_net_message( CsiRouter router, CsiMessage message )
    {
        if ( my_state == StateType.state_active )
        {
            switch ( message.message_type )
            {
                case DeviceDefs.message_manage_comm_resource_start_ack:
                    on_start_ack( message );
                    break;

                case DeviceDefs.message_manage_comm_resource_stopped_not:
                    on_stopped_not( message );
                    break;

                case DeviceDefs.message_reset_link_time_remain_ack:
                    on_reset_link_ack( message );
                    break;

                default:
                    super.on_net_message( router, message );
                    break;
            }
        }
        else
            super.on_net_message( router, message );
    }

    /**
     * The acknowledgement body is not read; its arrival alone means the manager has started.
     */
    private void on_start_ack( CsiMessage message )
    {
        client.on_started( this );
    }

    private void on_stopped_not( CsiMessage message )
    {
        try
        {
            // Skips the leading field, then reads the stop reason.
            message.move_past( 4 );
            int reason = message.read_int4();

            // Decode reason
            CommResourceManagerClient.FailureType failure;

            // Reasons 3 to 6 have specific failures, e.g. reason 6 reports
            // failure_max_time_online; any other value is failure_unknown.
            switch ( reason )
            {
                case 3:
                    failure = CommResourceManagerClient.FailureType.failure_shut_down;
                    break;

                case 4:
                    failure = CommResourceManagerClient.FailureType.failure_comms_disabled;
                    break;

                case 5:
                    failure = CommResourceManagerClient.FailureType.failure_unreachable;
                    break;

                case 6:
                    failure = CommResourceManagerClient.FailureType.failure_max_time_online;
                    break;

                default:
                    failure = CommResourceManagerClient.FailureType.failure_unknown;
                    break;
            }

            // Post the failure notification.
            new event_failure( this, failure ).post();
        }
        catch ( CsiMessage.MessageException e )
        {
            // Post the failure notification.
            new event_failure( this, CommResourceManagerClient.FailureType.failure_unknown ).post();
        }
    }

    /**
     * Routed here by on_net_message, so this acknowledgement is consumed and does not reach the
     * base handler.
     */
    private void on_reset_link_ack( CsiMessage message )
    {
        // Nothing further to do for this acknowledgement.
    }

    /**
     * Queued failure addressed to this manager and delivered to receive.
     */
    private class event_failure extends CsiEvent
    {
        public CommResourceManagerClient.FailureType failure;

        public event_failure( CommResourceManager component, CommResourceManagerClient.FailureType failure_ )
        {
            event_id = 1;
            receiver = component;
            failure = failure_;
        }
    }
}
