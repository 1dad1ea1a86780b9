package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.CsiVersionNo;
import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

/// <summary>
/// The Device.LoggerQuery component is used to collect data from a data logger table. The results of the
/// collection are saved to a temporary table. The name of the temporary table is provided in a status notification.
/// </summary>
/// <remarks>
/// A <see cref="LoggerQuery"/> instance is reusable. After a query has finished, a new query may be configured
/// and started.
/// <p/>
/// To collect a specific range of dates:
/// <code>
/// query.query_mode = LoggerQuery.QueryMode.query_date_range;
/// query.begin_date = ...;
/// query.end_date = ...;
/// query.start( query_client, router );
/// </code>
/// <p/>
/// To collect a specific range of table records:
/// <code>
/// query.query_mode = LoggerQuery.QueryMode.query_record_number_range;
/// query.begin_record_no = 1;
/// query.end_record_no = 5;
/// query.start( query_client, router );
/// </code>
/// <p/>
/// To collect only the most recent record:
/// <code>
/// query.query_mode = LoggerQuery.QueryMode.query_recent_records;
/// query.number_of_records = 1;
/// </code>
/// </remarks>
public class LoggerQuery extends DeviceBase implements CsiEventReceiver {
    /// <summary>
    /// The collection method to use.
    /// </summary>
    public enum QueryMode {
        /// <summary>
        /// Collect using begin and end dates. Both <see cref="LoggerQuery.begin_date"/> and
        /// <see cref="LoggerQuery.end_date"/> must contain valid date-time values.
        /// </summary>
        query_date_range( 1 ),

        /// <summary>
        /// Collect the most recent records of the table.
        /// The number of records is
        /// specified by <see cref="LoggerQuery.number_of_records"/>.
        /// </summary>
        query_recent_records( 2 ),

        /// <summary>
        /// Collect records using record numbers. Both
        /// <see cref="LoggerQuery.begin_record_no"/> and <see cref="LoggerQuery.end_record_no"/> must be
        /// set to valid record numbers.
        /// </summary>
        query_record_number_range( 3 ),

        /// <summary>
        /// Collect all records of the table since the last collection.
        /// </summary>
        query_all_since_last_poll( 4 ),

        /// <summary>
        /// Collect all records of the table.
        /// </summary>
        query_all( 5 ),

        /// <summary>
        /// Collect table data starting from a specific record number.
        /// The starting record number is specified by <see cref="LoggerQuery.begin_record_no"/>.
        /// </summary>
        query_start_at_record( 6 ),

        /// <summary>
        /// Collect the table data from `now` minus
        /// <see cref="LoggerQuery.backfill_interval">backfill_interval</see>.
        /// </summary>
        query_backfill( 7 );

        /**
         * The number, not the ordinal, is what on_devicebase_ready writes into the query command,
         * so existing values must not be renumbered or reused.
         */
        int value; // Each enum type has a unique int

        /// <summary>
        /// (Used internally by the Cora engine.)
        /// </summary>
        public int get_value() { return this.value; }

        QueryMode( int value_ ) {
            this.value = value_;
        }
    }

    /// <summary>
    /// The table to collect data from.
    /// </summary>
    public String table_name;

    /// <summary>
    /// The beginning date of the table data to collect.
    /// </summary>
    public LoggerDate begin_date = LoggerDate.system();
    /// <summary>
    /// The ending date of the table data to collect.
    /// </summary>
    public LoggerDate end_date = LoggerDate.system();
    /// <summary>
    /// The starting table record number.
    /// </summary>
    public long begin_record_no = 0L;
    /// <summary>
    /// The ending table record number.
    /// </summary>
    public long end_record_no = -1L;
    /// <summary>
    /// The number of most recent table records to collect.
    /// </summary>
    public long number_of_records = 1L;
    /// <summary>
    /// Whether the query should use the same table.
    /// </summary>
    public boolean use_same_table = false;

    /// <summary>
    /// The collection method to use.
    /// </summary>
    public QueryMode query_mode = QueryMode.query_recent_records;
    /// <summary>
    /// How far back from 'now' data should be collected.
    /// </summary>
    public long backfill_interval = 0L;

    /**
     * Set only between start and finish; finish puts it back to null, so callbacks copy it into a
     * local before calling finish.
     */
    private LoggerQueryClient client = null;
    /**
     * Transaction number written first in the query command, taken fresh from last_tran_no for
     * every query.
     */
    private int query_tran;
    /**
     * Standby is idle and reusable, delegate means session setup is in progress, and active means
     * the query command has been sent and replies 311 and 313 are handled here.
     */
    private my_state_type my_state = my_state_type.state_standby;

    private enum my_state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /// <summary>
    /// Start the component's device session setup and optional logon.
    /// </summary>
    /// <param name="client_">the client interface</param>
    /// <param name="in_router">the active communications router</param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( LoggerQueryClient client_, CsiRouter in_router ) {
        // Start returns false for a null client or while a query is running. State and client are
        // set before super.start so that, if it fails, finish sees a non-standby state and resets
        // everything.
        boolean rtn = false;
        if( client_ != null ) {
            if( my_state == my_state_type.state_standby ) {
                this.client = client_;
                my_state = my_state_type.state_delegate;
                rtn = super.start( in_router );
                if( !rtn ) {
                    finish();
                }
            }
        }
        return rtn;
    }

    /// <summary>
    /// Start the component's device session setup and optional logon, using a different client's session.
    /// </summary>
    /// <param name="client_">the client interface</param>
    /// <param name="in_delegate">The existing component client.</param>
    /// <param name="own_logon">
    ///     <b>true</b> if the component will initiate a logon sequence after the device session setup.
    /// </param>
    /// <returns>
    ///     <b>true</b> if the component was started;
    ///     <b>false</b> if the component was not started.
    /// </returns>
    public boolean start( LoggerQueryClient client_, ClientBase in_delegate, boolean own_logon ) {
        // Same rules as the router overload; only the way the session is obtained differs.
        boolean rtn = false;
        if( client_ != null ) {
            if( my_state == my_state_type.state_standby ) {
                this.client = client_;
                my_state = my_state_type.state_delegate;
                rtn = super.start( in_delegate, own_logon );
                if( !rtn ) {
                    finish();
                }
            }
        }
        return rtn;
    }

    /// <summary>
    /// Cancel an in-progress collection. The client interface <see cref="LoggerQueryClient.on_failure"/> method
    /// will <b>not</b> be called afterwards.
    /// </summary>
    public void finish() {
        // Repeat calls and calls on an idle instance do nothing. Clearing queued events here keeps
        // a failure that was already posted from reaching on_failure after a cancel.
        if( my_state != my_state_type.state_standby ) {
            my_state = my_state_type.state_standby;
            client = null;
            CsiEvent.clear_events_for_receiver( this );
            super.finish();
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void receive( CsiEvent ev ) {
        // Events that arrive after finish are dropped. The client is copied before finish clears
        // it, and finish runs before on_failure so the callback may configure and start a new
        // query on this same instance.
        if( my_state != my_state_type.state_standby ) {
            // Every event posted to this receiver is an event_failure, so the cast holds.
            event_failure event = (event_failure) ev;
            LoggerQueryClient report = client;
            finish();
            report.on_failure( this, event.failure );
        }
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_ready() {
        CsiMessage cmd = new CsiMessage( device_session_no, DeviceDefs.message_logger_query_start_cmd );
        CsiVersionNo min_backfill_version = new CsiVersionNo( "1.12.6" );
        // Servers with an interface version below 1.12.6 get a date-range query instead. The
        // fields are overwritten in place, so a reused instance keeps query_mode at
        // query_date_range until the caller sets it again.
        if( query_mode == QueryMode.query_backfill && server_interface_version.compareTo( min_backfill_version ) < 0 ) {
            // Server version does not support backfill, so emulate it using a date_range
            this.query_mode = LoggerQuery.QueryMode.query_date_range;
            this.end_date = LoggerDate.system();
            // Begin is end minus backfill_interval on the get_elapsed scale; for an end elapsed
            // value E and an interval of 600, begin is E - 600.
            this.begin_date = new LoggerDate( this.end_date.get_elapsed() - this.backfill_interval );
        }
        query_tran = ++last_tran_no;
        // Every field is written in this fixed order for every mode, including fields the mode
        // ignores, so the message layout never depends on query_mode.
        cmd.add_int4( query_tran );
        cmd.add_wstr( table_name );
        cmd.add_int4( query_mode.get_value() );
        cmd.add_stamp( begin_date ); // Defaults to system time
        cmd.add_stamp( end_date );
        cmd.add_uint4( number_of_records );
        cmd.add_uint4( begin_record_no );
        cmd.add_uint4( end_record_no );
        cmd.add_bool( use_same_table );
        cmd.add_int8( backfill_interval );
        // Active is set before sending so that the replies are routed to on_status_not and
        // on_stopped_not.
        my_state = my_state_type.state_active;
        router.send_message( cmd );
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    protected void on_devicebase_failure( DevicebaseFailure failure_ ) {
        LoggerQueryClient.FailureType failure;

        // Base failures are translated one to one; any value not listed becomes failure_unknown.
        switch( failure_ ) {
            case failure_session:
                failure = LoggerQueryClient.FailureType.failure_session;
                break;

            case failure_logon:
                failure = LoggerQueryClient.FailureType.failure_logon;
                break;

            case failure_security:
                failure = LoggerQueryClient.FailureType.failure_security;
                break;

            case failure_unsupported:
                failure = LoggerQueryClient.FailureType.failure_unsupported;
                break;

            case failure_invalid_device_name:
                failure = LoggerQueryClient.FailureType.failure_invalid_device_name;
                break;

            default:
                failure = LoggerQueryClient.FailureType.failure_unknown;
                break;
        }
        // Posted rather than reported directly, so the client hears of it from receive after
        // finish has reset this component.
        new event_failure( this, failure ).post();
    }

    /// <summary>
    /// (Used internally by the Cora engine.)
    /// </summary>
    public void on_net_message( CsiRouter router, CsiMessage message ) {
        // Only while active are 311 and 313 taken here; everything else, and everything while idle
        // or setting up, goes to the base class.
        if( my_state == my_state_type.state_active ) {
            switch( message.message_type ) {
                case DeviceDefs.message_logger_query_status_not:
                    on_status_not( message );
                    break;

                case DeviceDefs.message_logger_query_stopped_not:
                    on_stopped_not( message );
                    break;

                default:
                    super.on_net_message( router, message );
                    break;
            }
        } else {
            super.on_net_message( router, message );
        }
    }

    private void on_status_not( CsiMessage message ) {
        try {
            long collected_begin = 0;
            long collected_end = 0;

            // The leading four bytes are skipped without being examined.
            message.move_past( 4 );
            int status_code = message.read_int4();
            String temp_table_name = message.read_wstr();
            long record_count = message.read_uint4();

            // The record-number pair is present only when record_count is above zero; otherwise
            // both stay 0.
            if( record_count > 0 ) {
                collected_begin = message.read_uint4();
                collected_end = message.read_uint4();
            }
            LoggerQueryClient.StatusType status;
            // Codes outside 1 to 5 are dropped without any callback, and the query stays active.
            switch( status_code ) {
                case 1:
                    status = LoggerQueryClient.StatusType.status_temporary_table_created;
                    break;
                case 2:
                    status = LoggerQueryClient.StatusType.status_some_data_collected;
                    break;
                case 3:
                    status = LoggerQueryClient.StatusType.status_all_data_collected;
                    break;
                case 4:
                    status = LoggerQueryClient.StatusType.status_query_interrupted;
                    break;
                case 5:
                    status = LoggerQueryClient.StatusType.status_file_mark_created;
                    break;
                default:
                    status = null;
                    break;
            }
            if( status != null ) {
                client.on_query_status( this, status, temp_table_name, record_count, collected_begin, collected_end );
            }
        }
        catch( CsiMessage.MessageException e ) {
            // A short or malformed status notification ends the whole query as failure_unknown.
            new event_failure( this, LoggerQueryClient.FailureType.failure_unknown ).post();
        }
    }

    /**
     * Every stop notification ends the query as a failure, since each reason, listed or not, maps
     * to a FailureType.
     */
    private void on_stopped_not( CsiMessage message ) {
        LoggerQueryClient.FailureType failure;
        try {
            message.move_past( 4 );
            int reason = message.read_int4();
            switch( reason ) {
                case 3:
                    failure = LoggerQueryClient.FailureType.failure_invalid_table_name;
                    break;
                case 4:
                    failure = LoggerQueryClient.FailureType.failure_invalid_table_defs;
                    break;
                case 5:
                    failure = LoggerQueryClient.FailureType.failure_insufficient_resources;
                    break;
                case 6:
                    failure = LoggerQueryClient.FailureType.failure_comms_disabled;
                    break;
                case 7:
                    failure = LoggerQueryClient.FailureType.failure_comms;
                    break;
                default:
                    failure = LoggerQueryClient.FailureType.failure_unknown;
                    break;
            }
        }
        catch( CsiMessage.MessageException e ) {
            failure = LoggerQueryClient.FailureType.failure_unknown;
        }
        new event_failure( this, failure ).post();
    }

    private class event_failure extends CsiEvent {
        LoggerQueryClient.FailureType failure;

        event_failure( LoggerQuery component, LoggerQueryClient.FailureType failure_ ) {
            event_id = 1; // Only one possible type of event
            receiver = component;
            failure = failure_;
        }
    }

}
