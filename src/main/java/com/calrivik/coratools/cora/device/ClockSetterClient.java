package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;

/**
 * Receives the single result of a ClockSetter operation.
 */
public interface ClockSetterClient {

    // every outcome is reported after the ClockSetter has returned to standby
    public enum OutcomeType {
        outcome_failure_unknown,
        // the operation failed for an unknown reason
        outcome_clock_checked,
        // the datalogger clock was checked
        outcome_clock_set,
        // the datalogger clock was set
        outcome_failure_session,
        // the operation failed because of a session failure
        outcome_failure_logon,
        // the operation failed because of a logon failure
        outcome_failure_security,
        // the operation failed because of an authorization failure
        outcome_failure_unsupported,
        // the operation failed because the device does not support this feature
        outcome_failure_invalid_device_name,
        // the operation failed because the device name is invalid
        outcome_failure_comms,
        // the operation failed because of a communication failure
        outcome_failure_comms_disabled,
        // the operation failed because communications are disabled
        outcome_failure_logger_security,
        // the operation failed because of a datalogger security code failure
        outcome_failure_logger_busy,
        // the operation failed because the datalogger is busy
        outcome_failure_cancelled;
        // the operation was cancelled

        public String toString () {
            String rtn;
            // Outcomes shared with DeviceBase reuse its DevicebaseFailure text, so they read the
            // same as other device operations; outcome_failure_unknown falls through to default.
            switch (this) {
                case outcome_clock_checked:
                    rtn = "clock checked";
                    break;
                case outcome_clock_set:
                    rtn = "clock set";
                    break;
                case outcome_failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;
                case outcome_failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;
                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                case outcome_failure_logger_security:
                    rtn = "invalid datalogger security code";
                    break;
                case outcome_failure_comms:
                    rtn = "communication failure";
                    break;
                case outcome_failure_comms_disabled:
                    rtn = "communications are disabled";
                    break;
                case outcome_failure_logger_busy:
                    rtn = "the datalogger is busy";
                    break;
                case outcome_failure_cancelled:
                    rtn = "cancelled";
                    break;
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

    /**
     * logger_time and datalogger_to_server_nsec_diff are filled only for outcome_clock_checked and
     * outcome_clock_set; otherwise they are null and 0. The clock_setter may be started again from
     * inside this call.
     */
    public void on_complete (ClockSetter clock_setter, OutcomeType outcome, LoggerDate logger_time, long datalogger_to_server_nsec_diff);

}
