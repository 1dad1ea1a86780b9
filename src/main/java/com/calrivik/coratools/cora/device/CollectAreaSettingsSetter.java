/*
 * Writes a list of settings to one named collect area on a device and reports a single overall
 * outcome. The caller fills collect_area_name and settings, then calls a start overload. When the
 * base session is ready, on_devicebase_ready sends one set command holding every setting with its
 * length, and the acknowledgement is matched back to the same list in order. Each setting receives
 * its own set outcome, and the overall OutcomeType is posted as event_complete, which receive
 * turns into on_complete after finishing. Base failures follow the same event path.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

public class CollectAreaSettingsSetter extends DeviceBase implements CsiEventReceiver
{
    /**
     * There is no starting state: the command goes out as soon as the base is ready, and only
     * active accepts the acknowledgement.
     */
    private enum my_state_type
    {
        state_standby,
        state_delegate,
        state_active
    }
    private my_state_type my_state = my_state_type.state_standby;
    private CollectAreaSettingsSetterClient client = null;
    /**
     * Read only when the command is built in on_devicebase_ready.
     */
    public String collect_area_name;
    /**
     * Order is significant: the acknowledgement is checked against this list entry by entry, and
     * each entry gets its set outcome. Changing the list before the reply arrives changes what the
     * reply is checked against.
     */
    public List< SettingBase > settings = new ArrayList<SettingBase>();

    /**
     * Returns false and changes nothing for a null client or when not in standby. Leaving standby
     * first means a failed base start is undone by finish.
     */
    public boolean start( CollectAreaSettingsSetterClient client_, CsiRouter router )
    {
        boolean rtn = false;

        if ( my_state == my_state_type.state_standby  &&  client_ != null )
        {
            my_state = my_state_type.state_delegate;

            client = client_;

            rtn = super.start( router );

            if ( !rtn )
                finish();
        }

        return rtn;
    }

    /**
     * Shares another client's session instead of a router; own_logon goes to the base unchanged.
     */
    public boolean start( CollectAreaSettingsSetterClient client_, ClientBase other_client, boolean own_logon )
    {
        boolean rtn = false;

        if ( client_ != null  &&  my_state == my_state_type.state_standby )
        {
            client = client_;

            my_state = my_state_type.state_delegate;

            rtn = super.start( other_client, own_logon );

            if ( !rtn )
                finish();
        }

        return rtn;
    }

    @Override
    public void finish()
    {
        // Release the client.
        client = null;

        // There is no state check here, so each call resets the state and calls the base finish.
        my_state = my_state_type.state_standby;
        super.finish();
    }

    @Override
    public void receive( CsiEvent ev )
    {
        // Events arriving after finish are ignored.
        if ( my_state != my_state_type.state_standby  )
        {
            // Store the event and the client before finishing.
            event_complete event = (event_complete)ev;
            CollectAreaSettingsSetterClient report = client;

            // Finishing first returns to standby, so a start call made from on_complete is
            // accepted; report keeps the client that finish clears.
            finish();

            // Then report the event.
            report.on_complete( this, event.outcome );
        }
    }

    @Override
    public void on_devicebase_ready()
    {
        // Body layout: transaction number, area name and setting count, then for each setting its
        // identifier, a length slot and the value.
        CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_collect_area_settings_set_cmd );
        cmd.add_uint4( ++last_tran_no );
        cmd.add_wstr( collect_area_name );

        cmd.add_uint4( settings.size() );
        for ( SettingBase setting : settings )
        {
            cmd.add_uint4( setting.get_identifier() );

            // The length is unknown until the value is written, so its slot is reserved with a
            // zero and patched afterwards.
            int setting_len_pos = cmd.get_body_len();
            cmd.add_uint4( 0 );

            int setting_pos = cmd.get_body_len();
            setting.write( cmd );

            // Stores the length the value added; e.g. if setting_pos was 24 and the body is 30
            // after write, 6 is written at setting_len_pos.
            cmd.replace_int4( setting_len_pos, cmd.get_body_len() - setting_pos );
        }

        // Becoming active before sending lets on_net_message accept the acknowledgement.
        my_state = my_state_type.state_active;

        router.send_message( cmd );
    }

    @Override
    protected void on_devicebase_failure( DevicebaseFailure failure )
    {
        CollectAreaSettingsSetterClient.OutcomeType outcome;

        // Base failures map one to one; anything unmatched becomes outcome_failure_unknown. The
        // outcome travels through event_complete like a normal acknowledgement.
        switch ( failure )
        {
            case failure_invalid_device_name:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_invalid_device_name;
                break;

            case failure_logon:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_logon;
                break;

            case failure_security:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_security;
                break;

            case failure_unsupported:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_unsupported;
                break;

            case failure_session:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_session;
                break;

            default:
                outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_unknown;
                break;
        }

        new event_complete( this, outcome ).post();
    }

    @Override
    public void on_net_message( CsiRouter router, CsiMessage message )
    {
        if ( my_state == my_state_type.state_active )
        {
            switch ( message.message_type )
            {
                case DeviceDefs.message_collect_area_settings_set_ack:
                {
                    try
                    {
                        // Skips the leading field before the overall response code.
                        message.move_past( 4 );

                        int overall_resp_code = message.read_int4();
                        int count = message.read_int4();

                        CollectAreaSettingsSetterClient.OutcomeType outcome;
                        // Per-setting results are read only when the overall code is 1 and the
                        // reply lists exactly as many entries as were sent. For example, code 1
                        // with a count of 2 for three settings takes the else branch, where 1
                        // matches no case, so the outcome is outcome_failure_unknown.
                        if ( overall_resp_code == 1  &&  count == settings.size() )
                        {
                            outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_success;
                            // Replies are matched to settings by position, and the identifier
                            // check confirms that order.
                            for ( SettingBase setting : settings )
                            {
                                int setting_id = message.read_int4();
                                int setting_resp_code = message.read_int4();

                                if ( setting.get_identifier() == setting_id )
                                {
                                    // One failed setting makes the overall outcome some_errors,
                                    // but the loop continues so every setting still gets its own
                                    // outcome.
                                    if ( setting_resp_code != 1 )
                                        outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_some_errors;

                                    // Codes 1 to 4 map to specific outcomes; any other code
                                    // records outcome_no_attempt_made.
                                    switch ( setting_resp_code )
                                    {
                                        case 1:
                                            setting.set_set_outcome( SettingBase.SetOutcome.outcome_set );
                                            break;
                                        case 2:
                                            setting.set_set_outcome( SettingBase.SetOutcome.outcome_unsupported );
                                            break;
                                        case 3:
                                            setting.set_set_outcome( SettingBase.SetOutcome.outcome_invalid_value );
                                            break;
                                        case 4:
                                            setting.set_set_outcome( SettingBase.SetOutcome.outcome_read_only );
                                            break;
                                        default:
                                            setting.set_set_outcome( SettingBase.SetOutcome.outcome_no_attempt_made );
                                            break;
                                    }
                                }
                                else
                                {
                                    // An identifier out of order ends matching. Earlier settings
                                    // keep their new outcomes, later ones are left untouched, and
                                    // the whole result is unknown.
                                    outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_unknown;
                                    break;
                                }
                            }
                        }
                        else
                        {
                            // Only codes 2 and 4 have specific outcomes here.
                            switch ( overall_resp_code )
                            {
                                case 2:
                                    outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_invalid_collect_area_name;
                                    break;
                                case 4:
                                    outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_network_locked;
                                    break;
                                default:
                                    outcome = CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_unknown;
                                    break;
                            }
                        }

                        // Posted rather than reported directly so the client is called from
                        // receive after finish.
                        new event_complete( this, outcome ).post();
                    }
                    catch ( CsiMessage.MessageException e )
                    {
                        // A short message still completes the operation, and settings read before
                        // the error keep the outcomes already set.
                        new event_complete( this, CollectAreaSettingsSetterClient.OutcomeType.outcome_failure_unknown ).post();
                    }
                }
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
     * Queued completion whose receiver is the setter, so delivery arrives in receive.
     */
    private class event_complete extends CsiEvent
    {
        CollectAreaSettingsSetterClient.OutcomeType outcome;

        public event_complete(
             CollectAreaSettingsSetter setter,
             CollectAreaSettingsSetterClient.OutcomeType outcome_ )
        {
            event_id = 1;
            receiver = setter;
            outcome = outcome_;
        }
    }
}
