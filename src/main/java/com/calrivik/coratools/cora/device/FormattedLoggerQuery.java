package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.broker.FormattedDataAdvisor;
import com.calrivik.coratools.cora.broker.FormattedDataAdvisorClient;
import com.calrivik.coratools.cora.broker.FormattedDataAdvisorRecord;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.List;

/**
 * Wraps LoggerQuery to make it simple retrieve individual records from a table on a datalogger.
 * Returns formatted, human-readable data from the datalogger.
 */
public class FormattedLoggerQuery extends 
    DeviceBase                  implements 
    CsiEventReceiver            ,
    LoggerQueryClient           ,
    FormattedDataAdvisorClient {

    /**
     * state_query_complete is entered once the query reports that all data is collected. Success
     * then depends on how many records the advisor has delivered.
     */
    private     my_state_type                  my_state = my_state_type.state_standby;
    private     FormattedLoggerQueryClient     client = null;
    /**
     * This flag keeps the advisor started at most once per session, on the first status that names
     * the temporary table.
     */
    private     boolean                        advisor_started;
    
    private     LoggerQuery                    query;
    private     FormattedDataAdvisor           advisor;
    private     String                         data_header;
    private     String                         data_footer;
    
    /**
     * records_collected counts records delivered through on_records, and records_expected is the
     * latest count from the query. Success is posted only when they are equal.
     */
    private     long                           records_collected;
    private     long                           records_expected;
    
    /**
     * Creates a new instance of FormattedLoggerQuery.
     */
    public FormattedLoggerQuery() {
        // One query and one advisor are kept for the life of this object and reused on each
        // start(). finish() stops both.
        this.query = new LoggerQuery();
        this.advisor = new FormattedDataAdvisor();
    }
    
    /** 
     * Name of the table to query information about. 
     */
    public String get_table_name() {
        return query.table_name;
    }
    public void set_table_name(String table_name) {
        // Query settings are read by the query when it starts, so change them before start().
        query.table_name = table_name;
    }
    
    /**
     * The section of the table to query.
     */
    public LoggerQuery.QueryMode get_query_mode() {
        return query.query_mode;
    }
    public void set_query_mode(LoggerQuery.QueryMode mode) {
        query.query_mode = mode;
    }
    
    /**
     * The LoggerQuery component that handles communication with the 
     * datalogger and returns temporary tables.
     */
    public LoggerQuery get_query() {
        return query;
    }
    
    /**
     * The FormattedDataAdvisor component that handles communication with 
     * the datalogger and returns data as the temporary table is created.
     */
    public FormattedDataAdvisor get_advisor() {
        return advisor;
    }
        
    /**
     * Specifies the desired time range.
     */
    public void set_query_date_range(LoggerDate begin_date, LoggerDate end_date) {
        // Each set_query_* call also sets query_mode, so the last one called decides the query.
        query.query_mode = LoggerQuery.QueryMode.query_date_range;
        query.begin_date = begin_date;
        query.end_date = end_date;
    }
    
    /**
     * Specifies the range of records to be collected.
     */
    public void set_query_record_no_range (long begin_record_no, long end_record_no) {
        query.query_mode = LoggerQuery.QueryMode.query_record_number_range;
        query.begin_record_no = begin_record_no;
        query.end_record_no = end_record_no;
    }
    
    /**
     * Specifies that only the most recent of records is to be collected.
     */
    public void set_query_most_recent(long number_of_records) {
        query.query_mode = LoggerQuery.QueryMode.query_recent_records;
        query.number_of_records = number_of_records;
    }
    
    /**
     * Specifies that records are to be collected from the given 
     * starting point until their are no more records in the table.
     */
    public void set_query_start_at_record(long begin_record_no) {
        query.query_mode = LoggerQuery.QueryMode.query_start_at_record;
        query.begin_record_no = begin_record_no;
    }
    
    public void set_query_backfill(long backfill_interval) {
        // This selects backfill mode with the given interval, and it overrides any earlier
        // set_query_* choice.
        query.query_mode = LoggerQuery.QueryMode.query_backfill;
        query.backfill_interval = backfill_interval;
    }
    
    /**
     * Starts a new connection to a station.
     * 
     * @param client_ Object that will receive notification when the
     *                paramenters have been sent to the device.
     * @param router  Router that the component will use to communicate
     *                with the desired station. 
     * @return        True if the operation was initiated, or false if
     *                was already started or the parameters were invalid.
     */
    public boolean start(FormattedLoggerQueryClient client_, CsiRouter router) {
        boolean rtn = false;
        
        if ((my_state == my_state_type.state_standby) && (client_ != null)) {
            // The state changes before super.start() so that finish() can undo a start that fails.
            my_state = my_state_type.state_starting_query;
            client = client_;
            
            rtn = super.start(router);
            if (!rtn) {
                finish();
            }
        }
        
        return rtn;
    }
    
    /**
     * Starts the FormattedLoggerQuery as a "sibling" of an existing client manager.
     *
     * @param client_     Client that will be notified with the result of the operation.
     * @param other_client An existing ClientBase with an active router.
     * @param own_logon   Setting this to true will cause the component to
     *                    manage its own logon.  To use an existing session,
     *                    set this to false.
     *
     * @return True if the operation was initiated, or false if the component was
     *              not started or the given parameters before invalid.
     */
    public boolean start(FormattedLoggerQueryClient client_, ClientBase other_client, boolean own_logon) {
        boolean rtn = false;
        
        if (client_ != null && my_state == my_state_type.state_standby) {
            client = client_;
            my_state = my_state_type.state_starting_query;
            
            rtn = super.start(other_client, own_logon);
            if (!rtn) {
                finish();
            }
        }
        
        return rtn;
    }
    
    /**
     * Clears the existing communications session and stops the query,
     * if running.
     */
    @Override
    public void finish() {        
        if (my_state != my_state_type.state_standby) {
            my_state = my_state_type.state_standby;
            client = null;
            // The child query and advisor are stopped before this component's own events and
            // session are cleared.
            query.finish();
            advisor.finish();
            CsiEvent.clear_events_for_receiver(this);
            super.finish();
        }
    }
    
    /** Called when the communication session is ready. */
    @Override
    protected void on_devicebase_ready() {
        // The counters and the advisor flag are reset each time a session becomes ready, so a new
        // run does not inherit the last run's totals.
        my_state = my_state_type.state_starting_query;
        // The query uses this component's device name, and passing this as the ClientBase makes it
        // share this session instead of logging on again.
        query.device_name = device_name;
        records_collected = 0;
        records_expected  = 0;
        advisor_started = false;
        
        if (!query.start(this, this, false)) {
            // If the query refuses to start, the result is still delivered through receive(), as
            // outcome_failure_unknown.
            new event_complete(this, FormattedLoggerQueryClient.OutcomeType.outcome_failure_unknown).post();
        }
        
    }
    
    /** Called to report an error starting the communication session. */
    @Override
    protected void on_devicebase_failure(DevicebaseFailure failure) {        
        FormattedLoggerQueryClient.OutcomeType outcome;
        
        switch (failure) {
        case failure_session:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_session;
            break;
        case failure_logon:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_logon;
            break;
        case failure_security:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_security;
            break;
        case failure_unsupported:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unsupported;
            break;
        case failure_invalid_device_name:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_device_name;
            break;
        default:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unknown;
            break;
        }
        
        new event_complete(this, outcome).post();        
    }    

    @Override
    public void receive(CsiEvent ev) {
        if (my_state != my_state_type.state_standby) {
            // The client is captured before finish() clears it. finish() runs first, so the client
            // may restart from on_complete.
            FormattedLoggerQueryClient report = client;
            event_complete event = (event_complete)ev;
            finish();
            report.on_complete(this, event.outcome);
        }
    }

    @Override
    public void on_failure(FormattedDataAdvisor component, FormattedDataAdvisorClient.FailureType failure) {
        FormattedLoggerQueryClient.OutcomeType outcome;
        
        switch (failure) {
        case failure_session:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_session;
            break;
        case failure_logon:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_logon;
            break;
        case failure_security:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_security;
            break;
        case failure_unsupported:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unsupported;
            break;
        case failure_invalid_station_name:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_device_name;
            break;
        case failure_invalid_table_name:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_table_name;
            break;
        case failure_invalid_format_option:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_format;
            break;
        // A station shutdown during advisement is reported as an interrupted query.
        case failure_station_shut_down:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_interrrupted;
            break;
        default:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unknown;
            break;
        }
        
        new event_complete(this, outcome).post();
    }

    @Override
    public void on_started(FormattedDataAdvisor component, String data_header, String data_footer) {
        this.data_header = data_header;
        this.data_footer = data_footer;
    }

    @Override
    public boolean on_records(FormattedDataAdvisor component, List<FormattedDataAdvisorRecord> records) {
        // Counts accumulate across batches. For example, with record_count 10, batches of 6 and 4
        // reach 10 on the second call.
        records_collected += records.size();
        
        // The client's answer is returned to the advisor as well. Success is posted only if the
        // client returned true, the totals match, and the query has finished.
        boolean rtn = client.on_query_data(this, data_header, data_footer, records);
        if (rtn && records_collected == records_expected && my_state == my_state_type.state_query_complete) {
            new event_complete(this, FormattedLoggerQueryClient.OutcomeType.outcome_success).post();
        }
        
        return rtn;        
    }

        

    @Override
    public void on_failure(LoggerQuery component, LoggerQueryClient.FailureType failure) {
        FormattedLoggerQueryClient.OutcomeType outcome;
        
        switch (failure) {
        case failure_session:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_session;
            break;
        case failure_logon:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_logon;
            break;
        case failure_security:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_security;
            break;
        case failure_unsupported:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unsupported;
            break;
        case failure_invalid_device_name:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_device_name;
            break;
        case failure_logger_security:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_logger_security;
            break;
        case failure_invalid_table_name:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_table_name;
            break;
        case failure_invalid_table_defs:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_invalid_table_defs;
            break;
        case failure_insufficient_resources:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_insufficient_resources;
            break;
        case failure_comms_disabled:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_comms_disabled;
            break;
        case failure_comms:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_comms;
            break;
        default:
            outcome = FormattedLoggerQueryClient.OutcomeType.outcome_failure_unknown;
            break;
        }
        
        new event_complete(this, outcome).post();        
    }

    @Override
    public void on_query_status(LoggerQuery component, LoggerQueryClient.StatusType status, 
            String temp_table_name, long record_count, long begin_record_no, long end_record_no) {
        
        // The expected count is replaced on every status, so the latest record_count is the
        // target.
        this.records_expected = record_count;
        
        switch (status) {
        case status_temporary_table_created:
        case status_some_data_collected:
        case status_file_mark_created:
            if (!advisor_started) {
                // The advisor reads the temporary table from record 0, in collection order, on the
                // query's session. reported_table_name is set to the queried table's name rather
                // than the temporary table's name.
                advisor.active_broker_name = component.device_name;
                advisor.table_name = temp_table_name;
                advisor.order_option = FormattedDataAdvisor.OrderOption.order_collected;
                advisor.start_option = FormattedDataAdvisor.StartOption.start_at_record;
                advisor.start_record_no = 0;
                advisor.start_file_mark = 0;
                advisor.reported_table_name = component.table_name;
                advisor.start(this, component, false);
                advisor_started = true;
            }
            
            // Progress statuses are always relayed to the client.
            client.on_query_status(this, status, record_count, begin_record_no, end_record_no);
            break;
    
        case status_all_data_collected:
            my_state = my_state_type.state_query_complete;
            // If every expected record has already arrived, success is posted and this final
            // status is not relayed. Otherwise the client sees the status, and on_records posts
            // success once the last batch arrives.
            if (advisor_started && this.records_expected == this.records_collected) {
                new event_complete(this, FormattedLoggerQueryClient.OutcomeType.outcome_success).post();
            }
            else {
                client.on_query_status(this, status, record_count, begin_record_no, end_record_no);
            }

            break;
            
        case status_query_interrupted:
            // An interrupted query ends with a failure outcome whatever has been collected so far.
            new event_complete(this, FormattedLoggerQueryClient.OutcomeType.outcome_failure_interrrupted).post();
            break;
        }
    }
    
    private enum my_state_type {
        state_standby,
        state_starting_query,
        state_query_started,
        state_query_complete,
    }
    
    private class event_complete extends CsiEvent {
        FormattedLoggerQueryClient.OutcomeType outcome;
        
        event_complete(FormattedLoggerQuery component, FormattedLoggerQueryClient.OutcomeType outcome_) {
            // event_id 2 distinguishes this event type from others posted through CsiEvent.
            event_id = 2;
            receiver = component;
            outcome = outcome_;
        }
    }
}
