package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for getting a list of files that exist on a station.
 * To use this class, you must first call one of the <code>start()</code>
 * methods to connect to the station.
 *
 */
public class FilesLister extends DeviceBase implements CsiEventReceiver {
    
    /**
     * The state decides which calls do anything. state_standby means idle, and in that state
     * finish() and receive() do nothing. state_delegate means the session is still being set up by
     * DeviceBase. state_active means the enumerate command has been sent, and only then is a type
     * 291 reply parsed here.
     */
    private            my_state_type      my_state = my_state_type.state_standby;
    private            FilesListerClient  client = null;
    
    /**
     * The pattern is read when the session becomes ready, not when start() is called. It must be
     * set before start(), and it is sent to the station exactly as given.
     */
    public  String     pattern = "";


    /**
     * Connects to the specified station.
     * 
     * @param client_ Object that will receive notification when the
     *                paramenters have been sent to the device.
     * @param router  Router that the component will use to communicate
     *                with the desired station. 
     * @return        True if the operation was initiated, or false if
     *                was already started or the parameters were invalid.
     */
    public boolean start(FilesListerClient client_, CsiRouter router) {
        boolean rtn = false;
        
        if ((my_state == my_state_type.state_standby) && (client_ != null)) {
            // changing state here so we can use finish()
            // to clean up if invalid parameters were provided
            my_state = my_state_type.state_delegate;
            client = client_;
            
            // If DeviceBase refuses to start, finish() returns the component to standby, so
            // start() can be called again.
            rtn = super.start(router);
            if (!rtn) {
                finish();
            }            
        }
        
        return rtn;
    }
    
    /**
     * Starts the FilesLister as a "sibling" of an existing client manager.
     *
     * @param client_     Client that will be notified with the result of the operation.
     * @param other_client An existing ClientBase with an active router.
     * @param own_logon   Setting this to true will cause the component to
     *                    manage its own logon.  To use an existing session,
     *                    set this to false.
     *
     * @return True if the operation was initiated, or false if the compoennt was
     *         not started or the given parameters before invalid.
     */
    public boolean start(FilesListerClient client_, ClientBase other_client, boolean own_logon) {
        boolean rtn = false;
        
        if ((my_state == my_state_type.state_standby) && (client_ != null)) {
            my_state = my_state_type.state_delegate;
        
            client = client_;
            rtn = super.start(other_client, own_logon);
            
            if (!rtn) {
                finish();
            }
        }
        
        return rtn;
    }
    
    @Override
    public void finish() {        
        // finish() can be called more than once; after the first call it does nothing until the
        // next start().
        if (my_state != my_state_type.state_standby) {
            my_state = my_state_type.state_standby;
            client = null;
            // This drops an already posted completion event, so a stale result cannot reach a
            // later run or a cleared client.
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }
    
    @Override
    public void receive(CsiEvent ev) {        
        if (my_state != my_state_type.state_standby) {
            // The cast holds because event_complete is the only event this component posts to
            // itself.
            event_complete event = (event_complete)ev;
            // The client is captured before finish() clears it. Finishing first leaves the
            // component in standby, so on_complete may call start() again.
            FilesListerClient report = client;
            finish();
            report.on_complete(this, event.outcome, event.entries);            
        }
    }
    
    @Override
    protected void on_devicebase_ready() {
        try {            
            // file enumerate command
            CsiMessage cmd = new CsiMessage(this.device_session_no, DeviceDefs.message_files_enum_cmd);
            // The transaction number is incremented before use, so each command carries a new
            // number.
            cmd.add_int4(++last_tran_no);
            cmd.add_str(pattern);

            // The state goes active before sending so that the acknowledgement is recognized by
            // on_net_message.
            my_state = my_state_type.state_active;
            router.send_message(cmd);
        }
        catch (Exception e) {
            new event_complete(this, FilesListerClient.OutcomeType.outcome_failure_unknown).post();
        }
    }

    @Override
    protected void on_devicebase_failure(DevicebaseFailure failure) {
        FilesListerClient.OutcomeType outcome;
        
        switch (failure) {
        case failure_session:
            outcome = FilesListerClient.OutcomeType.outcome_failure_session;
            break;
        case failure_logon:
            outcome = FilesListerClient.OutcomeType.outcome_failure_logon;
            break;
        case failure_security:
            outcome = FilesListerClient.OutcomeType.outcome_failure_security;
            break;
        case failure_unsupported:
            outcome = FilesListerClient.OutcomeType.outcome_failure_unsupported;
            break;
        case failure_invalid_device_name:
            outcome = FilesListerClient.OutcomeType.outcome_failure_invalid_device_name;
            break;
        default:
            outcome = FilesListerClient.OutcomeType.outcome_failure_unknown;
            }
        
        // Failures are posted rather than reported directly, so the client always hears the result
        // from receive(), after finish().
        new event_complete(this, outcome).post();        
    }    
    
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message) {
        // Outside state_active, and for any message other than 291, handling is left to
        // DeviceBase.
        if (my_state == my_state_type.state_active) {
            // file enumerate acknowledgement
            if (message.message_type == DeviceDefs.message_files_enum_ack) {
                on_enum_ack(message);
            }
            else {
                super.on_net_message(router, message);
            }
        }
        else {
            super.on_net_message(router, message);
        }
    }
    
    private void on_enum_ack(CsiMessage message) {
        // The event starts as success with an empty list. A response code other than 1 only
        // replaces the outcome, so failures always report no entries.
        event_complete event = new event_complete(this, FilesListerClient.OutcomeType.outcome_success);
        
        try {
            message.move_past(4); //skip trans no
            
            int resp_code = message.read_int4();
            if (resp_code == 1) {
                int count = message.read_int4();
                
                for (int i = 0; i < count; i++) {
                    FilesListerEntry entry = new FilesListerEntry();
                    
                    entry.name = message.read_str();
                    // Each attribute is an id, a byte size, then the value.
                    int attribs_count = message.read_int4();
                    
                    for (int j = 0; j < attribs_count; j++) {
                        int attrib_id = message.read_int4();
                        int attrib_size = message.read_int4();
                        
                        // Known ids are read by their fixed type, and attrib_size is used only to
                        // skip unknown ids. Skipping keeps the reader aligned when a station sends
                        // attributes not handled here.
                        switch (attrib_id) {
                            case 1: entry.attr_run_now = message.read_bool(); break;
                            case 2: entry.attr_run_power_up = message.read_bool(); break;
                            case 3: entry.attr_read_only = message.read_bool(); break;
                            case 4: entry.attr_file_size = message.read_uint4(); break;
                            case 5: entry.attr_last_update = message.read_str(); break;
                            case 6: entry.attr_paused = message.read_bool(); break;
                            // Ids 4 and 7 both set attr_file_size, as unsigned 32-bit and 64-bit
                            // values. If both are present, the later one in the reply wins.
                            case 7: entry.attr_file_size = message.read_int8(); break;
                            default:
                                message.move_past(attrib_size);
                                break;
                        }
                    }
                    event.entries.add(entry);
                }
            }
            else {
                switch (resp_code) {
                case 2 /* COMM_DISABLED   */  :
                    event.outcome = FilesListerClient.OutcomeType.outcome_failure_comms_disabled;
                    break;
                case 3 /* FILE_COMMS_ERROR */:
                    event.outcome = FilesListerClient.OutcomeType.outcome_failure_comms;
                    break;
                case 4 /* FILE_SECURITY   */:
                    event.outcome = FilesListerClient.OutcomeType.outcome_failure_logger_security;
                    break;
                default:
                    event.outcome = FilesListerClient.OutcomeType.outcome_failure_unknown;
                    break;
                }
            }            
        }
        catch (CsiMessage.MessageException e) {
            // A truncated or malformed reply discards any entries already parsed, so a partial
            // list is never reported as success.
            event.outcome = FilesListerClient.OutcomeType.outcome_failure_unknown;
            event.entries.clear();
        }
        
        event.post();
    }
    
    private enum my_state_type {
        state_standby,
        state_delegate,
        state_active
    }
    
    /**
     * This is the only event type this component posts, with event_id 1.
     */
    private class event_complete extends CsiEvent {
        public FilesListerClient.OutcomeType outcome;
        public List<FilesListerEntry> entries;
        
        public event_complete(FilesLister lister, FilesListerClient.OutcomeType outcome_) {
            event_id = 1;
            receiver = lister;
            outcome = outcome_;
            entries = new ArrayList<FilesListerEntry>();
        }
        
    }
}
