package com.calrivik.coratools.cora.lgrnet;

import com.calrivik.coratools.cora.ClientBase;

/// <summary>
/// Interface implemented by clients that intend to use a BrokerLister.
/// </summary>
public interface BrokerListerClient
{
    /**
     * Possible errors that can be reported to instances' on_failure() methods.
     */
    public enum FailureType
    {
        /**
         * An enumeration value to indicate that an unknown failure occurred.
         */
        failure_unknown,

        /**
         * An enumeration value to indicate that there was a problem with the
         * session, such as an unsupported version or connection block, or a bad
         * connection.
         */
        failure_session,

        /**
         * An enumeration value to indicate that there was a security problem, such
         * as a denied logon or subscription.
         */
        failure_security,

        /**
         * An enumeration value to indicate that there was a logon failure.
         */
        failure_logon,

        /**
         * An enumeration value to indicate that some requested operation is
         * unsupported.
         */
        failure_unsupported;

        /**
         * Returns a human-readable string describing this value.
         * @return A human readable string describing this value.
         */
        @Override
        public String toString()
        {
            // Each value reuses the text of the matching ClientBase.CorabaseFailureType, so
            // failures relayed from on_corabase_failure() read the same as the ClientBase ones.
            String rtn;
            switch (this)
            {
                case failure_logon:
                    rtn = ClientBase.CorabaseFailureType.failure_logon.toString();
                    break;
                case failure_security:
                    rtn = ClientBase.CorabaseFailureType.failure_security.toString();
                    break;
                case failure_session:
                    rtn = ClientBase.CorabaseFailureType.failure_session.toString();
                    break;
                case failure_unsupported:
                    rtn = ClientBase.CorabaseFailureType.failure_unsupported.toString();
                    break;
                // failure_unknown has no case of its own and takes this branch, as would any value
                // added later without a case.
                default:
                    rtn = ClientBase.CorabaseFailureType.failure_unknown.toString();
                    break;
            }
            return rtn;
        }
    }

    /**
     * This method is called after the broker lister has started successfully.
     * @param broker_lister The broker lister.
     */
    void on_started(BrokerLister broker_lister);

    /**
     * This method is called upon failure of a broker lister.
     * @param broker_lister The broker lister.
     * @param reason The reason for failure.
     */
    void on_failure(BrokerLister broker_lister, FailureType reason);

    /**
     * This method is called upon the detection of an added broker.
     * @param broker_lister The broker lister.
     * @param entry The added broker.
     */
    void on_broker_added(BrokerLister broker_lister, BrokerListerEntry entry);

    /**
     * This method is called upon the detection of a deleted broker.
     * @param broker_lister The broker lister.
     * @param entry The deleted broker.
     */
    void on_broker_deleted(BrokerLister broker_lister, BrokerListerEntry entry);

    /**
     * This method is called upon the detection of a renamed broker.
     * @param broker_lister The broker lister.
     * @param entry The renamed broker.
     * @param old_name The original name.
     */
    void on_broker_renamed(BrokerLister broker_lister, BrokerListerEntry entry, String old_name);
}
