/*
 * Callbacks through which NetworkMapService delivers the current views with a writable flag, or a
 * connection failure.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.lgrnet.ViewsLister;
import com.calrivik.coratools.cora.lgrnet.ViewsListerClient;

import java.util.List;

public interface NetworkMapInterface {
	public void MapViewsUpdated(List<ViewsLister.ViewType> views, boolean writable);

	public void FailedToConnect(ViewsListerClient.FailureType failure);
}
