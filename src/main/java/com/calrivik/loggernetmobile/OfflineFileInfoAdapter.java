/*
 * Turns a list of OfflineFileInfo items into list rows, with one layout for files and another for
 * folders. A file row shows a checkbox tied to the item's selected flag, plus its date and size. A
 * folder row shows its name, file count and total size, with its checkbox hidden. Checking a box
 * updates the item and has the activity rebuild its options menu. In single-selection mode, every
 * other file checkbox is disabled once any item is selected, and each change redraws all rows.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**********************************************
 * Creates individual list items from arrays
 */
public class OfflineFileInfoAdapter extends ArrayAdapter<OfflineFileInfo>{
	
	private final Activity myActivity;
	/**
	 * This is the same list passed to the superclass, and getView and getNumSelected read it
	 * directly by position.
	 */
	private final ArrayList<OfflineFileInfo> fileList;
	/**
	 * View type ids returned by getItemViewType; they must lie in the range 0 to
	 * getViewTypeCount() minus 1.
	 */
	private final int FILE_VIEW = 0;
	private final int FOLDER_VIEW = 1;
	private boolean singleSelection = false;
	
	public OfflineFileInfoAdapter(Activity context, ArrayList<OfflineFileInfo> files, boolean singleSelection) {
		super(context, R.layout.offline_file_layout, files);
		this.myActivity = context;
		this.fileList = files;
		this.singleSelection = singleSelection;
	}
	
	@Override
	public View getView(final int index, View v, ViewGroup p) {
		
		final OfflineFileInfo fileInfo = fileList.get(index);
		View rowView;
		
		if (!fileInfo.isDirectory()) {
			
			// A recycled row is reused only when it was built from the same layout; otherwise a
			// fresh row is inflated.
			if (v == null || this.getItemViewType(index) != FILE_VIEW) {
				LayoutInflater inflater = myActivity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.offline_file_layout, null, true);
			} else {
				rowView = v;
			}

			rowView.setTag(fileInfo);
			String fileName = fileInfo.getNameToDisplay();
			
			CheckBox cbFileName = (CheckBox) rowView.findViewById(R.id.cb_filename);
			cbFileName.setText(fileName);
			// The listener is replaced before setChecked below. Otherwise, on a recycled row, the
			// old listener, which is bound to the previous item, would write this row's state into
			// that item.
			cbFileName.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
					fileInfo.setSelected(isChecked);
					myActivity.invalidateOptionsMenu();
					
					if (singleSelection) {
						notifyDataSetChanged();
					}
				}
			});
			
			// Used to show radio buttons/checkbox features
			if (singleSelection) {
				
				// For example, with three files and the second selected, the count is 1, so rows
				// one and three become disabled and unchecked while row two stays enabled and
				// checked. With none selected, every box is enabled.
				if (getNumSelected() > 0) {
		        	cbFileName.setEnabled(fileInfo.getSelected());
		        	cbFileName.setChecked(fileInfo.getSelected());
				} else {
		        	cbFileName.setEnabled(true);
		        	cbFileName.setChecked(false);
				}
				
			} else {
				cbFileName.setChecked(fileInfo.getSelected());
			}
			
			ImageView viewButton = (ImageView) rowView.findViewById(R.id.viewFileButton);
			viewButton.setTag(fileInfo);
			
			TextView tvFileInfo = (TextView) rowView.findViewById(R.id.tv_filedate);
			tvFileInfo.setText(fileInfo.getLastModified());
			
			tvFileInfo = (TextView) rowView.findViewById(R.id.tv_filesize);
			tvFileInfo.setText(displayableSize(fileInfo.getSize()));
			
		} else {
			
			if (v == null || this.getItemViewType(index) != FOLDER_VIEW) {
				LayoutInflater inflater = myActivity.getLayoutInflater();
				rowView = inflater.inflate(R.layout.offline_folder_layout, null, true);
			} else {
				rowView = v;
			}
			
			rowView.setTag(fileInfo);
			
			CheckBox cbFolderName = (CheckBox) rowView.findViewById(R.id.cb_foldername);		
			cbFolderName.setVisibility(View.GONE);
			
			TextView tvFolderInfo = (TextView) rowView.findViewById(R.id.tv_folder_name);
			tvFolderInfo.setText(fileInfo.getNameToDisplay());
			
			tvFolderInfo = (TextView) rowView.findViewById(R.id.tv_num_files);
			long numFiles = fileInfo.getNumFiles();
			// Zero gives "0 Files"; only exactly one uses the singular.
			if (numFiles != 1) {
				tvFolderInfo.setText(numFiles + " Files");	
			} else {
				tvFolderInfo.setText("1 File");
			}
			
			tvFolderInfo = (TextView) rowView.findViewById(R.id.tv_size);
			tvFolderInfo.setText(displayableSize(fileInfo.getSize()));
			
		}

		return rowView;
	}
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		if (fileList.get(position).isDirectory()) {
			return FOLDER_VIEW;
		} else {
			return FILE_VIEW;
		}
	}
	
	/**
	 * Scans the whole list, so each file row costs a full pass in single-selection mode.
	 */
	private int getNumSelected() {
		int numFiles = 0;
		for (OfflineFileInfo file : fileList) {
			if (file.getSelected()) {
				numFiles++;
			}
		}
		return numFiles;
	}
	
	/*************************************************
	 * Determines the correct file size to display
	 * 
	 * @param	size	The file size in bytes
	 * @return	String	The file size in KB, MB, or GB
	 */
	private String displayableSize(double size){

		DecimalFormat formatter = new DecimalFormat("0.00");
		double displaySize;
		String sizeUnits;

		// Uses decimal units with strict thresholds: 1,500,000 bytes gives "1.50 MB", exactly
		// 1,000,000 gives "1000.00 KB", and 512 gives "0.51 KB".
		if (size > 1E9 ){
			displaySize = size / 1E9;
			sizeUnits = " GB";
		} else if (size > 1E6) {
			displaySize = size / 1E6;
			sizeUnits = " MB";
		} else {
			displaySize = size / 1E3;
			sizeUnits = " KB";
		}
		return formatter.format(displaySize) + sizeUnits;
	}
}
