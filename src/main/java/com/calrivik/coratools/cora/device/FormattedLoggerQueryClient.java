package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.broker.FormattedDataAdvisorClient;
import com.calrivik.coratools.cora.broker.FormattedDataAdvisorRecord;

import java.util.List;

/**
 * Interface that receives progress information for an operation.
 */
public interface FormattedLoggerQueryClient {
    
    /**
     * These are the values on_complete can report, collected from session, query and advisor
     * failures.
     */
    public enum OutcomeType {
        outcome_failure_unknown,
        outcome_success, 
        outcome_failure_session, 
        outcome_failure_logon, 
        outcome_failure_security, 
        outcome_failure_unsupported, 
        outcome_failure_invalid_device_name, 
        outcome_failure_invalid_table_name, 
        outcome_failure_logger_security, 
        outcome_failure_comms, 
        outcome_failure_comms_disabled, 
        outcome_failure_invalid_table_defs, 
        outcome_failure_insufficient_resources,
        outcome_failure_invalid_format,
        outcome_failure_interrrupted;
        
        /**
         * Most text is taken from the failure enum of the component that reported the failure, so
         * the same failure reads the same everywhere.
         */
        public String toString() {
            String rtn;
            switch (this) {
            case outcome_success: rtn = "success"; break; 
            case outcome_failure_session: rtn = DeviceBase.DevicebaseFailure.failure_session.toString(); break;
            case outcome_failure_logon: rtn = DeviceBase.DevicebaseFailure.failure_logon.toString(); break;
            case outcome_failure_security: rtn = DeviceBase.DevicebaseFailure.failure_security.toString(); break;
            case outcome_failure_unsupported: rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString(); break;
            case outcome_failure_invalid_device_name: rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString(); break;
            case outcome_failure_invalid_table_defs: rtn = LoggerQueryClient.FailureType.failure_invalid_table_defs.toString(); break;
            case outcome_failure_invalid_table_name: rtn = LoggerQueryClient.FailureType.failure_invalid_table_name.toString();break;
            case outcome_failure_logger_security: rtn = LoggerQueryClient.FailureType.failure_logger_security.toString(); break;
            case outcome_failure_comms: rtn = LoggerQueryClient.FailureType.failure_comms.toString(); break;
            case outcome_failure_comms_disabled: rtn = LoggerQueryClient.FailureType.failure_comms_disabled.toString(); break;
            case outcome_failure_insufficient_resources: rtn = LoggerQueryClient.FailureType.failure_insufficient_resources.toString(); break;
            // This outcome comes from the advisor rejecting its format option.
            case outcome_failure_invalid_format: rtn = FormattedDataAdvisorClient.FailureType.failure_invalid_format_option.toString(); break;
            // This covers both a station shutdown during advisement and a query reporting
            // status_query_interrupted.
            case outcome_failure_interrrupted: rtn = "query interrupted"; break;
            // The default covers outcome_failure_unknown.
            default:
                rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();        
            }

            return rtn;
        }
        
    };

    /**
     * Event called when the query received notice about data from the datalogger.
     * 
     * @param query        Component that generated the event.
     * @param data_header  Formatted header line.
     * @param data_footer  Formatted footer line.
     * @param records      List of records.
     * 
     * @return             True if the query should continue.
     */
    boolean on_query_data(FormattedLoggerQuery query, String data_header, String data_footer, List<FormattedDataAdvisorRecord> records);
    
    /**
     * Event called as the query progresses.
     * 
     * @param query      Component that generated the event.
     */
    void on_query_status(FormattedLoggerQuery query, LoggerQueryClient.StatusType status, long record_count, long start_record_no, long end_record_no);

    /**
     * Event called when the query encounters an error or
     * successfully completes a transaction.
     * 
     * @param query       Component that generated the event.
     * @param outcome     Value indicating success or the type of failure.
     */
    void on_complete(FormattedLoggerQuery query, OutcomeType outcome);        

}
