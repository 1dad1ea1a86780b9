package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.CoraDefs;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the LGRnet network map from a server's CORAbase.
 * There are currently four different view types available:
 * (1) entire network map
 * (2) stations with parents
 * (3) groups only
 * (4) stations only with no parents
 *
 * The default view is (1) entire network map.
 * A specific view is only requested when a view_id is set and the view_type
 * is not the entire network map.
 *
 */
public class NetworkMapper extends ClientBase implements CsiEventReceiver {

    /**
     * There is no separate starting state: the request is sent and the state becomes active in the
     * same step, so notifications are handled as soon as they arrive.
     */
    private enum StateType
    {
        state_standby,  // waiting for next call to start
        state_delegate, // using another client's corabase rep
        state_active,  // receiving change notifications and relaying them to our caller
    }

    private StateType my_state;
    private NetworkMapperClient client;
    private NetworkMapperClient.FailureType failure_report;
    public long version;
    public List<NetworkMapperEntry> map;

    /**
     * The id of the view.
     */
    public long view_id;

    /**
     * The view type of the current results.
     */
    public ViewType view_type;

    /**
     * The view type code, it is used to filter the results from the client.
     */
    public enum ViewType
    {
        /**
         * The entire network map view type.
         */
        view_network_map(0),

        /**
         * The stations with parents view type.
         */
        view_stations_with_parents(1),

        /**
         * The groups only view type.
         */
        view_groups(2),

        /**
         * The stations only view type.
         */
        view_stations_only(3);

        private int value;

        ViewType(int value_)
        {
            value = value_;
        }

        int get_value()
        {
            return value;
        }
    }

    /**
     * Initializes a new instance of the NetworkMapper class.
     */
    public NetworkMapper()
    {
        // A view_id of 0 with view_network_map selects the whole map. Set both fields before
        // start(), since on_corabase_ready() reads them.
        map = new ArrayList<NetworkMapperEntry>();
        view_id = 0;
        view_type = ViewType.view_network_map;
        client = null;
        my_state = StateType.state_standby;
        failure_report = NetworkMapperClient.FailureType.failure_unknown;
    }

    /**
     * Starts this network mapper, using the specified router.
     * @param client_ The parent client.
     * @param router_ The router.
     * @return true, if the login process is initiated.
     */
    public boolean start(NetworkMapperClient client_, CsiRouter router_)
    {
        boolean rtn = false;
        if ((my_state == StateType.state_standby) &&
            client_ != null)
        {
            // Leaving standby before super.start() lets finish() pass its state guard when the
            // start fails, so ClientBase is finished and the state returns to standby.
            my_state = StateType.state_delegate;
            client = client_;
            rtn = super.start(router_);
            if (rtn != true)
            {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Starts the network mapper client using another existing CORAbase client.
     * @param client_ The parent client.
     * @param other_client The other CORAbase client to leech from.
     * @param own_logon true, if this client own the logon to the server.
     * @return true, if the login process is initiated.
     */
    public boolean start(NetworkMapperClient client_, ClientBase other_client, boolean own_logon)
    {
        boolean rtn = false;
        if ((my_state == StateType.state_standby) &&
            client_ != null)
        {
            my_state = StateType.state_delegate;
            client = client_;
            rtn = super.start(other_client, own_logon);
            if (rtn != true)
            {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Terminates this network mapper, releasing the parent client and clearing
     * the map.
     */
    @Override
    public void finish()
    {
        // The guard makes repeated finish() calls harmless; only the first after a start reaches
        // ClientBase.finish().
        if (my_state != StateType.state_standby )
        {
            my_state = StateType.state_standby;
            client = null;
            map.clear();
            super.finish();
        }
    }

    @Override
    public void receive(CsiEvent event)
    {
        if (my_state != StateType.state_standby)
        {
            // The parent is captured first because finish() clears the client field.
            NetworkMapperClient report = client;
            finish();
            if (report != null)
            {
                report.on_networkmap_failure(this, failure_report);
            }
        }
    }

    /**
     * Re-implemented to catch the failure from the ClientBase, setting a failure
     * state to be posted to parent.
     *
     */
    @Override
    protected void on_corabase_failure(CorabaseFailureType failure)
    {
        switch (failure)
        {
            case failure_logon:
                failure_report = NetworkMapperClient.FailureType.failure_logon;
                break;
            case failure_security:
                failure_report = NetworkMapperClient.FailureType.failure_security;
                break;
            case failure_session:
                failure_report = NetworkMapperClient.FailureType.failure_session;
                break;
            case failure_unsupported:
                failure_report = NetworkMapperClient.FailureType.failure_unsupported;
                break;
            default:
                failure_report = NetworkMapperClient.FailureType.failure_unknown;
                break;
        }
        // The failure reaches the parent through receive(), which finishes this mapper before
        // calling on_networkmap_failure().
        CsiEvent.create_and_post(0, this);
    }

    /**
     * Requests the selected view map, or the entire network map when no view
     * is selected, once the CORAbase session is ready.
     */
    @Override
    protected void on_corabase_ready() {
        // A view is requested only when both fields are set. For example, view_groups with view_id
        // 0 gets the whole map unfiltered, while view_stations_only with view_id 0 gets the whole
        // map filtered on arrival.
        if (view_type != ViewType.view_network_map && view_id != 0)
        {
            CsiMessage cmd = new CsiMessage(this.lgrnet_session_no, CoraDefs.message_enum_view_map_start_cmd);
            // The view request carries the transaction number, the view ID and the view type code
            // as four-byte unsigned values.
            cmd.add_uint4(++this.last_tran_no);
            cmd.add_uint4(view_id);
            cmd.add_uint4(view_type.get_value());
            // The state must be active before sending, because on_net_message() routes replies
            // here only in the active state.
            my_state = StateType.state_active;
            router.send_message(cmd);
        }
        else 
        {
            // The whole-map request carries no transaction number or other fields.
            CsiMessage cmd = new CsiMessage(this.lgrnet_session_no, CoraDefs.message_enum_network_map_cmd);
            my_state = StateType.state_active;
            router.send_message(cmd);
        }
    }

    /**
     * Re-implemented to catch the enumerate logger map notification, forwarding
     * it to our caller.
     */
    @Override
    public void on_net_message(CsiRouter router, CsiMessage message)
    {
        if (my_state == StateType.state_active)
        {
            switch (message.message_type)
            {
                case CoraDefs.message_enum_network_map_not:
                    on_enum_map_not(message);
                    break;
                case CoraDefs.message_enum_view_map_not:
                    on_enum_view_map_not(message);
                    break;
                case CoraDefs.message_enum_view_map_stopped_not:
                    on_enum_view_map_stopped_not(message);
                    break;
                default:
                    super.on_net_message(router, message);
                    break;
            }
        }
        else
        {
            super.on_net_message(router, message);
        }
    }

    void on_enum_map_not(CsiMessage message)
    {
        try
        {
            // Each notification replaces the whole list. The map is cleared before rebuilding, so
            // entries are never merged across notifications.
            version = message.read_uint4();
            int reason_code = message.read_int4();
            int device_count = message.read_int4();

            map.clear();
            for (int i = 0; i < device_count; i++)
            {
                NetworkMapperEntry entry = new NetworkMapperEntry();
                entry.device_type = message.read_int4();
                entry.device_object_id = message.read_int4();
                entry.name = message.read_wstr();
                entry.level = message.read_int4();

                // In the stations-only view only loggers are kept; every other view keeps all
                // entries.
                if ((view_type != ViewType.view_stations_only) || entry.is_logger())
                {
                    // With no view ID, the whole map is filtered here and loggers lose their
                    // parents, so their depth is flattened to 0.
                    if ((view_id == 0) && (view_type == ViewType.view_stations_only))
                    {
                        entry.level = 0;
                    }
                    map.add(entry);
                }
            }

            NetworkMapperClient.ChangeReasonType reason;
            // Any reason code not matched below, including 104, is reported as change_started.
            if (reason_code == NetworkMapperClient.ChangeReasonType.change_batch_mode_ended.get_reason()) {
                reason = NetworkMapperClient.ChangeReasonType.change_batch_mode_ended;
            } else if (reason_code == NetworkMapperClient.ChangeReasonType.change_branch_moved.get_reason()) {
                reason = NetworkMapperClient.ChangeReasonType.change_branch_moved;
            } else if (reason_code == NetworkMapperClient.ChangeReasonType.change_device_added.get_reason()) {
                reason = NetworkMapperClient.ChangeReasonType.change_device_added;
            } else if (reason_code == NetworkMapperClient.ChangeReasonType.change_device_deleted.get_reason()) {
                reason = NetworkMapperClient.ChangeReasonType.change_device_deleted;
            } else if (reason_code == NetworkMapperClient.ChangeReasonType.change_device_renamed.get_reason()) {
                reason = NetworkMapperClient.ChangeReasonType.change_device_renamed;
            } else {
                reason = NetworkMapperClient.ChangeReasonType.change_started;
            }

            // If a read fails, the catch below drops the notification silently. The map may be
            // left partly rebuilt and no change is reported.
            client.on_networkmap_change(this, reason);
        }
        catch (CsiMessage.MessageException e)
        {
            // do nothing
        }
    }

    /**
     * Handles the view_id enumeration notifications.
     * @param message the view list notification message.
     */
    void on_enum_view_map_not(CsiMessage message)
    {
        try
        {
            // The first four-byte field is skipped unread; the entry count follows.
            message.move_past(4);
            int count = message.read_int4();

            map.clear();
            for (int i = 0; i < count; i++)
            {
                NetworkMapperEntry entry = new NetworkMapperEntry();
                entry.device_type = message.read_int4();
                entry.device_object_id = message.read_int4();
                entry.name = message.read_wstr();
                entry.level = message.read_int4();

                // Levels are kept as sent here, unlike the flattening in on_enum_map_not().
                if ((view_type != ViewType.view_stations_only) || entry.is_logger()) {
                    map.add(entry);
                }
            }
            
            client.on_networkmap_change(this, NetworkMapperClient.ChangeReasonType.change_view_map);
        }
        catch (CsiMessage.MessageException e)
        {
            // do nothing
        }
    }

    /**
     * Handles the view_id invalid and deleted enumeration failure notification.
     * @param message the invalid and deleted notification message.
     */
    void on_enum_view_map_stopped_not(CsiMessage message)
    {
        try
        {
            message.move_past(4);
            int reason = message.read_int4();
            // Any stop reason other than 2 or 3 is reported as failure_unknown.
            switch (reason) {
                case 2:
                    failure_report = NetworkMapperClient.FailureType.failure_invalid_view_id;
                    break;
                case 3:
                    failure_report = NetworkMapperClient.FailureType.failure_view_deleted;
                    break;
                default:
                    failure_report = NetworkMapperClient.FailureType.failure_unknown;
                    break;
            }
            // As with session failures, the post leads to receive(), which finishes this mapper
            // and reports the failure.
            CsiEvent.create_and_post(0, this);
        }
        catch (CsiMessage.MessageException e)
        {
            // do nothing
        }
    }
}
