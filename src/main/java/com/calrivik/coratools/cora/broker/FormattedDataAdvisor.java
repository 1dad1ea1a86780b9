/*
 * Streams a table's records from a broker session in a chosen data format and hands each batch to
 * a client. A caller sets the public option fields and then calls one of the start methods. When
 * the base broker is ready, on_brokerbase_ready builds the advise-start command from those fields
 * and sends it. The acknowledgement, data notices and stopped notice then come back through
 * on_net_message. Every failure is posted as an event_failure, whether it comes from the base, a
 * response code or a message that cannot be parsed. It is reported to the client from receive,
 * after finish has returned this object to standby.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.LoggerDate;
import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;

public class FormattedDataAdvisor extends BrokerBase implements CsiEventReceiver
{
    /**
     * Each constant's number, returned by get_value, is what gets written into the advise-start
     * command, so changing a number changes what is sent.
     */
    public enum OrderOption
    {
        order_collected(1),
        order_logged_with_holes(2),
        order_logged_without_holes(3),
        order_real_time(4);

        public int get_value()
        {
            return value;
        }

        int value;

        OrderOption(int value_)
        {
            value = value_;
        }
    }

    public enum StartOption
    {
        start_at_record(1),
        start_at_time(2),
        start_at_newest(3),
        start_after_newest(4),
        start_relative_to_newest(5),
        start_at_offset_from_newest(6);

        public int get_value()
        {
            return value;
        }

        private int value;

        StartOption(int value_)
        {
            value = value_;
        }
    }

    public enum FormatOption
    {
        format_toaci1(1),
        format_toa5(2),
        format_tob1(3),
        format_ldxp(4),
        format_custom_csv(5),
        format_csixml(6),
        format_noh(7),
        ;

        public int get_value()
        {
            return value;
        }

        int value;

        FormatOption(int value_)
        {
            value = value_;
        }
    }

    /**
     * Stamped into every event_failure and checked in receive, so only failure events take the
     * finish-and-report path.
     */
    private final int failure_id = 1;

    public FormattedDataAdvisor()
    {
        my_state = my_state_type.state_standby;
    }

    public String table_name = "";

    public StartOption start_option = StartOption.start_at_newest;

    public OrderOption order_option = OrderOption.order_real_time;

    public FormatOption format_option = FormatOption.format_toa5;

    /**
     * Defaults to the FormatToa5Options bits to match the default format_option. These flags are
     * sent as they are, so they need setting whenever format_option changes.
     */
    public long format_option_flags = new FormatToa5Options().get_options();

    public long start_file_mark = 0;

    public long start_record_no = 0;

    public long start_interval = 0;

    /**
     * Sent only when start_option is start_at_time; for every other start option, start_interval
     * is written in its place.
     */
    public LoggerDate start_time = null;

    public long start_record_offset = 0;

    /**
     * Accepted only in standby with a non-null client. The state moves to delegate before
     * super.start so that finish can unwind a failed start and return to standby. Returns false
     * when the call is refused or the base start fails.
     */
    public boolean start(FormattedDataAdvisorClient client_, CsiRouter router)
    {
        boolean rtn = false;

        if((my_state == my_state_type.state_standby) && (client_ != null))
        {
            my_state = my_state_type.state_delegate;

            client = client_;

            rtn = super.start(router);

            if(!rtn)
            {
                finish();
            }
        }

        return rtn;
    }

    /**
     * Same guard and unwind as the router overload, but the base is started through another
     * ClientBase, with own_logon passed straight to super.start.
     */
    public boolean start(FormattedDataAdvisorClient client_, ClientBase other_client,
        boolean own_logon
        )
    {
        boolean rtn = false;

        if((client_ != null) && (my_state == my_state_type.state_standby))
        {
            client = client_;

            my_state = my_state_type.state_delegate;

            rtn = super.start(other_client,own_logon);

            if(!rtn)
            {
                finish();
            }
        }

        return rtn;
    }

    @Override
    public void finish()
    {
        // The standby check makes repeated calls do nothing. Dropping the client and this
        // receiver's pending events before super.finish keeps an earlier posted failure from being
        // reported afterwards.
        if(my_state != my_state_type.state_standby)
        {
            my_state = my_state_type.state_standby;

            client = null;

            CsiEvent.clear_events_for_receiver(this);

            super.finish();
        }
    }

    @Override
    public void on_brokerbase_failure(BrokerbaseFailureType bb_failure)
    {
        // Maps each base failure onto the client's failure type, turning invalid_broker_id into
        // failure_invalid_station_name and anything unlisted into failure_unknown. The result is
        // posted, so the client hears of it through receive.
        FormattedDataAdvisorClient.FailureType failure;

        switch(bb_failure)
        {
        case brokerbase_failure_session: failure = FormattedDataAdvisorClient.FailureType.failure_session; break;
        case brokerbase_failure_logon: failure = FormattedDataAdvisorClient.FailureType.failure_logon; break;
        case brokerbase_failure_security: failure = FormattedDataAdvisorClient.FailureType.failure_security; break;
        case brokerbase_failure_unsupported: failure = FormattedDataAdvisorClient.FailureType.failure_unsupported; break;
        case brokerbase_failure_invalid_broker_id: failure = FormattedDataAdvisorClient.FailureType.failure_invalid_station_name; break;
        default: failure = FormattedDataAdvisorClient.FailureType.failure_unknown; break;
        }

        (new event_failure(this, failure)).post();
    }

    @Override
    public void on_brokerbase_ready()
    {
        // Fields go in this order: transaction number, table name, two fixed integers, order
        // option, start option, file mark and record number. Then come a stamp or an interval, the
        // format, the record offset, the reported station and table names, and the format flags.
        CsiMessage cmd = new CsiMessage(broker_session_no,BrokerDefs.message_formatted_data_advise_start_cmd);

        // The new transaction number is kept in advise_tran because every continue command sent
        // from on_data_not must carry the same number.
        advise_tran = ++last_tran_no;

        cmd.add_int4(advise_tran);

        cmd.add_wstr(table_name);

        cmd.add_int4(0);

        cmd.add_int4(512);

        cmd.add_int4(order_option.get_value());

        cmd.add_int4(start_option.get_value());

        cmd.add_uint4(start_file_mark);

        cmd.add_uint4(start_record_no);

        // For example, with start_at_time the stamp from start_time fills this slot; with the
        // default start_at_newest, start_interval (0 unless set) is written instead.
        if(start_option == StartOption.start_at_time)
            cmd.add_stamp(start_time);
        else
            cmd.add_int8(start_interval);

        cmd.add_int4(format_option.get_value());

        cmd.add_uint4(start_record_offset);

        cmd.add_wstr(reported_station_name);

        cmd.add_wstr(reported_table_name);

        cmd.add_uint4(format_option_flags);

        // Set before sending so that on_net_message, which handles advise messages only from
        // state_before_active onward, routes the acknowledgement to on_start_ack.
        my_state = my_state_type.state_before_active;

        router.send_message(cmd);
    }

    @Override
    public void receive(CsiEvent ev)
    {
        // The client is copied out first because finish sets it to null. Reporting after finish
        // means the state is already standby, so the client may call start again from inside
        // on_failure.
        if((ev.event_id == failure_id) && (my_state != my_state_type.state_standby))
        {
            event_failure event = (event_failure)ev;

            FormattedDataAdvisorClient report = client;

            finish();

            report.on_failure(this, event.failure);
        }
    }

    @Override
    public void on_net_message(CsiRouter router, CsiMessage message)
    {
        // Relies on the declaration order of my_state_type. Only state_before_active and
        // state_active reach this branch, so reordering the enum changes which states handle
        // advise messages.
        if(my_state.ordinal() >= my_state_type.state_before_active.ordinal())
        {
            switch(message.message_type)
            {
                case BrokerDefs.message_formatted_data_advise_start_ack: on_start_ack(message); break;
                case BrokerDefs.message_formatted_data_advise_not: on_data_not(message); break;
                case BrokerDefs.message_formatted_data_advise_stopped_not: on_stopped_not(message); break;
                default: super.on_net_message(router, message); break;
            }
        }

        else
        {
            super.on_net_message(router,message);
        }
    }

    private void on_start_ack(CsiMessage message)
    {
        int resp_code;
        FormattedDataAdvisorClient.FailureType failure;

        try
        {
            message.move_past(4);

            resp_code = message.read_int4();

            // A response code of 1 means the stream started. The header is always read, but a
            // footer is read only when bytes remain; otherwise an empty footer is passed.
            if(resp_code == 1)
            {
                String header = message.read_str();

                String footer = "";

                if(message.whats_left() > 0) footer = message.read_str();

                my_state = my_state_type.state_active;

                client.on_started(this,header,footer);
            }

            else
            {
                // Codes 2, 4, 5 and 8 name specific option failures; any other code, 3 included,
                // becomes failure_unknown.
                switch(resp_code)
                {
                case 2: failure = FormattedDataAdvisorClient.FailureType.failure_invalid_table_name; break;
                case 4: failure = FormattedDataAdvisorClient.FailureType.failure_invalid_order_option; break;
                case 5: failure = FormattedDataAdvisorClient.FailureType.failure_invalid_start_option; break;
                case 8: failure = FormattedDataAdvisorClient.FailureType.failure_invalid_format_option; break;
                default: failure = FormattedDataAdvisorClient.FailureType.failure_unknown;
                }

                (new event_failure(this, failure)).post();
            }
        }

        catch(CsiMessage.MessageException e)
        {
            (new event_failure(this, FormattedDataAdvisorClient.FailureType.failure_unknown)).post();
        }
    }

    private void on_stopped_not(CsiMessage message)
    {
        int reason;
        FormattedDataAdvisorClient.FailureType failure;

        try
        {
            message.move_past(4);
            reason = message.read_int4();

            // Reason 2 means the station shut down and reason 3 means the table was deleted. Any
            // other reason, or a message too short to parse, gives failure_unknown, so every
            // stopped notice ends in a posted failure.
            switch(reason)
            {
            case 2: failure = FormattedDataAdvisorClient.FailureType.failure_station_shut_down; break;
            case 3: failure = FormattedDataAdvisorClient.FailureType.failure_table_deleted; break;
            default: failure = FormattedDataAdvisorClient.FailureType.failure_unknown; break;
            }
        }

        catch(CsiMessage.MessageException e)
        {
            failure = FormattedDataAdvisorClient.FailureType.failure_unknown;
        }

        (new event_failure(this, failure)).post();
    }

    private void on_data_not(CsiMessage message)
    {
        try
        {
            // The whole batch is parsed before the client sees any of it. A parse error part way
            // through discards the batch and posts failure_unknown instead.
            ArrayList<FormattedDataAdvisorRecord> records = new ArrayList<FormattedDataAdvisorRecord>();
            FormattedDataAdvisorRecord record;

            message.move_past(4);
            // A count of zero or less skips the loop, and the empty list is still passed to
            // on_records.
            int count = message.read_int4();

            for(int i = 0; i < count; i++)
            {
                record = new FormattedDataAdvisorRecord();

                record.record_no = message.read_uint4();
                record.file_mark_no = message.read_uint4();
                record.time_stamp = message.read_stamp();
                record.formatted_data = message.read_bstr();

                records.add(record);
            }

            // Only a true return sends the continue command, carrying advise_tran and a false
            // flag; on false, nothing more is sent from here.
            boolean accepted = client.on_records(this,records);

            if(accepted)
            {
                CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_formatted_data_advise_cont_cmd);

                cmd.add_int4(advise_tran);

                cmd.add_bool(false);

                router.send_message(cmd);
            }
        }

        catch(CsiMessage.MessageException e)
        {
            (new event_failure(this, FormattedDataAdvisorClient.FailureType.failure_unknown)).post();
        }
    }

    private enum my_state_type
    {
        state_standby,
        state_delegate,
        state_before_active,
        state_active,
    }

    private my_state_type my_state = my_state_type.state_standby;

    private FormattedDataAdvisorClient client;

    private int advise_tran;

    private class event_failure extends CsiEvent
    {
        /**
         * The receiver is the advisor itself, so the event is addressed back to its receive
         * method.
         */
        event_failure(FormattedDataAdvisor component, FormattedDataAdvisorClient.FailureType failure_)
        {
            event_id = FormattedDataAdvisor.this.failure_id;
            receiver = component;

            failure = failure_;
        }

        FormattedDataAdvisorClient.FailureType failure;
    }

    public String reported_station_name = "";

    public String reported_table_name = "";
}
