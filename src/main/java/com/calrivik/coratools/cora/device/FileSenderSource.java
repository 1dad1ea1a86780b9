package com.calrivik.coratools.cora.device;

/** Interface implemented to provide bytes for transferring to the device.
 */
public interface FileSenderSource {


  /** Returns <CODE>true</CODE> if the source has no more bytes.
    * @return <CODE>true</CODE> if the source has no more bytes; otherwise <CODE>false</CODE>
    */
    public boolean at_end();

  /** Fills the buffer with the next piece of data.
    * @param buff buffer receiving previously unread bytes
    * @return the number of bytes placed in <CODE>buff</CODE>
    */
    public int read_buff(byte[] buff);
}
