/*
 * Asks the server to create a collect area that copies the columns of a table symbol, and tells a
 * SymbolAreaClonerClient whether that worked. start moves the object from standby to delegate and
 * hands the connection to DeviceBase. When the base is ready, on_devicebase_ready sends either an
 * inlocs area create command or a table area clone command and the state becomes active. While
 * active, on_net_message hands the matching acknowledgement to a handler that stores
 * collect_area_name and calls on_started, or posts a failure event that receive delivers after
 * finishing.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.broker.ValueName;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolClassicInlocField;
import com.calrivik.coratools.cora.symbols.SymbolType;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

public class SymbolAreaCloner extends DeviceBase implements CsiEventReceiver
{
	/**
	 * Each constant carries the number written as the int4 collect type of the clone command, e.g.
	 * copy_at_record sends 1 and copy_relative_to_newest sends 5; the inlocs command does not send
	 * it.
	 */
	public enum CopyOption 
	{ 
		copy_at_record 			(1), 
		copy_at_time			(2), 
		copy_at_newest 			(3), 
		copy_none				(4),
		copy_relative_to_newest	(5)
		;
		private int value;
		CopyOption       (int value_){ value = value_; }
		public int  get_value (){ return value; }
	}
	
	// ----------------------------------------------------------------------------------------------
	public boolean start (SymbolAreaClonerClient client_)
	{
		boolean rtn = false;
		// Only a standby object with a non-null client starts; table_symbol must already be set,
		// since its browser is passed to the base start.
		if ((client_ != null) && (my_state == state_type.state_standby))
		{
			client = client_;
			// The state leaves standby before the base start so that finish, which acts only
			// outside standby, can undo a failed start.
			my_state = state_type.state_delegate;

			rtn = super.start(table_symbol.browser, false);
			if (!rtn)
			{
				finish();
			}
		}
		return rtn;
	}

	// ----------------------------------------------------------------------------------------------
	public void finish()
	{
		if (my_state != state_type.state_standby)
		{
			client = null;
			my_state = state_type.state_standby;
			CsiEvent.clear_events_for_receiver(this);
			super.finish();
		}
	}

	// ----------------------------------------------------------------------------------------------
	public void receive (CsiEvent ev)
	{
		if (my_state != state_type.state_standby)
		{
			// The client is saved because finish sets the field to null; finishing first leaves
			// the object in standby, so it can be started again from on_failure.
			SymbolAreaClonerClient report = client;
			event_failure event = (event_failure) ev;

			this.finish();
			report.on_failure(this, event.failure);
		}
	}

	// ----------------------------------------------------------------------------------------------
	protected void on_devicebase_ready()
	{
		try
		{
			// Classic inlocs tables name fields by their logger_id location; all other tables are
			// cloned by column name and subscripts plus copy option and start position.
			if (this.table_symbol.get_symbol_type() == SymbolType.symbol_classic_inlocs_table)
			{
				CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_inlocs_area_create_cmd);

				/*
				uint4  transaction number
				wstr   table_name
				bool   random mode
				int4   field_count
					uint2   location
					wstr    field name
				bool   non-sequential mode
				*/

				List<SymbolBase> entries = this.selected_children;

				cmd.add_int4(++last_tran_no);
				cmd.add_wstr(this.table_symbol.get_name());		/* just a placeholder */
				cmd.add_bool(false);							/* non-random  mode */

				// An empty selection means every child of the table symbol is copied.
				if (entries.size() == 0)
				{
					entries = this.table_symbol.get_children();
				}

				// table field count
				cmd.add_int4(entries.size());

	            for (SymbolBase symbol_ : entries) 
	            {
	                // For inlocs tables each entry must be a SymbolClassicInlocField; another
	                // symbol type throws here and the catch below reports failure_unknown.
	                SymbolClassicInlocField symbol = (SymbolClassicInlocField) symbol_;

					cmd.add_uint2(symbol.logger_id);
					cmd.add_wstr(symbol.get_name());
				}

				// non-sequential mode
				cmd.add_bool(true);

				// The state must be active before the send, since on_net_message routes the
				// acknowledgement to its handler only while active.
				this.my_state = state_type.state_active;
				router.send_message(cmd);
			}
			else
			{
				CsiMessage cmd = new CsiMessage(device_session_no, DeviceDefs.message_table_area_clone_ex_cmd);
				ValueName   name;

				/*
				Field "collect_area_name" is not used here since it is later 
				overwritten by the returned name from the server.
				*/

				/*
				uint4  transaction number
				wstr   collect_area_name
				wstr   data_table_name
				bool   random mode

				int4   columns_count
					wstr      column_name
					int4      dimension_count
						int4      dimension[i]    (optional)

				int4   collect_type (copy_option value)
				uint4  from_file_mark
				uint4  from_record
				int8   from_nsec
				*/

				List<SymbolBase> entries = this.selected_children;

				cmd.add_int4(++last_tran_no);
				cmd.add_wstr(this.table_symbol.get_name());		/* just a placeholder */
				cmd.add_wstr(this.table_symbol.get_name());		/* must match the table symbol name */
				cmd.add_bool(false);							/* non-random  mode */


				if (entries.size() == 0)
				{
					entries = this.table_symbol.get_children();
				}

				// table field count
				cmd.add_int4(entries.size());

	            for (SymbolBase symbol : entries) 
	            {
	            	// ValueName splits the symbol name into a column name and subscripts; a column
	            	// with two subscripts is written as its name, the count 2, then two int4
	            	// values, and one with none as its name and 0.
	            	name = new ValueName(symbol.get_name());
					cmd.add_wstr(name.get_column_name());
					cmd.add_int4(name.get_subscripts().size());

					for (int i=0; i < name.get_subscripts().size(); i++)
					{
						cmd.add_int4(name.get_subscripts().subscript(i));
					}
				}
				// The start position is always sent, whatever the copy option; file mark and
				// record number are held in long fields but written as uint4.
				cmd.add_int4(this.copy_option.get_value());
				cmd.add_uint4(this.start_file_mark);
				cmd.add_uint4(this.start_record_no);
				cmd.add_int8(this.start_nsec);

				this.my_state = state_type.state_active;
				router.send_message(cmd);
			}
		}
		catch (Exception e)
		{
			// Any exception while building or sending is reported as failure_unknown through the
			// event queue, not to the client directly.
			new event_failure(this,SymbolAreaClonerClient.FailureType.failure_unknown).post();
		}

	}

	// ----------------------------------------------------------------------------------------------
	protected void on_devicebase_failure(DeviceBase.DevicebaseFailure failure_)
	{
		// Base failures not listed, such as an invalid device name, become failure_unknown.
		SymbolAreaClonerClient.FailureType failure;

		switch (failure_)
		{
		case failure_session		: failure = SymbolAreaClonerClient.FailureType.failure_session;		break;
		case failure_logon			: failure = SymbolAreaClonerClient.FailureType.failure_logon;			break;
		case failure_security		: failure = SymbolAreaClonerClient.FailureType.failure_security;		break;
		case failure_unsupported	: failure = SymbolAreaClonerClient.FailureType.failure_unsupported;	break;
		default						: failure = SymbolAreaClonerClient.FailureType.failure_unknown;		break;
		}
		new event_failure(this, failure).post();
	}

	// ----------------------------------------------------------------------------------------------
	public void on_net_message (CsiRouter router, CsiMessage message)
	{
		// Only while active are the two acknowledgements taken here; everything else goes to the
		// base class.
		if (my_state == state_type.state_active)
		{
			switch (message.message_type)
			{
			case DeviceDefs.message_inlocs_area_create_ack:
				on_inlocs_area_create_ack(message);
				break;
			case DeviceDefs.message_table_area_clone_ex_ack:
				on_table_area_clone_ack(message);
				break;
			default:
				super.on_net_message(router, message);
			}
		}
		else
		{
			super.on_net_message(router, message);
		}
	}
	
	// ----------------------------------------------------------------------------------------------
	private void on_table_area_clone_ack (CsiMessage message)
	{
		try
		{
    		SymbolAreaClonerClient.FailureType failure = null;

			/*
			uint4      transaction_no
			int4       response_code
			wstr       collect_area_name
			*/
			message.move_past(4); // skip the transaction number

			// Response 1 reads the server's collect area name before on_started is called, 3 gives
			// failure_invalid_area_name and any other code failure_unknown.
			int resp_code = message.read_int4();

			switch (resp_code)
			{
			case 1:	// success
				{
					this.collect_area_name = message.read_wstr();
					this.client.on_started(this);
				}
				break;

			case 3: // invalid collect area name
				failure = SymbolAreaClonerClient.FailureType.failure_invalid_area_name;
				break;

			default:
				failure = SymbolAreaClonerClient.FailureType.failure_unknown;
				break;
			}
			if (failure != null)
			{
				new event_failure(this, failure).post();
			}
		}
		catch (CsiMessage.MessageException e)
		{
			new event_failure(this, SymbolAreaClonerClient.FailureType.failure_unknown).post();
		}
	}

	// ----------------------------------------------------------------------------------------------
	private void on_inlocs_area_create_ack (CsiMessage message)
	{
		SymbolAreaClonerClient.FailureType failure = null;
		try
		{
			/*
			uint4  transaction_no
			int4   response_code
			wstr   collect_area_name
			*/
			message.move_past(4); // skip the transaction number

			// Same codes as the clone acknowledgement; a read error and a bad code share the
			// single post after the try.
			int resp_code = message.read_int4();

			switch (resp_code)
			{
			case 1:	// success
				{
					this.collect_area_name = message.read_wstr();
					this.client.on_started(this);
				}
				break;

			case 3: // invalid collect area name
				failure = SymbolAreaClonerClient.FailureType.failure_invalid_area_name;
				break;

			default:
				failure = SymbolAreaClonerClient.FailureType.failure_unknown;
				break;
			}
		}
		catch (CsiMessage.MessageException e)
		{
			failure = SymbolAreaClonerClient.FailureType.failure_unknown;
		}
		if (failure != null)
		{
			new event_failure(this, failure).post();
		}
	}

	// ----------------------------------------------------------------------------------------------
	// Data
	// ----------------------------------------------------------------------------------------------
	private enum state_type { state_standby, state_delegate, state_active };
	/**
	 * standby: idle or finished; delegate: base start under way; active: command sent, awaiting
	 * the acknowledgement.
	 */
	private state_type   my_state = state_type.state_standby;
	private SymbolAreaClonerClient client;

	/**
	 * Carries a failure kind to receive, which casts every event it gets to this type.
	 */
	private class event_failure extends CsiEvent
	{
		event_failure (SymbolAreaCloner component, SymbolAreaClonerClient.FailureType failure_)
		{
			event_id = 1;
			receiver = component;
			failure = failure_;
		}

		SymbolAreaClonerClient.FailureType   failure;
	}
	
    public SymbolBase			table_symbol        		= null;
	/**
	 * With the default copy_none the start fields are still sent, zero unless set.
	 */
	public CopyOption 			copy_option 				= CopyOption.copy_none;
	public long 				start_file_mark;			// if copy_option = copy_at_record
	public long 				start_record_no;			// if copy_option = copy_at_record
	public long 				start_nsec;					// if copy_option = copy_at_time
	/**
	 * Leave empty to copy every child of table_symbol; it is read when the command is built, not
	 * at start.
	 */
	public List<SymbolBase> 	selected_children = new ArrayList<SymbolBase>();

	public String 			collect_area_name;		// The collect area which was attached, valid if 'on_started' was called.
}
