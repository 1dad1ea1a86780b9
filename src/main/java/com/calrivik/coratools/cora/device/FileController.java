/*
 * Runs one file control command against a datalogger and reports how it ended. start records the
 * client and hands the session to DeviceBase, which calls back with on_devicebase_ready or
 * on_devicebase_failure. The ready path sends message_file_control_cmd, and the matching ack's
 * response code becomes an OutcomeType. Every result, reply or failure, is wrapped in an
 * event_complete posted back to this object. receive returns to standby through finish before
 * calling the client's on_complete. State moves from standby to delegate at start, to active once
 * the command is sent, and back to standby at finish.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * Sends a file control command to a datalogger and reports the outcome to a {@link FileControllerClient}.
 */
public class FileController extends DeviceBase implements CsiEventReceiver
{
	/**
	 * The caller provides implementation of this interface.
	 */
    FileControllerClient client = null;
    
    /**
     * start accepts only standby. delegate lasts from start until DeviceBase calls
     * on_devicebase_ready or on_devicebase_failure. active means the command went out and a
     * message_file_control_ack is awaited.
     */
    private enum my_state_type { state_standby, state_delegate, state_active };
    private my_state_type my_state = my_state_type.state_standby;

    /**
     * The command property specifies the action to be taken
     */
    public CommandType command = CommandType.command_unspecified;

    /**
     * @see #command
     */
    public static enum CommandType
    {
        /**
         * The wire value is the number passed to the constructor, not the ordinal. The two agree
         * now because values run from 0 to 21 in declaration order, but a reordered or inserted
         * constant must keep its number.
         */
        command_unspecified (0),
        command_compile_and_run (1),
        command_set_run_power_up (2),
        command_make_hidden (3),
        command_delete (4),
        command_format (5),
        command_compile_and_run_leave_data (6),
        command_stop_program (7),
        command_stop_program_and_delete_data (8),
        command_memory_reset (9),
        command_compile_and_run_no_power_up (10),
        command_pause (11),
        command_resume (12),
        command_stop_delete_run (13),
        command_stop_delete_run_no_power (14),
        command_move (15),
        command_move_stop_delete_run (16),
        command_move_stop_delete_run_no_power (17),
        command_copy (18),
        command_copy_stop_delete_run (19),
        command_copy_stop_delete_run_no_power (20),
        command_compile_pause_reset_tables (21);
        
        private int value;
        public int get_value(){return this.value;}
        private CommandType(int value_){this.value = value_;}
    }
    
    /**
     * The file1 property specifies an operand of the command - most commonly a program name.
     */
    public String file1 = "";
    
    /**
     * The file2 property specifies a second operand name for the command.
     */
    public String file2 = "";

    /**
     * Causes the File Controller to execute a command.
     * <br>Call this method when the File Controller is in an initial state. When complete the client interface provides the caller with the outcome.
     * @param client_ implementation of the FileControllerClient interface 
     * @param router defines the Pakbus network context in which to execute the command
     * @return suitability
     * <br>Returns true if the File Controller is in a suitable state and the caller has provided an implementation of the FileControllerClient interface.
     * <br>Returns false otherwise.
     */
    public boolean start(FileControllerClient client_, CsiRouter router)
    {
        boolean okay = false;

        // A second start while a command is pending, or a null client, returns false and leaves
        // the state untouched.
        if (this.my_state == my_state_type.state_standby && client_ != null)
        {
            // State must leave standby before super.start because finish only acts outside
            // standby; otherwise the cleanup after a refused start would do nothing.
            this.my_state = my_state_type.state_delegate;
            
            this.client = client_; 
            
            okay = super.start(router);
            if (!okay)
            {
            	// A refused super.start resets the state and clears the client, so start may be
            	// called again.
            	this.finish();
            }
        }

        return okay;
    }
    
    /**
     * Starts the command using the connection of another client.
     * @see #start(FileControllerClient,CsiRouter)
     */
    public boolean start(FileControllerClient client_, ClientBase other_client, boolean own_logon)
    {
        boolean okay = false;

        if (my_state == my_state_type.state_standby && client_ != null)
        {
            this.my_state = my_state_type.state_delegate;
            
            this.client = client_; 
            
            // Unlike the router form, this lets DeviceBase work through other_client's connection,
            // with own_logon passed straight through.
            okay = super.start(other_client, own_logon);
            if (!okay)
            {
            	this.finish();
            }
        }

        return okay;
    }
    
    @Override
    public void finish()
    {
        // The guard makes repeat calls harmless: after the first call the state is standby and
        // nothing runs again, so super.finish runs once per start.
        if (this.my_state != my_state_type.state_standby)
        {
            this.my_state = my_state_type.state_standby;
            this.client = null;
            
            // Drops any event_complete posted but not yet delivered, so a finished controller does
            // not later report an old outcome.
            CsiEvent.clear_events_for_receiver(this);

            super.finish();
        }
    }

    @Override
    public void receive(CsiEvent ev)
    {
        // Events delivered in standby are ignored.
        if (my_state != my_state_type.state_standby)
        {
            // This class posts only event_complete to itself, and the cast relies on that.
            event_complete event = (event_complete)ev;
            
            // The client must be copied first because finish sets the field to null. Finishing
            // before on_complete means the controller is already in standby when the client runs.
            FileControllerClient report = this.client;

            this.finish();
            
            report.on_complete(this, event.outcome);
        }
    }
    
    @Override
    protected void on_devicebase_ready()
    {
        // The body is the transaction number, the command code, then file1 and file2, and each
        // string is written even when empty. command, file1 and file2 are read only here, so
        // changes after this point are not sent.
        CsiMessage cmd = new CsiMessage(this.device_session_no, DeviceDefs.message_file_control_cmd);
        // Pre-increment sends the next number: with last_tran_no at 5, the message carries 6 and 6
        // stays stored.
        cmd.add_int4(++this.last_tran_no);
        cmd.add_int4(this.command.get_value());
        cmd.add_str(this.file1);
        cmd.add_str(this.file2);

        // Set before sending so that on_net_message, which ignores file control acks outside
        // active, can match the reply.
        this.my_state = my_state_type.state_active;
        this.router.send_message(cmd);
    }

    @Override
    protected void on_devicebase_failure(DevicebaseFailure failure)
    {
        FileControllerClient.OutcomeType outcome;
    	// The five named DeviceBase failures map to outcomes of the same name, and any other
    	// failure becomes outcome_failure_unknown.
    	switch (failure)
        {
			case failure_session :
				outcome = FileControllerClient.OutcomeType.outcome_failure_session;
				break;
			case failure_logon :
				outcome = FileControllerClient.OutcomeType.outcome_failure_logon;
				break;
			case failure_security :
				outcome = FileControllerClient.OutcomeType.outcome_failure_security;
				break;
			case failure_unsupported :
				outcome = FileControllerClient.OutcomeType.outcome_failure_unsupported;
				break;
			case failure_invalid_device_name :
				outcome = FileControllerClient.OutcomeType.outcome_failure_invalid_device_name;
				break;
			default :
				outcome = FileControllerClient.OutcomeType.outcome_failure_unknown;
				break;
        }

    	// Posting instead of calling the client directly sends failures through receive, the same
    	// path a reply takes.
    	new event_complete(this, outcome).post();
    }

    @Override
    public void on_net_message(CsiRouter router, CsiMessage message)
    {
        // Messages that arrive outside active, and any other type while active, go to DeviceBase.
        if (this.my_state == my_state_type.state_active)
        {
            if (message.message_type == DeviceDefs.message_file_control_ack)
            {
            	FileControllerClient.OutcomeType outcome;

                try 
                {
                    // Skips the int4 transaction number that sits before the response code.
                    message.move_past(4);   // moving past transaction number
                    
                    int resp_code = message.read_int4();
                    
                    // For example, code 1 gives outcome_success and code 6 gives
                    // outcome_failure_invalid_file_name. Code 7, zero, negatives and anything
                    // above 13 have no case and give outcome_failure_unknown.
                    switch (resp_code)
                    {
                        case 1:
                        	outcome = FileControllerClient.OutcomeType.outcome_success;
                            break;
                        case 2:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_comms;
                            break;
                        case 3:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_comms_disabled;
                            break;
                        case 4:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_logger_security;
                            break;
                        case 5:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_insufficient_resources;
                            break;
                        case 6:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_invalid_file_name;
                            break;
                        case 8:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_unsupported_command;
                            break;
                        case 9:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_logger_locked;
                            break;
                        case 10:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_network_locked;
                            break;
                        case 11:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_root_dir_full;
                            break;
                        case 12:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_file_busy;
                            break;
                        case 13:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_drive_busy;
                            break;
                        default:
                        	outcome = FileControllerClient.OutcomeType.outcome_failure_unknown;
                            break;
                    }
                }
                catch (CsiMessage.MessageException e) //This message will have a formatting problem as the message read exceed message length.
                {
                	outcome = FileControllerClient.OutcomeType.outcome_failure_unknown;
                }

            	// The state stays active until receive runs finish for this event.
            	new event_complete(this, outcome).post();
            }
            else
            {
                super.on_net_message(router, message);
            }
        }
        else
        {
            super.on_net_message(router, message);
        }
    }

    private class event_complete extends CsiEvent
    {
        FileControllerClient.OutcomeType outcome;
        
        event_complete(FileController component, FileControllerClient.OutcomeType outcome_)
        {
            // Setting receiver to the controller makes the posted event come back to its receive
            // method.
            event_id = 1;
            receiver = component;

            this.outcome = outcome_;
        }
    }
}
