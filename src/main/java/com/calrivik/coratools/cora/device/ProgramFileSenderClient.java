package com.calrivik.coratools.cora.device;

/** Receives feedback from a {@link ProgramFileSender} request on its progress.
 */
public interface ProgramFileSenderClient {

    /** The result of the request sent to the {@link ProgramFileSender} process. */
    enum OutcomeType {
        /** The program file transfer to the datalogger failed for an unknown reason. */
        outcome_failure_unknown,
        /** The program file transfer to a datalogger succeeded. */
        outcome_success,
        /** Could not make a connection to the datalogger to transfer the program file to it. */
        outcome_failure_session,
        /** Could not find the existing logon to the datalogger. */
        outcome_failure_logon,
        /** The request was denied for security reasons. */
        outcome_failure_security,
        /** The datalogger does not support file transfer or it does not support file transfer to its program store. */
        outcome_failure_unsupported,
        /** A datalogger with the name requested does not appear as an item in the <em>device map</em>. */
        outcome_failure_invalid_device_name,
        /** The file transfer request failed because there is another transaction in progress. */
        outcome_failure_in_progress,
        /** The program name supplied is missing or not valid. */
        outcome_failure_invalid_program_name,
        /** The server host has insufficient resources to buffer the program. */
        outcome_failure_server_resource,
        /** The request to the datalogger failed because communication timed out or was flawed. */
        outcome_failure_comms,
        /** The request to the datalogger failed because communications were disabled for that datalogger. */
        outcome_failure_comms_disabled,
        /** The datalogger was unable to compile the program file. */
        outcome_failure_compile,
        /** The datalogger denied the security code supplied. */
        outcome_failure_logger_security,
        /** The datalogger could not save the program file due to insufficient memory. */
        outcome_failure_logger_buffer,
        /** The request failed because the network map is locked. */
        outcome_failure_network_locked,
        /** The transfer of the program file to the datalogger was aborted. */
        outcome_failure_aborted,
        /** The server could not obtain the table definitions from the datalogger. */
        outcome_failure_table_defs,
        /** The datalogger cannot be reached. */
        outcome_failure_inaccessable,
        /** The datalogger has too many entries in its file system. */
        outcome_failure_root_dir_full;

        /**
         * Gives the text shown to a user. The session, logon, security, unsupported and
         * device-name cases reuse the DeviceBase failure text so they match the base failures.
         */
        @Override
        public String toString() {
            String rtn;
            switch (this) {
                case outcome_success:
                    rtn = "success";
                    break;
                // These five outcomes come from DevicebaseFailure values, so their text follows
                // those values.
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
                // From here on, the outcomes come from the server's acknowledgement or status
                // codes and have their own text.
                case outcome_failure_in_progress:
                    rtn = "another transaction is already in progress";
                    break;
                case outcome_failure_invalid_program_name:
                    rtn = "invalid program name";
                    break;
                case outcome_failure_server_resource:
                    rtn = "insufficient resources on the server host to buffer the program";
                    break;
                // Reported when the server gives up talking to the datalogger during the transfer.
                case outcome_failure_comms:
                    rtn = "communication failure";
                    break;
                case outcome_failure_comms_disabled:
                    rtn = "communications are disabled";
                    break;
                case outcome_failure_compile:
                    rtn = "program compile failure";
                    break;
                case outcome_failure_logger_security:
                    rtn = "invalid datalogger security code";
                    break;
                case outcome_failure_logger_buffer:
                    rtn = "the datalogger does not have enough space to store the program";
                    break;
                case outcome_failure_network_locked:
                    rtn = "the network map is locked";
                    break;
                // Aborted is declared and described here, but ProgramFileSender maps no server
                // code to it.
                case outcome_failure_aborted:
                    rtn = "aborted";
                    break;
                case outcome_failure_table_defs:
                    rtn = "failed to get table definitions";
                    break;
                case outcome_failure_inaccessable:
                    rtn = "the datalogger cannot be reached";
                    break;
                case outcome_failure_root_dir_full:
                    rtn = "the datalogger has too many entries in its file system";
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

    /** Signals the completion of the request sent to the {@link ProgramFileSender} process
     * either because the request succeeded or failed.
     *
     * @param sender The {@link ProgramFileSender} that made the request for the program file transfer.
     * @param outcome Indicates whether the program file transfer succeeded or not, and why if it failed.
     */
    public void on_complete(ProgramFileSender sender, OutcomeType outcome);

    /** Signals that the server is getting the table definitions from the datalogger.
     *
     * @param sender The {@link ProgramFileSender} that made the request for the file transfer.
     */
    public void on_getting_tables(ProgramFileSender sender);

    /** Signals the progress made by the transfer of the program file to the datalogger.
     *
     * @param sender The {@link ProgramFileSender} that made the datalogger request for the file transfer that has made it.
     * @param bytes_sent The number of bytes of the program file that have been sent to the datalogger so far.
     * @param bytes_total The total number of the bytes of the program file that have to be sent to the datalogger to complete this transfer.
     */
    public void on_fragment_sent(ProgramFileSender sender, long bytes_sent, long bytes_total);

    /** The program file transfer will complete shortly <em>unless something goes wrong</em>*/
    public void on_last_fragment_sent(ProgramFileSender sender);
}
