/*
 * Callbacks that ManualPollService uses to report a manual poll's progress counts and final
 * outcome.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.ManualPollerClient;

public interface ManualPollInterface {
	public void ManualPollStatusUpdate(long values_expected,
			long values_collected);
	public void ManualPollComplete(ManualPollerClient.OutcomeType outcome);
}
