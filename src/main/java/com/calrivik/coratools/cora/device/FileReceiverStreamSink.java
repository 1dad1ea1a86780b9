package com.calrivik.coratools.cora.device;

import java.io.IOException;
import java.io.OutputStream;

/** {@link FileReceiverSink} implementation which passes fragments to an
 * <CODE>OutputStream</CODE>.
 */
public class FileReceiverStreamSink implements FileReceiverSink{

  /** Constructs a FileReceiverStreamSink.
    */
  public FileReceiverStreamSink(final OutputStream output_stream){
      output = output_stream;
  }

  /**  Receives file fragments.
    *
    * @param fragment    buffer containing file fragment
    * @param fragment_len number of valid bytes in <CODE>fragment</CODE>
    * @return             <CODE>true</CODE> only if the fragment was accepted as expected
    */
  @Override
  public boolean on_fragment(byte[] fragment,int fragment_len){
      boolean rtn = true;
      try{
          // Only the first fragment_len bytes are written; the rest of a reused buffer is ignored.
          output.write(fragment,0,fragment_len);
      }catch(IOException e){
          // A write failure is returned as a refused fragment rather than thrown.
          rtn = false;
      }
      return rtn;
  }

  /** Closes the output stream passed to the constructor.
   */
  @Override
  public void close(){
      try{
          // Close errors are ignored and the stream is dropped either way, so this sink serves one
          // transfer.
          output.close();
      }catch(IOException e){}
      output = null;
  }

  /*********************************************************************************
   *                           private data and methods
   ********************************************************************************/

  /** @exclude */
  private OutputStream output;
}
