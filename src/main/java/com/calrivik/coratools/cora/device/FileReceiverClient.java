package com.calrivik.coratools.cora.device;

/** Receives status notifications during the process of receiving a
 * file from a datalogger.
 */
public interface FileReceiverClient {

  /**  Called when the FileReceiver is finished processing a file; execution has
    *  returned to standby state.
    *
    * @param file_getter        the FileReceiver providing the notification
    * @param transfer_status outcome of the request to receive the file
    */
    void on_complete(
        FileReceiver file_getter,
        FileReceiverClient.OutcomeType transfer_status );

  /** Receives notification that a fragment of a file has been received.
    *
    * @param source        the FileReceiver generating the event
    * @param total_bytes_so_far the total number of bytes received so far in
    *                           the current transfer
    */
    void on_fragment(
        FileReceiver source,
        long total_bytes_so_far );

    /** List of possible outcomes of attempt to upload a file from a Cora device. */
    public enum OutcomeType{
        /**
         * Used for unlisted device codes, unreadable messages and failed request sends.
         */
        outcome_failure_unknown,
        outcome_success,
        outcome_failure_session,
        outcome_failure_logon,
        outcome_failure_security,
        outcome_failure_unsupported,
        outcome_failure_invalid_device_name,
        /**
         * From acknowledgement code 5. Unlike outcome_failure_security, which comes from the
         * device base.
         */
        outcome_failure_logger_security,
        /**
         * From acknowledgement code 4.
         */
        outcome_failure_comms,
        /**
         * From acknowledgement code 3.
         */
        outcome_failure_comms_disabled,
        outcome_failure_invalid_file_name,
        /**
         * From acknowledgement code 7.
         */
        outcome_failure_aborted;

        /**
         * Device-base failures reuse the DevicebaseFailure text, so the same fault reads alike
         * from either source. Values with no case, such as outcome_failure_aborted, read as the
         * unknown-failure text.
         */
        @Override
        public String toString(){
            String rtn;
            switch (this){
                case outcome_success:                    rtn = "success"; break;
                case outcome_failure_session:            rtn = DeviceBase.DevicebaseFailure.failure_session.toString(); break;
                case outcome_failure_logon:              rtn = DeviceBase.DevicebaseFailure.failure_logon.toString(); break;
                case outcome_failure_security:           rtn = DeviceBase.DevicebaseFailure.failure_security.toString(); break;
                case outcome_failure_unsupported:        rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString(); break;
                case outcome_failure_invalid_device_name:
                                                         rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString(); break;
                case outcome_failure_logger_security:    rtn = "invalid datalogger security code"; break;
                case outcome_failure_comms:              rtn = "communication failure"; break;
                case outcome_failure_comms_disabled:     rtn = "communications are disabled"; break;
                case outcome_failure_invalid_file_name:  rtn = "invalid file name"; break;
                default:                                 rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString(); break;
            }
            return rtn;
        }
    }
}
