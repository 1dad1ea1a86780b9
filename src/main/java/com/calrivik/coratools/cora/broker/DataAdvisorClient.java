package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.cora.broker.BrokerBase.BrokerbaseFailureType;

import java.util.List;

/**
 * Callbacks from a DataAdvisor. on_failure arrives after the advisor has already finished, so it
 * is in standby and can be started again from within the callback.
 */
public interface DataAdvisorClient {
	// advise failures cause the user starting the advise to receive an on_failure message.
	public enum FailureType {
		failure_unknown,
		// broker session failed.
		failure_session,
		// logon attempt failed.
		failure_logon,
		// insufficient security.
		failure_security,
		// not supported by the server.
		failure_unsupported,
		// invalid broker id.
		failure_invalid_broker_id,
		// table name couldn't be found.
		failure_invalid_table_name,
		// invalid start option (internal error)
		failure_invalid_start_option,
		// invalid order option (internal error)
		failure_invalid_order_option,
		// invalid filter names.
		failure_invalid_column_name,
		// invalid array address (internal error)
		failure_invalid_array_address,
		// the table was deleted.
		failure_table_deleted,
		// the data broker shut down.
		failure_shut_down;
		
		/**
		 * Session-level failures reuse the BrokerbaseFailureType text, so both layers report the
		 * same wording.
		 */
		public String toString() {
			String rtn;
			switch (this) {
			case failure_invalid_array_address:
				rtn = "invalid array address specified";
				break;
			case failure_invalid_broker_id:
				rtn = BrokerbaseFailureType.brokerbase_failure_invalid_broker_id.toString();
				break;
			case failure_invalid_column_name:
				rtn = "invalid column name specified";
				break;
			case failure_invalid_order_option:
				rtn = "invalid order option specified";
				break;
			case failure_invalid_start_option:
				rtn = "invalid start option specified";
				break;
			case failure_invalid_table_name:
				rtn = "invalid table name specified";
				break;
			case failure_logon:
				rtn = BrokerbaseFailureType.brokerbase_failure_logon.toString();
				break;
			case failure_security:
				rtn = BrokerbaseFailureType.brokerbase_failure_security.toString();
				break;
			case failure_session:
				rtn = BrokerbaseFailureType.brokerbase_failure_session.toString();
				break;
			case failure_shut_down:
				rtn = "the data broker was shut down";
				break;
			case failure_table_deleted:
				rtn = "the table was deleted";
				break;
			case failure_unsupported:
				rtn = BrokerbaseFailureType.brokerbase_failure_unsupported.toString();
				break;
			default:	// failure_unknown
				rtn = BrokerbaseFailureType.brokerbase_failure_unknown.toString();
				break;
			}
			return rtn;
		}
	};

	// delegate methods.
	public void on_started(DataAdvisor advisor, Record sample_record);
	/*
	 * on_records is called after details for received records have been extracted.  the
	 * client can refuse to continue by returning false.			
	 */
	public boolean on_records(DataAdvisor advisor, List<Record> records);
	// if on_failure is called, DataAdvisorClient should probably restart the advise.
	public void on_failure(DataAdvisor advisor, FailureType failure);
}
