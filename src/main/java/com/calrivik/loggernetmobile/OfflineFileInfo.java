/*
 * Holds a snapshot of one file or directory for the offline file list: its path, names,
 * modification time and size, plus a count of matching files beneath it for a directory. The
 * constructor reads all values once, walking directory trees recursively, so later changes on disk
 * are not seen. Items sort with directories first and then by case-insensitive name. Each item
 * carries a selection flag that the list rows toggle.
 */
package com.calrivik.loggernetmobile;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OfflineFileInfo implements Serializable, Comparable<OfflineFileInfo> {
	private static final long serialVersionUID = 1L;
	/**
	 * Pattern used by getLastModified: month, two-digit day and year, and a 12-hour clock with an
	 * AM/PM marker.
	 */
	public final static String DATE_FORMAT = "M/dd/yy hh:mm:ss a";
	private String absolutePath;
	private String name;
	private String nameToDisplay;
	private boolean isDirectory;
	private Date lastModified;
	/**
	 * Comma-separated suffixes from the constructor; they affect numFiles only, never size.
	 */
	private String[] fileFilters;
	private boolean selected;
	private long size;
	private long numFiles;
	
	/**
	 * fileFilter must not be null, since split is called on it. For a plain file, size is its
	 * length and numFiles stays 0. For a directory, both come from a full recursive walk, which
	 * can be slow on deep trees.
	 */
	public OfflineFileInfo(String filePath, String fileFilter) {
		File file = new File(filePath);
		this.absolutePath = file.getAbsolutePath();
		this.name = file.getName();
		this.nameToDisplay = this.name;
		this.isDirectory = file.isDirectory();
		// File.lastModified returns 0 for a missing file, which gives the epoch.
		this.lastModified = new Date(file.lastModified());
		this.fileFilters = fileFilter.split(",");
		
		if (file.isDirectory()) {
			this.size = dirSize(file);
		} else {
			this.size = file.length();
		}
		
		if (file.isDirectory()) {
			this.numFiles = dirNumFiles(file);
		} else {
			this.numFiles = 0;
		}
		
		this.selected = false;
	}
	
	/**
	 * Runs the full scan first and then replaces only the display name, so getName still returns
	 * the on-disk name.
	 */
	public OfflineFileInfo(String filePath, String nameToDisplay, String fileFilter) {
		this(filePath, fileFilter);
		this.nameToDisplay = nameToDisplay;
	}
	
	public String getAbsolutePath() {
		return this.absolutePath;
	}
	
	public String getName() {
		return this.name;
	}
	
	public String getNameToDisplay() {
		return this.nameToDisplay;
	}
	
	public long getSize() {
		return size;
	}
	
	public boolean getSelected() {
		return selected;
	}
	
	public void setSelected(boolean state) {
		selected = state;
	}
	
	public boolean isDirectory() {
		return isDirectory;
	}
	
	public long getNumFiles() {
		return numFiles;
	}
	
	public String getLastModified() {
		
		// Builds a new formatter on each call, using the default locale and time zone.
		SimpleDateFormat timeFormatter = new SimpleDateFormat(DATE_FORMAT);
	
		return timeFormatter.format(lastModified);
		
	}
	
	/*************************************************
	 * Find out the total size of the folders
	 * 
	 * @param	dir		Parent directory
	 * @return	long	Total size of all files
	 */
	private long dirSize(File dir) {

	    // Sums the lengths of files at every depth, with no filtering. listFiles returns null on
	    // an I/O error, and that counts as 0.
	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        if (fileList == null) {
	            return result;
	        }
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirSize(fileList[i]);
	            } else {
	                // Sum the file size in bytes
	                result += fileList[i].length();
	            }
	        }	  
	        return result; // return the file size
	    }
	    return 0;
	}
	
	/*************************************************
	 * Find out how many recursive files in the directory
	 * 
	 * @param	dir		Parent directory
	 * @return	long	Number of recursive files in directory
	 */
	private long dirNumFiles(File dir) {

	    if (dir.exists()) {
	        long result = 0;
	        File[] fileList = dir.listFiles();
	        if (fileList == null) {
	            return result;
	        }
	        for(int i = 0; i < fileList.length; i++) {
	            // Recursive call if it's a directory
	            if(fileList[i].isDirectory()) {
	                result += dirNumFiles(fileList[i]);
	            } else {
	            	// Adds one for each filter suffix the name ends with, comparing in lower case;
	            	// directories themselves are never counted.
	            	if (fileFilters.length > 0){
	            		for (int j=0; j<=fileFilters.length-1; j++){
	            			if (fileList[i].getName().toLowerCase().endsWith(fileFilters[j].toLowerCase())){
	            				result += 1;
	            			}
	            		}
	            	}
	            	else {
	            		result += 1;
	            	}
	            }
	        }	  
	        return result; // return the number of files
	    }
	    return 0;
	}
	
	@Override
	public int compareTo(OfflineFileInfo another) {
		// Directories sort before files, and names within each group compare upper-cased, so
		// folder "zeta" comes before file "alpha" and "b.dat" before "C.dat".
		if (isDirectory && another.isDirectory()) {
			return this.name.toUpperCase().compareTo(another.getName().toUpperCase());
		} else if (isDirectory && !another.isDirectory()) {
			return -1;
		} else if (!isDirectory && another.isDirectory()) {
			return 1;
		} else {
			return this.name.toUpperCase().compareTo(another.getName().toUpperCase());
		}
	}
}
