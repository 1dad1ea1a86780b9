/*
 * Callback contract for CollectAreaSettingsSetter. on_complete is called after the setter has
 * finished, with an OutcomeType whose toString gives readable text. Outcomes shared with
 * DeviceBase failures reuse its wording, while the rest describe results specific to the set
 * command, such as partial errors, a bad area name or a locked network map.
 */
package com.calrivik.coratools.cora.device;

public interface CollectAreaSettingsSetterClient
{
    static public enum OutcomeType
    {
        outcome_failure_unknown,
        outcome_success,
        outcome_failure_some_errors,
        outcome_failure_logon,
        outcome_failure_session,
        outcome_failure_security,
        outcome_failure_unsupported,
        outcome_failure_invalid_device_name,
        outcome_failure_invalid_collect_area_name,
        outcome_failure_network_locked;

        /**
         * outcome_failure_some_errors means the command was accepted but at least one setting's
         * own outcome is not outcome_set, so inspect each setting for details.
         */
        @Override
        public String toString()
        {
            String rtn;

            switch ( this )
            {
                case outcome_success:
                    rtn = "success";
                    break;

                case outcome_failure_some_errors:
                    rtn =  "some errors";
                    break;

                case outcome_failure_invalid_collect_area_name :
                    rtn = "invalid collect area name";
                    break;

                case outcome_failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;

                case outcome_failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;

                case outcome_failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;

                case outcome_failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;

                case outcome_failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;

                // Reported when the acknowledgement's overall response code is 4.
                case outcome_failure_network_locked:
                    rtn = "the network map is locked";
                    break;

                case outcome_failure_unknown:
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }

            return rtn;
        }
    }

    /**
     * The setter is back in standby when this runs, so it may be started again from here.
     */
    void on_complete( CollectAreaSettingsSetter setter, OutcomeType outcome );
}
