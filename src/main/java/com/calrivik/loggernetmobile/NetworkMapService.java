/*
 * Logs on to the server as a started service and lists the network map views for the static
 * networkMapClient listener. onStartCommand starts a SymbolsBrowser with ServerConnection's user
 * name, password and router. Once the browser starts, it is stored as ServerConnection's comm
 * link, which ManualPollService polls through, and a ViewsLister is started on it. View changes
 * are passed on with a writable flag, and a failure from either step is reported and stops the
 * service.
 */
package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.calrivik.coratools.cora.lgrnet.ViewsLister;
import com.calrivik.coratools.cora.lgrnet.ViewsListerClient;
import com.calrivik.coratools.cora.symbols.SymbolBase;
import com.calrivik.coratools.cora.symbols.SymbolsBrowser;
import com.calrivik.coratools.cora.symbols.SymbolsBrowserClient;

public class NetworkMapService extends TransactionService implements
		ViewsListerClient, SymbolsBrowserClient {

	private SymbolsBrowser symbolsBrowser;
	private ViewsLister views_lister;
	public static NetworkMapInterface networkMapClient;
	String serverName;

	/**
	 * An access level equal to this marks the views read-only in on_viewslister_change.
	 */
	final int READONLY = 1000;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle b = intent.getExtras();
			serverName = b.getString("serverName");

			// A repeated start replaces any browser left from an earlier request.
			if (symbolsBrowser != null) {
				symbolsBrowser.finish();
			}
			symbolsBrowser = new SymbolsBrowser();
			symbolsBrowser.logon_name = ServerConnection.getInstance()
					.getUserName();
			symbolsBrowser.logon_password = ServerConnection.getInstance()
					.getPassword();
			symbolsBrowser.start(this, ServerConnection.getInstance()
					.getRouter());
		}
		return START_STICKY;
	}

	public void on_started(SymbolsBrowser component) {
		ServerConnection.getInstance().setCommLink(component);
		if (views_lister != null) {
			views_lister.finish();
		}
		views_lister = new ViewsLister();
		views_lister.start(this, component, false);
	}

	/**
	 * Maps the browser's logon, security, session and unsupported failures to the ViewsLister
	 * failure of the same name, and anything else to failure_unknown, so the listener handles one
	 * failure type. The service stops even with no listener set.
	 */
	public void on_failure(SymbolsBrowser component,
			SymbolsBrowserClient.FailureType failure) {
		if (networkMapClient != null) {
			ViewsListerClient.FailureType failureType;
			switch (failure) {
			case failure_logon:
				failureType = ViewsListerClient.FailureType.failure_logon;
				break;
			case failure_security:
				failureType = ViewsListerClient.FailureType.failure_security;
				break;
			case failure_session:
				failureType = ViewsListerClient.FailureType.failure_session;
				break;
			case failure_unsupported:
				failureType = ViewsListerClient.FailureType.failure_unsupported;
				break;
			default:
				failureType = ViewsListerClient.FailureType.failure_unknown;
				break;
			}
			networkMapClient.FailedToConnect(failureType);
		}
		disconnect();
	}

	@Override
	public void on_symbol_added(SymbolsBrowser component, SymbolBase symbol) {
		// not interested in symbol notifications
	}

	@Override
	public void on_symbol_removed(SymbolsBrowser component, SymbolBase symbol) {
		// not interested in symbol notifications
	}

	@Override
	public void on_viewslister_change(ViewsLister component,
			ViewsListerClient.ChangeType change) {
		// Sends the lister's whole current views list on every change, whatever the change type.
		if (networkMapClient != null) {
			networkMapClient.MapViewsUpdated(component.views,
					component.lgrnet_access_level != READONLY);
		}
	}

	@Override
	public void on_viewslister_failure(ViewsLister component,
			ViewsListerClient.FailureType failure) {
		if (networkMapClient != null) {
			networkMapClient.FailedToConnect(failure);
		}
		disconnect();
	}

	private void disconnect() {
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (views_lister != null) {
			views_lister.finish();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
