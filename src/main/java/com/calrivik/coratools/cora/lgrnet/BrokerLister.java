package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.CoraDefs;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.HashMap;
import java.util.Map;

/**
 * Client that receives a read-only listing of brokers on an LGRnet server.
 */
public class BrokerLister extends ClientBase implements CsiEventReceiver
{
    /**
     * The listed brokers, keyed by broker ID.
     */
    public Map<Integer, BrokerListerEntry> brokers;

    /**
     * The broker type inclusion mask bit to include active brokers.
     */
    public final int mask_active = 1;

    /**
     * The broker type inclusion mask bit to include backup brokers.
     */
    public final int mask_backup = 2;

    /**
     * The broker type inclusion mask bit to include client-defined brokers.
     */
    public final int mask_client_defined = 4;

    /**
     * The broker type inclusion mask bit to include statistics brokers.
     */
    public final int mask_statistics = 8;

    /**
     * The broker type inclusion mask.
     */
    public int broker_mask;

    /**
     * The parent client.
     */
    private BrokerListerClient client;

    /**
     * The reported failure.
     */
    private BrokerListerClient.FailureType failure_report;

    /**
     * This client's state.
     */
    private state_type my_state;

    /**
     * This client's possible state values.
     */
    private enum state_type
    {
        /**
         * This client is on standby, waiting for the next call to start().
         */
        state_standby,

        /**
         * This client is using another client's CORAbase representation.
         */
        state_delegate,

        /**
         * This client is waiting for the broker list request to be answered
         * before being considered active.
         */
        state_starting,

        /**
         * This client is active, receiving change notifications and relaying
         * them to the parent client.
         */
        state_active,
    }

    /**
     * Initializes a new instance of the BrokerLister class.
     */
    public BrokerLister()
    {
        super();
        client = null;
        brokers = new HashMap<Integer, BrokerListerEntry>();
        // All mask bits are set, so brokers of every type are announced until the caller narrows
        // the mask. For example, mask_active | mask_backup = 3 keeps only those two types.
        broker_mask = -1;
        my_state = state_type.state_standby;
    }

    /**
     * Starts this broker lister, using the specified router.
     * @param client_ The parent client.
     * @param router The router.
     * @return true, if this broker lister was started.
     */
    public boolean start(BrokerListerClient client_, CsiRouter router)
    {
        boolean rtn = false;
        if (client_ != null &&
            my_state == state_type.state_standby)
        {
            client = client_;
            // The state leaves standby before super.start(), so a second start() call is refused
            // while this one is under way.
            my_state = state_type.state_delegate;
            rtn = super.start(router);
            if (rtn != true)
            {
                // finish() returns this lister to standby and clears the parent client, so start()
                // may be called again after a failed start.
                finish();
            }
        }
        return rtn;
    }

    /**
     * Starts this broker lister using the specified existing CORAbase client.
     * @param client_ The parent client.
     * @param other_client The other CORAbase client to leech from.
     * @param own_logon true, if this client own the logon to the server.
     * @return true, if this broker lister was started.
     */
    public boolean start(BrokerListerClient client_, ClientBase other_client, boolean own_logon)
    {
        boolean rtn = false;
        if (client_ != null &&
            my_state == state_type.state_standby)
        {
            client = client_;
            my_state = state_type.state_delegate;
            rtn = super.start(other_client, own_logon);
            if (rtn != true)
            {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Terminates this broker lister, releasing the parent client and clearing
     * the listed brokers.
     */
    @Override
    public void finish()
    {
        // Unlike receive(), this has no state guard, so calling finish() while already in standby
        // still reaches ClientBase.finish().
        client = null;
        my_state = state_type.state_standby;
        brokers.clear();
        super.finish();
    }

    /**
     * Sends the broker list request once the CORAbase session is ready.
     */
    @Override
    public void on_corabase_ready()
    {
        // The request carries a fresh transaction number. on_enum_not() accepts only notifications
        // that echo the current last_tran_no.
        CsiMessage cmd = new CsiMessage(lgrnet_session_no, CoraDefs.message_enum_brokers_cmd);
        cmd.add_int4(++last_tran_no);
        // The state must be starting before the request goes out. on_net_message() diverts the
        // notification to on_enum_not() only in the starting or active state.
        my_state = state_type.state_starting;
        router.send_message(cmd);
    }

    /**
     * Re-implemented to catch the failure from the ClientBase, setting a failure
     * state to be posted to parent.
     */
    @Override
    protected void on_corabase_failure(CorabaseFailureType failure)
    {
        switch (failure)
        {
            case failure_logon:
                failure_report = BrokerListerClient.FailureType.failure_logon;
                break;
            case failure_security:
                failure_report = BrokerListerClient.FailureType.failure_security;
                break;
            case failure_session:
                failure_report = BrokerListerClient.FailureType.failure_session;
                break;
            case failure_unsupported:
                failure_report = BrokerListerClient.FailureType.failure_unsupported;
                break;
            default:
                failure_report = BrokerListerClient.FailureType.failure_unknown;
                break;
        }

        // The parent is not told here. The posted event arrives in receive(), which finishes this
        // lister before calling on_failure().
        CsiEvent.create_and_post(1, this);
    }

    /**
     * Receives the posted failure event, finishing this client and reporting
     * the failure to the parent client.
     * @param event The posted event.
     */
    @Override
    public void receive(CsiEvent event)
    {
        // A failure event that arrives after finish() has returned this lister to standby is
        // ignored.
        if (my_state != state_type.state_standby)
        {
            // The parent is captured first because finish() clears the client field. on_failure()
            // then sees a lister already in standby with no brokers listed.
            BrokerListerClient report = client;
            finish();
            report.on_failure(this, failure_report);
        }
    }

    /**
     * Called after the decoding of a binary message from the network is completed.
     * @param router The router.
     * @param message The message.
     */
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message)
    {
        // Outside the starting and active states, every message, including type 147, is left to
        // ClientBase.
        if ((my_state != state_type.state_starting) &&
            (my_state != state_type.state_active))
        {
            super.on_net_message(router, message);
        }
        else if (message.message_type == CoraDefs.message_enum_brokers_not)
        {
            on_enum_not(message);
        }
        else
        {
            super.on_net_message(router, message);
        }
    }

    /**
     * Called upon receiving the enumerated brokers notification from CORAbase.
     * @param message The message.
     */
    private void on_enum_not(CsiMessage message)
    {
        try
        {
            // The layout is transaction number, response code and change count. Each change then
            // has an op code, broker ID, type code and wide string name.
            int tran_no = message.read_int4();
            int resp_code = message.read_int4();
            int changes_count = message.read_int4();
            // A notification with any other response code, or for an earlier transaction number,
            // is treated as a failure rather than skipped.
            if (resp_code == 1 &&
                tran_no == last_tran_no)
            {
                for (int i = 0; i < changes_count; i++)
                {
                    int op_code = message.read_int4();
                    int broker_id = message.read_int4();
                    int broker_type = message.read_int4();
                    String broker_name = message.read_wstr();
                    boolean announce = false;
                    // An unrecognized type code leaves announce false, so that change is dropped
                    // after its fields are read. The type_backup default is never stored for it.
                    BrokerListerEntry.BrokerTypeCode broker_type_code = BrokerListerEntry.BrokerTypeCode.type_backup;
                    if (broker_type == BrokerListerEntry.BrokerTypeCode.type_active.get_value())
                    {
                        if ((this.broker_mask & mask_active) != 0)
                        {
                            announce = true;
                        }
                        else
                        {
                            announce = false;
                        }
                        broker_type_code = BrokerListerEntry.BrokerTypeCode.type_active;
                    }
                    else if (broker_type == BrokerListerEntry.BrokerTypeCode.type_backup.get_value())
                    {
                        if ((this.broker_mask & mask_backup) != 0)
                        {
                            announce = true;
                        }
                        else
                        {
                            announce = false;
                        }
                        broker_type_code = BrokerListerEntry.BrokerTypeCode.type_backup;
                    }
                    else if (broker_type == BrokerListerEntry.BrokerTypeCode.type_client_defined.get_value())
                    {
                        if ((this.broker_mask & mask_client_defined) != 0)
                        {
                            announce = true;
                        }
                        else
                        {
                            announce = false;
                        }
                        broker_type_code = BrokerListerEntry.BrokerTypeCode.type_client_defined;
                    }
                    else if (broker_type == BrokerListerEntry.BrokerTypeCode.type_statistics.get_value())
                    {
                        if ((this.broker_mask & mask_statistics) != 0)
                        {
                            announce = true;
                        }
                        else
                        {
                            announce = false;
                        }
                        broker_type_code = BrokerListerEntry.BrokerTypeCode.type_statistics;
                    }

                    if (announce == true)
                    {
                        // op codes: 1 = added, 2 = renamed, 3 = deleted
                        BrokerListerEntry entry;
                        // An add replaces any entry already held under the same broker ID. Renames
                        // and deletes act only on an entry already in the map.
                        if (op_code == 1)
                        {
                            entry = new BrokerListerEntry();
                            entry.name = broker_name;
                            entry.broker_id = broker_id;
                            entry.broker_type = broker_type_code;
                            this.brokers.put(broker_id, entry);
                        }
                        else
                        {
                            entry = this.brokers.get(broker_id);
                        }
                        // Renames and deletes for an ID that was never added are ignored, for
                        // example one whose type the mask filtered out. Op codes other than 1 to 3
                        // are also ignored.
                        if (entry != null)
                        {
                            // The old name is read before case 2 overwrites it, so
                            // on_broker_renamed() receives both names.
                            String old_name = entry.name;
                            switch (op_code)
                            {
                                case 1:
                                    client.on_broker_added(this, entry);
                                    break;
                                case 2:
                                    entry.name = broker_name;
                                    client.on_broker_renamed(this, entry, old_name);
                                    break;
                                case 3:
                                    // The entry is still in brokers during the deletion callback
                                    // and is removed only afterwards.
                                    client.on_broker_deleted(this, entry);
                                    this.brokers.remove(broker_id);
                                    break;
                            }
                        }
                    }
                }
                // Only the first accepted notification completes startup, so on_started() follows
                // the added callbacks for the initial listing. Later notifications only relay
                // changes.
                if (my_state == state_type.state_starting)
                {
                    my_state = state_type.state_active;
                    client.on_started(this);
                }
            }
            else
            {
                failure_report = BrokerListerClient.FailureType.failure_unknown;
                CsiEvent.create_and_post(1, this);
            }
        }
        catch (CsiMessage.MessageException e)
        {
            // A truncated message is reported as an unknown failure. Changes applied before the
            // read failed stay in brokers until finish() clears them.
            failure_report = BrokerListerClient.FailureType.failure_unknown;
            CsiEvent.create_and_post(1, this);
        }
    }


}
