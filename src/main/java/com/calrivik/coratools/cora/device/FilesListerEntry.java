package com.calrivik.coratools.cora.device;

/**
 * Container for information about a file on a station.
 * Not all attributes are guaranteed to exist.
 */
public class FilesListerEntry { 
    
    /** 
     * Name of the file as returned by the station.
     * In many cases, this will be in the <em>device</em>:<em>file_name.ext</em>.
     * In some cases, the device may be missing.
     */
    public  String   name;
    
    /** True if the file is read-only. */
    public  Boolean  attr_read_only;
    
    /** True if the file runs on power up. */
    public  Boolean  attr_run_power_up;
    
    /** True if the file is currently runnning. */
    public  Boolean  attr_run_now;
    
    /** Size of the file, in bytes, if known. */
    public  Long     attr_file_size;
    
    /** Display-formatted string describing the last date and time the file was changed.  */
    public  String   attr_last_update;
    
    /** True if current paused. */
    public  Boolean  attr_paused;
    
    /**
     * The constructor is package-private, so entries are created inside this package. Attributes
     * the station did not report stay null, which is why boxed types are used.
     */
    FilesListerEntry() {
        
    };     

    /**
     * @return The device name portion of the name, or the entire name
     *         if the device part is missing.    
     */
    public String get_device() {
        // name must be non-null. The returned device part keeps its colon, for example
        // "CPU:prog.cr" gives "CPU:". Only the first colon counts.
        int first_colon_pos = name.indexOf(":");
        
        String rtn = name;
        if (first_colon_pos >= 0) {
            rtn = name.substring(0, first_colon_pos + 1);
        }
        
        return rtn;
    }
    
    /**
     * @return The file name portion of the name, or the entire name
     *         if the device part is missing.    
     */
    public String get_file_name() {
        int first_colon_pos = name.indexOf(":");

        String rtn = name;
        // A name ending in the colon gives an empty file name, for example "CPU:" gives "".
        // "CPU:prog.cr" gives "prog.cr".
        if (first_colon_pos >= 0) {
            rtn = "";
            if (first_colon_pos < name.length() - 1) {
                rtn = name.substring(first_colon_pos + 1, name.length());
            }
        }

        return rtn;
    }

    @Override
    public String toString() {
        return name;
    }
}
