/*
 * Callbacks that FileSenderService calls through its static field to report send progress and
 * outcome.
 */
package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.FileSenderClient;

public interface FileSendInterface {

    void onFileSendComplete(String filename, FileSenderClient.OutcomeType outcome);
    void onFragmentSent(String filename, long bytesSent, long totalBytes);
}
