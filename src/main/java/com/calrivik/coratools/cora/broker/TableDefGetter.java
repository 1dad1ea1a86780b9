/*
 * Fetches one table's definition from a broker session and reports it to a client. A caller sets
 * table_name and calls start. When the base is ready, the request goes out with a new transaction
 * number, and the acknowledgement is parsed into a TableDef. Success and every failure are posted
 * as an event_complete. receive then finishes this object before passing the outcome, and the
 * definition (null unless successful), to the client, so each start gives at most one callback.
 */
package com.calrivik.coratools.cora.broker;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

public class TableDefGetter extends BrokerBase implements CsiEventReceiver
{
    enum state_type
    {
        state_standby,
        state_delegate,
        state_active,
    }

    public TableDefGetter()
    {
        my_state = state_type.state_standby;
    }

    /**
     * Refused unless in standby with a client. Moving to delegate before super.start lets finish
     * unwind a failed base start, and false is returned to the caller.
     */
    public boolean start(TableDefGetterClient client_, CsiRouter router)
    {
        boolean rtn = false;

        if((my_state == state_type.state_standby) && (client_ != null))
        {
            client = client_;

            my_state = state_type.state_delegate;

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
     * ClientBase, with own_logon passed through.
     */
    public boolean start(TableDefGetterClient client_, ClientBase other_client,
        boolean own_logon
        )
    {
        boolean rtn = false;

        if((my_state == state_type.state_standby) && (client_ != null))
        {
            client = client_;

            my_state = state_type.state_delegate;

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
        // The standby check makes repeated calls do nothing. Clearing client and pending events
        // first keeps a queued completion from reaching the client after finish.
        if(my_state != state_type.state_standby)
        {
            client = null;

            my_state = state_type.state_standby;

            CsiEvent.clear_events_for_receiver(this);

            super.finish();
        }
    }

    @Override
    public void on_brokerbase_failure(BrokerbaseFailureType failure)
    {
        // Maps base failures onto outcomes one to one, with anything unlisted becoming
        // outcome_failure_unknown. The definition is always null on this path.
        TableDefGetterClient.OutcomeType outcome;

        switch(failure)
        {
        case brokerbase_failure_logon: outcome = TableDefGetterClient.OutcomeType.outcome_failure_logon; break;
        case brokerbase_failure_unsupported: outcome = TableDefGetterClient.OutcomeType.outcome_failure_unsupported; break;
        case brokerbase_failure_session: outcome = TableDefGetterClient.OutcomeType.outcome_failure_session; break;
        case brokerbase_failure_security: outcome = TableDefGetterClient.OutcomeType.outcome_failure_security; break;
        case brokerbase_failure_invalid_broker_id: outcome = TableDefGetterClient.OutcomeType.outcome_failure_invalid_broker_id; break;
        default: outcome = TableDefGetterClient.OutcomeType.outcome_failure_unknown; break;
        }

        (new event_complete(this, outcome, null)).post();
    }

    @Override
    public void on_brokerbase_ready()
    {
        // The command carries the new transaction number and then the table name. The state is set
        // to active before sending so that on_net_message accepts the acknowledgement.
        CsiMessage cmd = new CsiMessage(broker_session_no, BrokerDefs.message_get_table_def_ex_cmd);

        ++last_tran_no;

        cmd.add_int4(last_tran_no);

        cmd.add_wstr(table_name);

        my_state = state_type.state_active;

        router.send_message(cmd);
    }

    @Override
    public void receive(CsiEvent event_)
    {
        if(my_state != state_type.state_standby)
        {
            event_complete event = (event_complete)event_;

            // The client is copied out because finish nulls it. Calling it after finish leaves
            // this object in standby, so it can be started again from within on_complete.
            TableDefGetterClient report = client;

            finish();

            report.on_complete(this,event.outcome,event.table_def);
        }
    }

    @Override
    public void on_net_message(CsiRouter router, CsiMessage message)
    {
        if(my_state == state_type.state_active)
        {
            // Only the get-table-def acknowledgement is handled here, and only while active; every
            // other message goes to the base.
            if(message.message_type == BrokerDefs.message_get_table_def_ex_ack) on_get_table_def_ack(message);
            else super.on_net_message(router, message);
        }

        else super.on_net_message(router,message);
    }

    private void on_get_table_def_ack(CsiMessage message)
    {
        int resp_code;
        TableDefGetterClient.OutcomeType outcome;
        TableDef table_def = null;

        try
        {
            message.move_past(4);

            resp_code = message.read_int4();

            // Code 1 is success, code 2 means an invalid table name, and anything else is unknown;
            // only on success is a definition read.
            switch(resp_code)
            {
            case 1: outcome = TableDefGetterClient.OutcomeType.outcome_success; break;
            case 2: outcome = TableDefGetterClient.OutcomeType.outcome_failure_invalid_table_name; break;
            default: outcome = TableDefGetterClient.OutcomeType.outcome_failure_unknown; break;
            }

            if(outcome == TableDefGetterClient.OutcomeType.outcome_success)
            {
                table_def = new TableDef(table_name);

                // A definition that fails to parse turns success into outcome_failure_unknown and
                // is dropped, so the client never receives a half-read TableDef.
                if(!table_def.read(message))
                {
                    outcome = TableDefGetterClient.OutcomeType.outcome_failure_unknown;

                    table_def = null;
                }
            }
        }

        catch(CsiMessage.MessageException e)
        {
            // The exception can only come from reading the response code, before table_def is
            // made, so the definition reported with this outcome is null.
            outcome = TableDefGetterClient.OutcomeType.outcome_failure_unknown;
        }

        (new event_complete(this, outcome, table_def)).post();
    }

    state_type my_state;

    private TableDefGetterClient client;

    /**
     * Sent in the request, and also used as the name of the TableDef passed to the client.
     */
    public String table_name = "";

    private class event_complete extends CsiEvent
    {
        event_complete(TableDefGetter receiver_, TableDefGetterClient.OutcomeType outcome_, TableDef table_def_)
        {
            event_id = 1;

            receiver = receiver_;

            outcome = outcome_;

            table_def = table_def_;
        }

        TableDefGetterClient.OutcomeType outcome;
        TableDef table_def;
    }
}
