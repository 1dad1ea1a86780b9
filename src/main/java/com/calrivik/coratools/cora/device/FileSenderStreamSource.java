package com.calrivik.coratools.cora.device;

import java.io.IOException;
import java.io.InputStream;

/** {@link FileSenderSource} implementation which uses an InputStream as the data source.
 *
 */
public class FileSenderStreamSource implements FileSenderSource{

  /** Constructs a FileSenderStreamSource.
    * @param input_stream the InputStream supplying the data
    */
    public FileSenderStreamSource(InputStream input_stream){
        input = input_stream;
    }

  /** Returns true if the end of the data has been reached.
   * @return <CODE>true</CODE> if the end of the data has been reached
   */
   @Override
   public boolean at_end(){
       // A dropped stream counts as ended. A stream reporting zero bytes available is also taken
       // as ended, and an error from available() leaves the answer true.
       boolean rtn = true;
       if ( input!=null ){
           try{
               if ( input.available()>0 ) rtn = false;
           }catch(IOException e){}
       }
       return rtn;
   }

   /** Returns a chunk of the stream's data.
    * @return the number of bytes read into <CODE>buff</CODE>
    */
   @Override
   public int read_buff(final byte[] buff){
       int rtn=0;
       if ( input!=null ){
           try{
               // The read may fill less than buff; the count returned is the fragment length
               // FileSender sends.
               rtn=input.read(buff);
               // End of stream becomes a zero count and closes the stream, so later calls return 0
               // and at_end() returns true.
               if ( rtn<0 ){
                   rtn=0;
                   input.close(); input=null;
               }
           }catch(IOException e){
               rtn=0;
               try{ input.close(); }catch(IOException e2){}
               input=null;
           }
       }
       return rtn;
   }

   /*********************************************************************************
    *                           private data and methods
    ********************************************************************************/

   /** @exclude */
   InputStream input;
}
