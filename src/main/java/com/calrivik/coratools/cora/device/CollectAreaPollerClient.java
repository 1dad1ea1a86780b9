/*
 * Declares the callbacks a CollectAreaPoller makes and the outcomes it reports, each with the text
 * returned by toString.
 */
package com.calrivik.coratools.cora.device;

/**
 * on_progress may arrive any number of times while a poll is active; on_complete comes at most
 * once per successful start, after the poller is back in standby.
 */
public interface CollectAreaPollerClient {

    /**
     * Device-level failures reuse the DevicebaseFailure texts, so their wording matches the
     * failure that caused them.
     */
    public enum OutcomeType {
            outcome_failure_unknown,
            outcome_success,
            outcome_failure_logon,
            outcome_failure_session,
            outcome_failure_unsupported,
            outcome_failure_invalid_device_name,
            outcome_failure_security,
            outcome_failure_logger_security,
            outcome_failure_comms,
            outcome_failure_comms_disabled,
            /**
             * Produced by CollectAreaPoller from ack response code 9.
             */
            outcome_failure_table_defs,
            /**
             * Comes from ack response code 3.
             */
            outcome_failure_invalid_collect_area_name,
            /**
             * Comes from ack response code 11.
             */
            outcome_failure_file_io,
            /**
             * Comes from ack response codes 10 and 13.
             */
            outcome_failure_logger_busy;

        /**
         * Only outcome_failure_unknown lacks its own case, so it falls to the default and gets the
         * DevicebaseFailure unknown text.
         */
        public String toString () {
            String rtn;
            switch (this) {
                case outcome_success:
                    rtn = "success";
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
                case outcome_failure_table_defs:
                    rtn = "invalid table definitions";
                    break;
                case outcome_failure_invalid_collect_area_name:
                    rtn = "invalid collect area name";
                    break;
                case outcome_failure_file_io:
                    rtn = "write data file I/O failure";
                    break;
                case outcome_failure_logger_busy:
                    rtn = "busy with another transaction";
                    break;
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

    /**
     * Counts arrive as longs read from unsigned four-byte fields, so they range from 0 to
     * 4294967295.
     */
    public void on_progress (CollectAreaPoller collect_area_poller, long out_values_expected, long out_values_stored);

    /**
     * Called from the poller's event handling with the poller already in standby, so starting it
     * again here is allowed.
     */
    public void on_complete (CollectAreaPoller collect_area_poller, OutcomeType outcome);

}
