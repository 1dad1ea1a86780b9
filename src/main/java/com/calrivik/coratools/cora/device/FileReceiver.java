package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/** Supports uploading a file from a device to the client PC.
 */
public class FileReceiver extends DeviceBase implements CsiEventReceiver{

  /*********************************************************************************
   *                        public constants and data types
   ********************************************************************************/

  /*********************************************************************************
  /*                        public properties and methods
  /********************************************************************************/

   /** Requested name of datalogger file to upload.  This value must be set before
    *  calling <CODE>start()</CODE>.
    */
    public String file_name;

  /** <CODE>this</CODE> is initialized to standby and enters the delegate state
    *  when <CODE>start()</CODE> is called.
    */
    public FileReceiver(){}

  /** Causes the component to begin requesting the objects it needs to execute
    *  the Cora command.
    *
    * @param  new_client  the client component for the send; it will be notified
    *                     of state changes as well as file fragments
    * @param  new_sink    the sink to which file fragments are passed
    * @param  router      an initialized CsiRouter instance for the send
    * @return             <CODE>true</CODE> if the component is able to begin
    *                     the send, otherwise <CODE>false</CODE>
    */
    public boolean start(
        final FileReceiverClient new_client,
        final FileReceiverStreamSink new_sink,
        final CsiRouter router )
    {
        // Stays false when the receiver is not in standby or the client or sink is null. In that
        // case nothing is changed.
        boolean rtn=false;
        // Only a receiver in standby with both a client and a sink may start. A second start while
        // a transfer runs returns false and leaves that transfer alone.
        if ( my_state==my_state_type.state_standby &&
             new_client!=null && new_sink!=null )
        {
            // The state leaves standby before super.start(), so that finish(), called on failure,
            // does the full reset, including closing the sink.
            my_state = my_state_type.state_delegate;

            client = new_client;
            sink = new_sink;

            rtn = super.start( router );
            // A failed start still closes the supplied sink, and with a stream sink that closes
            // the caller's stream.
            if ( !rtn ) finish();
        }
        return rtn;
    }

    /** Causes the component to begin requesting the objects it needs to execute
      *  the Cora command.
      *
      * @param  new_client  the client component for the send
      * @param  new_sink    the sink to which file fragments are passed
      * @param  other_client an existing client with which this client can share a device connection
      * @param  own_logon   <CODE>true</CODE> if this receiver should issue its own device logon
      * @return             <CODE>true</CODE> if the component is able to begin
      *                     the send, otherwise <CODE>false</CODE>
      */
      public boolean start(
          final FileReceiverClient new_client,
          final FileReceiverSink new_sink,
          final ClientBase other_client,
          final boolean own_logon )
      {
          boolean rtn=false;
          if ( my_state==my_state_type.state_standby &&
               new_client!=null && new_sink!=null )
          {
              // As in the router form, leave standby first so that finish() undoes a failed
              // super.start().
              my_state = my_state_type.state_delegate;

              client = new_client;
              sink = new_sink;

              rtn = super.start( other_client, own_logon );
              if ( !rtn ) finish();
          }
          return rtn;
      }

    /** Resets and releases resources in preparation for being destroyed. */
    @Override
    public void finish(){
        // The standby guard makes repeat calls do nothing, so the sink is closed only on the first
        // call.
        if ( my_state!=my_state_type.state_standby ) {
            sink.close();
            my_state = my_state_type.state_standby;
            client = null;
            sink = null;
            // Drops any completion still queued, so a finished or restarted receiver does not get
            // a stale outcome.
            CsiEvent.clear_events_for_receiver(this);
            buffer = null;
            super.finish();
        }
    }

    /** @exclude Posted by cora thread to manipulate state */
    public void receive( CsiEvent ev ){
        if ( my_state!=my_state_type.state_standby ){
            // pick up reporting parameters before finish() clears them
            final FileReceiverClient report = client;

            // Events reaching here are expected to be event_complete; any other type would fail
            // this cast.
            event_complete event = (event_complete)ev;
            // finish() runs before the client is told, so the client may start this receiver again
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
       // Any failure while building or sending the request becomes a posted failure outcome
       // instead of an exception in the caller.
       try{
           final CsiMessage cmd = new CsiMessage(device_session_no,DeviceDefs.message_file_receive_cmd);

           // Each receive takes a fresh transaction number from the shared counter, and the byte
           // count restarts at zero.
           receive_tran = ++last_tran_no; cmd.add_int4(receive_tran);
           total_bytes_received = 0;

           cmd.add_str(file_name);
           // The same 2048 is the upper bound that on_receive_ack() accepts for a fragment.
           cmd.add_uint4(fragment_buffer_size); // buffer size

           // Must be active before the request goes out, because on_net_message() routes
           // acknowledgements here only in the active state.
           my_state = my_state_type.state_active;
           router.send_message(cmd);
       } catch ( Exception e ){
           new event_complete(this,FileReceiverClient.OutcomeType.outcome_failure_unknown).post();
       }
   }

  /** @exclude  */
  @Override protected void on_devicebase_failure(final DevicebaseFailure failure){
      final FileReceiverClient.OutcomeType outcome;
      switch ( failure ){
          case failure_session:           outcome = FileReceiverClient.OutcomeType.outcome_failure_session; break;
          case failure_logon:             outcome = FileReceiverClient.OutcomeType.outcome_failure_logon; break;
          case failure_security:          outcome = FileReceiverClient.OutcomeType.outcome_failure_security; break;
          case failure_unsupported:       outcome = FileReceiverClient.OutcomeType.outcome_failure_unsupported; break;
          case failure_invalid_device_name:
                                          outcome = FileReceiverClient.OutcomeType.outcome_failure_invalid_device_name; break;
          default:                        outcome = FileReceiverClient.OutcomeType.outcome_failure_unknown; break;
      }
      // Failures are posted rather than reported at once, so the client hears of them through
      // receive(), after finish().
      new event_complete(this,outcome).post();
  }

  /** @exclude  */
  @Override public void on_net_message(CsiRouter router,CsiMessage msg){
      // Outside the active state every message, acknowledgements included, goes to the base class.
      if ( my_state==my_state_type.state_active ){
          switch ( msg.message_type ){
              case DeviceDefs.message_file_receive_ack: on_receive_ack(msg); break;
              default: super.on_net_message(router,msg); break;
          }
      }
      else super.on_net_message(router,msg);
  }

  /*********************************************************************************
   *                              private data and methods
   ********************************************************************************/

  /** Client component for this receiver; it will be notified of state changes
    *  as well as file fragments.
    */
    private FileReceiverClient client = null;

  /** @exclude  */
    private FileReceiverSink sink = null;

    /**
     * Grows to the largest fragment seen and is then reused. It may be longer than the current
     * fragment, so only fragment_len bytes are valid.
     */
    private byte[] buffer; // var i'm reusing for efficiency

  /** Largest fragment size requested from the device. */
    private static final int fragment_buffer_size = 2048;

  /** Number of bytes received in the current session.
   */
  private long total_bytes_received;

  /***************************************************************************************/
  /** @exclude  */
  private enum my_state_type{
      state_standby,
      state_delegate,
      state_active
  } private my_state_type my_state = my_state_type.state_standby;

  /***************************************************************************************/
  private class event_complete extends CsiEvent{

      FileReceiverClient.OutcomeType outcome;
      
      event_complete(FileReceiver component,FileReceiverClient.OutcomeType result){
          event_id = 1;
          receiver = component;
          outcome = result;
      }
  }

  /***************************************************************************************/
  private int receive_tran=-1; // transaction number for current file receive

  /***************************************************************************************/
  private void on_receive_ack(final CsiMessage msg){
      try{
          msg.move_past(4); // skip transaction number
          int resp_code = msg.read_int4();

          // 1: last fragment, 2: more fragments follow
          if  ( resp_code==1 ||
                resp_code==2 ){
              int fragment_len = msg.read_int4();

              // A length below zero or above 2048 ends the transfer as an unknown failure before
              // any data is read.
              if ( fragment_len<0 || fragment_len>fragment_buffer_size ){
                  new event_complete(this,FileReceiverClient.OutcomeType.outcome_failure_unknown).post();
                  return;
              }

              // Example: fragments of 2048 then 100 bytes allocate once, and the second fragment
              // reuses the 2048-byte array.
              if ( buffer==null || buffer.length<fragment_len )
                 buffer = new byte[fragment_len];

              msg.read_block(buffer,fragment_len);
              // The total includes this fragment before the client sees it. For 2048 then 100
              // bytes the client is told 2048, then 2148.
              total_bytes_received += fragment_len;

              // give the data fragment to sink supplied by client
              boolean accept_fragment = sink.on_fragment(buffer,fragment_len);
              // The sink gets the data before the client gets the progress count.
              client.on_fragment(this,total_bytes_received);

              // The last fragment completes the transfer without sending a continuation.
              if ( resp_code==1 ){
                  new event_complete(this,FileReceiverClient.OutcomeType.outcome_success).post();
              }
              else{
                  final CsiMessage cmd = new CsiMessage(device_session_no,DeviceDefs.message_file_receive_cont_cmd);
                  cmd.add_int4(receive_tran);
                  // The receiver does not stop itself when the sink refuses a fragment. It passes
                  // the refusal on in this flag.
                  cmd.add_bool(!accept_fragment);
                  router.send_message(cmd);
              }
          }
          else{
              final FileReceiverClient.OutcomeType outcome;
              // Any code other than 1 or 2 ends the transfer; codes not listed map to
              // outcome_failure_unknown.
              switch ( resp_code ){
                  case 3:    outcome = FileReceiverClient.OutcomeType.outcome_failure_comms_disabled; break;
                  case 4:    outcome = FileReceiverClient.OutcomeType.outcome_failure_comms; break;
                  case 5:    outcome = FileReceiverClient.OutcomeType.outcome_failure_logger_security; break;
                  case 6:    outcome = FileReceiverClient.OutcomeType.outcome_failure_invalid_device_name; break;
                  case 7:    outcome = FileReceiverClient.OutcomeType.outcome_failure_aborted; break;
                  default:   outcome = FileReceiverClient.OutcomeType.outcome_failure_unknown; break;
              }
              new event_complete(this,outcome).post();
          }
      }catch(CsiMessage.MessageException e){
          // An acknowledgement that cannot be read ends the transfer as an unknown failure.
          new event_complete(this,FileReceiverClient.OutcomeType.outcome_failure_unknown).post();
      }
  }
}
