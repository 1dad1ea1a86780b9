/*
 * Callback contract for CommResourceManager. on_started comes when the device acknowledges the
 * start, and on_failure comes once the manager has stopped and returned to standby. FailureType
 * adds the stop reasons reported by the device to the base session failures, each with readable
 * text.
 */
package com.calrivik.coratools.cora.device;

public interface CommResourceManagerClient
{
    public enum FailureType
    {
        failure_unknown,
        failure_session,
        failure_logon,
        failure_security,
        failure_unsupported,
        failure_invalid_device_name,
        failure_shut_down,
        failure_comms_disabled,
        failure_unreachable,
        failure_max_time_online;

        /**
         * Base failure cases reuse DeviceBase wording, while the four stop-reason cases carry
         * their own strings.
         */
        @Override
        public String toString()
        {
            String rtn;
            switch ( this )
            {
                case failure_comms_disabled:
                    rtn = "communications are disabled";
                    break;

                case failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;

                case failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;

                case failure_max_time_online:
                    rtn = "max time on-line expired";
                    break;

                case failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;

                case failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;

                case failure_unreachable:
                    rtn = "the device is unreachable"; 
                    break;

                case failure_shut_down:
                    rtn = "the device was shut down";
                    break;

                case failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;

                case failure_unknown:
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }

            return rtn;
        }
    }

    /**
     * Called directly from the start acknowledgement handler rather than through an event.
     */
    void on_started( CommResourceManager component );

    /**
     * The manager has already finished, so calling start from here is accepted.
     */
    void on_failure(
        CommResourceManager component,
        FailureType failure );
}
