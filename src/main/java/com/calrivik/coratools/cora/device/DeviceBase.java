package com.calrivik.coratools.cora.device;

import com.calrivik.coratools.cora.ClientBase;
import com.calrivik.coratools.messaging.CsiMessage;
import com.calrivik.coratools.messaging.CsiRouter;
import com.calrivik.coratools.messaging.SessionBrokenReason;

/**
 * The DeviceBase is the basic building block for CORA device objects. It is unlikely
 * that this will be used directly but should be seen as infra-structure.
 */
public abstract class DeviceBase extends ClientBase {

    /**
     * This is the device name as provided
     */
    public String device_name = "";
    /**
     * This stays 5000 until the broker sends a type 392 message, which replaces it.
     */
    protected int device_access_level = 5000;
    /**
     * A value of 0 means no device session is open; finish() and on_net_session_broken() depend on
     * this.
     */
    protected int device_session_no = 0;

    DeviceBase() {
    }

    /**
     * Starts using the given router. Nothing is started if no device name has been set.
     *
     * @param router_: the router to be used
     * @return true if the logging process started, false otherwise
     */
    @Override
    public boolean start(CsiRouter router_) {
        boolean rtn = false;
        // With an empty device name, nothing is started and false is returned. The name must be
        // set before start().
        if (device_name.length() > 0) {
            rtn = super.start(router_);
        }
        return rtn;
    }

    /**
     * This start takes an existing ClientBase (which may or may not be logon enabled) and will perform
     * the logon (if specified) or just pass the session to derived classes and then allows for the derived class
     * to start doing its life cycle event. Nothing is started if no device name has been set.
     *
     * @param other_client: this a reference to the other client in the system which gives access to the router
     * @param own_logon  : is true if this device  is to perform its own broker logon and false otherwise
     */
    @Override
    public boolean start(ClientBase other_client, boolean own_logon) {
        boolean rtn = false;
        if (device_name.length() > 0) {
            rtn = super.start(other_client, own_logon);
        }
        return rtn;
    }

    /**
     * This will shut down the DeviceBase, closing the device session if one is open.
     */
    @Override
    public void finish() {
        // The session is closed only if one is open. Resetting the number to 0 means a second
        // finish() closes nothing.
        if (device_session_no != 0) {
            router.close_session(device_session_no);
        }

        device_session_no = 0;
        super.finish();
    }

    /**
     * From class ClientBase
     * This callback is performed when the client/brokerID associated with the LgrnetSession is ready.
     * It opens the device session for the named device.
     */
    @Override
    protected void on_corabase_ready() {
        // The session is opened before the message is built because message 114 carries its number
        // after the device name. The order of the two adds must not change.
        CsiMessage cmd = new CsiMessage(lgrnet_session_no, 114);
        // Opening the session registers this object as its sink, so breaks of the device session
        // come back to on_net_session_broken here.
        device_session_no = router.open_session(this);
        cmd.add_wstr(device_name);
        cmd.add_int4(device_session_no);
        router.send_message(cmd);
		/* Callout for device ready */
        on_devicebase_ready();
    }

    /**
     * From class ClientBase
     *
     * @param failure_: this the reason for the failure
     */
    @Override
    protected void on_corabase_failure(CorabaseFailureType failure_) {
        // Each ClientBase failure maps to the DeviceBase failure of the same name; anything else
        // becomes unknown.
        DevicebaseFailure failure;
        switch (failure_) {
            case failure_logon:
                failure = DevicebaseFailure.failure_logon;
                break;
            case failure_unsupported:
                failure = DevicebaseFailure.failure_unsupported;
                break;
            case failure_security:
                failure = DevicebaseFailure.failure_security;
                break;
            case failure_session:
                failure = DevicebaseFailure.failure_session;
                break;
            case failure_unknown:
            default:
                failure = DevicebaseFailure.failure_unknown;
                break;
        }
        on_devicebase_failure(failure);
    }

    /**
     * From class ClientBase
     * Overridden because specialization is required for handling the access level
     *
     * @param router_:  is the router associated with this callback
     * @param message : is the message to be processed
     */
    @Override
    public void on_net_message(CsiRouter router_, CsiMessage message) {
        /* Device access level notification */
        if (message.message_type == DeviceDefs.message_announce_access_level) {
            try {
                // The read position is rewound before the int4 is read. If the message is
                // malformed, the previous access level is kept.
                message.reset();
                device_access_level = message.read_int4();
            } catch (CsiMessage.MessageException ignored) {
            }
        } else {
            super.on_net_message(router_, message);
        }
    }

    /**
     * Informs the sink that the session has been broken.  This sink would be the same as the one
     * passed into open_session() when the session was opened.
     *
     * @param router    : the router to send notification
     * @param session_no: session number broken
     * @param reason: the session reason
     */
    @Override
    public void on_net_session_broken(CsiRouter router, long session_no, SessionBrokenReason reason) {
        // Only the device session is handled here; other sessions go to ClientBase. The number is
        // cleared first so that a later finish() does not close a session that is already broken.
        if (session_no == device_session_no) {
            device_session_no = 0;
            // A no_object break means the broker has no device by that name, so it is reported as
            // an invalid device name. Every other reason is reported as a session failure.
            if (reason == SessionBrokenReason.reason_no_object) {
                on_devicebase_failure(DevicebaseFailure.failure_invalid_device_name);
            } else {
                on_devicebase_failure(DevicebaseFailure.failure_session);
            }
        } else {
            super.on_net_session_broken(router, session_no, reason);
        }
    }

    /**
     * Devicebase specific notifies consumer that an error has occurred
     *
     * @param reason_: is the failure type
     */
    abstract protected void on_devicebase_failure(DevicebaseFailure reason_);

    /**
     * Notifies consumer that the devicebase is ready
     */
    abstract protected void on_devicebase_ready();

    /**
     * This enumerated type describes the reason for failures.
     */
    public enum DevicebaseFailure {
        failure_unknown, /* The failure reason is not currently known */
        failure_session, /* A failure occurred with the session-to-the-broker */
        failure_logon, /* A failure occurred during the logon */
        failure_unsupported, /* A failure occurred due to the unsupported operation */
        failure_security, /* A failure associated with this being a secure system was encountered */
        failure_invalid_device_name; /* A failure associated with specifying a non-existing device name */

        @Override
        public String toString() {

            String rtn;
            switch (this) {
                case failure_invalid_device_name:
                    rtn = "invalid device name";
                    break;
                case failure_logon:
                    rtn = CorabaseFailureType.failure_logon.toString();
                    break;
                case failure_security:
                    rtn = CorabaseFailureType.failure_security.toString();
                    break;
                case failure_session:
                    rtn = CorabaseFailureType.failure_session.toString();
                    break;
                case failure_unsupported:
                    rtn = CorabaseFailureType.failure_unsupported.toString();
                    break;
                case failure_unknown:
                default:
                    rtn = CorabaseFailureType.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }
}
