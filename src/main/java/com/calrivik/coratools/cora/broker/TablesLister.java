package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/**
 * Gets table name reports from a datalogger.
 */
public class TablesLister extends BrokerBase implements CsiEventReceiver
{
   private TablesListerClient client;
   private TablesListerClient.FailureType failure_report;

   /** Whether to send information regarding temporary tables.
    *
    * Defaults to true.
    * <p>
    */
   public boolean send_temporaries  = true;


   /**
    *
    * @param client_ Interface to receive information regarding the results of an <code>TablesLister</code> session.
    * @param router_ Router through which all messages with the datalogger will be sent and received.
    *
    * @return true if a session has started; false otherwise.
    */
   public boolean start(
       TablesListerClient client_,
       CsiRouter router_)
   {
      boolean rtn = false;
      // A session starts only from standby with a non-null client; otherwise nothing changes and
      // false is returned.
      if ( my_state == state_type.state_standby && client_ != null )
      {
         // While in delegate state on_net_message hands every message to the base class.
         my_state = state_type.state_delegate;
         client = client_;
         rtn = super.start(router_);
         if ( !rtn )
         {
            // A failed start returns to standby and drops the client so start() can be tried
            // again.
            finish();
         }
      }
      return rtn;
   }

   /**
    *
    * @param client_ Interface to receive information regarding the results of an <code>TablesLister</code> session.
    * @param other_client ClientBase which has a session to the datalogger to which new transemissions must be queued.
    * @param own_login Whether a login must be transmitted at the top
    *                   of the <code>ClientBase</code>'s transmission queue.
    * @return true if a session has started; false otherwise.
    */
   public boolean start(
       TablesListerClient client_,
       ClientBase other_client,
       boolean own_login)
   {
      boolean rtn = false;
      if ( my_state == state_type.state_standby && client_ != null )
      {
         // Same entry rules as the router-based start().
         my_state = state_type.state_delegate;
         client = client_;
         rtn = super.start(other_client, own_login);
         if ( !rtn )
         {
            finish();
         }
      }
      return rtn;
   }


   /**
    * Closes a session.
    */
   public void finish()
   {
      // Repeat calls do nothing once back in standby.
      if ( my_state != state_type.state_standby )
      {
         my_state = state_type.state_standby;
         client = null;
         // Drops queued failure events so none reach receive() after the session is closed.
         CsiEvent.clear_events_for_receiver( this );
         super.finish();
      }
   }

   @Override
   public void on_brokerbase_ready()
   {
      // Request 400 carries a fresh transaction number and the temporaries flag; the starting
      // state makes the first 401 reply raise on_started.
      CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_table_defs_enum_cmd);
      cmd.add_int4( ++last_tran_no );
      cmd.add_bool( send_temporaries );
      my_state = state_type.state_starting;
      router.send_message( cmd );
   }

   @Override
   public void on_brokerbase_failure( BrokerbaseFailureType failure )
   {
      switch (failure)
      {
         case brokerbase_failure_invalid_broker_id:
            failure_report = TablesListerClient.FailureType.failure_invalid_broker_id;
            break;

         case brokerbase_failure_logon:
            failure_report = TablesListerClient.FailureType.failure_logon;
            break;

         case brokerbase_failure_security:
            failure_report = TablesListerClient.FailureType.failure_security;
            break;

         case brokerbase_failure_session:
            failure_report = TablesListerClient.FailureType.failure_session;
            break;

         case brokerbase_failure_unsupported:
            failure_report = TablesListerClient.FailureType.failure_unsupported;
            break;

         default:
            failure_report = TablesListerClient.FailureType.failure_unknown;
            break;
      }
      // The report is deferred to receive() through a posted event rather than made to the client
      // here.
      CsiEvent.create_and_post(1, this);
   }

   @Override
   public void receive( CsiEvent event )
   { // failure event only!
      // Events arriving after finish() are ignored.
      if ( my_state != state_type.state_standby )
      {
         // Held locally because finish() clears client before the report is made.
         TablesListerClient report = client;
         finish();
         report.on_failure(this, failure_report);
      }
   }

   @Override
   public void on_net_message  (CsiRouter router, CsiMessage message)
   {
      // Reply 401 is handled only after the request has been sent; every other message goes to the
      // base class.
      if ( my_state != state_type.state_delegate )
      {
         int message_type = message.message_type;
         if ( message_type == BrokerDefs.message_table_defs_enum_not )
         {
            try
            {
               // Skips the leading four bytes so reading starts at the response code.
               message.move_past( 4 );
               int resp_code = message.read_int4();
               int count = message.read_int4();
               // Only response code 1 is success; any other code ends the session as a session
               // failure.
               if ( resp_code == 1 )
               {
                  for ( int i = 0; i < count; i++ )
                  {
                     String table_name = message.read_wstr();
                     int change_code = message.read_int4();
                     // Change code 1 means added and 2 deleted; other codes are read and ignored.
                     if ( change_code == 1 )
                     {
                        client.on_table_added(this, table_name);
                     }
                     else if ( change_code == 2 )
                     {
                        client.on_table_deleted(this, table_name);
                     }
                  }
                  // Only the first successful reply completes the start; later replies just report
                  // changes.
                  if ( my_state == state_type.state_starting )
                  {
                     my_state = state_type.state_active;
                     client.on_started(this);
                  }
               }
               else
               {
                  failure_report = TablesListerClient.FailureType.failure_session;
                  CsiEvent.create_and_post(1, this);
               }
            }
            catch ( CsiMessage.MessageException e )
            {
               failure_report = TablesListerClient.FailureType.failure_unknown;
               CsiEvent.create_and_post(1, this);
            }
         }
         else
         {
            super.on_net_message( router, message );
         }
      }
      else
      {
         super.on_net_message( router,message );
      }
   }

   private enum state_type
   {
      state_standby, state_delegate, state_starting,  state_active
   }
   private state_type my_state = state_type.state_standby;
}  // end class TablesLister
