/*
 * Callback that ServerConnection invokes once its symbols browser has started.
 */
package com.calrivik.loggernetmobile;

public interface ServerConnectionInterface {
	public void onSymbolBrowserReady();

}
