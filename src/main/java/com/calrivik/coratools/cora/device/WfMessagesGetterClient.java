/*
 * Callback contract through which WfMessagesGetter reports its result: an outcome plus the parsed
 * message list. On any outcome other than success, the getter hands over an empty list.
 */
package com.calrivik.coratools.cora.device;

import java.util.List;

public interface WfMessagesGetterClient
{
    /**
     *      This callback method notifies client of the outcome of a WfMessagesGetter.
     *      On failure, the list will be empty.
     */
    void on_complete( WfMessagesGetter getter, OutcomeType outcome, List<WfMessagesEntry> entries );


    /**
     * Session-level failures mirror the DeviceBase failure kinds one to one.
     * outcome_failure_unknown is also used when the reply message cannot be parsed.
     */
    public enum OutcomeType
    {
        outcome_failure_unknown,
        outcome_success,
        outcome_failure_session,
        outcome_failure_logon,
        outcome_failure_security,
        outcome_failure_unsupported,
        outcome_failure_invalid_device_name;

        /**
         * Text for every failure is taken from the matching DeviceBase.DevicebaseFailure constant,
         * so both enums describe a failure the same way; only success has its own literal string.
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
                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                // Reached only by outcome_failure_unknown, since every other constant has its own
                // case.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }
}
