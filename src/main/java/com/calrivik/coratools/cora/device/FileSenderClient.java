package com.calrivik.coratools.cora.device;

/** Receives status notifications during the process of sending a
 * file to a datalogger.
 */
public interface FileSenderClient {

  /**  Called when the FileSender is finished processing a file; execution has
    *  returned to standby state.
    *
    * @param  file_sender the FileSender providing the notification
    * @param  outcome     the outcome of the file send request
    */
    public void on_complete(
        final FileSender file_sender,
        final FileSenderClient.OutcomeType outcome);

  /** Called by the FileSender when a fragment has been sent.
   *
   * @param file_sender the sender providing the notification
   * @param bytes_sent  number of bytes included in the most recently sent fragment
   * @param total_bytes_sent_so_far the total number of bytes sent so far in the
   *                      current file send
   */
  public void on_fragment_sent(
      final FileSender file_sender,
      final long bytes_sent,
      final long total_bytes_sent_so_far);

  /** List of possible outcomes of attempt to send a file to a Cora device. */
  public enum OutcomeType{
      /**
       * Used for unlisted device codes and unreadable messages.
       */
      outcome_failure_unknown,
      outcome_success,
      outcome_failure_session,
      outcome_failure_logon,
      outcome_failure_security,
      outcome_failure_unsupported,
      outcome_failure_invalid_device_name,
      /**
       * From acknowledgement code 3 or status code 3.
       */
      outcome_failure_comms,
      /**
       * From acknowledgement code 2.
       */
      outcome_failure_comms_disabled,
      /**
       * From acknowledgement code 4 or status code 6.
       */
      outcome_failure_invalid_file_name,
      /**
       * From status code 4. Unlike outcome_failure_security, which comes from the device base.
       */
      outcome_failure_logger_security,
      /**
       * From acknowledgement code 5.
       */
      outcome_failure_network_locked,
      /**
       * From status code 7.
       */
      outcome_failure_root_dir_full,
      /**
       * From status code 5.
       */
      outcome_failure_logger_resource,
      outcome_failure_logger_compile;

      /**
       * Device-base failures reuse the DevicebaseFailure text, so the same fault reads alike from
       * either source.
       */
      @Override
      public String toString(){
          String rtn=null;
          switch (this){
              case outcome_success:                    rtn = "success"; break;
              case outcome_failure_session:            rtn = DeviceBase.DevicebaseFailure.failure_session.toString(); break;
              case outcome_failure_logon:              rtn = DeviceBase.DevicebaseFailure.failure_logon.toString(); break;
              case outcome_failure_security:           rtn = DeviceBase.DevicebaseFailure.failure_security.toString(); break;
              case outcome_failure_unsupported:        rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString(); break;
              case outcome_failure_invalid_device_name:
                                                       rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString(); break;
              case outcome_failure_comms:              rtn = "communication failure"; break;
              case outcome_failure_comms_disabled:     rtn = "communication is disabled"; break;
              case outcome_failure_invalid_file_name:  rtn = "invalid datalogger file name"; break;
              case outcome_failure_logger_security:    rtn = "invalid datalogger security code"; break;
              case outcome_failure_network_locked:     rtn = "the network map is locked by another client"; break;
              case outcome_failure_root_dir_full:      rtn = "the datalogger file system has too many entries"; break;
              case outcome_failure_logger_resource:    rtn = "the datalogger does not have enough free space for the file"; break;
              case outcome_failure_logger_compile:     rtn = "the datalogger failed to compile the program"; break;
              // Reached by outcome_failure_unknown and any value without its own case. As the last
              // branch it needs no break.
              default:                                 rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
          }
          return rtn;
      }
  }
}
