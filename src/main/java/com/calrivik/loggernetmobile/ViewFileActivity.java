/*
 * Shows a text file in an editable view and lets the user save it, save it under a new name, share
 * it, or send it to the logger when it is a program file tied to a station. The content comes
 * either from a local file at filePath or straight from intent extras, and the fields are restored
 * from the saved bundle when the activity is recreated. Saving runs SaveFile, then an optional
 * location choice, then SaveToFile or writeScreenToFile, and SendFile hands the file to
 * SendFileService (recompile, when the logger is running) or to FileSenderService. Each service
 * calls back through a static client field set to this activity, which drives the progress dialog
 * and orientation lock until the completion callback clears it.
 */
package com.calrivik.loggernetmobile;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.calrivik.coratools.cora.device.FileSenderClient;
import com.calrivik.coratools.cora.device.ProgramFileSenderClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ViewFileActivity extends FragmentActivity implements
		FileTransferDialog.FileTransferDialogListener, SendFileInterface, FileSendInterface{
	
	/**
	 * Shown as the title. writeScreenToFile and ShareFile permanently strip everything up to the
	 * first ':'.
	 */
	String fileName;
	/**
	 * Shared by the spinner and the horizontal progress bar. It is null whenever no dialog is
	 * shown.
	 */
	ProgressDialog activityDialog = null;
	
	/**
	 * Kept so that cancelling the progress dialog can stop the matching service. Each is null when
	 * no transfer of that kind is running.
	 */
	Intent sendFileIntent, sendProgramFileIntent;
	FileTransferDialog dialog = null;
	FileHelper fileHelper = null;
	View renameView;
	/**
	 * fromFile is true when the text was read from filePath. isRunning picks the recompile path in
	 * SendFile. recompiled decides the result code in onBackPressed.
	 */
	boolean fromFile, recompiled, isRunning, transactionActive = false;
	String currDrive, filePath, stationName, parentPath;
	boolean isProgramFile, isTempFile;
	/**
	 * True while activityDialog is the horizontal bar rather than the indeterminate spinner.
	 */
	boolean showingProgress;
	
	/**
	 * Menu item IDs, shared by onCreateOptionsMenu and onOptionsItemSelected.
	 */
	final int SAVE = 1;
	final int SHARE = 2;
	final int SAVEAS = 3;
	/**
	 * Set from the save-location choice (index 1 means the logger) and cleared by ShareFile. It is
	 * read by SaveToFile and writeScreenToFile.
	 */
	boolean saveToLogger;
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// isProgramFile and isTempFile are not stored because onCreate recomputes them from the
		// restored name and path.
		super.onSaveInstanceState(outState);
		outState.putString("lastFileName", fileName);
		outState.putBoolean("transactionActive", transactionActive);
		outState.putBoolean("isRunning", isRunning);
		outState.putString("currDrive", currDrive);
		outState.putBoolean("fromFile", fromFile);
		outState.putString("filePath", filePath);
		outState.putString("stationName", stationName);
		outState.putString("parentPath", parentPath);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_file);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		recompiled = false;
		
		// First launch: every value comes from the intent extras.
		if (savedInstanceState == null){
			try{
				EditText etView = (EditText) findViewById(R.id.et_file_view);
				stationName = getIntent().getExtras().getString("stationName");
				fromFile = getIntent().getExtras().getBoolean("fromFile");
				isRunning = getIntent().getExtras().getBoolean("Running");
				currDrive = getIntent().getExtras().getString("currDrive");
				if (fromFile){
					filePath = getIntent().getExtras().getString("filePath");
					File origFile = new File(filePath);
					fileName = origFile.getName();
					parentPath = origFile.getParent();
					FileInputStream fin = new FileInputStream(origFile);
					BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
					StringBuilder sb = new StringBuilder();
					String line;
					try{
						// readLine drops each line ending and "\n" is appended back, so the text
						// always ends with a newline and CRLF becomes LF, e.g. "a\r\nb" becomes
						// "a\nb\n".
						while ((line = reader.readLine()) != null)
							sb.append(line).append("\n");
					} finally{
						reader.close();
						fin.close();
					}
					etView.setText(sb.toString());
				} else{
					fileName = getIntent().getExtras().getString("FileName");
					etView.setText(getIntent().getExtras().getString("FileContent"));
				}
			} catch (Exception e){
				// Any failure, such as missing extras or an unreadable file, closes the activity.
				finish();
			}
		} else{
			// Recreation path: only the fields are restored here, and the editor text is not set.
			fileName = savedInstanceState.getString("lastFileName");
			isRunning = savedInstanceState.getBoolean("isRunning");
			currDrive = savedInstanceState.getString("currDrive");
			transactionActive = savedInstanceState.getBoolean("transactionActive");
			fromFile = savedInstanceState.getBoolean("fromFile");
			filePath = savedInstanceState.getString("filePath");
			stationName = savedInstanceState.getString("stationName");
			parentPath = savedInstanceState.getString("parentPath");
		}
		
		// filePath is only known when the content was read from a local file
		isTempFile = filePath != null && filePath.contains("/Temp/");
		// Decides whether SaveFile offers the local/logger choice.
		isProgramFile = Utility.isProgramFile(fileName);
		getActionBar().setTitle(fileName);
		hideKeyboard();
	}
	
	private void hideKeyboard(){
		View myView = getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY hides the keyboard only if the user did not open it explicitly.
		imm.hideSoftInputFromWindow(myView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Save As: prompts with the current name filled in. On OK it points filePath at the new name
	 * inside parentPath and runs the normal save flow.
	 */
	private void RenameFile(){
		hideKeyboard();
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.save_as));
		renameView = getLayoutInflater().inflate(R.layout.rename_file, null);
		
		EditText et = (EditText) renameView.findViewById(R.id.editName);
		et.setText(fileName);
		alert.setView(renameView);
		
		alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
				EditText et = (EditText) renameView.findViewById(R.id.editName);
				fileName = et.getText().toString();
				filePath = parentPath + "/" + fileName;
				SaveFile();
			}
		});
		
		alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		
		alert.show();
	}
	
	private void SaveFile(){
		hideKeyboard();
		
		// The location choice is offered only for a program file with a non-empty station name.
		if (isProgramFile && stationName != null && !stationName.equals("")){
			CharSequence[] choiceList = new CharSequence[2];
			choiceList[0] = getString(R.string.save_local);
			
			if (isRunning){
				// A different label is shown when the logger is running, because SendFile then
				// recompiles instead of just copying.
				choiceList[1] = getString(R.string.save_logger_recompile);
			}
			else{
				choiceList[1] = getString(R.string.save_logger);
			}
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			
			alert.setTitle(getString(R.string.save_location));
			// -1 preselects nothing. Tapping an item dismisses the dialog and saves at once.
			alert.setSingleChoiceItems(choiceList, -1,
					new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialog, int which){
							dialog.dismiss();
							saveToLogger = which == 1;
							SaveToFile();
						}
					});
			alert.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which){
					dialog.dismiss();
				}
			});
			alert.show();
		}
		else{
			writeScreenToFile();
		}
	}
	
	private void SaveToFile(){
		// Only a temp file bound for the logger is overwritten in place at filePath and then sent.
		// Every other case goes through writeScreenToFile.
		if (isTempFile && saveToLogger){
			EditText etView = (EditText) findViewById(R.id.et_file_view);
			String fileContents = etView.getText().toString();
			
			try{
				File file = new File(filePath);
				
				BufferedWriter bw = new BufferedWriter(new FileWriter(file));
				bw.write(fileContents);
				bw.close();
				
				SendFile(file);
			} catch (IOException e){
				Utility.showMessage(getApplicationContext(), getString(R.string.file_write_error));
			}
		}
		else{
			writeScreenToFile();
		}
	}
	
	private void writeScreenToFile(){
		EditText etView = (EditText) findViewById(R.id.et_file_view);
		String fileContents = etView.getText().toString();
		// getBytes uses the platform default charset.
		byte[] msg = fileContents.getBytes();
		int index = fileName.indexOf(":");
		// Drops the prefix up to the first ':', e.g. "X:prog.txt" becomes "prog.txt". With no ':'
		// indexOf returns -1 and substring(0) keeps the whole name.
		fileName = fileName.substring(index + 1, fileName.length());
		
		try{
			if (fileHelper == null){
				fileHelper = new FileHelper();
			}
			
			// With a station, the file is written through FileHelper under that station. On
			// success it is sent when saveToLogger is set, using the path FileHelper reports.
			if (stationName != null){
				// Saving an external file
				fileHelper.openFileToWrite(stationName, fileName, true);
				
				if (fileHelper.writeExternalFile(stationName, fileName, msg, 
						msg.length)){
					if (saveToLogger){
						File file = new File(fileHelper.getFileName());
						SendFile(file);
					} else{
						Utility.showToastShort(this, getString(R.string.file_saved));
					}
				} else{
					Utility.showToast(this,
							getString(R.string.file_save_failed));
				}
			} else{
				// Saving directly to the file path
				File file = new File(filePath);
				
				BufferedOutputStream buf = new BufferedOutputStream(
						new FileOutputStream(file));
				buf.write(msg, 0, msg.length);
				buf.flush();
				buf.close();
				
				Utility.showToastShort(this, getString(R.string.file_saved));
			}
		} catch (Exception e){
			Utility.showMessage(getApplicationContext(), 
					getString(R.string.file_write_error));
			// Dropped so the next save builds a fresh helper.
			fileHelper = null;
		}
	}
	
	/**
	 * Sends only if the file exists. A running logger goes to SendFileService with the short and
	 * full names for recompiling; otherwise FileSenderService copies one file. Each path registers
	 * this activity as the service's static client, shows a spinner and locks rotation.
	 */
	private void SendFile(File file){
		if (file.exists()){
			// compile/send it back to the logger
			String fullFileName = file.getPath();
			
			if (isRunning){
				try{
					// Recompile program
					sendProgramFileIntent = new Intent(this, SendFileService.class);
					sendProgramFileIntent.putExtra("stationName", stationName);
					sendProgramFileIntent.putExtra("fileName", fileName);
					sendProgramFileIntent.putExtra("fullFileName", fullFileName);
					startService(sendProgramFileIntent);
					
					// The service reports progress and completion through this static field.
					// onFileSendComplete and onDestroy clear it.
					SendFileService.sendFileClient = this;
					
					ShowActivityDialog(getString(R.string.sending_file));
					
					lockOrientation();
				} catch (Exception e){
					SendFileService.sendFileClient = null;
				}
			} else{
				try{
					// Send file
					sendFileIntent = new Intent(this, FileSenderService.class);
					sendFileIntent.putExtra("stationName", stationName);
					sendFileIntent.putExtra("numFiles", 1);
					// currDrive is prepended as is, so any separator must already be part of it.
					sendFileIntent.putExtra("destFileName0", currDrive + fileName);
					sendFileIntent.putExtra("sourceFileName0", fullFileName);
					
					startService(sendFileIntent);
					
					FileSenderService.FileSendClient = this;
					
					ShowActivityDialog(getString(R.string.sending_file));

					lockOrientation();
				}
				catch (Exception e){
					FileSenderService.FileSendClient = null;
				}
			}
		}
		else{
			Utility.showToastShort(getApplicationContext(), getString(R.string.no_file));
		}
	}
	
	@Override
	public void onFragmentSent(long bytes_sent, long bytes_total){
		// Progress from the recompile path.
		UpdateProgress(bytes_sent, bytes_total);
	}
	
	/**
	 * Replaces a spinner from ShowActivityDialog with a horizontal bar on the first progress report.
	 * Byte counts are cast to int for the dialog.
	 */
	public void UpdateProgress(long bytesSoFar, long bytesTotal){
		// A spinner made by ProgressDialog.show is thrown away so that a horizontal bar can be
		// built in its place.
		if (activityDialog != null && !showingProgress){
			CloseActivityDialog();
		}
		
		if (activityDialog == null){
			createActivityDialog(true, getString(R.string.sending_program));
		}
		
		showingProgress = true;
		activityDialog.setMax((int) bytesTotal);
		activityDialog.setProgress((int) bytesSoFar);
		activityDialog.show();
	}
	
	private void createActivityDialog(boolean progressDialog, String msgStr){
		// In bar mode an existing dialog is reused and only its message changes. Spinner mode
		// always replaces the current dialog with a new one. The message is msgStr followed by a
		// space and fileName.
		showingProgress = progressDialog;
		String s = msgStr + " " + fileName;
		
		if (!progressDialog){
			if (activityDialog != null){
				CloseActivityDialog();
			}
		}
		
		if (activityDialog == null){
			if (progressDialog){
				activityDialog = new ProgressDialog(this);
				activityDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				activityDialog.setMessage(s);
				activityDialog.setCancelable(true);
				
				// Cancelling stops whichever service this activity started and unlocks rotation.
				activityDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog){
						unlockOrientation();
						if (sendProgramFileIntent != null){
							stopService(sendProgramFileIntent);
							sendProgramFileIntent = null;
						}
						if (sendFileIntent != null){
							stopService(sendFileIntent);
							sendFileIntent = null;
						}
					}
				});
			}
			else{
				activityDialog = ProgressDialog.show(this, "", s);
			}
		} else{
			activityDialog.setMessage(s);
		}
	}
	
	@Override
	public void onFileSent(){
		// The upload has finished and the program stage starts, so the bar is swapped for a
		// "compiling" spinner.
		createActivityDialog(false, getString(R.string.compiling_program));
	}
	
	@Override
	public void onGettingTables(){
		
	}
	
	@Override
	public void onFileSendComplete(ProgramFileSenderClient.OutcomeType outcome){
		CloseActivityDialog();
		unlockOrientation();
		if (outcome != ProgramFileSenderClient.OutcomeType.outcome_success){
			Utility.showMessage(this, outcome.toString());
		} else{
			recompiled = true;
		}
		sendProgramFileIntent = null;
		SendFileService.sendFileClient = null;
	}
	
	@Override
	public void onFragmentSent(String fileName, long bytes_sent, long bytes_total){
		if (activityDialog != null && !showingProgress){
			CloseActivityDialog();
		}
		
		if (activityDialog == null){
			createActivityDialog(true, getString(R.string.sending_program));
		}
		
		showingProgress = true;
		activityDialog.setMax((int) bytes_total);
		activityDialog.setProgress((int) bytes_sent);
		activityDialog.show();
	}
	
	@Override
	public void onFileSendComplete(String fileName,
			FileSenderClient.OutcomeType outcome){
		CloseActivityDialog();
		unlockOrientation();
		if (outcome != FileSenderClient.OutcomeType.outcome_success){
			Utility.showMessage(this, outcome.toString());
		}
		sendFileIntent = null;
		FileSenderService.FileSendClient = null;
	}
	
	private void ShowActivityDialog(String msgStr){
		// An existing dialog only gets a new message and the spinner style. Otherwise an
		// indeterminate spinner is shown.
		if (activityDialog != null){
			activityDialog.setMessage(msgStr);
			activityDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		else{
			activityDialog = ProgressDialog.show(this, "", msgStr);
		}
	}
	
	private void CloseActivityDialog(){
		// Both dialog references are nulled so that the next progress report builds a new dialog.
		if (activityDialog != null){
			activityDialog.dismiss();
			activityDialog = null;
		}
		if (dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}
	
	@Override
	public void onTransferCancelClick(DialogFragment dialog){
		// Only SendFileService is stopped here, before the dialogs close and rotation unlocks.
		Intent intent = new Intent(getApplicationContext(), SendFileService.class);
		if (intent != null){
			stopService(intent);
		}
		CloseActivityDialog();
		unlockOrientation();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
		
		// Dialogs are closed on pause. A later progress callback recreates one.
		CloseActivityDialog();
	}
	
	@Override
	protected void onDestroy(){
		// Cleared only while it still points here, so a newer activity's registration stays
		// intact.
		if (SendFileService.sendFileClient == this)
			SendFileService.sendFileClient = null;
		if (FileSenderService.FileSendClient == this)
			FileSenderService.FileSendClient = null;
		super.onDestroy();
	}
	
	/**
	 * Fixes the screen at its current orientation, including reverse variants. In portrait,
	 * ROTATION_90 and ROTATION_180 map to reverse portrait. In landscape, ROTATION_0 and ROTATION_90 map to
	 * landscape, and 180 and 270 map to reverse landscape.
	 */
	private void lockOrientation(){
		
		int rotation = getWindowManager().getDefaultDisplay().getRotation();
		int orientation = getResources().getConfiguration().orientation;
		
		// Any other orientation value is passed to setRequestedOrientation unchanged.
		switch (orientation){
			case Configuration.ORIENTATION_PORTRAIT:
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180){
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				}
				else{
					orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				}
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				if (rotation < Surface.ROTATION_180){
					orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				}
				else{
					orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				}
				break;
		}
		setRequestedOrientation(orientation);
	}
	
	private void unlockOrientation(){
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
	public void onBackPressed(){
		// Result 0 after a successful recompile, 1 otherwise.
		if (recompiled)
			setResult(0);
		else
			setResult(1);
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuItem menuItem = menu.add(0, SAVE, 0, R.string.save);
		menuItem.setIcon(R.drawable.ic_action_save_holo_dark);
		// Save gets an icon, while Save As shows only text.
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, SAVEAS, 0, R.string.save_as).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM
						| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		MenuItem shareMenuItem = menu.add(0, SHARE, 0, R.string.share);
		shareMenuItem.setIcon(R.drawable.ic_action_share);
		shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Handle item selection
		if (super.onOptionsItemSelected(item)){
			// The superclass gets first refusal. The home button goes through onBackPressed so the
			// result code is still set.
			return true;
		}
		switch (item.getItemId()){
			case SAVE:
				SaveFile();
				return true;
			case SHARE:
				ShareFile();
				return true;
			case SAVEAS:
				RenameFile();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return false;
		}
	}
	
	public static boolean canWriteFiles(){
		String state = Environment.getExternalStorageState();
		
		// MEDIA_MOUNTED means read/write; a read-only mount returns false.
		if (Environment.MEDIA_MOUNTED.equals(state)){
			// We can read and write the media
			return true;
		} else{
			return false;
		}
	}
	
	/**
	 * A file read from a path is saved locally first (saveToLogger is cleared so nothing is sent)
	 * and then shared as is, and errors are ignored. Otherwise the text is written under the
	 * stripped name into the public temp directory, then shared.
	 */
	public void ShareFile(){
		saveToLogger = false;
		EditText etView = (EditText) findViewById(R.id.et_file_view);
		String fileContents = etView.getText().toString();
		
		if (fromFile){
			try{
				SaveToFile();
				Utility.shareFiles(this, "", Arrays.asList(new File[] { new File(filePath) }));
			} catch (Exception e){
			}
		} else{
			int index = fileName.indexOf(":");
			fileName = fileName.substring(index + 1, fileName.length());
			if (canWriteFiles()){
				File directoryFile = Environment.getExternalStoragePublicDirectory(Utility.getTempDirectoryName());
				if (!directoryFile.exists()){
					directoryFile.mkdirs();
				}
				File tempFile = new File(directoryFile, fileName);
				
				try{
					BufferedWriter bw = new BufferedWriter(new FileWriter(tempFile));
					bw.write(fileContents);
					bw.close();
					Utility.shareFiles(this, "", Arrays.asList(new File[] { tempFile }));
				} catch (Exception e){
					e.printStackTrace();
				}
				// The file is only marked for deletion at VM exit, so it stays in place for the
				// share.
				tempFile.deleteOnExit();
			}
			
		}
	}
}
