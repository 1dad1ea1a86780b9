package com.calrivik.coratools.cora.device;

/** Interface implemented to receive file fragments from a FileReceiver.
 */
public interface FileReceiverSink {

  /**  Receives file fragments.
    *
    * @param fragment    buffer containing file fragment
    * @param fragment_len number of valid bytes in <CODE>fragment</CODE>
    * @return             <CODE>true</CODE> only if the fragment was accepted as expected
    */
    public boolean on_fragment(byte[] fragment,int fragment_len);

  /**  Called by the receiver when it finishes.
    */
  public void close();
}
