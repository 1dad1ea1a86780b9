/*
 * Runs a data advise on a broker table: once started with a client delegate and a broker
 * connection, it sends an advise-start command, reports the first record through on_started, then
 * fills records from each notification and passes them to on_records, asking the server for more
 * only while the client returns true. The state moves from standby to delegate in start, and to
 * active once a command is sent; advise replies are handled only while active, and finish returns
 * everything to standby. For start_at_offset_from_newest, a table data index request runs first
 * and its reply is turned into a file mark and record number. Failures are posted as events to
 * this object and reach the client's on_failure through receive, after finish has reset the
 * advisor.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.broker.DataAdvisorClient.FailureType;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

// a DataAdvisorClient-type delegate receives the following callbacks:
// on_started: when the advise has been acknowledged.
// on_records: when new records are acknowledged; returns true to enable the
//	next list of records.
// on_failure: when another error occurs.

public class DataAdvisor
extends BrokerBase
implements CsiEventReceiver {
	
	/**
	 * Start position for the advise; get_value is the number written into the advise-start
	 * command. start_at_offset_from_newest is never sent as it is: it is resolved into
	 * start_at_record from the table's data index first.
	 */
	public enum StartOption {
		start_at_record(1),
		start_at_time(2),
		start_at_newest(3),
		start_after_newest(4),
		start_relative_to_newest(5),
		start_at_offset_from_newest(6);

		private StartOption(int i) { value_ = i; }

		public int get_value() { return value_; }

		private int value_;
	}
	
	/*
	 * Order in which the advised records are reported.
	 */
	public enum OrderOption {
		/**
		 * get_value is written into the advise-start command; choosing order_real_time also
		 * changes the advise-options word sent just before it.
		 */
		order_collected(1),
		order_logged_with_holes(2),
		order_logged_without_holes(3),
		order_real_time(4);

		private OrderOption(int i) { value_ = i; }

		public int get_value() { return value_; }

		private int value_;
	};
	
	/*
	 * selectors include column names with optional subscripts in parentheses.
	 * 
	 * selectors = { column, ... }
	 * column = column_name [(subscript, ...)]
	 * 
	 */

	public String table_name;
	/**
	 * By default the advise starts at the newest record and reports records in real time.
	 */
	public StartOption start_option = StartOption.start_at_newest;
	public OrderOption order_option = OrderOption.order_real_time;
	public LoggerDate start_time = new LoggerDate();
	/**
	 * File mark and record number are sent as they are unless start_option is
	 * start_at_offset_from_newest, in which case they are computed from the data index instead.
	 */
	public long start_file_mark;
	public long start_record_no;
	/**
	 * Sent in place of start_time only when the actual start option is start_relative_to_newest.
	 */
	public long start_interval;
	/**
	 * Count of records back from the newest, used only with start_at_offset_from_newest.
	 */
	public long start_record_offset;
	/**
	 * Each entry is parsed by ValueName into a column name and subscripts; an empty or null list
	 * sends zero selectors.
	 */
	public List<String> selectors = new ArrayList<String>();
	
	/**
	 * Starts only when a client is given and the advisor is in standby, so calling it on a running
	 * advisor returns false and changes nothing. If the base start fails, finish returns to
	 * standby and drops the client.
	 */
	public boolean start(DataAdvisorClient client_, CsiRouter router) {
		boolean rtn = false;
		if (client_ != null && my_state == MyState.state_standby) {
			client = client_;
			my_state = MyState.state_delegate;
			rtn = super.start(router);
			if (!rtn) finish();
		}
		return rtn;
	}
	
	/**
	 * Same rules as the router form; the connection comes from other_client, with own_logon passed
	 * to the base start.
	 */
	public boolean start(DataAdvisorClient client_, ClientBase other_client, boolean own_logon) {
		boolean rtn = false;
		if (client_ != null && my_state == MyState.state_standby) {
			client = client_;
			my_state = MyState.state_delegate;
			rtn = super.start(other_client, own_logon);
			if (!rtn) finish();
		}
		return rtn;
	}
	
	/**
	 * Does nothing in standby, so repeated calls are harmless. Clearing this receiver's events
	 * keeps an already posted failure from reaching receive after the reset.
	 */
	public void finish() {
		if (my_state != MyState.state_standby) {
			my_state = MyState.state_standby;
			client = null;
			CsiEvent.clear_events_for_receiver(this);
			records.clear();
			record_desc = null;
			super.finish();
		}
	}

	/**
	 * Each base failure maps to the matching client failure, and anything unlisted becomes
	 * failure_unknown. The failure is posted as an event rather than reported at once, so it
	 * reaches the client later through receive.
	 */
	public void on_brokerbase_failure(final BrokerBase.BrokerbaseFailureType failure_) {
		FailureType failure;
		switch (failure_) {
		case brokerbase_failure_invalid_broker_id:
			failure = FailureType.failure_invalid_broker_id;
			break;
		case brokerbase_failure_logon:
			failure = FailureType.failure_logon;
			break;
		case brokerbase_failure_security:
			failure = FailureType.failure_security;
			break;
		case brokerbase_failure_session:
			failure = FailureType.failure_session;
			break;
		case brokerbase_failure_unsupported:
			failure = FailureType.failure_unsupported;
			break;
		default:	// brokerbase_failure_unknown
			failure = FailureType.failure_unknown;
			break;
		}
		new event_failure(this, failure).post();
	}

	public void on_brokerbase_ready() {
		// Only the offset-from-newest start needs a round trip first: start_advise is then called
		// from on_data_index_ack. Other options copy the user's values into the actual fields, so
		// resolving a start never overwrites the public fields.
		if (start_option == StartOption.start_at_offset_from_newest) {
			/*
			 * before starting the advise, we must convert the record offset from newest
			 * value to a record number.
			 */
			CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_get_table_data_index_cmd);
			cmd.add_int4(++last_tran_no);
			cmd.add_wstr(table_name);
			// Set active before sending so that on_net_message dispatches the index reply.
			my_state = MyState.state_active;
			router.send_message(cmd);
		} else {
			actual_start_option = start_option;
			actual_file_mark = start_file_mark;
			actual_record_no = start_record_no;
			start_advise();
		}
	}

	public void receive(CsiEvent ev) {
		// Events other than failures, or ones that arrive after finish, are ignored.
		if (ev.event_id != 1 || my_state == MyState.state_standby)	// 1: failure event
			return;
		event_failure event = (event_failure)ev;
		// store the client before finish() removes it.
		DataAdvisorClient report = client;
		finish();
		// The client is told only once the advisor is back in standby, so it can call start again
		// from on_failure.
		report.on_failure(this, event.failure);
	}

	public void on_net_message(CsiRouter router, CsiMessage message) {
		// In any state other than active, and for any other message type, the base class handles
		// the message.
		if (my_state == MyState.state_active) {
			switch (message.message_type) {
			case BrokerDefs.message_data_advise_start_ack:	// advise start ack
				on_advise_start_ack(message);
				break;
				
			case BrokerDefs.message_data_advise_start_ack_ex:	// advise start ack (extended)
				on_advise_start_ack_ex(message);
				break;
					
			case BrokerDefs.message_data_advise_not:	// advise notification
				on_advise_not(message);
				break;
								
			case BrokerDefs.message_get_table_data_index_ack:	// data index ack
				on_data_index_ack(message);
				break;
				
			default:
				super.on_net_message(router, message);
				break;
			}
		} else super.on_net_message(router, message);
	}

	//
	// helper methods
	//
	private void start_advise() {
		// Fields go out in this order: transaction number, table name, selector count with each
		// column name, subscript count and subscripts, advise options, order option,
		// first-table-definition flag, start option, file mark, record number, then interval or
		// time stamp. The two trailing flags are added only for servers whose interface version is
		// at least 1.4.14.
		try {
			CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_data_advise_start_cmd);	// advise start
			CsiVersionNo ex_version = new CsiVersionNo("1.4.14");
			cmd.add_int4(++last_tran_no);
			cmd.add_wstr(table_name);
			
			// selectors
			if (selectors != null && selectors.size() > 0) {
				ValueName value_name = new ValueName();
				cmd.add_int4(selectors.size());
				for (String selector : selectors) {
					value_name.parse(selector);
		        	cmd.add_wstr(value_name.get_column_name());
		        	cmd.add_int4(value_name.get_subscripts().size());
		        	for (int i = 0; i < value_name.get_subscripts().size(); ++i)
		        		cmd.add_int4(value_name.get_subscripts().subscript(i));
				}
			} else
				cmd.add_int4(0);	// 0 selectors.
			
			// advise options
	        if (order_option == OrderOption.order_real_time)
	        	cmd.add_int4(1);
			else
				cmd.add_int4(512);
								
			// order option
			cmd.add_int4(order_option.get_value());
			
			boolean get_first_table_def = true;
			cmd.add_bool(get_first_table_def);
			
			// start option
			cmd.add_int4(actual_start_option.get_value());
			
			// start file mark and record number
			cmd.add_uint4(actual_file_mark);
			// For start_at_offset_from_newest these hold the block and record found in the data
			// index.
			cmd.add_uint4(actual_record_no);
			
			// start interval or start time
			if (actual_start_option == StartOption.start_relative_to_newest)
				cmd.add_int8(start_interval);
			else
				cmd.add_stamp(start_time);
			
			if (server_interface_version.compareTo(ex_version) >= 0) {
				boolean do_time_diff = true;
				boolean do_time_adjust = true;
				cmd.add_bool(do_time_diff);
				cmd.add_bool(do_time_adjust);
			}
			
			my_state = MyState.state_active;
			router.send_message(cmd);
		} catch(IllegalArgumentException e) {
			// An IllegalArgumentException raised while building the command is reported as a bad
			// column name; any other exception is reported as unknown.
			new event_failure(this, FailureType.failure_invalid_column_name).post();
		} catch(Exception e) {
			new event_failure(this, FailureType.failure_unknown).post();
		}
	}
	
	private void on_advise_start_ack(CsiMessage message) {
		try {
			message.move_past(4);	// transaction id.
			int resp_code = message.read_int4();
			// Code 1 is success; any other code is mapped to a failure below.
			if (resp_code == 1) {
				/*
				 * if success, find the table definition, fill out the record(s), and call on_started.
				 */
				 record_desc = new RecordDesc(active_broker_name, table_name);
				 // The first Record goes into the pool, so the first notification reuses the very
				 // object handed to on_started.
				 if (record_desc.read(message, false)) {
					 Record record = new Record(record_desc);
					 records.add(record);
					 client.on_started(this, record);
				 }
				 else
					 new event_failure(this, FailureType.failure_unknown).post();
			} else {
				// servers older than this version report a bad column with code 4.
				CsiVersionNo break_version = new CsiVersionNo("1.3.4.68");
				FailureType failure;
				switch(resp_code) {
				case 2:
					failure = FailureType.failure_invalid_table_name;
					break;
				case 3:
					failure = FailureType.failure_invalid_column_name;
					break;
				case 4:
					if (server_interface_version.compareTo(break_version) < 0)
						failure = FailureType.failure_invalid_column_name;
					else
						failure = FailureType.failure_invalid_order_option;
					break;
				case 5:
					failure = FailureType.failure_invalid_start_option;
					break;
				case 7:
					failure = FailureType.failure_invalid_array_address;
					break;
				default:
					failure = FailureType.failure_unknown;
					break;
				}
				new event_failure(this, failure).post();
			}
		} catch(CsiMessage.MessageException e) {
			new event_failure(this, FailureType.failure_unknown).post();
		}
	}
	
	/**
	 * Same handling as on_advise_start_ack, except that the description is read with read_ex and
	 * code 4 always means a bad column name, whatever the server version.
	 */
	private void on_advise_start_ack_ex(CsiMessage message) {
		try {
	        // transaction_no was sent by client originally.
			message.move_past(4);
			int resp_code = message.read_int4(); 
			if (resp_code == 1) {
				/*
				 * if success, find the table definition, fill out the record(s), and call on_started.
				 */
				 record_desc = new RecordDesc(active_broker_name, table_name);
				 if (record_desc.read_ex(message)) {
					 Record record = new Record(record_desc);
					 records.add(record);
					 client.on_started(this, record);
				 }
				 else
					 new event_failure(this, FailureType.failure_unknown).post();
			} else {
				FailureType failure;
				switch(resp_code) {
					case 2:
			    		failure = FailureType.failure_invalid_table_name;
			    		break;
			    	case 3:
			    		failure = FailureType.failure_invalid_column_name;
			    		break;
			    	case 4:
			    		failure = FailureType.failure_invalid_column_name;
			    		break;
			    	case 5:
			    		failure = FailureType.failure_invalid_start_option;
			    		break;
			    	case 7:
			    		failure = FailureType.failure_invalid_array_address;
			    		break;
			    	default:
			    		failure = FailureType.failure_unknown;
			    		break;
				}
				new event_failure(this, failure).post();
			}
		} catch(CsiMessage.MessageException e) {
			new event_failure(this, FailureType.failure_unknown).post();
		}
	}

	private void on_advise_not(CsiMessage message) {
		try {
			message.move_past(4);	// transaction id.
			int server_state = message.read_int4();
			// State 1 carries records; 3 and 4 map to table-deleted and shut-down, and any other
			// state to unknown.
			if (server_state == 1) {
				int records_count = message.read_int4();
				ArrayList<Record> reported_records = new ArrayList<Record>();
				boolean send_continue = true;
				for (int i = 0; send_continue && i < records_count; ++i) {
					// reuse a record from the pool if one is available.
					Record record;
					// Records are taken from the end of the pool; when it is empty, a new Record
					// is built from the description read at start.
					if (records.size() > 0) {
						record = records.get(records.size() - 1);
						records.remove(records.size() - 1);
					} else
						record = new Record(record_desc);
					if (record.read(message, true))
						reported_records.add(record);
					else {
						// A record that fails to read ends the loop; the client is not called and
						// no continue is sent.
						send_continue = false;
						new event_failure(this, FailureType.failure_unknown).post();
					}
				}
				// With zero records the client is not called, but the continue command is still
				// sent.
				if (send_continue && reported_records.size() > 0) {
					// the client can ask us to stop by returning false.
					send_continue = client.on_records(this, reported_records);
				}
				if (send_continue) {
					// ask the server for the next notification.
					CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_data_advise_cont_cmd);	// advise continue
					// The continue reuses the advise's transaction number rather than taking a new
					// one.
					cmd.add_int4(last_tran_no);
					cmd.add_bool(false);
					// return the records to the pool for reuse.
					records.addAll(reported_records);
					router.send_message(cmd);
				}
			} else {
				FailureType failure;
				switch(server_state) {
				case 3:
					failure = FailureType.failure_table_deleted;
					break;
				case 4:
					failure = FailureType.failure_shut_down;
					break;
				default:
					failure = FailureType.failure_unknown;
					break;
				}
				new event_failure(this, failure).post();
			}
		} catch(CsiMessage.MessageException e) {
			new event_failure(this, FailureType.failure_unknown).post();
		}
	}

	/**
	 * Turns start_record_offset into a file mark and record number by counting records back from
	 * the newest block, then starts the advise with start_at_record.
	 */
	private void on_data_index_ack(CsiMessage message) {
		try {
			message.move_past(4);	// transaction id.
			int server_state = message.read_int4();
			// Any state other than 1 is reported as an invalid table name.
			if (server_state == 1) {
				// match up the desired offset from newest.
				int blocks_count = message.read_int4();
				ArrayList<block_type> blocks = new ArrayList<block_type>();
				for (int i = 0; i < blocks_count; ++i) {
					block_type block = new block_type();
					block.file_mark = message.read_uint4();
					block.begin_record_no = message.read_uint4();
					block.end_record_no = message.read_uint4();
					// Only the record numbers are needed, so the two stamps are skipped.
					message.move_past(16);	/* begin_time: stamp; end_time: stamp */					
					blocks.add(block);
				}
				int block_pos = blocks.size() - 1;	// walk back from the last block.
				int previous_blocks_size = 0;
				// Whole blocks are added from the newest backward until the next block would reach
				// the offset; with no blocks, or an offset larger than all of them, block_pos ends
				// below zero.
				while (block_pos >= 0 && previous_blocks_size < start_record_offset) {
					block_type block = blocks.get(block_pos);
					long block_size = block.end_record_no - block.begin_record_no + 1;
					if (previous_blocks_size + block_size >= start_record_offset)
						break;
					previous_blocks_size += block_size;
					--block_pos;
				}
				if (block_pos >= 0) {
					long remainder = start_record_offset - previous_blocks_size;
					// count back from the end of this block.
					block_type block = blocks.get(block_pos);
					actual_file_mark = block.file_mark;
					// Example: blocks (file mark 1, records 1..100) and (2, 101..150) with offset
					// 70. The last block holds 50, so the walk stops on the first block with
					// remainder 20 and starts at 100 - 20 + 1 = 81, the newest 70 records. An
					// offset of 0 gives the last block's end + 1.
					actual_record_no = block.end_record_no - remainder + 1;
				} else {
					// no block holds the offset; start at zero.
					actual_file_mark = 0;
					actual_record_no = 0;
				}
				actual_start_option = StartOption.start_at_record;
				start_advise();
			} else
				new event_failure(this, FailureType.failure_invalid_table_name).post();
		} catch(CsiMessage.MessageException e) {
			new event_failure(this, FailureType.failure_unknown).post();
		}
	}
	
	/**
	 * standby means idle with no client; delegate means started with no command sent yet; active
	 * means a command has been sent and replies are dispatched.
	 */
	private enum MyState {
		state_standby,
		state_delegate,
		state_active;
	}

	/**
	 * One data index entry: a file mark and its inclusive record number range.
	 */
	private class block_type {
		public long file_mark;
		public long begin_record_no, end_record_no;
	}
	
	private class event_failure extends CsiEvent {
		public FailureType failure;
		event_failure(DataAdvisor advisor, FailureType failure_) {
			// Must match the id tested in receive, which casts any event with id 1 to this class.
			event_id = 1;	// failure event
			receiver = advisor;
			failure = failure_;
		}
	}
	
	private DataAdvisorClient client = null;
	private MyState my_state = MyState.state_standby;
	/**
	 * Pool of Record objects reused across notifications; cleared by finish.
	 */
	private List<Record> records = new ArrayList<Record>();
	/**
	 * Set from the start ack and used to build new records for notifications.
	 */
	private RecordDesc record_desc;
	// start values actually sent with the advise.
	private StartOption actual_start_option;
	/**
	 * Written by on_brokerbase_ready or on_data_index_ack and read by start_advise.
	 */
	private long actual_file_mark, actual_record_no;
}
