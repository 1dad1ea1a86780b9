/*
 * Lists one directory of external storage, or search results under it, and lets the user move
 * between directories and delete, rename, share or open selected entries, or hand selected paths
 * back to the caller. Every refresh goes through showFiles, which starts a LoadFilesTask; the task
 * builds a sorted list off the UI thread, and its onPostExecute refills the shared fileList,
 * notifies the adapter, retitles the action bar and rebuilds the options menu. The menu depends on
 * how many fileList entries are selected and on whether the activity was opened to pick one file
 * (selectFileMode) or several (sendingFiles). currentDir, the search state, the mode flags and
 * each fileList entry go into the saved-state Bundle, and onCreate restores the list from it
 * without rescanning.
 */
package com.calrivik.loggernetmobile;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OfflineFileBrowserActivity extends ListActivity {

	/**
	 * The breadcrumb walk stops at this directory, and the title bar shows the fixed app string
	 * instead of the folder name when currentDir equals it.
	 */
	final static private String	LNMOBILE_DIR	= Environment.getExternalStoragePublicDirectory("Calrivik/LNMobile").getAbsolutePath();

	/**
	 * A back press while viewing this directory leaves the activity instead of going up, even when
	 * rootDir lies elsewhere.
	 */
	final static private String		ROOT_CSI_DIR 	= Environment.getExternalStoragePublicDirectory("Calrivik").getAbsolutePath();

	/**
	 * Ids given to menu.add in onPrepareOptionsMenu and matched in onOptionsItemSelected; they
	 * must stay distinct from each other and from android.R.id.home.
	 */
	private static final int	SEARCH_MENUITEM		= 1;

	private static final int	REFRESH_MENUITEM	= 2;

	private static final int	DELETE_MENUITEM		= 3;

	private static final int	RENAME_MENUITEM		= 4;

	private static final int	SHARE_MENUITEM		= 5;

	private static final int	VIEW_FILE_MENUITEM	= 6;

	private static final int	OK_MENUITEM			= 7;

	/**
	 * Result code set when external storage is not mounted at start; its value 2 differs from
	 * RESULT_OK (-1) and RESULT_CANCELED (0), so a caller can tell the cases apart.
	 */
	private static final int	NO_MEDIA_MOUNTED	= 2;

	/**
	 * Absolute path of the directory being shown; set by the navigation methods and read by
	 * LoadFilesTask when it is constructed, by the breadcrumbs and by the title bar.
	 */
	String						currentDir;

	/**
	 * Backing list for the adapter; it is cleared and refilled in place rather than reassigned,
	 * because the adapter is built from this object once.
	 */
	ArrayList<OfflineFileInfo>	fileList			= new ArrayList<OfflineFileInfo>();

	/**
	 * When true, the breadcrumbs are hidden, the title reads as search results, and back clears
	 * the search instead of going up.
	 */
	boolean						displayingSearchResults;

	/**
	 * Empty means a plain listing of currentDir; non-empty makes the load recurse and keep only
	 * names containing this text.
	 */
	String						searchFilter;

	/**
	 * Null whenever no dialog is showing; closeWaitingDialog resets it so showWaitingDialog
	 * creates a fresh dialog next time.
	 */
	ProgressDialog				waitingDialog;

	/**
	 * Taken from the "rootdir" extra; a back press here leaves the activity.
	 */
	String						rootDir;

	/**
	 * When true, OK returns a single path under "selectedFile".
	 */
	boolean						selectFileMode;

	/**
	 * When true, OK returns every selected path under "fileList".
	 */
	boolean						sendingFiles;

	/**
	 * Comma-separated name endings to keep, such as "dat,csv"; empty keeps every file.
	 */
	String						fileFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Enable the action bar's "Up" button
		ActionBar ab = getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);

		// Set the title bar text
		ab.setTitle(getString(R.string.loggernet_mobile_files));

		setContentView(R.layout.offline_filebrowser_layout);

		// Get the root directory
		try {
			// If the intent has no extras or no "rootdir" value, the exception lands in the catch
			// below and the activity finishes before any list is set up.
			rootDir = getIntent().getExtras().getString("rootdir");
			File root = new File(rootDir);
			if (!root.exists())
				root.mkdirs(); // Make the directory if it doesn't exist
		} catch (Exception ex) {
			finish();
			return;
		}

		currentDir = rootDir; // Start at the root dir

		// Initialize variables
		searchFilter = "";
		displayingSearchResults = false;
		waitingDialog = null;
		selectFileMode = false;
		fileFilter = "";

		// On restore the list comes from the Bundle, not from a rescan, so changes on disk since
		// the save are not seen until a refresh or navigation.
		if (savedInstanceState != null) {
			// We are restoring, reset the current state
			currentDir = savedInstanceState.getString("currentDir");
			displayingSearchResults = savedInstanceState.getBoolean("displayingSearchResults");
			searchFilter = savedInstanceState.getString("searchFilter");
			selectFileMode = savedInstanceState.getBoolean("selectFileMode");
			fileFilter = savedInstanceState.getString("fileFilter");
			sendingFiles = savedInstanceState.getBoolean("sendingFiles", false);
			// The count written by onSaveInstanceState tells how many keys to read; with 3 files
			// this reads file_0, file_1 and file_2.
			int numFiles = savedInstanceState.getInt("numFiles");
			for (int i = 0; i < numFiles; i++) {
				fileList.add((OfflineFileInfo) savedInstanceState.getSerializable("file_" + i));
			}
			setOrNotifyListAdapter();
			updateTitleBar();
			updateBreadCrumbLayout();
		} else {
			selectFileMode = getIntent().getBooleanExtra("selectFileMode", false);
			fileFilter = getIntent().getStringExtra("fileFilter");
			if (fileFilter == null)
				fileFilter = "";
			sendingFiles = getIntent().getBooleanExtra("sendingFiles", false);

			// Only a mounted external store starts a scan; otherwise the caller gets
			// NO_MEDIA_MOUNTED.
			String state = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(state)) {
				try {
					// Any exception from starting the load is dropped, leaving the list empty.
					showFiles();
				} catch (Exception ex) {
				}
			} else {
				// No external media is available
				setResult(NO_MEDIA_MOUNTED);
				finish();
			}
		}

		// Setup item click listener
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The row's tag is expected to hold its OfflineFileInfo; navigateSubDir ignores
				// anything that is not an existing directory, so tapping a plain file does nothing
				// here.
				OfflineFileInfo fileInfo = (OfflineFileInfo) v.getTag();
				navigateSubDir(new File(fileInfo.getAbsolutePath()));
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the current state
		outState.putString("currentDir", currentDir);
		outState.putString("searchFilter", searchFilter);
		outState.putBoolean("displayingSearchResults", displayingSearchResults);
		outState.putBoolean("selectFileMode", selectFileMode);
		outState.putString("fileFilter", fileFilter);
		outState.putBoolean("sendingFiles", sendingFiles);
		// The count is stored so onCreate knows how many file_i keys to read back.
		outState.putInt("numFiles", fileList.size());
		for (int i = 0; i < fileList.size(); i++) {
			outState.putSerializable("file_" + i, fileList.get(i));
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// The search query comes in as a new intent to this running activity; currentDir is left
		// as is, so the search covers the directory being viewed and everything below it.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String newSearchFilter = intent.getStringExtra(SearchManager.QUERY);

			displayingSearchResults = true;
			searchFilter = newSearchFilter;
			showFiles();
		}
	}

	/**
	 * The first call builds the adapter with the selectFileMode value of that moment; later calls
	 * only notify it, so that flag is fixed for the adapter's lifetime.
	 */
	@SuppressWarnings("unchecked")
	private void setOrNotifyListAdapter() {

		// Do we already have an adapter?
		ArrayAdapter<OfflineFileInfo> adapter = (OfflineFileInfoAdapter) getListAdapter();
		if (adapter == null) {
			// No, create the adapter
			adapter = new OfflineFileInfoAdapter(this, fileList, selectFileMode);
			setListAdapter(adapter);
		} else {
			// Yes, notify the adapter of the changes
			adapter.notifyDataSetChanged();
		}
	}

	private void showFiles() {

		final LoadFilesTask loadFilesTask = new LoadFilesTask(this);
		// The task takes currentDir when it is created and reads fileFilter when it runs, so both
		// must be set before this call.
		loadFilesTask.execute(searchFilter);

		// Breadcrumbs are rebuilt at once from currentDir, before the new list arrives.
		updateBreadCrumbLayout();

		// After 200 ms the loading dialog appears only if the task is still running and none is
		// shown; loads that finish sooner never show it, and onPostExecute closes it for slower
		// ones.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			public void run() {
				if (waitingDialog == null && loadFilesTask.getStatus() != AsyncTask.Status.FINISHED) {
					showWaitingDialog(getString(R.string.loading_msg));
				} else {
					closeWaitingDialog();
				}
			}
		}, 200);
	}

	private class LoadFilesTask extends AsyncTask<String, Void, List<OfflineFileInfo>> {

		private Activity	activity;

		/**
		 * Stays null when fileFilter is empty, which the file filter below reads as accepting
		 * every ending.
		 */
		private String[]	fileFilters;

		/**
		 * Because the path is copied here, navigating while the task runs changes neither the
		 * directory scanned nor the base used to shorten nested names.
		 */
		private String		dirPath	= currentDir;

		public LoadFilesTask(Activity activity) {
			this.activity = activity;
		}

		@Override
		protected List<OfflineFileInfo> doInBackground(String... params) {

			File dir = new File(dirPath);
			String searchFilter = params[0];

			// check for file filters passed in the intent
			if (!fileFilter.equals("")) {
				fileFilters = fileFilter.split(",");
			}

			List<OfflineFileInfo> tempFileList = new ArrayList<OfflineFileInfo>();
			// Recursion happens only for a non-empty search; searching "temp" in /a also finds
			// /a/b/temp1.dat.
			getFiles(tempFileList, dir, searchFilter, (!searchFilter.isEmpty()));
			// Sorting relies on OfflineFileInfo's natural ordering.
			Collections.sort(tempFileList);
			return tempFileList;
		}

		private void getFiles(List<OfflineFileInfo> fileList, File dir, String searchFilter, boolean recursive) {
			if (dir.exists()) {
				// Directories always pass; a file passes if its lowercased name contains the
				// search text and ends with one of the filters. With filters "dat,csv", "Log.DAT"
				// passes, and an empty search matches any name since every string contains "".
				File[] files = dir.listFiles(new FileFilter() {
					@Override
					public boolean accept(java.io.File file) {
						boolean matchesSearch = file.getName().toLowerCase().contains(searchFilter.toLowerCase());
						boolean matchesExtension = false;
						if (fileFilters != null && fileFilters.length > 0) {
							for (int i = 0; i <= fileFilters.length - 1; i++) {
								if (file.getName().toLowerCase().endsWith(fileFilters[i].toLowerCase())) {
									matchesExtension = true;
								}
							}
						} else {
							matchesExtension = true; // no extensions so show all files
						}
						// always show the folders, otherwise only include
						// files with correct extensions
						return file.isDirectory() || (matchesSearch && matchesExtension);
					}
				});
				if (files != null) {
					for (File file : files) {
						// While recursing, directories are descended into but not listed, so
						// search results hold only files, even when a folder's own name matches.
						if (recursive && file.isDirectory()) {
							getFiles(fileList, file, searchFilter, recursive);
						} else {
							// Entries directly in dirPath get the plain constructor; deeper ones
							// get a name relative to dirPath, so with dirPath /x the file
							// /x/b/c.dat is shown as b/c.dat.
							if (dirPath.equals(dir.getAbsolutePath())) {
								fileList.add(new OfflineFileInfo(file.getAbsolutePath(), fileFilter));
							} else {
								fileList.add(new OfflineFileInfo(file.getAbsolutePath(), file.getAbsolutePath().replace(dirPath +
										File.separator, ""), fileFilter));
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPostExecute(List<OfflineFileInfo> tempFileList) {
			// The shared list is replaced only here on the UI thread, where the adapter reads it;
			// the background part fills a separate list.
			fileList.clear();
			fileList.addAll(tempFileList);
			setOrNotifyListAdapter();
			updateTitleBar();
			closeWaitingDialog();
			// The menu is rebuilt because the fresh entries can change how many are selected.
			invalidateOptionsMenu();
		}
	}

	private void updateBreadCrumbLayout() {
		final HorizontalScrollView hsv = (HorizontalScrollView) findViewById(R.id.horizScrollView);
		LinearLayout breadCrumbLayout = (LinearLayout) hsv.findViewById(R.id.breadCrumbLayout);

		// Clear current layout
		breadCrumbLayout.removeAllViews();

		// Start from the current directory
		File dir = new File(currentDir);

		if (!displayingSearchResults) {
			// Walk back up to the root dir
			do {
				View breadCrumb = getLayoutInflater().inflate(R.layout.breadcrumb, null, false);
				TextView tvBreadCrumb = (TextView) breadCrumb.findViewById(R.id.breadCrumbText);
				tvBreadCrumb.setText(dir.getName());
				// The full path on the tag lets the click handler navigate without recomputing it.
				breadCrumb.setTag(dir.toString());

				// Only if there's not a previous breadcrumb
				if (breadCrumbLayout.getChildCount() == 0) {
					TextView breadCrumbSeparator = (TextView) breadCrumb.findViewById(R.id.breadCrumbSeparator);
					breadCrumbSeparator.setVisibility(View.INVISIBLE);
				}

				breadCrumb.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						OfflineFileBrowserActivity.this.navigateToDir(new File(view.getTag().toString()));
					}
				});
				breadCrumbLayout.addView(breadCrumb, 0);

				// We stop at LNMOBILE
				if (dir.equals(new File(LNMOBILE_DIR)))
					break;

				// Get the next directory to add
				dir = dir.getParentFile();
			} while (dir != null);

			hsv.setVisibility(View.VISIBLE);
		} else
			hsv.setVisibility(View.GONE);

		// Force the scroll view to move to the far right
		Handler handler = new Handler();
		// Posted with a 100 ms delay so the scroll runs after the crumbs added above have been
		// laid out, keeping the current directory visible at the right.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (hsv != null)
					hsv.fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	private void deleteSelectedFiles() {
		boolean deleteSucceeded = true;
		int numFilesDeleted = 0;
		String message = "";

		// Walking backwards means a removal never shifts an index not yet visited.
		for (int i = fileList.size() - 1; i >= 0; i--) {
			if (fileList.get(i).getSelected()) {
				if (deleteRecursive(new File(fileList.get(i).getAbsolutePath()))) {
					fileList.remove(fileList.get(i));
					numFilesDeleted++;
				} else
					deleteSucceeded = false;
			}
		}

		// Setup the message to return to the user
		if (numFilesDeleted > 0) {
			// With three selected and one failing, the message reads "2 items deleted" followed by
			// the error text; with none deleted it holds only the error.
			message += numFilesDeleted + " " + ((numFilesDeleted == 1) ? getString(R.string.item) : getString(R.string.items)) + " " + getString(R.string.deleted);
		}
		if (!deleteSucceeded) {
			message += " " + getString(R.string.error_deleting_files);
		}

		Utility.showToast(this, message);

		// The list is updated in memory with no rescan of the directory.
		setOrNotifyListAdapter();
		updateTitleBar();
	}

	private boolean deleteRecursive(File fileOrDirectory) {
		// A file, or a directory that cannot be read, lists null; the latter's own delete below
		// then fails.
		File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (File child : children) {
				// The children's results are ignored; if any child remains, the parent's own
				// delete fails and false is reported for the whole entry.
				deleteRecursive(child);
			}
		}
		return fileOrDirectory.delete();
	}

	/**
	 * Tells if the user has selected a directory.
	 * 
	 * @return true if selected, otherwise false
	 */
	private boolean isDirectorySelected() {
		boolean result = false;
		for (OfflineFileInfo fileInfo : fileList) {
			if (fileInfo.isDirectory() && fileInfo.getSelected()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 
	 * @param file An existing file to be renamed
	 */
	private void renameFile(final File file) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(getString(R.string.rename));

		// Set an EditText view to get user input
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setText(file.getName());
		input.selectAll();
		alert.setView(input);

		// Setup the OK action handler
		final OfflineFileBrowserActivity activity = this;
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The new name is joined to the old parent directory; on failure renameTo returns
				// false and a toast is shown, and on success a full reload picks up the new name.
				boolean renamed = file.renameTo(new File(file.getParent() + File.separator + input.getText().toString()));
				if (renamed) {
					showFiles();
				} else {
					Utility.showToast(activity, getString(R.string.error_renaming_file));
				}
				dialog.dismiss();
			}
		});

		// Setup the Cancel action handler
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Show keyboard when the dialog is displayed
		final AlertDialog renameDlg = alert.create();
		// The keyboard is requested when the dialog appears so the preselected name can be typed
		// over at once.
		renameDlg.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		renameDlg.show();
	}

	/**
	 * Prompts the user with a dialog box to confirm if they want to delete the
	 * files.
	 */
	private void deleteFiles() {
		// With nothing selected this returns without asking.
		if (getNumSelectedFiles() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.confirm_delete_title));
			builder.setMessage(getString(R.string.confirm_delete_message));
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			// Not cancelable, so only Yes or No closes the dialog.
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteSelectedFiles();
				}
			}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * Called from the file item view when the user clicks on the view file
	 * button.
	 * 
	 * @param v View
	 */
	public void viewFileHandler(View v) {
		OfflineFileInfo fileInfo = (OfflineFileInfo) v.getTag();
		File file = new File(fileInfo.getAbsolutePath());
		viewFile(file);
	}

	/**
	 * Open the passed file handling raw data, waveform and program files in
	 * this app, and other file types with the default app.
	 * 
	 * @param file The file to open
	 */
	private void viewFile(File file) {
		// Setup the view intent
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// Takes the text after the last dot, lowercased; "Log.Dat" gives "dat", and a name with no
		// dot gives the whole name because lastIndexOf returns -1.
		String ext = file.getName().substring(file.getName().lastIndexOf(".") + 1).toLowerCase();
		// May be null for an unknown extension; the fallback below then retries as plain text.
		String type = mime.getMimeTypeFromExtension(ext);

		if (ext.equalsIgnoreCase("dat")) {
			// view raw data file
			Intent openDatIntent = new Intent(this, FileViewerActivity.class);
			openDatIntent.putExtra("filename", file.getName());
			String filePath = file.getPath();
			// Keeps the directory part only, so "/a/b/x.dat" becomes "/a/b".
			filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
			openDatIntent.putExtra("filepath", filePath);
			// Request code 1 is matched in onActivityResult, which rescans when the viewer returns
			// RESULT_OK.
			startActivityForResult(openDatIntent, 1);
		}
		else if (ext.equalsIgnoreCase("vw"))
		{
			// View waveforms file
			Intent openVWIntent = new Intent(this, VWFileViewerActivity.class);
			openVWIntent.putExtra("filename", file.getName());
			String filePath = file.getPath();
			filePath = filePath.substring(0, filePath.lastIndexOf(File.separator));
			openVWIntent.putExtra("filepath", filePath);
			startActivityForResult(openVWIntent, 1);
		}
		else if (Utility.isProgramFile(file.getName()))
		{
			try {
				// view program files
				Intent intent2 = new Intent(this, ViewFileActivity.class);
				intent2.putExtra("fromFile", true);
				intent2.putExtra("filePath", file.getAbsolutePath());
				startActivity(intent2);
				
			} catch (Exception e) {
				Utility.showToast(this, MessageFormat.format(getString(R.string.error_opening_file), file.getName()));
			}
		} else {
			// Try to open the file with the default app
			try {
				// If no app handles the guessed type, startActivity throws and the catch retries
				// as text/plain before giving up with a toast.
				intent.setDataAndType(Uri.fromFile(file), type);
				startActivity(intent);
			} catch (Exception ex) {
				// Try to open as a text file
				try {
					type = "text/plain";
					intent.setDataAndType(Uri.fromFile(file), type);
					startActivity(intent);
				} catch (Exception ex2) {
					Utility.showToast(this, getString(R.string.no_associated_application));
				}
			}
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the viewers started with request code 1 trigger a reload, and only on RESULT_OK.
		if( requestCode == 1 && resultCode == RESULT_OK ) {
			showFiles();
		}
	}
		

	private int getNumSelectedFiles() {
		int numFiles = 0;
		for (OfflineFileInfo file : fileList) {
			if (file.getSelected()) {
				numFiles++;
			}
		}
		return numFiles;
	}

	/**
	 * Returns the first selected entry in list order, or null when none is selected.
	 */
	private File getSelectedFile() {
		File result = null;
		for (final OfflineFileInfo selected : fileList) {
			if (selected.getSelected()) {
				result = new File(selected.getAbsolutePath());
				break;
			}
		}
		return result;
	}

	private void shareSelectedFiles() {
		List<File> attachmentList = new ArrayList<File>();
		for (OfflineFileInfo file : fileList) {
			if (file.getSelected()) {
				attachmentList.add(new File(file.getAbsolutePath()));
			}
		}
		// Passes an empty string for the first text argument along with the selected files.
		Utility.shareFiles(this, "", attachmentList);
	}

	public void navigateSubDir(File subDir) {
		if (!subDir.exists() || !subDir.isDirectory())
			return;

		// Entering a subdirectory also ends any search, since the click may come from a search
		// result.
		currentDir = subDir.getAbsolutePath();
		displayingSearchResults = false;
		searchFilter = "";
		showFiles();
	}

	private void navigateUpDir() {
		File file = new File(currentDir);
		// Only reached from onBackPressed when not searching and currentDir is neither rootDir nor
		// ROOT_CSI_DIR.
		currentDir = file.getParentFile().getAbsolutePath();
		showFiles();
	}

	public void navigateToDir(File dir) {
		if (!dir.exists() || !dir.isDirectory())
			return;

		// Unlike navigateSubDir this keeps the search state; it is reached from breadcrumbs, which
		// are hidden during a search.
		currentDir = dir.getAbsolutePath();
		showFiles();
	}

	private void updateTitleBar() {
		ActionBar ab = getActionBar();

		if (displayingSearchResults)
			ab.setTitle(getString(R.string.search_results));
		else {
			File dir = new File(currentDir);

			if (dir.equals(new File(LNMOBILE_DIR))) {
				ab.setTitle(getString(R.string.loggernet_mobile_files));
			} else {
				ab.setTitle(dir.getName());
			}
		}
	}

	private void selectFile() {
		// The count check runs first, so getSelectedFile cannot return null when isDirectory is
		// called; with several selected, the first in list order is returned.
		if ((getNumSelectedFiles() == 0) || getSelectedFile().isDirectory()) {
			Utility.showToast(this, getString(R.string.select_file_msg));
		} else {
			Intent intent = new Intent();
			intent.putExtra("selectedFile", getSelectedFile().toString());
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void selectFiles() {
		if (getNumSelectedFiles() > 0) {
			ArrayList<String> filesToSend = new ArrayList<String>();
			for (OfflineFileInfo file : fileList) {
				if (file.getSelected()) {
					filesToSend.add(file.getAbsolutePath());
				}
			}
			Intent intent = new Intent();
			intent.putStringArrayListExtra("fileList", filesToSend);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Utility.showToast(this, getString(R.string.select_file_msg));
		}
	}

	@Override
	public void onBackPressed() {
		// Back is cancel from search so return to the directory view
		if (displayingSearchResults) {
			displayingSearchResults = false;
			searchFilter = "";
			showFiles();
		} else {
			// At ROOT_CSI_DIR, leave the browser
			if (currentDir.equalsIgnoreCase(ROOT_CSI_DIR)) {
				super.onBackPressed();
			}
			// At the root directory, leave the browser
			else if (currentDir.equalsIgnoreCase(rootDir)) {
				super.onBackPressed();
			}
			// Go up a directory
			else {
				navigateUpDir();
			}
		}
	}

	/**
	 * Show the waiting dialog.
	 * 
	 * @param msg The message to display
	 */
	private void showWaitingDialog(String msg) {
		if (waitingDialog == null)
			waitingDialog = ProgressDialog.show(this, "", msg, true, false, null);
		else
			waitingDialog.setMessage(msg);
	}

	/**
	 * Close the waiting dialog.
	 */
	private void closeWaitingDialog() {
		if (waitingDialog != null) {
			waitingDialog.dismiss();
			waitingDialog = null;
		}
	}

	@Override
	public void invalidateOptionsMenu() {
		// On API levels below 11 this does nothing, so onPostExecute can call it on any version.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			super.invalidateOptionsMenu();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Erase old menu from page
		menu.clear();

		MenuItem menuItem;

		// Add Search and Refresh as standard menu options
		menuItem = menu.add(Menu.NONE, SEARCH_MENUITEM, Menu.NONE, getString(R.string.search_hint));
		menuItem.setIcon(R.drawable.ic_action_search_holo_dark);
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menuItem = menu.add(Menu.NONE, REFRESH_MENUITEM, Menu.NONE, getString(R.string.refresh));
		menuItem.setIcon(R.drawable.ic_action_refresh_holo_dark);
		menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (selectFileMode) {
			menu.add(Menu.NONE, OK_MENUITEM, Menu.NONE, getString(R.string.ok)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else {
			if (sendingFiles) {
				menu.add(Menu.NONE, OK_MENUITEM, Menu.NONE, getString(R.string.send_file)).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		// Don't need to add menu items if in select file mode
		if (!selectFileMode && !sendingFiles) {

			// Add menu items dynamically depending on the number of selected
			// items
			int numSelected = getNumSelectedFiles();
			// No selection adds nothing; one selection adds delete and rename, plus share and view
			// for a file; several add a counted delete, plus share when no directory is among
			// them.
			switch (numSelected) {
			case 0: {
				break;
			}
			case 1: {
				menuItem = menu.add(Menu.NONE, DELETE_MENUITEM, Menu.NONE, R.string.delete);
				menuItem.setIcon(R.drawable.ic_menu_trash);
				menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				menuItem = menu.add(Menu.NONE, RENAME_MENUITEM, Menu.NONE, R.string.rename);
				menuItem.setIcon(R.drawable.ic_menu_edit);
				menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

				// Exactly one entry is selected here, so getSelectedFile returns non-null.
				if (!getSelectedFile().isDirectory()) {
					menuItem = menu.add(Menu.NONE, SHARE_MENUITEM, Menu.NONE, R.string.share);
					menuItem.setIcon(R.drawable.ic_action_share);
					menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
					menuItem = menu.add(Menu.NONE, VIEW_FILE_MENUITEM, Menu.NONE, R.string.view_file);
					menuItem.setIcon(R.drawable.ic_menu_view);
					menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}

				break;
			}
			default: {
				menuItem = menu.add(Menu.NONE, DELETE_MENUITEM, Menu.NONE, String.format(getString(R.string.delete_num_items), numSelected));
				menuItem.setIcon(R.drawable.ic_menu_trash);
				menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);

				if (!isDirectorySelected()) {
					menuItem = menu.add(Menu.NONE, SHARE_MENUITEM, Menu.NONE, R.string.share);
					menuItem.setIcon(R.drawable.ic_action_share);
					menuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_NEVER);
				}

				break;
			}
			}
		}

		// Let the super handle the menu updating
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles return here before the switch below.
		if (super.onOptionsItemSelected(item))
			return false;

		// Handle item selection
		switch (item.getItemId()) {

		case SEARCH_MENUITEM: {
			this.onSearchRequested();
			return true;
		}
		case REFRESH_MENUITEM: {
			showFiles();
			return true;
		}
		case DELETE_MENUITEM: {
			deleteFiles();
			return true;
		}
		case RENAME_MENUITEM: {
			renameFile(getSelectedFile());
			return true;
		}
		case SHARE_MENUITEM: {
			shareSelectedFiles();
			return true;
		}
		case VIEW_FILE_MENUITEM: {
			viewFile(getSelectedFile());
			return true;
		}
		case OK_MENUITEM: {
			// The same OK item returns many paths when sending files and a single file otherwise.
			if (sendingFiles) {
				selectFiles();
			} else {
				selectFile();
			}
			return true;
		}
		case android.R.id.home: {
			// Treat this as a back press
			this.onBackPressed();
			return true;
		}
		default:
			return false;
		}
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the activity goes away so it does not outlive its window.
		closeWaitingDialog();
		super.onDestroy();
	}
}
