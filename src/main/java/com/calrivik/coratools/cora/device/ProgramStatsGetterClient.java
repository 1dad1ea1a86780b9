package com.calrivik.coratools.cora.device;

/** Receives feedback from a {@link ProgramStatsGetter} request on general information
 * about a compiled program in the datalogger's program store, if there is one.
 */
public interface ProgramStatsGetterClient {

    /** The result of the call to the {@link ProgramStatsGetter} process. */
    enum OutcomeType {
        /** Retrieving information about the program failed for an unknown reason. */
        outcome_failure_unknown,
        /** Retrieving information about the program succeeded. */
        outcome_success,
        /** Could not make a connection to the datalogger to retrieve information about the program. */
        outcome_failure_session,
        /** Could not find the existing logon to the datalogger. */
        outcome_failure_logon,
        /** The datalogger does not support retrieval of general information about a compiled program in the program store. */
        outcome_failure_unsupported,
        /** A datalogger with the name requested does not appear as an item in the <em>device map</em>. */
        outcome_failure_invalid_device_name,
        /** The request was denied for security reasons. */
        outcome_failure_security,
        /** The server failed to get a successful response to the request before a timeout occurred. */
        outcome_failure_comms,
        /** The query failed because communications were disabled for that datalogger. */
        outcome_failure_comms_disabled,
        /** The datalogger denied the security code supplied. */
        outcome_failure_logger_security;

        /**
         * Gives the text shown to a user. The session, logon, unsupported, security and
         * device-name cases reuse the DeviceBase failure text so they match the base failures.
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
                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                // Reported for server code 2, when the server could not get a good response from
                // the datalogger.
                case outcome_failure_comms:
                    rtn = "communication failed";
                    break;
                case outcome_failure_comms_disabled:
                    rtn = "communications are disabled";
                    break;
                case outcome_failure_logger_security:
                    rtn = "invalid datalogger security code";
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

    /** Signals the result of calling the {@link ProgramStatsGetter} process.
     *
     * @param sender The {@link ProgramStatsGetter} that initiated the retrieval of the datalogger program stats.
     * @param outcome Indicates whether the retrieval of the datalogger program stats succeeded or not, and why if it failed.
     * @param stats If the call succeeded, provides information about a program stored in the datalogger if there is one available.
     */
    public void on_complete(ProgramStatsGetter sender, OutcomeType outcome, ProgramStats stats);
}
