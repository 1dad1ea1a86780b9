/*
 * Holds one storage drive of a logger device: its name, size, free space and the files listed on
 * it. It can be passed between Android components as a Parcelable. It is built from the
 * FilesListerEntry for the drive; addFile takes further entries, skips names already present
 * (ignoring case) and adds each new file's size to driveSize. The parcel constructor reads fields
 * in the order writeToParcel writes them.
 */
package com.calrivik.loggernetmobile;

import android.os.Parcel;
import android.os.Parcelable;

import com.calrivik.coratools.cora.device.FilesListerEntry;

import java.util.ArrayList;

public class DeviceDrive implements Parcelable {
	private String driveName =	"";
	private long driveSize =	0;
	private long freeSpace =	0;
	
	public ArrayList<FileInfo> fileList = new ArrayList<FileInfo>();
	
	public static final Parcelable.Creator<DeviceDrive> CREATOR
    	= new Parcelable.Creator<DeviceDrive>() {
		public DeviceDrive createFromParcel(Parcel in) {
	    	return new DeviceDrive(in);
    	}
	
    	public DeviceDrive[] newArray(int size) {
        	return new DeviceDrive[size];
    	}
	};
	
	
	private DeviceDrive(Parcel in) {
		driveName = 	in.readString();
		driveSize =	   	in.readLong();
		freeSpace =	   	in.readLong();
		// The list is emptied before readList appends the parcelled files into it.
		if (fileList == null)
			fileList = new ArrayList<FileInfo>();
		else
			fileList.clear();
	   	in.readList(fileList, FileInfo.class.getClassLoader());
	}
		
	/**
	 * The entry's attr_file_size is taken as free space and also as the starting driveSize.
	 * driveSize therefore ends up as free space plus added file sizes: 500 free plus files of 100
	 * and 200 gives 800, which is 38% used.
	 */
	public DeviceDrive(FilesListerEntry drive) {  
		this.driveName = drive.get_device();
		if (drive.attr_file_size != null)
			freeSpace = drive.attr_file_size;
		else
			freeSpace = 0;
		driveSize = freeSpace;
	
		// A drive entry that also names a file adds that file to the list.
		if ((drive.get_file_name() != null) && (!drive.get_file_name().equalsIgnoreCase("")))
			addFile(drive);
	}

	public void addFile(FilesListerEntry file) {
		int countBefore = fileList.size();
		addFileToList(new FileInfo(file));
		// Size counts only when the file was really added, so a duplicate name leaves driveSize
		// unchanged.
		if ((fileList.size() > countBefore) && (file.attr_file_size != null))
			driveSize = driveSize + file.attr_file_size;
	}
	
	private void addFileToList(FileInfo file) {
		boolean canAddFile = true;
		for(int i = 0; i<fileList.size(); i++) {
			if (fileList.get(i).getName().equalsIgnoreCase(file.getName())) {
				canAddFile = false;
				break;
			}
		}
		if (canAddFile) {
			fileList.add(file);
		}
	}
	
	public String getDriveName() {
		return driveName;
	}
	
	public int getNumFiles() {
		return fileList.size();
	}
	
	public long getDriveSize() {
		return this.driveSize;
	}
	
	public long getFreeSpace() {
		return this.freeSpace;
	}
	
	/**
	 * Rounds to the nearest percent and reports at least 1 when any file is listed, so a drive
	 * holding only tiny files does not show 0%.
	 */
	public int getUsedPercentage() {
		// total_space - free_space = used_space
		double usedSpace = (driveSize - freeSpace);
		double percent = (usedSpace/driveSize)*100;
		
		int percentUsed = (int) Math.round(percent);
		
		// This will fix the issue with percentUsed rounding down to 0 when there are files in the list
		if(percentUsed == 0 && fileList.size() > 0) {
			percentUsed = 1;
		} 
		
		return percentUsed;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
	   out.writeString(driveName);
	   out.writeLong(driveSize);
	   out.writeLong(freeSpace);
	   out.writeList(fileList);
	   
	}
	
}
