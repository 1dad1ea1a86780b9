/*
 * Callback interface through which FormattedDataAdvisor reports a started stream with its header
 * and footer, each batch of records, and a final failure. It also defines the failure kinds it can
 * report. The boolean from on_records decides whether the advisor sends a continue command.
 */
package com.calrivik.coratools.cora.broker;

import java.util.List;

public interface FormattedDataAdvisorClient
{
    public void on_started(FormattedDataAdvisor broker, String header, String footer);

    public void on_failure(FormattedDataAdvisor broker, FailureType failure);

    /**
     * Returning true makes the advisor send a continue command for the stream; returning false
     * sends none. The list holds records in message order and can be empty.
     */
    public boolean on_records(FormattedDataAdvisor broker, List<FormattedDataAdvisorRecord> records);

    public enum FailureType
    {
        failure_unknown,
        failure_session,
        failure_logon,
        failure_security,
        failure_unsupported,
        failure_invalid_station_name,
        failure_invalid_table_name,
        failure_invalid_start_option,
        failure_invalid_order_option,
        failure_invalid_format_option,
        failure_table_deleted,
        failure_station_shut_down,
        ;

        /**
         * The five cases shared with BrokerBase reuse the text of the matching base failure, so
         * both layers word them the same way. The advise-specific cases have their own text, and
         * failure_unknown falls to the default, which uses the base's unknown text.
         */
        @Override
        public String toString()
        {
            String rtn;

            switch(this)
            {
                case failure_session: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_session.toString();
                    break;

                case failure_logon: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_logon.toString();
                    break;

                case failure_security: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_security.toString();
                    break;

                case failure_unsupported: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unsupported.toString();
                    break;

                case failure_invalid_station_name: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_invalid_broker_id.toString();
                    break;

                case failure_invalid_table_name: rtn = "invalid table name";
                    break;

                case failure_invalid_start_option: rtn = "invalid start option";
                    break;

                case failure_invalid_order_option: rtn = "invalid order option";
                    break;

                case failure_invalid_format_option: rtn = "invalid format option";
                    break;

                case failure_table_deleted: rtn = "the table was deleted";
                    break;

                case failure_station_shut_down: rtn = "the station was shut down";
                    break;

                default: rtn = BrokerBase.BrokerbaseFailureType.brokerbase_failure_unknown.toString();
                    break;
            }

            return rtn;
        }
    }
}
