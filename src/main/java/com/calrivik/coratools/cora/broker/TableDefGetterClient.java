/*
 * Callback contract through which a TableDefGetter delivers its result: an outcome code and a
 * table definition, passed together to on_complete. The outcome enum reuses the failure text of
 * BrokerBase.BrokerbaseFailureType for each failure that has a counterpart there, so these
 * messages read the same as other broker failures.
 */
package com.calrivik.coratools.cora.broker;

/**
 * Callback interface implemented by a component to receive
 * table definitions from a {@link TableDefGetter}.
 */
public interface TableDefGetterClient
{
   /**
    * The getter is passed back so that a client serving several getters can tell which one
    * finished.
    */
   void on_complete(TableDefGetter table_def_getter, OutcomeType outcome, TableDef table_def);

   enum OutcomeType
   {
      outcome_failure_unknown,
      outcome_success,
      outcome_failure_session,
      outcome_failure_logon,
      outcome_failure_security,
      outcome_failure_unsupported,
      outcome_failure_invalid_broker_id,
      outcome_failure_invalid_table_name,
      ;

      @Override
      public String toString()
      {
         String rtn;
         switch ( this )
         {
            case outcome_success:
               rtn = "success" ;   // return ok
               break;

            case outcome_failure_session:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_session.toString();
               break;

            case outcome_failure_logon:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_logon.toString();
               break;

            case outcome_failure_security:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_security.toString();
               break;

            case outcome_failure_unsupported:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unsupported.toString();
               break;

            case outcome_failure_invalid_broker_id:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_invalid_broker_id.toString();
               break;

            // Invalid table name has no BrokerBase counterpart, so it is the one failure with its
            // own text here.
            case outcome_failure_invalid_table_name:
               rtn = "invalid table name specified";
               break;

            // Unknown, and any constant not matched above, falls back to the BrokerBase
            // unknown-failure text.
            case outcome_failure_unknown:
            default:
               rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unknown.toString();
               break;
         }
         return rtn;
      }
   }
}
