package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * Asks the server to merge, or reset, the table definitions of a datalogger
 * and reports the outcome to a {@link TableDefsGetterClient}.
 */
public class TableDefsGetter extends DeviceBase implements CsiEventReceiver
{
	/**
	 * Sent as the uint4 action. 1 merges tables; 2 removes the tables and then merges.
	 */
	public enum action_type
	{
		action_merge (1),
		action_reset (2),
		;
		
		public int get_value() {
			return value;
		}
		
		private int value;
		action_type (int value_) {value = value_;};
	}
	
    public action_type              action = action_type.action_merge;

	/**
	 * Starts the operation using the given router.
	 * @param client_ - receives the outcome
	 * @param router - the router to use
	 * @return <B>true</B> on success, <B>false</B> on failure
	 */
	public boolean start (TableDefsGetterClient client_, CsiRouter router)
	{
		boolean rtn = false;
		
		// A call made while not in standby also falls through to finish(), which stops the
		// operation already running.
		if ((my_state == my_state_type.state_standby) && (client_ != null))
		{
			this.client = client_;
			this.my_state = my_state_type.state_delegate;
			rtn = super.start(router);
		}
		if (!rtn)
		{
			finish();
		}
		return rtn;
	}

	/**
	 * Starts the operation using the connection of another client.
	 * @param client_ - receives the outcome
	 * @param other_client - the client whose connection is used
	 * @param own_logon - whether to use its own logon
	 * @return <B>true</B> on success, <B>false</B> on failure
	 */
	public boolean start (TableDefsGetterClient client_, ClientBase other_client, boolean own_logon)
	{
		boolean rtn = false;
		
		if ((my_state == my_state_type.state_standby) && (client_ != null))
		{
			this.client = client_;
			this.my_state = my_state_type.state_delegate;
			rtn = super.start(other_client, own_logon);
		}
		if (!rtn)
		{
			finish();
		}
		return rtn;
	}

	/**
	 * Not guarded: it always resets state and client. An event still queued is then dropped by the
	 * standby check in receive().
	 */
	public void finish ()
	{
		my_state = my_state_type.state_standby;
		client = null;
		super.finish();
	}

	public void receive (CsiEvent ev)
	{
		if (my_state != my_state_type.state_standby)
		{
			// Only event_complete is posted to this receiver. The client is saved before finish()
			// nulls it.
			event_complete event = (event_complete) ev;
			TableDefsGetterClient report = client;
			
			this.finish();
			report.on_complete(this, event.outcome);
		}
	}

	protected void on_devicebase_ready()
	{
		CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_get_logger_table_defs_cmd);
		// Kept so the 253 reply can be matched to this request.
		this.tran_no = ++last_tran_no;
		
		/*
		uint4 transaction number
		uint4 action 1 = merge_tables, 2 = remove_tables_and_merge
		*/
		cmd.add_uint4(this.tran_no);
		cmd.add_uint4(this.action.get_value());
		
		// communicate
		this.my_state = my_state_type.state_active;
		this.router.send_message(cmd);
	}

	protected void on_devicebase_failure(DevicebaseFailure failure)
	{
		TableDefsGetterClient.outcome_type outcome;
		
		switch (failure)
		{
		case failure_invalid_device_name:	outcome = TableDefsGetterClient.outcome_type.outcome_invalid_device_name;
				break;
		case failure_logon:					outcome = TableDefsGetterClient.outcome_type.outcome_invalid_logon;
				break;
		case failure_security:				outcome = TableDefsGetterClient.outcome_type.outcome_server_security_blocked;
				break;
		case failure_session:				outcome = TableDefsGetterClient.outcome_type.outcome_session_failed;
				break;
		case failure_unsupported:			outcome = TableDefsGetterClient.outcome_type.outcome_unsupported;
				break;
		default:							outcome = TableDefsGetterClient.outcome_type.outcome_unknown;
				break;
		}
		new event_complete(this, outcome).post();
	}

	public void on_net_message (CsiRouter router, CsiMessage message)
	{
		if (my_state == my_state_type.state_active)
		{
			if (message.message_type == DeviceDefs.message_get_logger_table_defs_ack)
			{
				// A reply with another transaction number, an unlisted code, or a read error still
				// completes the operation, as outcome_unknown.
				TableDefsGetterClient.outcome_type outcome = TableDefsGetterClient.outcome_type.outcome_unknown;
				try
				{
					/*
					uint4      transaction_no
					int4       response_code
					*/

					long server_tran = message.read_uint4();
					int  resp_code = message.read_int4();

					if (server_tran == this.tran_no)
					{
						switch (resp_code)
						{
						case 1:		// success
							outcome = TableDefsGetterClient.outcome_type.outcome_success;
							break;
						case 3:		// security
							outcome = TableDefsGetterClient.outcome_type.outcome_logger_security_blocked;
							break;
						case 4:		// failed to communicate
							outcome = TableDefsGetterClient.outcome_type.outcome_comms_failed;
							break;
						case 5:
							outcome = TableDefsGetterClient.outcome_type.outcome_comms_disabled;
							break;
						case 7:		// network locked
							outcome = TableDefsGetterClient.outcome_type.outcome_network_locked;
							break;
						}
					}
				}
				catch (Exception ignored)
				{
				}
				// Posted so the client is called from receive() after finish, and can start again
				// there.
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

	private enum my_state_type { state_standby, state_delegate, state_active };
	private TableDefsGetterClient client;
	private my_state_type my_state = my_state_type.state_standby;
	private long         tran_no;

	private class event_complete extends CsiEvent
	{
		public event_complete (TableDefsGetter sender, TableDefsGetterClient.outcome_type outcome_)
		{
			event_id = 1;
			receiver = sender;
			outcome = outcome_;
		}
		TableDefsGetterClient.outcome_type outcome; 
	}
}
