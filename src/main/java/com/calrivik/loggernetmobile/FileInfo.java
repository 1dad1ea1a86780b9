/*
 * Holds the name, size, run flags, last-update text and paused flag of one entry from a device
 * file listing, plus a selected flag for the UI. The public constructor copies a FilesListerEntry
 * and fills in defaults for its nullable fields. The Parcelable methods write and read the fields
 * in one fixed order, and selected is not written, so a copy arriving through an intent is always
 * unselected.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.cora.device.FilesListerEntry;

import java.text.DecimalFormat;

 /* This class stores file information.  It is not related to java.io.File. It implements Parcelable which allows it to be stored in an arraylist and then passed
    through intents.
*/
public class FileInfo implements Parcelable {
    private String name;
    private long size;
    private boolean runNow;
    private boolean runOnStart;
    private String lastUpdate;
    private boolean paused;
    private boolean selected;

    /**
     * attr_file_size, attr_last_update and attr_paused may be null; they default to 0, "" and
     * false.
     */
    public FileInfo(FilesListerEntry drive){
        name = drive.get_file_name();
        runNow = drive.attr_run_now;
        runOnStart = drive.attr_run_power_up;

        if (drive.attr_file_size != null){
            size = drive.attr_file_size.longValue();
        }
        else{
            size = 0;
        }

        if(drive.attr_last_update != null) {
            lastUpdate = drive.attr_last_update;
        } else {
            lastUpdate = "";
        }
        if(drive.attr_paused != null){
            paused = drive.attr_paused.booleanValue();
        } else {
            paused = false;
        }

        selected = false;
    }

    public String getName(){
        return name;
    }

    /**
     * Formats the size with decimal units (1000-based) and two decimals, or returns "" for size 0.
     * Each threshold is strictly greater-than: 1500000 gives 1.50 MB, exactly 1000000 gives
     * 1000.00 KB, and 500 gives 0.50 KB.
     */
    public String getSize(){
        String formattedSize;
        String dataUnit;

        if (size == 0){
            formattedSize = "";
        }
        else {
            DecimalFormat format = new DecimalFormat("0.00");
            double number;
            if (size > 1000000000){
                dataUnit = " GB";
                number = (double) size / 1000000000;
                formattedSize = format.format(number) +  dataUnit;
            }
            else if (size > 1000000){
                dataUnit = " MB";
                number = (double) size / 1000000;
                formattedSize = format.format(number) +  dataUnit;
            }
            else {
                dataUnit = " KB";
                number = (double) size / 1000;
                formattedSize = format.format(number) + dataUnit;
            }
        }

        return formattedSize;
    }

    public long getFileSize(){
        return size;
    }

    public boolean getRunNow(){
        return runNow;
    }

    public boolean getRunOnStart(){
        return runOnStart;
    }

    public String getLastUpdate(){
        return lastUpdate;
    }

    public boolean getPaused(){return paused;}

    public void setSelected(boolean check){
        selected = check;
    }

    public boolean getSelected(){
        return selected;
    }


    /**
     * Android uses this creator to rebuild FileInfo objects, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    /**
     * Must read in the same order writeToParcel writes. Booleans arrive as ints where -1 means
     * true; selected is not in the parcel, so it keeps its default of false.
     */
    private FileInfo(Parcel in) {
        name = in.readString();
        size = in.readLong();
        int result = in.readInt();
        runNow = result == -1;
        result = in.readInt();
        runOnStart = result == -1;
        lastUpdate = in.readString();
        result = in.readInt();
        paused = result == -1;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Each boolean is written as -1 for true and 0 for false, matching the checks in the parcel
     * constructor.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeLong(size);
        if (runNow)
            out.writeInt(-1);
        else
            out.writeInt(0);
        if (runOnStart)
            out.writeInt(-1);
        else
            out.writeInt(0);
        out.writeString(lastUpdate);
        if (paused)
            out.writeInt(-1);
        else
            out.writeInt(0);
    }

}
