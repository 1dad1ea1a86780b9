package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;

///
/// <summary>
/// Interface implemented by clients that intend to use a NetworkMapper.
/// </summary>
///
public interface NetworkMapperClient {
    ///
    /// <summary>
    /// Possible failures reported to on_networkmap_failure().
    /// </summary>
    ///
    enum FailureType
    {
        ///
        /// <summary>
        /// An enumeration value to indicate that an unknown failure occurred.
        /// </summary>
        ///
        failure_unknown,

        ///
        /// <summary>
        /// An enumeration value to indicate that there was a problem with the
        /// session, such as an unsupported version or connection block, or a bad
        /// connection.
        /// </summary>
        ///
        failure_session,

        ///
        /// <summary>
        /// An enumeration value to indicate that there was a security problem, such
        /// as a denied logon or subscription.
        /// </summary>
        ///
        failure_security,

        ///
        /// <summary>
        /// An enumeration value to indicate that some requested operation is
        /// unsupported.
        /// </summary>
        ///
        failure_unsupported,

        ///
        /// <summary>
        /// An enumeration value to indicate that there was a logon failure.
        /// </summary>
        ///
        failure_logon,

        ///
        /// <summary>
        /// An enumeration value to indicate that an invalid view ID was specified, the view does not exist.
        /// </summary>
        ///
        failure_invalid_view_id,

        ///
        /// <summary>
        /// An enumeration value to indicate that the view was deleted.
        /// </summary>
        ///
        failure_view_deleted;

        /**
         * The session, security, unsupported and logon values reuse the ClientBase text. The two
         * view failures use their own text, and failure_unknown takes the default.
         */
        @Override
        public String toString() {
            String rtn;
            switch (this) {
                case failure_session: rtn = ClientBase.CorabaseFailureType.failure_session.toString(); break;
                case failure_invalid_view_id: rtn = "invalid view ID"; break;
                case failure_security: rtn = ClientBase.CorabaseFailureType.failure_security.toString(); break;
                case failure_unsupported: rtn = ClientBase.CorabaseFailureType.failure_unsupported.toString(); break;
                case failure_logon: rtn = ClientBase.CorabaseFailureType.failure_logon.toString(); break;
                case failure_view_deleted: rtn = "view was deleted"; break;
                default: rtn = ClientBase.CorabaseFailureType.failure_unknown.toString(); break;
            }
            return rtn;
        }
    }


    ///
    /// <summary>
    /// Enumeration of the reason why the status of the network map changed.
    /// </summary>
    ///
    enum ChangeReasonType {
        ///
        /// Device tree enumerated after the subscription started.
        ///
        change_started(104),

        ///
        /// Device tree change because a new device was added.
        ///
        change_device_added(106),

        ///
        /// Device tree change due to a renaming.
        ///
        change_device_renamed(110),

        ///
        /// Device tree change due to a device being deleted.
        ///
        change_device_deleted(112),

        ///
        /// Device tree change due to a branch being moved (added, deleted, or changed).
        ///
        change_branch_moved(119),

        ///
        /// Device tree change from end of initial scan.
        ///
        change_batch_mode_ended(171),

        ///
        /// Device tree enumerated for a user defined view.
        ///
        change_view_map(960);

        /**
         * This is the numeric reason code carried in a map notification.
         * NetworkMapper.on_enum_map_not() compares the received code against get_reason().
         */
        int reason;

        /**
         * change_view_map is never matched from a received code, since on_enum_map_not() checks
         * only five values. on_enum_view_map_not() passes it directly.
         */
        ChangeReasonType(int reason_) {
            reason = reason_;
        }

        /**
         * change_started is also the fallback for any unmatched code, so receiving it does not
         * prove the code was 104.
         */
        public int get_reason() {
            return reason;
        }
    }

    ///
    /// <summary>
    /// This method is called upon failure of the NetworkMapper.
    /// </summary>
    /// <param name="mapper">The mapper.</param>
    /// <param name="reason">The reason for failure.</param>
    ///
    void on_networkmap_failure(NetworkMapper mapper, FailureType reason);

    ///
    /// <summary>
    /// This method is called on an enumeration of logger devices.
    /// </summary>
    /// <param name="mapper">The mapper.</param>
    /// <param name="reason">The reason for the enumerated list</param>
    ///
    void on_networkmap_change(NetworkMapper mapper, NetworkMapperClient.ChangeReasonType reason);
}
