/*
 * Callback interface for TimeEstimator, with the failure kinds it reports and their text.
 */
package com.calrivik.coratools.cora.device;

public interface TimeEstimatorClient
{
	public enum FailureType
	{
		failure_unknown, failure_session, failure_security, 
		failure_logon, failure_unsupported, 
		failure_invalid_device_name, 
		failure_shut_down,
		failure_comms_disabled, failure_comms, failure_logger_security;
		
		/**
		 * ToString is a method apart from Enum.toString; base-failure kinds reuse DeviceBase text,
		 * while failure_shut_down and failure_logger_security get the default unknown text.
		 */
		public String ToString()
		{
			String rtn;
			switch (this)
			{
			case failure_invalid_device_name:
					rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
					break;
					
			case failure_logon:
					rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
					break;

			case failure_security:
					rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
					break;
					
			case failure_session:		
					rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
					break;
					
			case failure_unsupported:
					rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
					break;
					
			case failure_comms:               		rtn = "communication failure";
					break;
			case failure_comms_disabled:          	rtn = "communication is disabled";
					break;

			default:            
					rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
					break;
			}
			return (rtn);
		}
	}
	
	/**
	 * Called each time a clock check succeeds, after the estimate's offset has been updated.
	 */
	public void on_clock_checked (TimeEstimator component);
	public void on_failure       (TimeEstimator component, FailureType failure);
}
