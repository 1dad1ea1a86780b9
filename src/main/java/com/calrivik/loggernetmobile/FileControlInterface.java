/*
 * Callback through which the outcome of a file-control action is delivered.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.FileControllerClient;

public interface FileControlInterface 
{
	public void onFileActionFinished(FileControllerClient.OutcomeType outcome);
}
