package com.calrivik.coratools.cora.broker;

/**
 *
 * Callback interface implemented by a component to receive
 * the table names stored in a datalogger.
 *
 */
public interface TablesListerClient
{
   /** Receive the name of a datalogger table stored in the logger.
    *
    * @param tablesLister The source.
    * @param table_name  The name of the table.
    *
    */
   void on_table_added(TablesLister tablesLister, String table_name);

   /** Receive the name of a datalogger table has been
    * deleted since the last report.
    *
    * @param tablesLister The source.
    * @param table_name  The name of the table.
    */
   void on_table_deleted(TablesLister tablesLister, String table_name);

   /** Receive notification of a successful start to the transmission of table names.
    * @param tablesLister  The source.
    */
   void on_started(TablesLister tablesLister);

   /**
    * Receive notification of an <code>TablesLister</code> failure.
    *
    * @param tablesLister; the source.
    * @param failure_type What caused the session failure.
    */

   void on_failure(TablesLister tablesLister, FailureType failure_type );

   /**
    * toString() borrows the broker's failure wording so both enums print the same message for the
    * same cause.
    */
   enum FailureType
   {
      /**
       * TablesLister reports this when a reply cannot be parsed or the broker gives an unlisted
       * failure.
       */
      failure_unknown,
      /**
       * TablesLister reports this when the datalogger's reply carries a response code other than
       * 1.
       */
      failure_session,
      failure_logon,
      failure_security,
      failure_unsupported,
      failure_invalid_broker_id,
      ;

      @Override
      public String toString()
      {
         String rtn;
         switch ( this )
         {
            case failure_session:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_session.toString();
               break;

            case failure_logon:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_logon.toString();
               break;

            case failure_security:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_security.toString();
               break;

            case failure_unsupported:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unsupported.toString();
               break;

            case failure_invalid_broker_id:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_invalid_broker_id.toString();
               break;

            case failure_unknown:
            // Any constant without its own case falls back to the broker's unknown-failure text.
            default:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unknown.toString();
               break;
         }
         return rtn;
      }
   }
}
