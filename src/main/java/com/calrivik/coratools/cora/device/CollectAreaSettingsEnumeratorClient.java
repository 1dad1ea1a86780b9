/*
 * Callback contract for CollectAreaSettingsEnumerator. on_setting_changed is called for each
 * decoded setting, on_started after the first notification, and on_failure when the enumerator has
 * stopped and returned to standby. FailureType supplies readable text, reusing DeviceBase failure
 * wording for the cases shared with the base device.
 */
package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;

public interface CollectAreaSettingsEnumeratorClient
{
    public enum FailureType
    {
        failure_unknown,
        failure_session,
        failure_logon,
        failure_security,
        failure_unsupported,
        failure_shut_down,
        failure_invalid_device_name,
        failure_invalid_collect_area;

        /**
         * Cases shared with DeviceBase reuse its text; the collect area and shut down cases carry
         * their own strings.
         */
        @Override
        public String toString()
        {
            String rtn;

            switch ( this )
            {
                case failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;

                case failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;

                case failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;

                case failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;

                case failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;

                case failure_invalid_collect_area:
                    rtn = "invalid collect area name";
                    break;

                case failure_shut_down:
                    rtn = "shut down";
                    break;

                case failure_unknown:
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }

            return rtn;
        }
    }

    /**
     * The setting is a new object built by make_setting for each notification entry.
     */
    void on_setting_changed(
        CollectAreaSettingsEnumerator component,
        SettingBase setting );

    void on_started( CollectAreaSettingsEnumerator component );

    /**
     * The enumerator has already finished when this runs, so start may be called again from here.
     */
    void on_failure(
        CollectAreaSettingsEnumerator component,
        FailureType failure );
}
