package com.calrivik.loggernetmobile;

import com.calrivik.coratools.cora.device.ProgramFileSenderClient;

/**
 * Receiver of SendFileService progress. Calls happen only while SendFileService.sendFileClient is
 * non-null.
 */
public interface SendFileInterface {
/**
 * Notifies the client that the table definitions are being retrieved from the data logger.
*/
public void onGettingTables();
/**
 * Notifies the client that a fragment of the program file has been sent.
 * @param bytesSent The number of bytes sent so far.
 * @param totalBytes The total number of bytes to send.
*/
public void onFragmentSent(long bytesSent, long totalBytes);
/**
 * Notifies the client that the last fragment of the program file has been sent.
*/
public void onFileSent();
/**
 * Notifies the client that the file send transaction has ended.
 * @param outcome The outcome of the file transaction.
*/
public void onFileSendComplete(ProgramFileSenderClient.OutcomeType outcome);


}
