/*
 * Builds the rows of the downloaded-file list from a list of file names, reusing recycled row
 * views when the list offers one. Each row shows its file name and tags its view button with the
 * row position. DownloadedFilesActivity.viewDownloadedFile reads that tag to find the file.
 */
package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class DownloadedFilesAdapter extends ArrayAdapter<String>
{
  private final Activity myActivity;
  private final List<String> fileList;

  public DownloadedFilesAdapter(Activity context, List<String>fileNames)
  {
	super(context, R.layout.downloaded_file_name, fileNames);
	myActivity = context;
	fileList = fileNames;
  }

  @Override
  public View getView(int position, View contentView, ViewGroup parent)
  {
	LayoutInflater inflater = myActivity.getLayoutInflater();
	View downloadedFileView;

	// A recycled row is reused as-is; its name and tag are overwritten below, so no earlier row's
	// data survives.
	if (contentView != null)
	  downloadedFileView = contentView;
	else
	  downloadedFileView = inflater.inflate(R.layout.downloaded_file_name, null, true);

	TextView tvItemName = (TextView)downloadedFileView.findViewById(R.id.tv_downloaded_filename);
	tvItemName.setText(fileList.get(position));

	ImageView ivItem = (ImageView)downloadedFileView.findViewById(R.id.view_downloaded_file_button);
	// The position tag is the only link between the button and the file; viewDownloadedFile uses
	// it as the index into the same list.
	ivItem.setTag(position);

	return downloadedFileView;
  }
};
