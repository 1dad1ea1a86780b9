package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.DataAdvisorClient;
import com.calrivik.coratools.cora.broker.Record;
import com.calrivik.coratools.cora.broker.ValueBase;
import com.calrivik.coratools.events.CsiEvent;
import com.calrivik.coratools.events.CsiEventReceiver;
import com.calrivik.coratools.messaging.CsiRouter;

import java.util.List;

/**
 * The class <b>ConnManager</b> supports managing the physical connection to
 * an end device. It consists of two operations:
 * <ol>
 * <li> managing the connection through a CommResourceManager </li>
 * <li> monitoring the line state and remaining link time of the device through a DataAdvisor
 * on the device's statistics table</li>
 * </ol>
 */
public class ConnManager extends ClientBase implements CommResourceManagerClient, DataAdvisorClient, CsiEventReceiver {

    private ConnManagerClient client;

    /**
     * Every failure, whatever its source, is posted as this event rather than reported inline.
     * receive() casts every incoming event to this type, so it must stay the only event aimed at a
     * ConnManager.
     */
    private class event_failure extends CsiEvent {
        public ConnManagerClient.FailureType failure;

        public event_failure(ConnManager conn_manager, ConnManagerClient.FailureType failure_) {
            event_id = 1;
            receiver = conn_manager;
            failure = failure_;
        }
    }

    /**
     * This is the name of the device for which the ConnManager is managing the
     * connection. This value must be set prior to calling start().
     */
    public String device_name = "";

    /**
     * The priority passed to the CommResourceManager that manages the connection.
     */
    public CommResourceManager.PriorityType priority = CommResourceManager.PriorityType.priority_normal;

    private enum state_type {
        state_standby,
        state_delegate,
        state_active
    }

    /**
     * The state goes from standby to delegate in start(), then to active in on_corabase_ready().
     * finish() returns it to standby from either state.
     */
    private state_type my_state = state_type.state_standby;
    private CommResourceManager manager = null;
    private DataAdvisor advisor = null;

    /**
     * Instruct Connection Manager to connect to a device
     *
     * @param client_: reference to the client
     * @param router : reference to the router
     * @return return true if the connection attempt can be made (non-blocking), false otherwise
     */
    public boolean start(ConnManagerClient client_, CsiRouter router) {
        boolean rtn = false;
        // Starting is allowed only from standby with a non-null client. A second start while
        // running returns false and changes nothing.
        if (my_state == state_type.state_standby && client_ != null) {
            client = client_;
            // The state leaves standby before super.start() so that finish(), which acts only
            // outside standby, can undo the client and state if the start fails.
            my_state = state_type.state_delegate;
            rtn = super.start(router);
            if (!rtn) {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Instruct Connection Manager to connect to a device
     *
     * @param client_: reference to the client
     * @param other_client: reference to the other client in the system which gives access to the router
     * @param own_logon is true if the ConnManager is to perform its own broker logon and false otherwise
     * @return true if the connection attempt can be made (non-blocking), false otherwise
     */
    public boolean start(ConnManagerClient client_, ClientBase other_client, boolean own_logon) {
        boolean rtn = false;
        if (my_state == state_type.state_standby && client_ != null) {
            // The state leaves standby before super.start() so that a failed start is undone by
            // finish().
            my_state = state_type.state_delegate;
            client = client_;
            rtn = super.start(other_client, own_logon);
            if (!rtn) {
                finish();
            }
        }
        return rtn;
    }

    /**
     * Instruct the Connection manager to reset its connection timers
     * @return true if the reset timer request can be made, false otherwise
     */
    public boolean reset_link_time() {
        boolean rtn = false;
        // Until on_corabase_ready() has run, and after finish(), there is no manager, so this
        // returns false.
        if (manager != null) {
            rtn = manager.reset_link_time();
        }
        return rtn;
    }

    /**
     * From class ClientBase
     * If the ConnManager is not in standby, finishes the comm resource manager and the advisor,
     * releases the client and returns to standby.
     */
    @Override
    public void finish() {
        // The guard makes finish() idempotent. A repeated call, or a call before start(), does
        // nothing.
        if (my_state != state_type.state_standby) {
            if (manager != null) {
                manager.finish();
            }
            if (advisor != null) {
                advisor.finish();
            }
            // The references are cleared so that reset_link_time() returns false once finished.
            manager = null;
            advisor = null;
            client = null;
            my_state = state_type.state_standby;
            super.finish();
        }
    }

    /**
     * From class ClientBase
     * This callback is performed when the client/brokerID associated with the LgrnetSession is ready.
     * It starts the comm resource manager for the device.
     */
    @Override
    protected void on_corabase_ready() {
        my_state = state_type.state_active;
        manager = new CommResourceManager();
        manager.device_name = device_name;
        manager.priority = priority;
        // This object is both the manager's client and the ClientBase that gives it the router.
        // Passing false means it does no logon of its own.
        manager.start(this, this, false);
    }


    /**
     * From CsiEventReceiver
     * The generic receiver which takes a CsiEvent from the framework
     *
     * @param ev: is the event to be processed for this client
     */
    @Override
    public void receive(CsiEvent ev) {
        // After the first failure has finished this object, any further queued failure events
        // arrive in standby and are dropped. The client is therefore told only once.
        if (my_state != state_type.state_standby) {
            event_failure event = (event_failure) ev;
            ConnManagerClient report;
            // The client is copied before finish() nulls it. The callback comes after cleanup, so
            // the client may call start() again from on_failure.
            report = client;
            finish();
            report.on_failure(this, event.failure);
        }
    }

    /**
     * From ClientBase
     * Receiver for failure events
     *
     * @param failure : the reason of failure
     */
    @Override
    protected void on_corabase_failure(CorabaseFailureType failure) {
        ConnManagerClient.FailureType failure_;
        switch (failure) {
            case failure_session:
                failure_ = ConnManagerClient.FailureType.failure_session;
                break;
            case failure_security:
                failure_ = ConnManagerClient.FailureType.failure_security;
                break;
            case failure_unsupported:
                failure_ = ConnManagerClient.FailureType.failure_unsupported;
                break;
            case failure_logon:
                failure_ = ConnManagerClient.FailureType.failure_logon;
                break;
            case failure_unknown:
            default:
                failure_ = ConnManagerClient.FailureType.failure_unknown;
                break;
        }
        // This is queued instead of being reported here; receive() does the cleanup and the client
        // callback.
        new event_failure(this, failure_).post();
    }

    /**
     * From CommResourceManagerClient
     * Receiver for errors that have occurred during the life cycle of the communication manager
     *
     * @param component_  :    reference to the communication manager under which the error has occurred
     * @param failure_  : the failure reason
     */
    @Override
    public void on_failure(CommResourceManager component_, CommResourceManagerClient.FailureType failure_) {
        ConnManagerClient.FailureType failure;

        switch (failure_) {
            case failure_session:
                failure = ConnManagerClient.FailureType.failure_session;
                break;
            case failure_logon:
                failure = ConnManagerClient.FailureType.failure_logon;
                break;
            case failure_shut_down:
                failure = ConnManagerClient.FailureType.failure_shut_down;
                break;
            case failure_comms_disabled:
                failure = ConnManagerClient.FailureType.failure_comms_disabled;
                break;
            case failure_unreachable:
                failure = ConnManagerClient.FailureType.failure_comms_disabled;
                break;
            case failure_security:
                failure = ConnManagerClient.FailureType.failure_security;
                break;
            case failure_max_time_online:
                failure = ConnManagerClient.FailureType.failure_max_time_online;
                break;
            case failure_invalid_device_name:
                failure = ConnManagerClient.FailureType.failure_invalid_device_name;
                break;
            case failure_unsupported:
                failure = ConnManagerClient.FailureType.failure_unsupported;
                break;
            case failure_unknown:
            default:
                failure = ConnManagerClient.FailureType.failure_unknown;
                break;
        }
        new event_failure(this, failure).post();
    }

    /**
     * From CommResourceManagerClient
     * The comm resource manager has started; start an advisor on the device's statistics table
     * to monitor the line state and the link time remaining.
     */
    @Override
    public void on_started(CommResourceManager component_) {
        advisor = new DataAdvisor();

        advisor.active_broker_name = "__statistics__";
        // The statistics table is named after the device. For example, device "Station1" gives
        // table "Station1_std".
        advisor.table_name = device_name + "_std";
        // The order of the selectors fixes the order of the columns. on_records reads index 0 as
        // the line state and index 1 as the link time remaining.
        advisor.selectors.add("Line State");
        advisor.selectors.add("Link Time Remaining");
        advisor.start(this, this, false);
    }

    /**
     * From DataAdvisorClient
     * Receiver for errors that have occurred during the life cycle of the Advisor
     *
     * @param component_  reference to the Advisor under which the error has occurred
     * @param reason_: is the failure type
     */
    @Override
    public void on_failure(DataAdvisor component_, DataAdvisorClient.FailureType reason_) {
        ConnManagerClient.FailureType failure;

        switch (reason_) {
            case failure_unsupported:
                failure = ConnManagerClient.FailureType.failure_unsupported;
                break;
            // A deleted table is reported as a shutdown. A bad column, table, array or broker
            // address is reported as unsupported.
            case failure_table_deleted:
            case failure_shut_down:
                failure = ConnManagerClient.FailureType.failure_shut_down;
                break;
            case failure_invalid_array_address:
            case failure_invalid_column_name:
            case failure_invalid_broker_id:
            case failure_invalid_table_name:
                failure = ConnManagerClient.FailureType.failure_unsupported;
                break;
            case failure_logon:
                failure = ConnManagerClient.FailureType.failure_logon;
                break;
            case failure_session:
                failure = ConnManagerClient.FailureType.failure_session;
                break;
            case failure_unknown:
            default:
                failure = ConnManagerClient.FailureType.failure_unknown;
                break;
        }
        new event_failure(this, failure).post();
    }

    /**
     * From DataAdvisorClient
     * The advisor has been successfully started and is expecting results
     *
     * @param component_: is a reference to the advisor
     * @param template  : is a template consisting of the field names and their types
     */
    @Override
    public void on_started(DataAdvisor component_, Record template) {
        /* Nothing to be done here */
    }

    /**
     * From DataAdvisorClient
     * A group of records (one or more) have been received by the advisor object
     *
     * @param component_ :  is a reference to the advisor that produced the records
     * @param records_ : are the records
     */
    @Override
    public boolean on_records(DataAdvisor component_, List<Record> records_) {
        // An empty batch produces no callback. Only the last record of a batch is reported, and
        // earlier states in the same batch are skipped.
        if (records_.size() > 0) {
            Record record = records_.get(records_.size() - 1);

            /* Extract the values from the mapped record */
            ValueBase line_state_val = record.values.get(0);
            ValueBase remaining_val = record.values.get(1);

            /* Map the values to enumerated types */
            ConnManagerClient.LineStateType line_state;

            // Codes 1 to 10 map to the LineStateType constants with the same number. Any other
            // code, including 0, gives unknown. A value of 3.7 truncates to 3, which is on line.
            switch (line_state_val.to_number().intValue()) {
                case 1:
                    line_state = ConnManagerClient.LineStateType.line_state_not_applicable;
                    break;
                case 2:
                    line_state = ConnManagerClient.LineStateType.line_state_off_line;
                    break;
                case 3:
                    line_state = ConnManagerClient.LineStateType.line_state_on_line;
                    break;
                case 4:
                    line_state = ConnManagerClient.LineStateType.line_state_transparent;
                    break;
                case 5:
                    line_state = ConnManagerClient.LineStateType.line_state_undialing;
                    break;
                case 6:
                    line_state = ConnManagerClient.LineStateType.line_state_comm_disabled;
                    break;
                case 7:
                    line_state = ConnManagerClient.LineStateType.line_state_unreachable;
                    break;
                case 8:
                    line_state = ConnManagerClient.LineStateType.line_state_pending;
                    break;
                case 9:
                    line_state = ConnManagerClient.LineStateType.line_state_targeted;
                    break;
                case 10:
                    line_state = ConnManagerClient.LineStateType.line_state_waiting;
                    break;
                default:
                    line_state = ConnManagerClient.LineStateType.line_state_unknown;
                    break;
            }

            // longValue() drops any fractional part of the remaining time.
            long link_time_remaining = remaining_val.to_number().longValue();

            /* And do the callback to notify the application */
            client.on_line_state_change(this, line_state, link_time_remaining);
        }

        /* The records have been handled */
        return true;
    }

}
