package com.calrivik.coratools.cora.device;

/// <summary>
/// Interface for notifications from <see cref="LoggerQuery"/>.
/// </summary>
/// <remarks>
/// See <see cref="LoggerQuery"/> for more information about collection modes.
/// </remarks>
public interface LoggerQueryClient {
    /// <summary>
    /// Reporting a type of <see cref="LoggerQuery"/> status.
    /// </summary>
    enum StatusType {
        /// <summary>
        /// The LoggerNet server is notifying you that the temporary table has been created.
        /// Its name is returned in the <see cref="LoggerQueryClient.on_query_status">method argument</see>.
        /// </summary>
        status_temporary_table_created( 1 ),

        /// <summary>
        /// The LoggerNet server is notifying you that it has collected some of the data requested.
        /// </summary>
        status_some_data_collected( 2 ),

        /// <summary>
        /// The LoggerNet server is notifying you that it collected all the data requested.
        /// </summary>
        status_all_data_collected( 3 ),

        /// <summary>
        /// The LoggerNet server is notifying you that the query was interrupted.
        /// </summary>
        status_query_interrupted( 4 ),

        /// <summary>
        /// The LoggerNet server is notifying you that a file mark was created.
        /// </summary>
        status_file_mark_created( 5 );

        /**
         * These numbers equal the status codes that LoggerQuery.on_status_not maps to each entry,
         * but that mapping uses its own literals rather than get_value, so changing one does not
         * change the other.
         */
        int value; // Each enum type has a unique int

        /**
         * Not read when status codes are mapped; LoggerQuery compares against literal values
         * instead.
         */
        public int get_value() { return this.value; }

        StatusType( int value_ ) {
            this.value = value_;
        }
    }

    /// <summary>
    /// Reporting a type of <see cref="LoggerQuery"/> failure.
    /// </summary>
    enum FailureType {
        /// <summary>
        /// A failure occurred.
        /// </summary>
        failure_unknown,
        /// <summary>
        /// The device session setup failed.
        /// </summary>
        /// <see cref="LoggerQuery.start"/>
        failure_session,
        /// <summary>
        /// The logon sequence failed.
        /// </summary>
        failure_logon,
        /// <summary>
        /// The device security code was not correct.
        /// </summary>
        failure_security,
        /// <summary>
        /// The operation is not supported.
        /// </summary>
        failure_unsupported,
        /// <summary>
        /// The data logger is not defined in the LoggerNet server.
        /// </summary>
        failure_invalid_device_name,
        /// <summary>
        /// The data logger security code was not correct.
        /// </summary>
        failure_logger_security,
        /// <summary>
        /// There was an error during communication with the data logger.
        /// </summary>
        failure_comms,
        /// <summary>
        /// Communications with the data logger are disabled.
        /// </summary>
        failure_comms_disabled,
        /// <summary>
        /// The table name is not valid.
        /// </summary>
        failure_invalid_table_name,
        /// <summary>
        /// The table definitions are invalid.
        /// </summary>
        failure_invalid_table_defs,
        /// <summary>
        /// The LoggerNet server has insufficient resources to perform the collection.
        /// </summary>
        failure_insufficient_resources;

        /// <summary>
        /// The string representation.
        /// </summary>
        /// <returns>The string representation.</returns>
        public String toString() {
            // The five entries shared with DeviceBase.DevicebaseFailure reuse its text, so a given
            // cause reads the same here as in the base class.
            String rtn;
            switch( this ) {
                case failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;

                case failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;

                case failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;

                case failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;

                case failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;

                // These entries have no DevicebaseFailure counterpart, so their text is given here
                // directly.
                case failure_logger_security:
                    rtn = "invalid datalogger security code";
                    break;

                case failure_comms:
                    rtn = "communication failure";
                    break;

                case failure_comms_disabled:
                    rtn = "communication is disabled";
                    break;

                case failure_invalid_table_name:
                    rtn = "invalid table name";
                    break;

                case failure_invalid_table_defs:
                    rtn = "invalid table definitions";
                    break;

                case failure_insufficient_resources:
                    rtn = "insufficient resources";
                    break;

                // Reached only by failure_unknown, since every other entry has its own case; it
                // too takes the base text.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

    /// <summary>
    /// Called to report LoggerNet server messages about the status of the collection.
    /// </summary>
    /// <param name="query">The <see cref="LoggerQuery"/> object that calls this method.</param>
    /// <param name="status">The <see cref="StatusType" /> type of status</param>
    /// <param name="temp_table_name">The name of the temporary table where the data is stored.</param>
    /// <param name="record_count">The number of records collected.</param>
    /// <param name="collected_begin">The first collected record number, or 0 if no records were collected.</param>
    /// <param name="collected_end">The last collected record number, or 0 if no records were collected.</param>
    /// <remarks>
    /// Unrecognized statuses are not reported to the client.
    /// </remarks>
    void on_query_status( LoggerQuery query, StatusType status, String temp_table_name, long record_count, long collected_begin, long collected_end );

    /// <summary>
    /// Called if the component fails.
    /// </summary>
    /// <param name="query">The <see cref="LoggerQuery"/> object that calls this method.</param>
    /// <param name="failure">The type of failure.</param>
    void on_failure( LoggerQuery query, FailureType failure );
}
