package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.settings.SettingBase;

/** Receives messages from an associated Enumerator.
 *
 *  This is the interface through which an {@code SettingsEnumerator}
 *  may communicate with its client. You implement this
 *  interface to receive messages from a {@code SettingsEnumerator}.
 *
 */
public interface SettingsEnumeratorClient {

    /** Reports a failure of this enumerator.
     *  Before calling this function, the associated {@code SettingsEnumerator} 
     *  is finished, and must not be used again until it 
     *  is restarted. 
     *
     *  @param sender the associated {@code SettingsEnumerator}
     *  @param reason the reason for the failure
     */
    void on_failure( SettingsEnumerator sender, FailureType reason);

    /** We have received a setting from the enumerator. 
     *  The system calls this function as it receives each setting.
     *
     *  @param sender the associated {@code SettingsEnumerator}
     *  @param setting the settings we have received
     *  @param ignore indicates whether the setting is ignored
     */
    void on_setting(SettingsEnumerator sender, com.calrivik.coratools.cora.settings.SettingBase setting, boolean ignore);

    /** We have received a setting override from the enumerator. 
     *  The system calls this function as it receives each overridden setting.
     *
     *  @param sender the associated {@code SettingsEnumerator}
     *  @param setting the settings we have received
     */
    void on_setting_override(SettingsEnumerator sender, com.calrivik.coratools.cora.settings.SettingBase setting);

    /** We have received an override stopped notification from the enumerator. 
     *
     *  @param sender the associated {@code SettingsEnumerator}
     */
    void on_override_stopped(SettingsEnumerator sender);

    /** We have successfully started enumerating settings.
     *
     *  @param sender the associated {@code SettingsEnumerator}
     */
    void on_started(SettingsEnumerator sender);


    /** Error codes that are returned if 
     *  {@code on_failure} is called.
     */
    enum FailureType {
        /**
         * toString gives each constant the text of the matching DeviceBase.DevicebaseFailure
         * constant.
         */
        failure_unknown,
        failure_session,
        failure_logon,
        failure_security,
        failure_unsupported,
        /**
         * SettingsEnumerator.on_devicebase_failure produces only session, logon, security and
         * unsupported; any other devicebase failure arrives here as failure_unknown.
         */
        failure_invalid_device_name,
        failure_shut_down;

        /**
         * Borrowing the DevicebaseFailure text makes both enums describe the same failure in the
         * same words.
         */
        @Override
        public String toString(){
            String rtn;
            switch(this) {
                case failure_invalid_device_name:
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                case failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;
                case failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;
                case failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case failure_shut_down:
                    // This constant has no DevicebaseFailure counterpart, so it has its own text.
                    rtn = "the device was shut down";
                    break;
                // Covers failure_unknown and any constant later added without its own case.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

};
