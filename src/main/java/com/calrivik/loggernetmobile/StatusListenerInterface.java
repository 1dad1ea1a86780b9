/*
 * Callback that receives the advisor, the status records it delivered, and whether any errors
 * occurred.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.broker.DataAdvisor;
import com.calrivik.coratools.cora.broker.Record;

import java.util.List;

// Callback for receiving updated status records
public interface StatusListenerInterface
{
	public void onStatusUpdated(DataAdvisor advisor, List<Record> statusResults, boolean hasErrors);
}
