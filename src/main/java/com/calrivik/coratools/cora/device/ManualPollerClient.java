package com.calrivik.coratools.cora.device;

/// <summary>
/// Interface for notifications from the <see cref="ManualPoller"/> component.
/// </summary>
public interface ManualPollerClient {

    /// <summary>
    /// Reporting a type of <see cref="ManualPoller"/> outcome.
    /// </summary>
    enum OutcomeType {
        /// <summary>
        /// A failure occurred.
        /// </summary>
        outcome_failure_unknown,
        /// <summary>
        /// The collection was successful.
        /// </summary>
        outcome_success,
        /// <summary>
        /// The device session setup failed.
        /// </summary>
        /// <see cref="ManualPoller.start"/>
        outcome_failure_session,
        /// <summary>
        /// The logon sequence failed.
        /// </summary>
        outcome_failure_logon,
        /// <summary>
        /// The device security code was not correct.
        /// </summary>
        outcome_failure_security,
        /// <summary>
        /// The data logger is not defined in the LoggerNet server.
        /// </summary>
        outcome_failure_invalid_device_name,
        /// <summary>
        /// The operation is not supported.
        /// </summary>
        outcome_failure_unsupported,
        /// <summary>
        /// The data logger security code was not correct.
        /// </summary>
        outcome_failure_logger_security,
        /// <summary>
        /// There was an error during communication with the data logger.
        /// </summary>
        outcome_failure_comms,
        /// <summary>
        /// Communications with the data logger are disabled.
        /// </summary>
        outcome_failure_comms_disabled,
        /// <summary>
        /// The table definitions are invalid.
        /// </summary>
        outcome_failure_invalid_table_defs,
        /// <summary>
        /// The collection was aborted.
        /// </summary>
        outcome_failure_aborted,
        /// <summary>
        /// The LoggerNet server is busy with other transactions.
        /// </summary>
        outcome_failure_logger_locked,
        /// <summary>
        /// The LoggerNet server could not open or write to the data file.
        /// </summary>
        outcome_failure_file_io,
        /// <summary>
        /// There were no tables to collect.
        /// </summary>
        outcome_failure_no_tables;

        /// <summary>
        /// The string representation.
        /// </summary>
        /// <returns>The string representation.</returns>
        public String toString() {
            // ManualPoller maps protocol codes to these entries with literal switches, so
            // reordering entries changes neither the code handling nor this text.
            String rtn;
            switch( this ) {
                // Only outcome_success reports success; every other entry describes a failure.
                case outcome_success:
                    rtn = "success";
                    break;

                // The five session-level failures reuse DevicebaseFailure text, so they read the
                // same as in the base class and the other components here.
                case outcome_failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;

                case outcome_failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;

                case outcome_failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;

                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;

                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;

                // The remaining entries come from the poll acknowledgement and have no base
                // counterpart, so their text is given here.
                case outcome_failure_logger_locked:
                    rtn = "LoggerNet is busy with other transactions";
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

                case outcome_failure_invalid_table_defs:
                    rtn = "invalid table definitions";
                    break;

                case outcome_failure_aborted:
                    rtn = "aborted";
                    break;

                case outcome_failure_file_io:
                    rtn = "failed to open/write to the data file";
                    break;

                case outcome_failure_no_tables:
                    rtn = "no tables to collect";
                    break;

                // Reached only by outcome_failure_unknown, since every other entry has its own
                // case.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

    /// <summary>
    /// Called when a manual poll collection attempt is completed.
    /// </summary>
    /// <param name="manual_poller">The <see cref="ManualPoller"/> instance that calls this method.</param>
    /// <param name="outcome">The collection outcome.</param>
    void on_complete( ManualPoller manual_poller, OutcomeType outcome );

    /// <summary>
    /// Called to report the progress of a collection attempt.
    /// </summary>
    /// <param name="manual_poller">The <see cref="ManualPoller"/> instance that calls this method.</param>
    /// <param name="expected_recs">The number of records expected.</param>
    /// <param name="collected_recs">The number of records collected so far.</param>
    void on_status( ManualPoller manual_poller, long expected_recs, long collected_recs );
}
