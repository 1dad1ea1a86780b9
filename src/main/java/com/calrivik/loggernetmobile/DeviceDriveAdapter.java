/*
 * Binds each DeviceDrive to a device_drive_layout row in a list, showing the drive name, the file
 * count, a used-space bar and "free of total" text. A recycled row passed in by the list is reused
 * rather than inflated again. Units are decimal (powers of 1000) and are chosen separately for
 * free space and total size.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

public class DeviceDriveAdapter extends ArrayAdapter<DeviceDrive> {

	private final Activity myActivity;
	private final List<DeviceDrive> deviceDrives;

	public DeviceDriveAdapter(Activity context, List<DeviceDrive> drives) {
		super(context, R.layout.device_drive_layout, drives);
		this.myActivity = context;
		this.deviceDrives = drives;
  	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DeviceDrive drive = deviceDrives.get(position);
		LayoutInflater inflater = myActivity.getLayoutInflater();
		View rowview;

		if (view != null) {
			rowview = view;
		}
		else {
			rowview = inflater.inflate(R.layout.device_drive_layout, null,
					true);
		}

		// Watch out for nulls
		//device name (server name)
		TextView tvDeviceName = (TextView) rowview.findViewById(R.id.tv_device_name);
		if(tvDeviceName != null) {
			tvDeviceName.setText(drive.getDriveName());
		}

		// Set num files
		TextView tvNumFiles = (TextView) rowview.findViewById(R.id.tv_num_files);
		if(tvNumFiles != null) {
			// Only exactly one file uses the singular, so 0 shows "0 Files".
			if(drive.getNumFiles() != 1) {
				tvNumFiles.setText(drive.getNumFiles() + " Files");
			}
			else {
				tvNumFiles.setText("1 File");
			}
		}

		ProgressBar usedSpaceBar = (ProgressBar) rowview.findViewById(R.id.pb_bytes_free);
		TextView tvBytesFree = (TextView)  rowview.findViewById(R.id.tv_bytes_free);

		// Set up progress account bar and storage information textview
		double driveSpace = drive.getDriveSize();
		int percentUsed;
		if(driveSpace > 0) {
			// Set up progress bar
			if(usedSpaceBar != null) {
		    
		    	// Progress is showing the used space.
		    	percentUsed = Math.round(100 - (float) (drive.getFreeSpace()/driveSpace)*100);
		    	if(percentUsed == 0 && drive.getNumFiles() > 0) {
		    		usedSpaceBar.setProgress(1);
		    	}
		    	else {
		    		usedSpaceBar.setProgress(percentUsed);
		    	}

				usedSpaceBar.setVisibility(View.VISIBLE);
		    }

			// Set up storage info text view
			if(tvBytesFree != null) {
				tvBytesFree.setVisibility(View.VISIBLE);
				String totalUnit = " KB";
				String freeUnit = " KB";
				DecimalFormat df = new DecimalFormat("0.00");
				double driveSpaceTier = driveSpace;

				// Thresholds are strict, so exactly 1,000,000 bytes shows as 1000.00 KB, while
				// 2,500,000,000 shows as 2.50 GB.
				if (driveSpace > 1000000000) {
					// Streamline to GB
					totalUnit = " GB";
					driveSpaceTier = (driveSpaceTier/1000000000);
				}

				else if (driveSpace > 1000000) {
					// Streamline to MB
					totalUnit = " MB";
					driveSpaceTier = (driveSpaceTier/1000000);
				}
				else {
					// Streamline to KB
					totalUnit = " KB";
					driveSpaceTier = (driveSpaceTier/1000);
				}

		    	double freeSpaceTier = drive.getFreeSpace();

				// Free space gets its own unit, so a row can read "500.00 MB free of 2.00 GB".
				if (freeSpaceTier > 1000000000) {
					// Streamline to GB
					freeUnit = " GB";
					freeSpaceTier = (freeSpaceTier/1000000000);
				}
				else if (freeSpaceTier > 1000000) {
					// Streamline to MB
					freeUnit = " MB";
					freeSpaceTier = (freeSpaceTier/1000000);
				}
				else {
					// Streamline to KB
					freeUnit = " KB";
					freeSpaceTier = (freeSpaceTier/1000);
				}

				tvBytesFree.setText(df.format(freeSpaceTier) + freeUnit + " free of "+ df.format(driveSpaceTier) + totalUnit);

		    }
		}
		else {
			// No drive size known
			tvBytesFree.setVisibility(View.GONE);
			usedSpaceBar.setVisibility(View.GONE);
		}

		return rowview;
	}
}
