/*
 * Reads and writes files under a base directory in public external storage. The one-shot methods
 * write a whole byte array, or read a whole file into the public data and dataLength fields. The
 * streaming path starts with openFileToWrite, which opens a buffered stream; writeToFile then
 * appends to it, flush forces it to disk and closeFile ends it. writeToFile, flush and closeFile
 * depend on an earlier openFileToWrite that returned true, because outBuf and outStream are only
 * assigned there. Static helpers build paths, delete directory trees and archive a file by
 * renaming it to a numbered name.
 */
package com.calrivik.loggernetmobile;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileHelper {
    /**
     * Base directory name from Utility; getExternalFile resolves every path relative to it inside
     * public external storage.
     */
    public final static String LNMobile = Utility.getBaseDirectoryName();

    /**
     * Stream state for the streaming write path; these stay null until openFileToWrite succeeds.
     */
    private BufferedOutputStream outBuf;
    private FileOutputStream outStream;
    private String filename;

    /**
     * Set by readExternalFile before its read loop runs, so a call that returns false may still
     * have changed them.
     */
    public byte[] data;
    public int dataLength;

    /**
     * Only a full MEDIA_MOUNTED state counts as writable; a read-only mount returns false.
     */
    public static boolean canWriteFiles() {
        return Boolean.valueOf(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED));
    }

    /**
     * A read-only mount counts as readable as well as a full mount.
     */
    public static boolean canReadFiles() {
        String state = Environment.getExternalStorageState();
        return Boolean.valueOf(state.equals( Environment.MEDIA_MOUNTED ) || state.equals(Environment.MEDIA_MOUNTED_READ_ONLY));
    }

    /**
     * Writes the first length bytes of theData, replacing any existing file because the stream is
     * not opened in append mode. It returns false without throwing when storage is not writable or
     * when any exception occurs.
     */
    public boolean writeExternalFile(String directory, String fileName, byte[] theData, int length) {
        boolean result = false;

        if (canWriteFiles()) {
            File myDir = null;

            myDir = getExternalFile(directory, null);
            // Creates the directory and any missing parents; if this fails, opening the stream
            // below throws and the catch returns false.
            myDir.mkdirs();

            File theFile = new File(myDir, fileName);
            String absName = theFile.getAbsolutePath();

            try {
                BufferedOutputStream buffer = new BufferedOutputStream(
                        new FileOutputStream(theFile));
                // The finally block closes the stream even when write or flush throws.
                try {
                    buffer.write(theData, 0, length);
                    buffer.flush();
                } finally {
                    buffer.close();
                }

                result = true;
            } catch (Exception ex) {
                Log.w("ExternalStorage", "Error writing " + theFile, ex);
            }

        }
        return result;
    }

    /**
     * Loads the whole file into data and sets dataLength; returns false if storage is unreadable,
     * the file is missing, or reading fails.
     */
    public boolean readExternalFile(String directory, String fileName) {
        boolean result = false;
        if (canReadFiles()) {
            File theFile = null;

            theFile = getExternalFile(directory, fileName);
            String absName = theFile.getAbsolutePath();

            if (theFile.exists()) {
                try {
                    long fullLength = theFile.length();

                    // A Java array is indexed by int, so a file longer than Integer.MAX_VALUE
                    // bytes cannot fit in data.
                    if(fullLength > Integer.MAX_VALUE) {
                        throw new IOException(
                                "length of file is too long to read into array of bytes");
                    }
                    dataLength = (int)fullLength;

                    data = new byte[dataLength];

                    BufferedInputStream buffer = new BufferedInputStream(
                            new FileInputStream(theFile));

                    int offset = 0;
                    int numRead = 0;
                    // A single read may return fewer bytes than asked, so offsets accumulate until
                    // the array is full or read returns -1 at end of file; for example, a 10-byte
                    // file read as 6 then 4 bytes ends with offset 10.
                    while (offset < data.length
                            && (numRead = buffer.read(data, offset, data.length - offset)) >= 0) {
                        offset += numRead;
                    }

                    // Reaching end of file before offset hits data.length means the file yielded
                    // fewer bytes than length() reported.
                    if(offset < data.length) {
                        buffer.close();
                        throw new IOException("Unable to completely read file");
                    }

                    buffer.close();

                    result = true;
                } catch (Exception ex) {
                    Log.w("ExternalStorage", "Error writing " + theFile, ex);
                }
            }
        }
        return result;
    }

    /**
     * Resolves directory against the base directory; append true adds to an existing file, false
     * truncates it.
     */
    public boolean openFileToWrite(String directory, String fileName, boolean append) throws FileNotFoundException {
        File myDir = getExternalFile(directory, null);
        File theFile = new File(myDir, fileName);
        return openFileToWrite(myDir, theFile, append);
    }

    /**
     * Returns false without opening anything when storage is not writable; FileNotFoundException
     * from opening the stream reaches the caller.
     */
    public boolean openFileToWrite(File myDir, File theFile, boolean append) throws FileNotFoundException {
        boolean result = false;
        if (canWriteFiles()) {
            myDir.mkdirs();

            // Stored so getFileName can report the path of the currently open file.
            filename = theFile.getAbsolutePath();

            outStream = new FileOutputStream(theFile, append);
            outBuf = new BufferedOutputStream(outStream);

            result = true;
        }
        return result;
    }

    public void writeToFile(byte[] theData, int length) throws IOException {
        outBuf.write(theData, 0, length);
    }

    /**
     * getBytes encodes with the platform default charset.
     */
    public void writeToFile(String string) throws IOException {
        outBuf.write(string.getBytes());
    }

    /**
     * Flushing the buffer only hands bytes to the OS; the descriptor sync then forces them onto
     * the storage device.
     */
    public void flush() throws IOException {
        outBuf.flush();
        outStream.getFD().sync();
    }

    /**
     * The finally block closes the buffer, and with it the underlying stream, even if flush or
     * sync throws.
     */
    public void closeFile() throws IOException {
        try {
            this.flush();
        } finally {
            outBuf.close();
        }
    }

    public String getFileName() {
        return filename;
    }

    public static void deleteDirectory(File fileOrDirectory) {
        deleteRecursive(fileOrDirectory);
    }

    /**
     * Depth-first: children are deleted before their parent, because File.delete fails on a
     * non-empty directory.
     */
    static void deleteRecursive(File fileOrDirectory) {
        // A file, or a directory that cannot be read, lists null.
        File[] children = fileOrDirectory.listFiles();
        if (children != null)
            for (File child : children)
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Null or empty parts are skipped; ("logs", null) gives base/logs, and (null, "a.txt") gives
     * base/a.txt.
     */
    public static File getExternalFile(String subdirectory, String fileName) {
        File theFile = Environment.getExternalStoragePublicDirectory( LNMobile);
        if(subdirectory != null && !subdirectory.equals("")) {
            theFile = new File(theFile, subdirectory);
        }

        if(fileName != null && !fileName.equals("")){
            theFile = new File(theFile, fileName);
        }

        return theFile;
    }

    /**
     * Renames fileNameNoExt+extension to the first unused numbered name; with "data" and ".dat",
     * if data_1.dat exists the file becomes data_2.dat. extension must include its dot. Returns
     * the rename result, or false when storage is not writable.
     */
    public boolean archiveFile(File myDir, String fileNameNoExt, String extension) {
        boolean result = false;
        if (canWriteFiles()) {

            File origFile = new File(myDir, fileNameNoExt + extension);

            int counter = 1;
            File archiveFile = new File(myDir, fileNameNoExt + "_" +  counter + extension);
            while(archiveFile.exists()){
                counter++;
                archiveFile = new File(myDir, fileNameNoExt + "_" +  counter + extension);
            }

            result = origFile.renameTo(archiveFile);

        }
        return result;
    }
}
