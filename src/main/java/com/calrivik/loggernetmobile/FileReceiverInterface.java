package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.FileReceiverClient;

/*  The FileReceiverInterface is used to allow the file receiver service to inform its client about
 *  certain events without binding to it.  Listed here are the methods that may get called from
 *  the file receiver service.  The class in which these methods resides must implement the interface.
 */

public interface FileReceiverInterface {
    void onFileReceived(FileReceiverClient.OutcomeType outcome);
    /**
     * Used instead of onFileReceived when a single file was fetched for viewing.
     */
    void onViewFileReceived(String fileName, FileReceiverClient.OutcomeType outcome);
    /**
     * fileSize comes from the device listing and is 0 when none was given.
     */
    void onFragment(String fileName, long fileSize, long bytesReceived);
}
