package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/** Supports sending a file to a device.
 */
public class FileSender extends DeviceBase implements CsiEventReceiver{

  /*********************************************************************************
   *                        public constants and data types
   ********************************************************************************/

  /*********************************************************************************
  /*                        public properties and methods
  /********************************************************************************/

   /** Name to use for file created on datalogger.  This value must be set before
    *  calling <CODE>start()</CODE>.
    */
    public String logger_file_name="";

  /** <CODE>this</CODE> is initialized to standby and enters the delegate state
    *  when <CODE>start()</CODE> is called.
    */
    public FileSender(){}

  /** Causes the component to begin requesting the objects it needs to execute
    *  the Cora command.
    *
    * @param  new_client  the client component for the send
    * @param  new_source  the object supplying bytes to send to the logger
    * @param  router      an initialized CsiRouter instance for the send
    * @return             <CODE>true</CODE> if the component is able to begin
    *                     the send, otherwise <CODE>false</CODE>
    */
    public boolean start(
        final FileSenderClient new_client,
        final FileSenderSource new_source,
        final CsiRouter router )
    {
        boolean rtn=false;
        // Only a sender in standby with both a client and a source may start; otherwise nothing
        // changes.
        if ( my_state==my_state_type.state_standby &&
             new_client!=null && new_source!=null )
        {
            // Leave standby before super.start(), so that finish() can undo a failed start.
            my_state = my_state_type.state_delegate;

            client = new_client;
            source = new_source;
            rtn = super.start( router );
            // finish() releases the source without closing it, so the caller's input stream stays
            // open after a failed start.
            if ( !rtn ) finish();
        }
        return rtn;
    }

    /** Causes the component to begin requesting the objects it needs to execute
      *  the Cora command.
      *
      * @param  new_client  the client component for the send
      * @param  new_source  the object supplying bytes to send to the logger
      * @param  other_client an existing client with which this client can share a device connection
      * @param  own_logon   <CODE>true</CODE> if this sender should issue its own device logon
      * @return             <CODE>true</CODE> if the component is able to begin
      *                     the send; <CODE>false</CODE> if it is not
      */
      public boolean start(
          final FileSenderClient new_client,
          final FileSenderSource new_source,
          final ClientBase other_client,
          final boolean own_logon )
      {
          boolean rtn=false;
          if ( my_state==my_state_type.state_standby &&
               new_client!=null && new_source!=null )
          {
              my_state = my_state_type.state_delegate;

              client = new_client;
              source = new_source;
              rtn = super.start( other_client, own_logon );
              if ( !rtn ) finish();
          }
          return rtn;
      }

    /** Resets and releases resources in preparation for being destroyed. */
    @Override
    public void finish(){
        // Repeat calls do nothing. The source is released but not closed.
        if ( my_state!=my_state_type.state_standby ) {
            client = null;
            source = null;
            my_state = my_state_type.state_standby;
            // Drops any completion still queued, so a finished or restarted sender gets no stale
            // outcome.
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }

    /** @exclude Posted by cora thread to manipulate state */
    public void receive( CsiEvent ev ){
        if ( my_state!=my_state_type.state_standby ){
            // Events reaching here are expected to be event_complete; any other type would fail
            // this cast.
            final event_complete event = (event_complete)ev;

            // pick up reporting parameters before finish() clears them
            final FileSenderClient report = client;

            // finish() runs before the client is told, so the client may start this sender again
            // from on_complete().
            finish();
            report.on_complete( this, event.outcome );
        }
    }

  /*********************************************************************************
   *                              protected properties and methods
   ********************************************************************************/

  /** @exclude  */
  @Override protected void on_devicebase_ready(){
      // Set before the first fragment, because send_next_fragment() moves straight to
      // waiting_for_result when the whole file fits in one fragment.
      my_state = my_state_type.state_sending_file;

      send_tran = ++last_tran_no;

      total_bytes_sent = 0;
      // The first fragment goes out at once, without waiting for the device.
      send_next_fragment(true);
  }

  /** @exclude  */
  @Override protected void on_devicebase_failure(final DevicebaseFailure failure){
      final FileSenderClient.OutcomeType outcome;
      switch ( failure ){
          case failure_session:           outcome = FileSenderClient.OutcomeType.outcome_failure_session; break;
          case failure_logon:             outcome = FileSenderClient.OutcomeType.outcome_failure_logon; break;
          case failure_security:          outcome = FileSenderClient.OutcomeType.outcome_failure_security; break;
          case failure_unsupported:       outcome = FileSenderClient.OutcomeType.outcome_failure_unsupported; break;
          case failure_invalid_device_name:
                                          outcome = FileSenderClient.OutcomeType.outcome_failure_invalid_device_name; break;
          default:                        outcome = FileSenderClient.OutcomeType.outcome_failure_unknown; break;
      }
      // Posted rather than reported at once, so the client hears of it through receive(), after
      // finish().
      new event_complete(this,outcome).post();
  }

  /** @exclude  */
  @Override public void on_net_message(CsiRouter router,CsiMessage msg){
      // Relies on enum order: sending_file and waiting_for_result both compare at or above
      // sending_file, so messages 293 and 294 are handled in either state.
      if ( my_state.compareTo(my_state_type.state_sending_file)>=0 ){
          switch ( msg.message_type ){
              case DeviceDefs.message_file_send_ack:  on_send_ack(msg); break;
              case DeviceDefs.message_file_send_status_not:  on_status_not(msg); break;
              default:   super.on_net_message( router, msg ); break;
          }
      }
      else super.on_net_message(router,msg);
  }

  /*********************************************************************************
   *                              private data and methods
   ********************************************************************************/

  /** Client component for this sender; it will be notified of state changes
    *  as well as file fragments.
    */
    private FileSenderClient client = null;

  /** @exclude  */
    private FileSenderSource source = null;

  /** Number of bytes sent in the current session.
   */
  private long total_bytes_sent;

  /***************************************************************************************/
  /** @exclude  */
  private enum my_state_type{
      /**
       * Declaration order matters, because on_net_message() compares states with compareTo().
       */
      state_standby,
      state_delegate,
      state_sending_file,
      state_waiting_for_result
  } private my_state_type my_state = my_state_type.state_standby;

  /***************************************************************************************/
  private class event_complete extends CsiEvent{

      FileSenderClient.OutcomeType outcome;
      
      event_complete(FileSender component,FileSenderClient.OutcomeType result){
          event_id = 1;
          receiver = component;
          outcome = result;
      }
  }

  /***************************************************************************************/
  private int send_tran = -1; // transaction number for current file send
  /**
   * Fixed at 2048 bytes, which caps every fragment at 2048.
   */
  private byte[] send_buff = new byte[2048]; // var i'm reusing for efficiency

  /***************************************************************************************/
  private void send_next_fragment(boolean is_first_fragment){
      // at_end() is asked after the read, so the fragment that drains the source is itself marked
      // last. Example: 3000 bytes go as 2048 then 952, and the second is flagged as the end. A
      // source already at its end sends one zero-length fragment flagged as the end.
      final int fragment_len = source.read_buff(send_buff);
      final boolean is_end_of_file = source.at_end();
      final CsiMessage cmd = new CsiMessage(device_session_no,DeviceDefs.message_file_send_cmd);
      // Counts bytes handed to messages, not bytes the device has confirmed.
      total_bytes_sent += fragment_len;

      cmd.add_int4(send_tran);
      cmd.add_bool(false);
      cmd.add_int4(fragment_len);
      cmd.add_block(send_buff,0,fragment_len);
      cmd.add_bool(is_end_of_file);

      // Only the first fragment carries the datalogger file name and the two flags after it.
      if (is_first_fragment){
          cmd.add_str(logger_file_name);
          cmd.add_bool(false);
          cmd.add_bool(false);
        }
      // No fragment follows this one. Later acknowledgements send nothing, and completion waits
      // for a status notice.
      if (is_end_of_file) my_state = my_state_type.state_waiting_for_result;

      router.send_message(cmd);
  }

  /***************************************************************************************/
  private void on_send_ack(final CsiMessage msg){
      try{
          msg.move_past(4); // move past transaction_no
          final int resp_code = msg.read_int4();

          if ( resp_code==1 ){
              // In waiting_for_result a positive acknowledgement sends nothing more.
              if ( my_state==my_state_type.state_sending_file ) send_next_fragment(false);
          }
          else{
              // Any other code ends the send. Codes 2 to 5 have their own outcomes, and the rest
              // count as unknown.
              final FileSenderClient.OutcomeType outcome;
              switch ( resp_code ){
                  case 2:    outcome = FileSenderClient.OutcomeType.outcome_failure_comms_disabled; break;
                  case 3:    outcome = FileSenderClient.OutcomeType.outcome_failure_comms; break;
                  case 4:    outcome = FileSenderClient.OutcomeType.outcome_failure_invalid_file_name; break;
                  case 5:    outcome = FileSenderClient.OutcomeType.outcome_failure_network_locked; break;
                  default:   outcome = FileSenderClient.OutcomeType.outcome_failure_unknown; break;
              }
              new event_complete(this,outcome).post();
          }
      }catch(CsiMessage.MessageException e){
          new event_complete(this,FileSenderClient.OutcomeType.outcome_failure_unknown).post();
      }
  }

  /***************************************************************************************/
  private void on_status_not(CsiMessage msg){
      try{
          msg.move_past(4); // move past transaction_no
          final int resp_code = msg.read_int4();
          // 1: complete, 2: in progress
          if  ( resp_code==1 ||
                resp_code==2 ){
              // This is the device's count, which can differ from the local total passed beside
              // it.
              final long bytes_sent = msg.read_uint4();
              client.on_fragment_sent(this,bytes_sent,total_bytes_sent);

              // Success is posted only from a status notice with code 1, never from an
              // acknowledgement.
              if ( resp_code==1 ){
                  new event_complete(this,FileSenderClient.OutcomeType.outcome_success).post();
              }
          }
          else{
              // Any other code ends the send; codes not listed count as unknown.
              final FileSenderClient.OutcomeType outcome;
              switch (resp_code){
                  case 4:
                                             outcome = FileSenderClient.OutcomeType.outcome_failure_logger_security;
                                             break;
                  case 5:
                                             outcome = FileSenderClient.OutcomeType.outcome_failure_logger_resource;
                                             break;
                  case 6:
                                             outcome = FileSenderClient.OutcomeType.outcome_failure_invalid_file_name;
                                             break;
                  case 7:
                                             outcome = FileSenderClient.OutcomeType.outcome_failure_root_dir_full;
                                             break;
                  case 3:
                                             outcome = FileSenderClient.OutcomeType.outcome_failure_comms;
                                             break;
                  default:                   outcome = FileSenderClient.OutcomeType.outcome_failure_unknown;
                                             break;

              }
              new event_complete(this,outcome).post();
          }
      }catch(CsiMessage.MessageException e){
          // A status notice that cannot be read ends the send as an unknown failure.
          new event_complete(this,FileSenderClient.OutcomeType.outcome_failure_unknown).post();
      }
  }
}
