/*
 * Defines the callback that FileController uses to report a finished command and the set of
 * outcomes it can report. OutcomeType holds session-level failures, mapped from DeviceBase
 * failures, and per-command failures, mapped from the response code in the file control ack;
 * toString turns each into readable text.
 */
package com.calrivik.coratools.cora.device;

/**
 * @see FileController
 */
public interface FileControllerClient
{
    /**
     * Called after the controller has returned to standby and dropped its client reference;
     * operation identifies which controller finished, so one client can serve several.
     */
    void on_complete(FileController operation, OutcomeType outcome);
    
    /**
     * @see FileController
     */
    public static enum OutcomeType
    {
        /**
         * FileController picks these constants by name in switch statements, so their declaration
         * order does not affect how response codes are decoded.
         */
        outcome_failure_unknown,
        outcome_success,
        outcome_failure_session,
        outcome_failure_security,
        outcome_failure_logon,
        outcome_failure_unsupported,
        outcome_failure_invalid_device_name,
        outcome_failure_comms,
        outcome_failure_comms_disabled,
        outcome_failure_logger_security,
        outcome_failure_insufficient_resources,
        outcome_failure_invalid_file_name,
        outcome_failure_unsupported_command,
        outcome_failure_logger_locked,
        outcome_failure_network_locked,
        outcome_failure_root_dir_full,
        outcome_failure_file_busy,
        outcome_failure_drive_busy;
        
        @Override
        public String toString()
        {
            String rtn;
            // The five session outcomes reuse DevicebaseFailure's text, so they read the same as
            // DeviceBase's own failures. outcome_failure_unknown has no case and takes
            // failure_unknown's text through default.
            switch (this)
            {
                case outcome_success:
                    rtn = "success";
                    break;
                case outcome_failure_session:
                	rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;
                case outcome_failure_security:
                	rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case outcome_failure_logon:
                	rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;
                case outcome_failure_unsupported:
                	rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_invalid_device_name:
                	rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                case outcome_failure_comms:
                    rtn = "communication failure";
                    break;
                case outcome_failure_comms_disabled:
                	rtn = "communication is disabled";
                    break;
                case outcome_failure_logger_security:
                	rtn = "invalid datalogger security code";
                    break;
                case outcome_failure_insufficient_resources:
                	rtn = "the datalogger lacks resources to perform the command";
                    break;
                case outcome_failure_invalid_file_name:
                    rtn = "invalid datalogger file name";
                    break;
                case outcome_failure_unsupported_command:
                    rtn = "unsupported file control command";
                    break;
                case outcome_failure_logger_locked:
                    // This is the text for response code 9 in the file control ack.
                    rtn = "the server is busy with another transaction";
                    break;
                case outcome_failure_network_locked:
                    rtn = "the network map is locked";
                    break;
                case outcome_failure_root_dir_full:
                    rtn = "the datalogger file system has too many entries";
                    break;
                case outcome_failure_file_busy:
                    rtn = "the file can not be deleted because the datalogger program has it open";
                    break;
                case outcome_failure_drive_busy:
                    rtn = "the drive cannot be formatted because the datalogger program has one or more files open";
                    break;
                    
                default:
                	rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }
}
