package com.calrivik.coratools.cora.device;

/**
 * This interface defines how a client of the ConnManager component can receive notification
 * of the following two events:
 *
 * <ul>
 * <li>network physical line state updates;</li>
 * <li>failure events which are encountered during the ConnManager life cycle.</li>
 * </ul>
 *
 */
public interface ConnManagerClient {

    /**
     * This enumerated type describes the various line-states as defined by class ConnManager
     */
    enum LineStateType {
        /**
         * The numbers in parentheses are the same codes that ConnManager.on_records maps from the
         * statistics table's "Line State" column.
         */
        line_state_unknown(0), /* The state is currently undetermined or looks like an undocumented case */
        line_state_not_applicable(1), /* Device does not support this feature */
        line_state_off_line(2), /* off line */
        line_state_on_line(3), /* on line */
        line_state_transparent(4), /* transparent */
        line_state_undialing(5), /* hanging up state */
        line_state_comm_disabled(6), /* communications are disabled */
        line_state_unreachable(7), /* unreachable */
        line_state_pending(8), /* pending */
        line_state_targeted(9), /* targeted */
        line_state_waiting(10);  /* waiting */

        private int value;

        LineStateType(int value_) {
            value = value_;
        }

        @Override
        public String toString() {
            // This gives display text, not the constant name. Use name() when the identifier is
            // needed.
            String rtn;
            switch (this) {
                case line_state_comm_disabled:
                    rtn = "communication disabled";
                    break;
                case line_state_not_applicable:
                    rtn = "not applicable";
                    break;
                case line_state_off_line:
                    rtn = "off line";
                    break;
                case line_state_on_line:
                    rtn = "on line";
                    break;
                case line_state_pending:
                    rtn = "pending";
                    break;
                case line_state_targeted:
                    rtn = "targeted";
                    break;
                case line_state_transparent:
                    rtn = "transparent";
                    break;
                case line_state_undialing:
                    rtn = "hanging up";
                    break;
                case line_state_unreachable:
                    rtn = "unreachable";
                    break;
                case line_state_waiting:
                    rtn = "waiting";
                    break;
                // Unknown, and any constant added without a case of its own, reads "unknown".
                case line_state_unknown:
                default:
                    rtn = "unknown";
                    break;
            }
            return rtn;
        }
    }

    /**
     * This enumerated type describes the failures reported by the ConnManager
     */
    enum FailureType {
        /**
         * Only the names of these constants matter here; their values are never given numbers.
         */
        failure_unknown, /* The failure reason is undetermined */
        failure_session, /* see DeviceBase::DevicebaseFailure */
        failure_security, /* see DeviceBase::DevicebaseFailure */
        failure_unsupported, /* see DeviceBase::DevicebaseFailure */
        failure_logon, /* see DeviceBase::DevicebaseFailure */
        failure_invalid_device_name, /* see DeviceBase::DevicebaseFailure */
        failure_shut_down, /* The device was shut down */
        failure_comms_disabled, /* Communication is disabled */
        failure_unreachable, /* The equipment setup cannot be reached */
        failure_max_time_online; /* Max time on-line expired */


        @Override
        public String toString() {

            String rtn;
            switch (this) {
                case failure_comms_disabled:
                    rtn = "communications are disabled";
                    break;
                case failure_invalid_device_name:
                    // Kinds shared with DeviceBase reuse its text, which in turn reuses
                    // CorabaseFailureType's text, so all three layers report the same wording.
                    rtn = DeviceBase.DevicebaseFailure.failure_invalid_device_name.toString();
                    break;
                case failure_logon:
                    rtn = DeviceBase.DevicebaseFailure.failure_logon.toString();
                    break;
                case failure_max_time_online:
                    rtn = "max time on-line expired";
                    break;
                case failure_security:
                    rtn = DeviceBase.DevicebaseFailure.failure_security.toString();
                    break;
                case failure_session:
                    rtn = DeviceBase.DevicebaseFailure.failure_session.toString();
                    break;
                case failure_shut_down:
                    rtn = "device shut down";
                    break;
                case failure_unsupported:
                    rtn = DeviceBase.DevicebaseFailure.failure_unsupported.toString();
                    break;
                case failure_unknown:
                // Unknown, and any constant without its own case, takes DeviceBase's unknown text.
                default:
                    rtn = DeviceBase.DevicebaseFailure.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }


    /**
     * This callback allows the ConnManager to report new line states.
     *
     * @param conn_manager  : the connection manager
     * @param line_state    : the line state
     * @param link_time_rem : the link time remaining
     */
    void on_line_state_change(ConnManager conn_manager, LineStateType line_state, long link_time_rem);

    /**
     * This callback allows this ConnManager to report various failures.
     *
     * @param conn_manager : the connection manager
     * @param failure_: the failure reason
     */
    void on_failure(ConnManager conn_manager, FailureType failure_);
}
