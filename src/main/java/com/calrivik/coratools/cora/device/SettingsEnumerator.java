package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.settings.SettingBase;
import com.calrivik.coratools.cora.settings.SettingBool;
import com.calrivik.coratools.cora.settings.SettingStrAsc;
import com.calrivik.coratools.cora.settings.SettingStrUni;
import com.calrivik.coratools.cora.settings.SettingUInt1;
import com.calrivik.coratools.cora.settings.SettingUInt2;
import com.calrivik.coratools.cora.settings.SettingUInt4;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.HashSet;
import java.util.Set;

/** Enumerates the settings in a device.
 *  {@code SettingsEnumerator} provides a means for a client to read settings in a device.
 *  The {@code start} function is invoked on-demand by the client, not when the enumerator is
 *  instantiated.
 */
public class SettingsEnumerator extends DeviceBase implements CsiEventReceiver{
    
    // The following class is used internally to take an event from the
    // event loop, and pass it to a member.

    /** The failure-detected event class. This is an internal class only. */
    private class event_failure extends CsiEvent{
        /**
         * Carries the failure from where it is posted to receive, which reports it.
         */
        SettingsEnumeratorClient.FailureType failure;

        public event_failure(SettingsEnumerator enumerator, SettingsEnumeratorClient.FailureType type) {
            // The receiver is this enumerator, so the event loop delivers the event to its receive
            // method.
            event_id = 1;
            receiver = enumerator;
            failure = type;
        }
    }
    
    // The following enum defines the state of this enumerator
    private enum state_type {state_standby, state_delegate, state_starting, state_active}

    // The following is private data for this enumerator:
    private state_type my_state = state_type.state_standby;                            // The state of this enumerator
    /**
     * Null only in standby; set by start and cleared by finish.
     */
    private SettingsEnumeratorClient client = null;              // The client of this enumerator
    /**
     * Holds setting ids whose latest status notification was not 1; cleared by finish.
     */
    private Set<Integer> ignored_settings = new HashSet<Integer>();       // Set of ignored setting IDs


    /** Create the enumerator */
    public SettingsEnumerator() { super(); }


    /** Start enumerating the settings, using a router. 
     *  The enumerator can be started at any time, as long 
     *  as it is not currently active.
     *
     *  @param settings_client - The client of the settings enumerator. This object is notified of events
     *                       regarding the enumerator.
     *  @param router - The CsiRouter the enumerator uses to send and receive
     *                 messages from the device.
     *  @return True if the enumerator was started; false if the client is null, the
     *          enumerator is already active, or the start failed.
     **/
    public boolean start(SettingsEnumeratorClient settings_client, CsiRouter router) {
        boolean rtn = false;

        // Only a standby enumerator with a non-null client can start; otherwise this returns false
        // and nothing changes.
        if ((settings_client != null) && (my_state == state_type.state_standby)) {

            client = settings_client;   // Store settings enumerator client
            // Leaving standby before super.start lets finish do its cleanup if the start fails.
            my_state = state_type.state_delegate;              // Waiting for devicebase to be ready 
            rtn = super.start( router );                 // Attach to router
            if(!rtn) {
                finish(); // Failure; clean up, and set state to standby
            }
        }
        return rtn;
    }
    

    /** Start enumerating the settings, using another client. 
     *  
     *  The enumerator can be started at any time, as long as it is not currently active.
     *
     *  @param settings_client - The client of the settings enumerator. This object is notified of events
     *                       regarding the enumerator.
     *  @param other_client - The other client whose connection the enumerator uses. 
     *  @param own_logon - Set to true if the enumerator should perform its own logon.
     *  @return True if the enumerator was started; false if the client is null, the
     *          enumerator is already active, or the start failed.
     **/
    public boolean start(SettingsEnumeratorClient settings_client, ClientBase other_client, boolean own_logon) {
        boolean rtn = false;

        if ((settings_client != null) && (my_state == state_type.state_standby)) {
            client = settings_client;               // Store settings enumerator client
            my_state = state_type.state_delegate;  // Waiting for devicebase to be ready
            // Same sequence as the router overload, but the connection comes from another client.
            rtn = super.start( other_client, own_logon );                 // Attach to another client
            if(!rtn) {
                finish(); // Failure; clean up, and set state to standby
            }
        }
         return rtn;
    }


    @Override
    public void finish() {
        // In standby this does nothing, so repeated calls are harmless and super.finish runs once
        // per start.
        if (my_state != state_type.state_standby) {
            client = null;
            ignored_settings.clear();
            my_state = state_type.state_standby;
            super.finish();
        }
    }

    /**
     * Returns an empty setting of the type able to parse the id, or null for an unknown id;
     * callers skip unknown ids by their length.
     */
    protected SettingBase make_setting(int setting_id) {
        SettingBase rtn = null;
        switch(setting_id) {

            case 1: rtn = new SettingClockCheckSchedule(); break;
            // Generic types take setting_id so each instance keeps the id it was made for.
            case 2: case 3: case 4: case 21:case 34: case 35: case 37:
            case 52: case 53: case 69:case 70:case 76: case 78: case 83:
            case 85: case 91:case 103: case 111: case 113: case 121:
            case 126: rtn = new SettingUInt4(setting_id, 0L); break;
            case 5: rtn = new SettingCollectSchedule(); break;
            case 6: case 15:case 48: case 49: case 65: case 66: case 77:
            case 89: case 104: case 105:case 106: case 127: case 128:
                 rtn = new SettingStrAsc(setting_id, ""); break;
            case 10: case 18:case 22: case 27: case 28: case 36: case 39: case 40:
            case 41: case 42: case 50: case 51: case 63: case 67: case 68: 
            case 72: case 80: case 84: case 88: case 92: case 95: case 101:
            case 102: case 117: case 118: case 120: case 122: case 125: case 129:
            	rtn = new SettingBool(setting_id, false); break;
            case 12: case 73: case 75:
            	 rtn = new SettingUInt1(setting_id, (short)0); break;
            case 13: rtn = new SettingLoggerProgramInfo(); break;
            case 14: rtn = new SettingLowLevelPollSchedule(); break;
            case 16:case 55: case 71: case 74: case 79: case 82: case 109: case 119:
            	rtn = new SettingUInt2(setting_id, 0); break;
            case 24: rtn = new SettingDialStrings(); break;
            case 25:case 47: case 86: case 90:
            	 rtn = new SettingStrUni(setting_id, ""); break;
            case 38: rtn = new SettingInlocIds(); break;
            case 114: rtn = new SettingFileSynchControlEx(); break;
            case 115: rtn = new SettingPakbusTcpOutAddresses(); break;
            case 124: rtn = new SettingPooledTerminalServers(); break;
            default: break;
        }
        return rtn;
    }
    
    
    // Implement CsiEventReceiver interface

    @Override
    public void receive(CsiEvent csi_event) {
        // Events arriving after finish are dropped. The client is saved first because finish nulls
        // it; it is notified only after the enumerator is back in standby.
        if( my_state != state_type.state_standby ) {
            SettingsEnumeratorClient report = client;
            event_failure event = (event_failure)csi_event;
            finish();
            report.on_failure(this, event.failure);
        }
    }


    // Implement protected member functions:

    @Override
    protected void on_devicebase_ready() {
        // Called when our devicebase is ready.
        // Send an enum request message to the server.

        CsiMessage cmd = new CsiMessage( this.device_session_no, DeviceDefs.message_settings_enum_start_cmd );

        // The request body is a freshly incremented transaction number followed by two true flags.
        cmd.add_int4( ++last_tran_no );
        cmd.add_bool( true );
        cmd.add_bool( true );

        // Entering starting makes on_net_message begin dispatching settings notifications.
        my_state = state_type.state_starting;
        router.send_message( cmd );
    }


    @Override
    protected void on_devicebase_failure(DevicebaseFailure devicebase_failure) {// Called when the devicebase indicates failure.

        SettingsEnumeratorClient.FailureType failure;

        // Only these four devicebase failures keep their meaning; every other value becomes
        // failure_unknown.
        switch(devicebase_failure) {

            case failure_session: failure = SettingsEnumeratorClient.FailureType.failure_session; break;
            case failure_logon: failure = SettingsEnumeratorClient.FailureType.failure_logon; break;
            case failure_security: failure = SettingsEnumeratorClient.FailureType.failure_security; break;
            case failure_unsupported: failure = SettingsEnumeratorClient.FailureType.failure_unsupported; break;
            default: failure = SettingsEnumeratorClient.FailureType.failure_unknown; break;
        }

        // Posting the failure makes it reach the client from receive, after finish, rather than
        // from inside this callback.
        new event_failure( this, failure ).post();
    }


    @Override
    public void on_net_message(CsiRouter router, CsiMessage message) {

        // The ordinal test depends on declaration order: only starting and active, the last two
        // states, dispatch here. Reordering state_type changes this.
        if( my_state.ordinal() >= state_type.state_starting.ordinal() ) {
            // Take incoming messages apart.
            switch( message.message_type ) {
    
                case DeviceDefs.message_settings_enum_not: on_enum_not( message ); break;
                case DeviceDefs.message_settings_enum_override_not: on_override_not( message ); break;
                case DeviceDefs.message_settings_enum_override_stopped_not: on_override_stopped_not( message ); break;
                case DeviceDefs.message_settings_enum_status_not: on_status_not( message ); break;
                // Other message types, and every message received before starting, go to
                // DeviceBase.
                default: super.on_net_message( router, message ); break;
            }
        }
        else
            super.on_net_message( router, message );
    }


    private void on_status_not(CsiMessage message) {
        // A settings status notification has been received.
        // Update our ignored settings set.

        try {
            // Skips a leading four-byte field whose value is not used.
            message.move_past( 4 );

            int s_count = message.read_int4();
            for (int s_i = 0; s_i < s_count; s_i++) {

                int setting_id = message.read_int4();
                if(message.read_int4() == 1)
                    ignored_settings.remove(setting_id); // Status 1: the setting is no longer ignored
                else
                    ignored_settings.add(setting_id); // Any other status: the setting is ignored
            }
        }
        catch(CsiMessage.MessageException ex) {
            // A parse error posts a failure that finishes the enumerator; statuses applied before
            // the error remain until finish clears them.
            new event_failure( this, SettingsEnumeratorClient.FailureType.failure_unknown ).post();
        }
    }


    private void on_enum_not(CsiMessage message) {
        // A settings enumeration notification has been received.
        // Take the settings and notify the client.

        try {
            // Skips a leading four-byte field whose value is not used.
            message.move_past( 4 );

            // Layout: a count, then per setting a four-byte id, a four-byte length and the body.
            int count = message.read_int4();
            for ( int i = 0; i < count; i++) {
                // Get next setting.

                int setting_id = message.read_int4();
                int setting_len = message.read_int4();
                // A known setting parses its own body; setting_len is not checked against the
                // bytes that read consumed.
                SettingBase setting = make_setting(setting_id);
                if (setting != null) {
                    setting.read(message);
                    // The ignore flag reflects status notifications received so far; a later
                    // status change does not report the setting again.
                    client.on_setting( this, setting, (ignored_settings.contains(setting_id)) );
                }
                else {
                    // Unknown ids are skipped by their length so the next id is read from the
                    // right place.
                    message.move_past(setting_len);
                }
            }

            // Only the first enumeration notification moves to active and calls on_started, after
            // that message's settings have been delivered.
            if(my_state == state_type.state_starting) {
                my_state = state_type.state_active;
                client.on_started(this);
            }
        }
        catch(CsiMessage.MessageException ex) {
            // A failure in the middle of the list leaves earlier settings already delivered to the
            // client.
            new event_failure( this, SettingsEnumeratorClient.FailureType.failure_unknown ).post();
        }
    }
    

    private void on_override_not(CsiMessage message) {
        // A settings override notification has been received.
        // Take the settings and notify the client.  
        try {
            // Skips a leading four-byte field whose value is not used.
            message.move_past(4);

            int count = message.read_int4();
            for ( int i = 0; i < count; i++ ) {
                // Get next setting.

                int setting_id = message.read_int4();
                int setting_len = message.read_int4();
                // Overrides use the same id-to-type table as enumerated settings.
                SettingBase setting = make_setting(setting_id);
                if (setting != null) {
                    setting.read(message);
                    client.on_setting_override(this, setting);
                }
                else {
                    // Unknown ids are skipped by their length so parsing stays aligned.
                    message.move_past(setting_len);
                }
            }

        }
        catch(CsiMessage.MessageException ex) {
            new event_failure( this, SettingsEnumeratorClient.FailureType.failure_unknown ).post();
        }

    }


    /**
     * The message body is not read; only the notification itself is passed on.
     */
    private void on_override_stopped_not(CsiMessage message) {
        // An override stopped notification has been received.
        // Notify the client. 

        client.on_override_stopped(this);
    }

}
