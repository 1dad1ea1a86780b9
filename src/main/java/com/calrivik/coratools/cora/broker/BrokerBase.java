/*
 * Manages a client's attachment to a broker on top of ClientBase. Start and finish bracket the
 * cycle, with a private state moving from standby through delegate and attach to ready. Finish
 * returns the state to standby. After the base logon succeeds, on_corabase_ready opens a router
 * session and asks for the broker either by name or by broker_id. The replies that on_net_message
 * dispatches then finish the attach. Subclasses hear the outcome through on_brokerbase_ready or
 * on_brokerbase_failure, and failures from ClientBase are translated into the broker failure set
 * first.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.CoraDefs;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.SessionBrokenReason;

public abstract class BrokerBase  extends ClientBase {

	/**
	 * Failure kinds passed to on_brokerbase_failure. toString reuses the CorabaseFailureType text
	 * for the kinds shared with the base class, so only the invalid-broker case has its own text.
	 */
	public enum BrokerbaseFailureType {
		brokerbase_failure_unknown,
		brokerbase_failure_logon,
		brokerbase_failure_session,
		brokerbase_failure_security,
		brokerbase_failure_unsupported,
		brokerbase_failure_invalid_broker_id;

		public String toString() {
			String rtn;
			switch(this) {
			case brokerbase_failure_invalid_broker_id:
				rtn = "invalid broker name or identifier";
				break;
			case brokerbase_failure_logon:
				rtn = CorabaseFailureType.failure_logon.toString();
				break;
			case brokerbase_failure_security:
				rtn = CorabaseFailureType.failure_security.toString();
				break;
			case brokerbase_failure_session:
				rtn = CorabaseFailureType.failure_session.toString();
				break;
			case brokerbase_failure_unsupported:
				rtn = CorabaseFailureType.failure_unsupported.toString();
				break;
			default:
				rtn = CorabaseFailureType.failure_unknown.toString();
				break;
			}
			return rtn;
		}
	}
	
	/**
	 * standby is idle. delegate is set by start while ClientBase runs its own start. attach means
	 * a broker open command has been sent. ready means on_brokerbase_ready has been called.
	 */
	private enum broker_state_type {
		
		state_standby,
		state_delegate,
		state_attach,
		state_ready
		
	}
	
	private broker_state_type broker_state = broker_state_type.state_standby;
	/**
	 * When non-empty, selects the by-name open command; otherwise broker_id is used. finish clears
	 * neither, so both carry over to the next start.
	 */
	public String active_broker_name = "";
	/**
	 * Router session opened for the broker, with 0 meaning none. finish skips close_session on 0,
	 * and on_net_session_broken sets 0 so a dead session is not closed again.
	 */
	public int broker_session_no = 0;
	public int broker_id = 0;
	public String broker_name = "";
	/**
	 * Keeps 5000 until an access-level announcement replaces it; finish does not reset it.
	 */
	public int broker_access_level = 5000;

	/**
	 * Acts only from standby, so calling start again while running returns false and changes
	 * nothing. If the base start fails, the state is already delegate, so finish does a full
	 * reset.
	 */
	public boolean start(CsiRouter router) {
		boolean rtn = false;

		if(broker_state == broker_state_type.state_standby) {
			broker_state = broker_state_type.state_delegate;
			rtn = super.start(router);

			if (rtn == false)
				finish();
		}
		return rtn;
	}

	/**
	 * Same guard and rollback as the router overload, but other_client and own_logon are passed to
	 * the matching ClientBase start.
	 */
	public boolean start(ClientBase other_client, boolean own_logon) {
		boolean rtn = false;
		if(broker_state == broker_state_type.state_standby) {
			broker_state = broker_state_type.state_delegate;
			rtn = super.start(other_client, own_logon);

			if (rtn == false)
				finish();
		}
		return rtn;
	}

	public void finish() {
		// The standby check makes repeated finish calls no-ops.
		if(broker_state != broker_state_type.state_standby) {
			if (broker_session_no != 0)
				router.close_session(broker_session_no);

			broker_session_no = 0;
			broker_state = broker_state_type.state_standby;
			broker_name = "";
			super.finish();
		}
	}
	
	public abstract void on_brokerbase_failure(BrokerbaseFailureType failure);
	public abstract void on_brokerbase_ready();
	
	/**
	 * Maps base failures one-to-one onto broker failures; failure_unknown and any unlisted kind
	 * become brokerbase_failure_unknown.
	 */
	protected void on_corabase_failure(CorabaseFailureType failure_) {
		
		BrokerbaseFailureType failure;
		switch(failure_) {
		case failure_session:
			failure = BrokerbaseFailureType.brokerbase_failure_session;
			break;
		case failure_security:
			failure = BrokerbaseFailureType.brokerbase_failure_security;
			break;
		case failure_unsupported:
		    failure = BrokerbaseFailureType.brokerbase_failure_unsupported;
		    break;
		case failure_logon:
            failure = BrokerbaseFailureType.brokerbase_failure_logon;
            break;

		default:
			failure = BrokerbaseFailureType.brokerbase_failure_unknown;
			break;
		}
		
		on_brokerbase_failure(failure);
	}

	protected void on_corabase_ready() {		
		/*
		 * Attach to the broker named by active_broker_name,
		 * or else to the broker identified by broker_id
		 */
		
		broker_state = broker_state_type.state_attach;
		// The session is opened before the command is built because its number is sent inside the
		// command.
		broker_session_no = router.open_session(this);

		CsiMessage cmd;
		if(active_broker_name != null && active_broker_name.length() > 0) {

			cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_open_active_broker_cmd);
			// last_tran_no is incremented and kept so on_open_broker_session_ack can compare it
			// with the reply's transaction number.
			cmd.add_int4(++last_tran_no);						//Transaction No
			cmd.add_wstr(active_broker_name);					//Broker Name
			cmd.add_int4(broker_session_no);					//Session No

			router.send_message(cmd);

		}
		else {

			cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_open_broker_session_cmd);
			cmd.add_int4(++last_tran_no);						//Transaction No
			cmd.add_int4(broker_id);							//Broker ID
			cmd.add_int4(broker_session_no);					//Session No
			cmd.add_bool(true);

			router.send_message(cmd);

		}
		
	}
	
	/**
	 * Only the broker session is handled here; its number is zeroed and a session failure
	 * reported, while the state is left for the subclass to deal with.
	 */
	public void on_net_session_broken(CsiRouter router, long session_no, SessionBrokenReason reason) {
		if(session_no == broker_session_no) {
			broker_session_no = 0;
			on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_session);
		}
		else {
			super.on_net_session_broken(router, session_no, reason);
		}
	}
	
	public void on_net_message(CsiRouter router, CsiMessage message) {
		
		switch(message.message_type) {
		case BrokerDefs.message_announce_access_level:
			on_announce_access_level(message);
			break;
		case CoraDefs.message_open_broker_session_ack:
		case CoraDefs.message_open_active_broker_ack:
			on_open_broker_session_ack(message);
			break;
		case BrokerDefs.message_exception:
			on_broker_exception(message);
			break;
		case CoraDefs.message_enum_brokers_not://broker enumeration notification
			on_enum_brokers_not(message);
			break;
		default:
			super.on_net_message(router, message);
			break;
		}
		
	}

	/**
	 * Ignored unless the state is attach, so late or duplicate acks have no effect.
	 */
	private void on_open_broker_session_ack(CsiMessage message) {
		
			try {
				
				if(broker_state == broker_state_type.state_attach) {

					int tran_no = message.read_int4();
					int result = message.read_int4();

					// A result other than 1, or a transaction number other than the latest one
					// sent, is reported as an invalid broker id.
					if(result == 1 && tran_no == last_tran_no) {
						/*
						 * The client has attached to the broker; take the broker name from
						 * the acknowledgement if it carries one, otherwise send message 146.
						 */

						if(message.message_type == CoraDefs.message_open_active_broker_ack
								|| broker_name.length() > 0) {

							// For the active-broker ack, the name that was requested becomes
							// broker_name.
							broker_name = active_broker_name;
							broker_state = broker_state_type.state_ready;
							on_brokerbase_ready();

						}
						else if(message.message_type == CoraDefs.message_open_broker_session_ack
								&& message.whats_left() >= 4) {

							// With at least 4 unread bytes, the by-id ack carries the broker's
							// name, which is read directly.
							broker_name = message.read_wstr();
							broker_state = broker_state_type.state_ready;
							on_brokerbase_ready();

						}
						else {

							// With no name available, message 146 is sent under a new transaction
							// number. The state stays attach, so on_enum_brokers_not can complete
							// the attach.
							CsiMessage cmd = new CsiMessage(lgrnet_session_no, 
									146);
							cmd.add_int4(++last_tran_no);						//Transaction No
							router.send_message(cmd);
						}

					}
					else {

						on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_invalid_broker_id);

					}

				}
			} catch (CsiMessage.MessageException e) {
			
				// A truncated ack is reported as an unknown failure, and the state stays attach.
				on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_unknown);

			}
	}

	private void on_enum_brokers_not(CsiMessage message) {

		// Handled only while attaching, which follows the message 146 request.
		if(broker_state == broker_state_type.state_attach) {

			boolean found_broker = false;

			try {

				// The first 8 bytes are skipped without being checked.
				message.move_past(8);
				int brokers_count = message.read_int4();

				// Each record is op_code, id, 4 skipped bytes, then a name. The loop stops at the
				// first record with op_code 1 and a matching broker_id, leaving any later records
				// unread.
				for(int i = 0; !found_broker && i < brokers_count; ++i) {

					int op_code = message.read_int4();
					int id = message.read_int4();
					
					//Move past broker type
					message.move_past(4);

					String name = message.read_wstr();

					if(op_code == 0x01 && id == broker_id) {

						found_broker = true;
						broker_name = name;

					}
				}

				if(found_broker) {

					broker_state = broker_state_type.state_ready;
					on_brokerbase_ready();

				}
				else {

					// No match, including a brokers_count of 0, is reported as an invalid broker
					// id.
					on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_invalid_broker_id);

				}

			} catch (CsiMessage.MessageException e) {
			
				on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_unknown);

			}
		}
	}

	private void on_announce_access_level(CsiMessage message) {
		try {

			// The message is reset before the single int4 is read as the new level; a short
			// message reports an unknown failure.
			message.reset();
			broker_access_level = message.read_int4();

		} catch (CsiMessage.MessageException e) {
			
			on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_unknown);

		}
	}

	/**
	 * Every broker exception is reported as a failure and leaves the state unchanged. Reasons 2
	 * and 4 both map to unsupported, 3 to security, and anything else to unknown.
	 */
	private void on_broker_exception(CsiMessage message) {
		
		try {

			int reason = message.read_int4();

			BrokerbaseFailureType failure;
			switch(reason) {
			case 2:
				failure = BrokerbaseFailureType.brokerbase_failure_unsupported;
				break;
			case 3:
			    failure = BrokerbaseFailureType.brokerbase_failure_security;
				break;
			case 4:
				failure = BrokerbaseFailureType.brokerbase_failure_unsupported;
				break;
			default:
				failure = BrokerbaseFailureType.brokerbase_failure_unknown;
			}
			on_brokerbase_failure(failure);

		} catch (CsiMessage.MessageException e) {
			
			on_brokerbase_failure(BrokerbaseFailureType.brokerbase_failure_unknown);

		}
		
	}

}
