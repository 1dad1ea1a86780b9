package com.calrivik.coratools.cora.device;

import java.util.List;

public interface FilesListerClient {

    /**
     * The outcome that receive() hands to on_complete is one of these values.
     */
    public enum OutcomeType {
        outcome_failure_unknown,
        outcome_success, 
        outcome_failure_session, 
        outcome_failure_logon, 
        outcome_failure_security, 
        outcome_failure_unsupported, 
        outcome_failure_invalid_device_name, 
        outcome_failure_logger_security, 
        outcome_failure_comms, 
        outcome_failure_comms_disabled;
        
        /**
         * Session-level outcomes reuse the DeviceBase failure text, so messages match other
         * components. Codes reported by the station itself have their own text here.
         */
        public String toString() {
            String rtn;
            switch (this) {
            case outcome_failure_session: rtn = DeviceBase.DevicebaseFailure.failure_session.toString(); break;
            case outcome_failure_logon: rtn = DeviceBase.DevicebaseFailure.failure_logon.toString(); break;
            case outcome_failure_security: rtn = DeviceBase.DevicebaseFailure.failure_security.toString(); break;
            case outcome_failure_unsupported: rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString(); break;
            case outcome_failure_invalid_device_name: rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString(); break;
            case outcome_failure_logger_security: rtn = "invalid datalogger security code"; break;
            case outcome_failure_comms: rtn = "communication failure"; break;
            case outcome_failure_comms_disabled: rtn = "communications are disabled"; break;
            case outcome_success: rtn = "success"; break; 
            // The default covers outcome_failure_unknown.
            default:
                rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();        
            }

            return rtn;
        }
        
    };

    /**
     * Event called when the lister encounters an error or
     * successfully completes a transaction.
     * 
     * @param lister  Component that generated the event.
     * @param outcome Value indicating success or the type of failure.
     * @param entries If successful, this contains the list of files on the device
     */
    public void on_complete(FilesLister lister, OutcomeType outcome, List<FilesListerEntry> entries);
    
}
