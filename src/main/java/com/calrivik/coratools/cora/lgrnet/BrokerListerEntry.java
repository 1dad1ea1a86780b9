package com.calrivik.coratools.cora.lgrnet;

/// <summary>
/// Row objects used for the enumerated brokers list.
/// </summary>
public class BrokerListerEntry
{
    /// <summary>
    /// The possible values for a broker type code.
    /// </summary>
    public enum BrokerTypeCode
    {
            /// <summary>
            /// The broker is an active broker.
            /// </summary>
        type_active(1),

            /// <summary>
            /// The broker is a backup broker.
            /// </summary>
            type_backup(2),

            /// <summary>
            /// The broker is a client-defined broker.
            /// </summary>
        type_client_defined(3),

            /// <summary>
            /// The broker is a statistics broker.
            /// </summary>
        type_statistics(4);

        /// <summary>
        /// The private value of this broker type.
        /// </summary>
        private int value;

        /// <summary>
        /// Get the integer value of this enum.
        /// </summary>
        public int get_value()
        {
            // This is the type code as carried in the broker enumeration notification.
            // BrokerLister compares the raw code against it to pick the mask bit.
            return value;
        }

        /// <summary>
        /// Initializes a new instance of the enum class, with the specified value.
        /// </summary>
        /// <param name="value_">The value for this enum.</param>
        BrokerTypeCode(int value_)
        {
            // Codes 1 to 4 pair in order with the mask bits 1, 2, 4 and 8. A received code
            // matching none of them makes BrokerLister drop the change.
            value = value_;
        }
    }

    /// <summary>
    /// The name of this broker.
    /// </summary>
    public String name;

    /// <summary>
    /// The ID of this broker.
    /// </summary>
    public int broker_id;

    /// <summary>
    ///The type code for this broker.
    /// </summary>
    public BrokerTypeCode broker_type;
}
