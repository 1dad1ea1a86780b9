package com.calrivik.coratools.cora.device;

/**
 * <p>A client called out to by a {@link ValueSetter} when it has finished trying to set the column value.
 */
public interface ValueSetterClient
{
    /**
     * Once a {@link ValueSetter} has persuaded a device to set the value,
     * or has given up in the attempt, it calls out to this method to report the outcome.
     * At this point the ValueSetter has already been finished and can be used again.
     */
    void on_complete( ValueSetter value_setter, OutcomeType outcome );

    /**
     * An indicator of whether the {@link ValueSetter} succeeded, or maybe why it failed.
     */
    public enum OutcomeType
    {
        /**
         * Also reported for unmapped session failures, unrecognised response codes and unreadable
         * replies.
         */
        outcome_failure_unknown,
        /**
         * This is the only value that means the value was set. Every other value is a failure.
         */
        outcome_success,
        outcome_failure_session,
        outcome_failure_logon,
        outcome_failure_security,
        outcome_failure_invalid_device_name,
        outcome_failure_unsupported,
        //- specific {@link ValueSetter} results
        outcome_failure_read_only,
        outcome_failure_invalid_table_name,
        /**
         * Also reported when building the command throws, for example when value_name cannot be
         * parsed.
         */
        outcome_failure_invalid_column_name,
        /**
         * Reported when the device rejects the subscripts or the array address.
         */
        outcome_failure_invalid_subscript,
        /**
         * Reported for unsupported conversions, and when no value was set before starting.
         */
        outcome_failure_invalid_data_type,
        outcome_failure_comms,
        outcome_failure_comms_disabled,
        outcome_failure_logger_security,
        outcome_failure_invalid_table_defs;

        /**
         * The session-level outcomes reuse the DevicebaseFailure text, so they read the same as
         * the device-level failures.
         */
        @Override
        public String toString()
        {
            String rtn;
            switch( this )
            {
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
                case outcome_failure_invalid_device_name:
                    rtn = "invalid device name";
                    break;
                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_read_only:
                    rtn = "read only";
                    break;
                case outcome_failure_invalid_table_name:
                    rtn = "invalid table name";
                    break;
                case outcome_failure_invalid_column_name:
                    rtn = "invalid column name";
                    break;
                case outcome_failure_invalid_subscript:
                    rtn = "invalid subscripts or array address";
                    break;
                case outcome_failure_invalid_data_type:
                    rtn = "unsupported data type conversion";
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
                case outcome_failure_invalid_table_defs:
                    rtn = "invalid table definitions";
                    break;
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }
}
