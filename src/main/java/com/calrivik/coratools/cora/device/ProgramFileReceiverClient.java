package com.calrivik.coratools.cora.device;

/** Receives feedback from a {@link ProgramFileReceiver} request on its progress.
 */
public interface ProgramFileReceiverClient {

    /** Result of a {@link ProgramFileReceiver} request to receive a program. */
    enum OutcomeType {
        /** The program file transfer from the datalogger failed for an unknown reason. */
        outcome_failure_unknown,
        /** The program file transfer from a datalogger succeeded. */
        outcome_success,
        /** Could not make a connection to the datalogger to download the program file. */
        outcome_failure_session,
        /** Could not find the existing logon to the datalogger. */
        outcome_failure_logon,
        /** The request was denied for security reasons. */
        outcome_failure_security,
        /** The datalogger does not support retrieval of program files. */
        outcome_failure_unsupported,
        /** A datalogger with the name requested does not appear as an item in the <em>device map</em>. */
        outcome_failure_invalid_device_name,
        /** The program file transfer was aborted. */
        outcome_failure_aborted,
        /** The datalogger denied the security code supplied. */
        outcome_failure_logger_security,
        /** The server failed to get a successful response to the request before a timeout occurred. */
        outcome_failure_comms,
        /** The server failed to make a connection to the datalogger because communications are disabled for that device. */
        outcome_failure_comms_disabled,
        /** The server deemed the file name requested for the program was not valid. */
        outcome_failure_invalid_file_name;

        /**
         * Gives the text shown to a user. The session, logon, security, unsupported and
         * device-name cases reuse the DeviceBase failure text, so they read the same as the base
         * failures.
         */
        @Override
        public String toString() {
            String rtn;
            switch (this) {
                case outcome_success:
                    rtn = "success";
                    break;
                case outcome_failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;
                case outcome_failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;
                case outcome_failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                case outcome_failure_aborted:
                    // Aborted and the three outcomes below have no DeviceBase counterpart, so they
                    // get their own text.
                    rtn = "aborted";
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
                case outcome_failure_invalid_file_name:
                    rtn = "invalid file name";
                    break;
                // Only outcome_failure_unknown reaches this default, because every other value has
                // its own case. A value added to the enum without a case here will read as an
                // unknown failure.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }

            return rtn;
        }
    }

    /** The transfer of a program file from a datalogger has completed.
     *
     * @param receiver The {@link ProgramFileReceiver} that made the request for the file transfer that has completed.
     * @param outcome The result of the file transfer.
     */
    public void on_complete(ProgramFileReceiver receiver, OutcomeType outcome);

    /** A fragment of the program file has been read from the datalogger.
     *
     * @param receiver The {@link ProgramFileReceiver} that made the request for the file fragment that was sent to it.
     * @param bytes_total The total number of the bytes of the program file that the datalogger has to send to complete this transfer.
     */
    public void on_fragment(ProgramFileReceiver receiver, long bytes_total);

}
