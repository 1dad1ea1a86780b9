/*
 * Asks a device for the settings of one named collect area and streams them to a client. A caller
 * sets collect_area_name and calls either start overload. When the base session reports ready, a
 * start command is sent, and each enumeration notification is decoded into setting objects passed
 * to on_setting_changed, with on_started fired after the first batch. Base failures, stopped
 * notifications and malformed messages are all posted as event_failure and delivered later through
 * receive, which finishes the object before calling on_failure. State moves from standby through
 * delegate and starting to active, and finish returns it to standby.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.cora.settings.SettingBool;
import com.calrivik.coratools.cora.settings.SettingStrAsc;
import com.calrivik.coratools.cora.settings.SettingStrAscList;
import com.calrivik.coratools.cora.settings.SettingStrUniList;
import com.calrivik.coratools.cora.settings.SettingUInt4;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

public class CollectAreaSettingsEnumerator extends DeviceBase implements CsiEventReceiver
{
    /**
     * Set by start and cleared by finish, so it is non-null in every state except standby.
     */
    private CollectAreaSettingsEnumeratorClient client = null;
    /**
     * Order matters: on_net_message compares ordinals, so starting and every later state accept
     * enumeration messages.
     */
    private enum state_type
    {
        state_standby,
        state_delegate,
        state_starting,
        state_active
    }
    private state_type my_state = state_type.state_standby;

    /**
     * Read only when the start command is built in on_devicebase_ready, so changes after that
     * point are not sent.
     */
    public String collect_area_name = "";

    /**
     * Returns false and changes nothing for a null client or when not in standby. The state leaves
     * standby before super.start, so finish, which does nothing in standby, can undo a failed base
     * start.
     */
    public boolean start( CollectAreaSettingsEnumeratorClient client_, CsiRouter router )
    {
        boolean rtn = false;

        if ( client_ != null  &&  my_state == state_type.state_standby )
        {
            client = client_;

            my_state = state_type.state_delegate;

            rtn = super.start( router );

            if ( !rtn )
                finish();
        }

        return rtn;
    }

    /**
     * Works like the router overload but shares another client's session; own_logon is handed to
     * the base unchanged.
     */
    public boolean start( CollectAreaSettingsEnumeratorClient client_, ClientBase other_client, boolean own_logon )
    {
        boolean rtn = false;

        if ( client_ != null  &&  my_state == state_type.state_standby )
        {
            client = client_;

            my_state = state_type.state_delegate;

            rtn = super.start( other_client, own_logon );

            if ( !rtn )
                finish();
        }

        return rtn;
    }

    @Override
    public void finish()
    {
        // Repeat calls do nothing once back in standby, which is what lets receive finish before
        // it reports.
        if ( my_state != state_type.state_standby )
        {
            client = null;

            my_state = state_type.state_standby;

            // Clears events still queued for this object, so a failure posted before finish does
            // not reach receive afterwards.
            CsiEvent.clear_events_for_receiver( this );

            super.finish();
        }
    }

    /**
     * Builds an empty setting of the type used for a given identifier, for setting.read to fill.
     * Identifiers not listed return null, and on_enum_not then skips the value by its length. To
     * support a new identifier, add it to the matching case group.
     */
    protected SettingBase make_setting( int setting_id )
    {
        SettingBase rtn = null;

        switch ( setting_id )
        {
            case 1:
                rtn = new SettingStrUniList( setting_id );
                break;

            case 17:
            case 21:
            case 36:
                rtn = new SettingStrAsc( setting_id, "" );
                break;

            case 3:
            case 6:
            case 8:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
            case 18:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 37:
                rtn = new SettingUInt4( setting_id, 0 );
                break;

            case 35:
                rtn = new SettingStrAscList( setting_id );
                break;

            case 2:
            case 9:
            case 15:
            case 22:
            case 25:
                rtn = new SettingBool( setting_id, false );
                break;
        }

        return rtn;
    }

    @Override
    public void receive( CsiEvent event_ )
    {
        if ( my_state != state_type.state_standby )
        {
            // Copy client.
            CollectAreaSettingsEnumeratorClient report = client;
            // The cast holds because event_failure is the only event this class posts.
            event_failure event = (event_failure)event_;

            // Finish runs first so the client sees a stopped object and can call start again from
            // on_failure; report keeps the client because finish clears the field.
            finish();

            report.on_failure( this, event.failure );
        }
    }

    @Override
    protected void on_devicebase_ready()
    {
        // Command body is a new transaction number followed by the collect area name.
        CsiMessage cmd = new CsiMessage( device_session_no,  DeviceDefs.message_collect_area_settings_enum_start_cmd );
        cmd.add_int4( ++last_tran_no );
        cmd.add_wstr( collect_area_name );

        // Entering starting before sending lets on_net_message accept the first notification.
        my_state = state_type.state_starting;
        router.send_message( cmd );
    }

    @Override
    protected void on_devicebase_failure( DevicebaseFailure failure_ )
    {
        CollectAreaSettingsEnumeratorClient.FailureType failure;

        switch ( failure_ )
        {
            case failure_session:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_session;
                break;

            case failure_logon:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_logon;
                break;

            case failure_security:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_security;
                break;

            case failure_unsupported:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_unsupported;
                break;

            case failure_invalid_device_name:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_invalid_device_name;
                break;

            default:
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_unknown;
                break;
        }

        new event_failure( this, failure ).post();
    }

    @Override
    public void on_net_message( CsiRouter router, CsiMessage message )
    {
        // Before starting, enumeration message types fall through to the base like any other
        // message.
        if ( my_state.ordinal() >= state_type.state_starting.ordinal() )
        {
            switch ( message.message_type )
            {
                case DeviceDefs.message_collect_area_settings_enum_not:
                    on_enum_not( message );
                    break;

                case DeviceDefs.message_collect_area_settings_enum_stopped_not:
                    on_stopped_not( message );
                    break;
                default:
                    super.on_net_message(router, message);
                    break;
            }
        }
        else
            super.on_net_message( router, message );
    }

    private void on_enum_not( CsiMessage message )
    {
        try
        {
            // Skips the leading field that precedes the setting count.
            message.move_past( 4 );

            int count = message.read_int4();
            for ( int i = 0; i < count; ++i )
            {
                int setting_id = message.read_int4();
                // Each entry is an identifier, a length, then the value. The length is used only
                // to skip values make_setting has no type for; e.g. an identifier outside its case
                // lists is read as identifier and length, then move_past(setting_len) jumps to the
                // next entry.
                int setting_len = message.read_int4();

                SettingBase setting = make_setting( setting_id );
                if ( setting != null )
                {
                    setting.read( message );
                    // Each decoded setting is reported on its own, before on_started for the first
                    // batch.
                    client.on_setting_changed( this, setting );
                }
                else
                    message.move_past( setting_len );
            }

            // Only the first notification moves starting to active and fires on_started, so the
            // client already has the initial settings when it hears it has started.
            if ( my_state == state_type.state_starting )
            {
                my_state = state_type.state_active;
                client.on_started( this );
            }
        }
        catch ( CsiMessage.MessageException e )
        {
            // A read past the end stops decoding. Settings already reported stay reported, and the
            // failure reaches the client through receive.
            new event_failure( this, CollectAreaSettingsEnumeratorClient.FailureType.failure_unknown ).post();
        }
    }

    private void on_stopped_not( CsiMessage message )
    {
        // Decode the reason.
        CollectAreaSettingsEnumeratorClient.FailureType failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_unknown;

        // The exception below is swallowed, so a short body still posts a failure, left as
        // failure_unknown.
        try
        {
            message.move_past( 4 );
            int reason = message.read_int4();

            // Reason 3 is the only code mapped; every other reason reports failure_unknown.
            if ( reason == 3 )
                failure = CollectAreaSettingsEnumeratorClient.FailureType.failure_invalid_collect_area;
        }
        catch ( CsiMessage.MessageException e )
        {
        }

        new event_failure( this, failure ).post();
    }

    /**
     * Queued failure report whose receiver is the enumerator, so delivery lands in receive.
     */
    private class event_failure extends CsiEvent
    {
        CollectAreaSettingsEnumeratorClient.FailureType failure;

        event_failure(
             CollectAreaSettingsEnumerator component,
             CollectAreaSettingsEnumeratorClient.FailureType failure_ )
        {
            event_id = 1;
            receiver = component;
            failure = failure_;
        }
    }
}
