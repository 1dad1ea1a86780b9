/*
 * Callback interface for TableDefsGetter, with the outcome kinds it reports and their display
 * text.
 */
package com.calrivik.coratools.cora.device;

public interface TableDefsGetterClient
{
	/**
	 * TableDefsGetter never produces outcome_invalid_table_name or outcome_in_progress; the others
	 * come from its response codes or its base failures.
	 */
	public enum outcome_type 
	{ 
		outcome_unknown, 
		outcome_success,
		outcome_comms_failed, 
		outcome_comms_disabled, 
		outcome_invalid_table_name, 
		outcome_logger_security_blocked, 
		outcome_server_security_blocked, 
		outcome_invalid_device_name, 
		outcome_unsupported, 
		outcome_invalid_logon, 
		outcome_session_failed,
		outcome_in_progress,
		outcome_network_locked,
		;

		/**
		 * Outcomes matching a DeviceBase failure reuse that failure's text; every constant has its
		 * own case, and outcome_unknown shares the base unknown text with the default.
		 */
		public String toString()
		{
			String rtn;
			switch (this)
			{
			case outcome_comms_disabled: 				rtn = "Communications are disabled";
					break;
					
			case outcome_comms_failed: 				rtn = "Communications timed out";
					break;
					
			case outcome_in_progress:
					rtn = "Another transaction is already in progress";
					break;

			case outcome_invalid_device_name:
					rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name
					.toString();
					break;

			case outcome_invalid_logon:
					rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
					break;

			case outcome_invalid_table_name:		rtn = "Invalid table name";
					break;

			case outcome_logger_security_blocked:	rtn = "Blocked by datalogger security";
					break;
					
			case outcome_server_security_blocked: 	rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
					break;
					
			case outcome_session_failed:			rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
					break;
					
			case outcome_unsupported:				rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
					break;
								
			case outcome_network_locked:				rtn = "The LoggerNet network is locked";
					break;
					
			case outcome_success:								rtn = "Success";
					break;

			case outcome_unknown: rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
					break;

			default:
					rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
					break;
			}
			return (rtn);
		}

	} ;
	/**
	 * Called after TableDefsGetter has finished itself; outcome_unknown is passed when the
	 * acknowledgement cannot be read, carries another transaction number or has an unlisted code,
	 * and outcome_success only for code 1.
	 */
	public void on_complete (TableDefsGetter component, outcome_type outcome);
}
