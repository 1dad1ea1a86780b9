/*
 * Lists the files downloaded from one station and opens the one whose row button is tapped. The
 * file list, station name and source drive come from the launching intent on first creation and
 * from the saved bundle after re-creation, and onSaveInstanceState writes them back under the same
 * keys. viewDownloadedFile resolves the tapped name under the station's directory in public
 * external storage and dispatches on its extension. ".dat" files go to FileViewerActivity, program
 * files go to ViewFileActivity together with the station and drive, and anything else goes to a
 * generic ACTION_VIEW intent.
 */
package com.calrivik.loggernetmobile;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;

public class DownloadedFilesActivity extends ListActivity
{
	ArrayList<String> fileList;
	String stationName;
	String currDrive;	// the logger drive the files came from, where a program is saved back to

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// A null bundle means a fresh start, so the extras set by the caller are the only source;
		// after re-creation the bundle keys must match those used in onSaveInstanceState.
		if (savedInstanceState == null)
		{
			fileList = getIntent().getExtras().getStringArrayList("files");
			stationName = getIntent().getExtras().getString("stationName");
			currDrive = getIntent().getExtras().getString("currDrive");
		}
		else
		{
			fileList = savedInstanceState.getStringArrayList("files");
			stationName = savedInstanceState.getString("stationName");
			currDrive = savedInstanceState.getString("currDrive");
		}

		ArrayAdapter<String> adapter = new DownloadedFilesAdapter(this, fileList);
		setListAdapter(adapter);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putStringArrayList("files", fileList);
		savedInstanceState.putString("stationName", stationName);
		savedInstanceState.putString("currDrive", currDrive);
	}

	/**
	 * Expects the row button whose tag DownloadedFilesAdapter set to the row position; a view
	 * without that Integer tag makes the cast fail.
	 */
	public void viewDownloadedFile(View view)
	{
		int index = (Integer)view.getTag();
		String fileName = fileList.get(index);
		// The path is relative to the public external storage root: the station directory name
		// followed by the listed file name.
		fileName = Utility.getStationDirectoryName(stationName) + fileName;
		File file = Environment.getExternalStoragePublicDirectory(fileName);
		// Takes the text after the last dot and lowercases it, e.g. "Table1.DAT" gives "dat". A
		// name with no dot yields the whole name, because lastIndexOf returns -1 and the substring
		// starts at 0.
		String ext = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();

		if (ext.equals("dat"))
		{
			//open dat file in loggernet-mobile file viewer
			Intent openDatIntent = new Intent(this, FileViewerActivity.class);
			openDatIntent.putExtra("filename", file.getName());
			String filePath = file.getPath();
			// Drops the final separator and file name, so the viewer receives the file name and
			// its directory as separate extras.
			filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
			openDatIntent.putExtra("filepath", filePath);
			startActivity(openDatIntent);
		}
		else if (Utility.isProgramFile(file.getName()))
		{
			try
			{
				Intent intent = new Intent(this, ViewFileActivity.class);
				intent.putExtra("fromFile", true);
				intent.putExtra("filePath", file.getAbsolutePath());
				intent.putExtra("stationName", stationName);
				intent.putExtra("currDrive", currDrive);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Utility.showToast(this, MessageFormat.format(getString(R.string.error_opening_file), file.getName()));
			}
		}
		else
		{
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// Returns null for an extension the map does not know, in which case the intent
			// carries no MIME type.
			String type = mime.getMimeTypeFromExtension(ext);
	
			try
			{
				intent.setDataAndType(Uri.fromFile(file),type);
				startActivity(intent);
			}
			catch (Exception e)
			{
				// If no application accepts the guessed type, startActivity throws; the file is
				// then offered again as plain text, and a toast is shown only when that attempt
				// also fails.
				try
				{
					type = "text/plain";
					intent.setDataAndType(Uri.fromFile(file),type);
					startActivity(intent);
				}
				catch (Exception ex)
				{
					Utility.showToast(this, getString(R.string.no_associated_application));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		if (!super.onOptionsItemSelected(item))
		{
			switch (item.getItemId())
			{
			case android.R.id.home:
				onBackPressed();
				return true;
			}
		}

		return false;
	}

}
