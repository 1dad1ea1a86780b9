/*
 * Runs one manual poll of a named station as a started service, on the comm link that
 * ServerConnection holds. It forwards progress and outcome to the static manualPollInterface
 * listener. It stops itself when the poll completes, or when progress arrives with no listener
 * set.
 */
package com.calrivik.loggernetmobile;

import android.content.Intent;
import android.os.IBinder;

import com.calrivik.coratools.cora.device.ManualPoller;
import com.calrivik.coratools.cora.device.ManualPollerClient;

public class ManualPollService extends TransactionService implements
		ManualPollerClient {

	private ManualPoller poller;
	public static ManualPollInterface manualPollInterface;

	/**
	 * A restart with no intent stops at once; a new request finishes any poll already running
	 * before it starts its own.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			stopSelf();
			return START_NOT_STICKY;
		}
		String stationName = intent.getStringExtra("stationName");

		if (poller != null) {
			poller.finish();
		}
		poller = new ManualPoller();
		poller.device_name = stationName;

		poller.start(this, ServerConnection.getInstance().getCommLink(), false);

		return START_STICKY;
	}

	public void on_status(ManualPoller component, long values_expected,
			long values_collected) {
		if (manualPollInterface != null) {
			manualPollInterface.ManualPollStatusUpdate(values_expected,
					values_collected);
		} else {
			// With no listener to report to, the poll is abandoned and the service stopped.
			poller = null;
			component.finish();
			stopSelf();
		}
	}

	public void on_complete(ManualPoller component,
			ManualPollerClient.OutcomeType outcome) {
		if (manualPollInterface != null) {
			manualPollInterface.ManualPollComplete(outcome);
		}
		component.finish();
		poller = null;
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (poller != null) {
			poller.finish();
			poller = null;
		}
		super.onDestroy();
	}
}
