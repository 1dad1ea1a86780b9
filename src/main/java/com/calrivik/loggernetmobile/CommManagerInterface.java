/*
 * Callback pair for a connection attempt: one receives the established link, the other the failure
 * type.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.CommResourceManager;
import com.calrivik.coratools.cora.device.CommResourceManagerClient;

public interface CommManagerInterface {
    abstract public void ConnectionEstablished( CommResourceManager link);
    abstract public void FailedToConnect(CommResourceManagerClient.FailureType type);
}
