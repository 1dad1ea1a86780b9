/*
 * Callback interface for SymbolAreaCloner, with the failure kinds it reports and their display
 * text.
 */
package com.calrivik.coratools.cora.device;

public interface SymbolAreaClonerClient
{
	public enum FailureType
	{
		failure_unknown, failure_session, failure_logon, 
		failure_security, failure_unsupported, 
		failure_invalid_device_name, 
		failure_invalid_area_name, 
		failure_invalid_symbols,
		failure_device_busy,
		failure_comms_failed, 
		failure_comms_disabled,
		failure_logger_security;

		/**
		 * Kinds shared with DeviceBase reuse its failure text; failure_unknown and
		 * failure_logger_security have no case of their own and get the base unknown text from the
		 * default.
		 */
		public String toString ()
		{
			String rtn;
			switch (this)
			{
			case failure_session:			rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
				break;
			case failure_logon:				rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
				break;
			case failure_security:			rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
				break;
			case failure_unsupported:		rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
				break;
			case failure_invalid_device_name: rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
				break;
			case failure_invalid_area_name:	rtn = "invalid collect area name";
				break;
			case failure_invalid_symbols:	rtn = "invalid column name(s)";
				break;
			case failure_device_busy:		rtn = "LoggerNet is busy with the datalogger";
				break;
			case failure_comms_disabled:		rtn = "communication is disabled";
				break;
			case failure_comms_failed:		rtn = "communication failed";
				break;
			default:						rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
				break;
			}
			return rtn;
		}
	}
	
	
	/**
	 * Called once collect_area_name has been read from the server's reply.
	 */
	public void on_started (SymbolAreaCloner component);
	/**
	 * Called after the cloner has returned to standby, so it may be started again from here.
	 */
	public void on_failure (SymbolAreaCloner component, FailureType failure);
}
