/*
 * Drives a connected station's Files tab, and the file list it opens, through Robolectric:
 * listing, search, get, send, delete, format, run options, pause and resume, and viewing files.
 * Each test starts with openFilesTab, which opens Weather1's station screen on the Files tab and
 * waits for its drives. openDrive then clicks a drive row and waits for the FileListActivity
 * listing. Helpers tick rows by their check boxes, fire menu items through the activity's shadow
 * and confirm dialogs with yes(). awaitDone and awaitTab poll through host.await until background
 * services and wait dialogs have finished.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The Files tab and FileListActivity against the stand-in's Weather1 (device type 44; its CPU: drive
 * holds weather.cr1, running and run on power-up, and notes.txt; USR: holds big.dat).
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTabTest {
	// FileListActivity's menu item ids
	static final int DELETE = 1, RUN_OPTIONS = 2, FORMAT = 3, GET = 4, SEND = 5, VIEW = 6;
	/**
	 * Built anew in setUp and stopped in tearDown, so no app or service state carries from one
	 * test to the next.
	 */
	AppTestSupport host;
	/**
	 * Set by openFilesTab, or directly by a test; awaitTab and openDrive read it, so it must be
	 * set before they run.
	 */
	ConnectedActivity station;

	@Before public void setUp() throws Exception {
		host = new AppTestSupport();
		// Both storage permissions are granted up front, so gets and saves skip the permission
		// request; one test revokes write access to cover that path.
		shadowOf(host.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	@After public void tearDown() { host.stop(); }

	@Test public void listsDrivesSearchesAndGetsFiles() throws Exception {
		openFilesTab();
		// In order: the program label and name, the two program buttons, the drives header, then
		// each drive's name, file count and free space.
		assertEquals(Arrays.asList("Current program:", "CPU:weather.cr1", "Pause", "Resume", "Drives",
				"CPU:", "2 Files", "131.00 KB free of 131.07 KB", "USR:", "1 File", "60.54 KB free of 65.54 KB"),
				AppTestSupport.texts(station.filesFragment.rootView));
		// Position 0 is the CPU: row of the drive list.
		FileListActivity files = openDrive(0);
		assertEquals(Arrays.asList("weather.cr1", "notes.txt"), names(files));

		// The search intent goes straight to onNewIntent, as the search widget would deliver it;
		// the upper-case query still matches notes.txt, and the check reads the adapter's shown
		// rows.
		files.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "NOTES"));
		assertEquals(Arrays.asList("notes.txt"), shown(files));
		select(files, "notes.txt");
		shadowOf(files).clickMenuItem(GET);
		// When the get ends, DownloadedFilesActivity opens listing the fetched file, and the
		// file's text can be read from the station's folder.
		Activity downloaded = awaitNext(files);
		assertTrue(downloaded instanceof DownloadedFilesActivity);
		assertEquals(Arrays.asList("notes.txt"), ((DownloadedFilesActivity) downloaded).fileList);
		assertEquals("field visit on the 3rd", read(stationFile("notes.txt")));

		// A get changes nothing on the logger.
		files.onBackPressed();
		files.onBackPressed();
		// A result code of 0 tells the station screen that nothing changed, unlike the 1 a delete
		// returns, which makes the tab reload.
		assertEquals(0, shadowOf(files).getResultCode());
	}

	/** A get of several files asks first when any of them, not only the last, is already on the phone. */
	@Test public void getAsksBeforeOverwritingAFileOnThePhone() throws Exception {
		openFilesTab();
		// The older copy is of weather.cr1, the first of the two files selected below, so the
		// question must come even though the last one, notes.txt, is not on the phone.
		File kept = stationFile("weather.cr1");
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
		FileListActivity files = openDrive(0);
		select(files, "weather.cr1");
		select(files, "notes.txt");
		shadowOf(files).clickMenuItem(GET);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask != null && ask.isShowing());
		assertEquals(files.getString(R.string.confirm_overwrite), shadowOf(ask).getMessage().toString());
		// The copy still holds "kept", so nothing was downloaded before the question is answered.
		assertEquals("kept", read(kept));
	}

	@Test public void getAsksForStorageFirstAndGoesOnOnceGranted() {
		openFilesTab();
		FileListActivity files = openDrive(0);
		// Write access is revoked only after the drive list has opened, so only the get meets the
		// denial.
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		select(files, "notes.txt");
		shadowOf(files).clickMenuItem(GET);
		// The same request code is handed back to onRequestPermissionsResult below.
		assertEquals(2001, shadowOf(files).getLastRequestedPermission().requestCode);
		// Robolectric records the permission request as a started activity; taking it off the
		// queue lets awaitNext find DownloadedFilesActivity later.
		shadowOf(files).getNextStartedActivity();	// the system's request screen
		// No download yet (the station screen may have started its StatusService meanwhile).
		for (Intent started : shadowOf(host.app).getAllStartedServices())
			assertNotEquals(FileReceiverService.class.getName(), started.getComponent().getClassName());

		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant results hold two PERMISSION_GRANTED entries, after which the get goes on by
		// itself.
		files.onRequestPermissionsResult(2001, shadowOf(files).getLastRequestedPermission().requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
		assertTrue(awaitNext(files) instanceof DownloadedFilesActivity);
	}

	@Test public void pausesAndResumesTheProgram() {
		openFilesTab();
		View tab = station.filesFragment.rootView;
		Button pause = (Button) tab.findViewById(R.id.btn_pauseprogram), resume = (Button) tab.findViewById(R.id.btn_resumeprogram);
		// While the program runs, only Pause is enabled.
		assertTrue(pause.isEnabled());
		assertFalse(resume.isEnabled());

		pause.performClick();
		// Waits for the buttons to flip and for the fragment to clear its wait dialog, which marks
		// the end of the command.
		host.await(() -> resume.isEnabled() && station.filesFragment.waitDialog == null);
		assertEquals("Current program: Paused", AppTestSupport.texts(tab).get(0));
		assertFalse(pause.isEnabled());

		resume.performClick();
		host.await(() -> pause.isEnabled() && station.filesFragment.waitDialog == null);
		// After Resume the label is back to its bare start text.
		assertEquals("Current program:", AppTestSupport.texts(tab).get(0));
	}

	@Test public void deletesFilesAndTheTabRefreshesOnReturn() {
		openFilesTab();
		FileListActivity files = openDrive(0);
		select(files, "notes.txt");
		shadowOf(files).clickMenuItem(DELETE);
		// Confirms the delete question.
		yes();
		awaitDone(files);
		assertEquals(Arrays.asList("weather.cr1"), names(files));

		files.onBackPressed();
		// Result code 1 marks that the drive's contents changed.
		assertEquals(1, shadowOf(files).getResultCode());
		// The result is handed to the station screen by hand; it then stops StatusService and
		// reloads the tab, which now counts one file.
		shadowOf(station).receiveResult(files.getIntent(), 1, null);
		assertEquals(StatusService.class.getName(), shadowOf(host.app).getNextStoppedService().getComponent().getClassName());
		awaitTab();
		assertTrue(AppTestSupport.texts(station.filesFragment.rootView).contains("1 File"));
	}

	@Test public void sendsLocalFilesPickedInTheBrowser() throws Exception {
		openFilesTab();
		FileListActivity files = openDrive(0);
		// The file to send goes into the station's folder, the same one stationFile resolves for
		// gets.
		File local = stationFile("upload.txt");
		local.getParentFile().mkdirs();
		Files.write(local.toPath(), "new settings".getBytes(StandardCharsets.UTF_8));

		shadowOf(files).clickMenuItem(SEND);
		OfflineFileBrowserActivity browser = (OfflineFileBrowserActivity) host.next(files);
		host.await(() -> browser.fileList.size() > 0);
		// Only the new file is selected; every other listed file is explicitly deselected.
		for (OfflineFileInfo f : browser.fileList) f.setSelected(f.getAbsolutePath().equals(local.getAbsolutePath()));
		shadowOf(browser).clickMenuItem(7);	// send
		// The browser's result is passed back to FileListActivity by hand, and that starts the
		// upload.
		shadowOf(files).receiveResult(browser.getIntent(), shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		awaitDone(files);
		assertEquals(Arrays.asList("weather.cr1", "notes.txt", "upload.txt"), names(files));
		// 12 is the byte length of "new settings" in UTF-8.
		assertEquals(12, files.fileList.get(2).getFileSize());
	}

	@Test public void runOptionsNeedMoreThanOperatorAccess() {
		openFilesTab();
		FileListActivity files = openDrive(0);
		select(files, "weather.cr1");
		// With no access level set yet, Run options is offered for the program.
		assertTrue(offered(files, RUN_OPTIONS));

		// Keep the program on power-up but stop it now, keeping its data.
		shadowOf(files).clickMenuItem(RUN_OPTIONS);
		// Idling lets the dialog fragment be added before it is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		RunOptionsDialog dialog = (RunOptionsDialog) files.getFragmentManager().findFragmentByTag("Run_Options");
		((CheckBox) dialog.myView.findViewById(R.id.cb_run_now)).performClick();
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after OK brings up the confirmation dialog that yes() accepts.
		shadowOf(Looper.getMainLooper()).idle();
		yes();
		awaitDone(files);
		// rows reads the listing's visible texts, which now show the program as running on
		// power-up.
		assertTrue(rows(files).contains("Runs on power-up"));

		// The server tells an operator's access level; the listing takes it up.
		ServerConnection.getInstance().getCommLink().lgrnet_access_level = 2000;
		// Only the refreshed listing reads the new level.
		shadowOf(files).clickMenuItem(21);	// refresh
		awaitDone(files);
		// The file is ticked again after the refresh before the menu is checked.
		select(files, "weather.cr1");
		assertFalse(offered(files, RUN_OPTIONS));
	}

	@Test public void viewsAProgramEditsItAndSavesItToTheLoggerAndShares() throws Exception {
		openFilesTab();
		FileListActivity files = openDrive(0);
		select(files, "weather.cr1");
		shadowOf(files).clickMenuItem(VIEW);
		ViewFileActivity view = (ViewFileActivity) awaitNext(files);
		EditText text = (EditText) view.findViewById(R.id.et_file_view);
		// The editor holds the program text as read from the logger.
		assertEquals("BeginProg : Scan (10,Sec,0,0) : NextScan : EndProg\n", text.getText().toString());

		// The running program is sent back to be compiled.
		text.setText("BeginProg : Scan (5,Sec,0,0) : EndProg\n");
		// Choice 1 saves to the logger.
		save(view, 1);
		// The send counts as finished once SendFileService has cleared its static client.
		host.await(() -> SendFileService.sendFileClient == null);
		// 39 is the byte length of the edited text: BeginProg 9, " : " 3, Scan 4, a space 1,
		// "(5,Sec,0,0)" 11, " : " 3, EndProg 7 and the newline 1.
		assertEquals(39, listedSize(files, "weather.cr1"));

		save(view, 0);	// locally, in the station's folder
		assertEquals("BeginProg : Scan (5,Sec,0,0) : EndProg\n", read(stationFile("weather.cr1")));

		shadowOf(view).clickMenuItem(2);	// share
		// Share starts a chooser; the ACTION_SEND intent is wrapped in its EXTRA_INTENT.
		Intent share = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
	}

	@Test public void savesADownloadedProgramBackToItsDrive() throws Exception {
		openFilesTab();
		FileListActivity files = openDrive(0);
		select(files, "weather.cr1");
		shadowOf(files).clickMenuItem(GET);
		DownloadedFilesActivity downloaded = (DownloadedFilesActivity) awaitNext(files);
		// The handler is given the first row's view button as the clicked view, as a tap on it
		// would pass.
		downloaded.viewDownloadedFile(downloaded.getListAdapter().getView(0, null, downloaded.getListView())
				.findViewById(R.id.view_downloaded_file_button));
		ViewFileActivity view = (ViewFileActivity) host.next(downloaded);

		((EditText) view.findViewById(R.id.et_file_view)).setText("BeginProg : EndProg\n");
		save(view, 1);
		// A save from a downloaded copy is awaited through FileSenderService's static client, not
		// SendFileService's.
		host.await(() -> FileSenderService.FileSendClient == null);
		// 20 bytes: BeginProg 9, " : " 3, EndProg 7 and the newline 1.
		assertEquals(20, listedSize(files, "weather.cr1"));
	}

	@Test public void cancellingATransferDropsBothClients() {
		openFilesTab();
		FileListActivity files = openDrive(0);
		// As a get and a send leave them while they run.
		FileReceiverService.fileReceiver = files;
		FileSenderService.FileSendClient = files;
		// The handler is called directly, so no view is passed.
		files.onTransferCancelClick(null);
		assertNull(FileReceiverService.fileReceiver);
		assertNull(FileSenderService.FileSendClient);
	}

	@Test public void viewOpensADataFileInTheDataViewerAndLeavingDropsTheTemporaryFile() {
		openFilesTab();
		// Position 1 is the USR: drive.
		FileListActivity files = openDrive(1);
		select(files, "big.dat");
		shadowOf(files).clickMenuItem(VIEW);
		// The one-element array lets the lambda keep the intent it polled, since a lambda can only
		// read effectively final locals.
		Intent[] started = { null };
		host.await(() -> (started[0] = shadowOf(files).getNextStartedActivity()) != null);
		Intent viewer = started[0];
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		File temp = new File(viewer.getStringExtra("filepath"), viewer.getStringExtra("filename"));
		// 5000 bytes: the whole file, matching USR:'s 65.54 KB total less 60.54 KB free.
		assertEquals(5000, temp.length());

		files.onBackPressed();
		// Leaving the file list deletes the temporary copy it made for the viewer.
		assertFalse(temp.exists());
	}

	@Test public void formatStopsTheRunningProgramThenEmptiesTheDrive() {
		openFilesTab();
		FileListActivity files = openDrive(0);
		assertTrue(offered(files, FORMAT));
		shadowOf(files).clickMenuItem(FORMAT);
		yes();
		// Only the wait dialog is awaited, since awaitDone needs a listing that is not empty and a
		// format leaves none.
		host.await(() -> files.waitDialog == null);
		assertEquals(Arrays.asList(), names(files));

		files.onBackPressed();
		// Whatever result code the format left is passed on to the station screen.
		shadowOf(station).receiveResult(files.getIntent(), shadowOf(files).getResultCode(), null);
		awaitTab();
		// The second text, where the program's name stood, now reads no_program.
		assertEquals(station.getString(R.string.no_program), AppTestSupport.texts(station.filesFragment.rootView).get(1));
		// The emptied drive stays, all of it free.
		assertTrue(AppTestSupport.texts(station.filesFragment.rootView).containsAll(Arrays.asList("CPU:", "0 Files", "131.07 KB free of 131.07 KB")));
	}

	@Test public void aStationWithoutAFileSystemSaysSo() {
		LoggerListActivity list = host.loggedOnList();
		Intent intent = new Intent(list, ConnectedActivity.class).putExtra("stnName", "Pump2")
				.putExtra("stnType", 4).putExtra("canConnect", true);
		station = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
		station.viewPager.setCurrentItem(ConnectedActivity.FILES_TAB);
		// Idling is used instead of awaitTab, since awaitTab needs drives and this station has
		// none.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(station.getString(R.string.no_file_system)), AppTestSupport.texts(station.filesFragment.getView()));
	}

	// ---------------------------------------------------------------------------------------

	void openFilesTab() {
		LoggerListActivity list = host.loggedOnList();
		Intent intent = new Intent(list, ConnectedActivity.class).putExtra("stnName", "Weather1")
				.putExtra("stnType", 44).putExtra("canConnect", true);
		station = Robolectric.buildActivity(ConnectedActivity.class, intent).setup().get();
		station.viewPager.setCurrentItem(ConnectedActivity.FILES_TAB);
		// The tab loads its drives and program state in the background, so the test waits for
		// them.
		awaitTab();
	}

	/** Waits for the Files tab's drives and program state. */
	void awaitTab() {
		// All four conditions must hold: the fragment and its view exist, at least one drive is
		// listed and no wait dialog shows.
		host.await(() -> station.filesFragment != null && station.filesFragment.rootView != null
				&& station.filesFragment.driveList.size() > 0 && station.filesFragment.waitDialog == null);
	}

	FileListActivity openDrive(int position) {
		((ListView) station.filesFragment.rootView.findViewById(R.id.drive_list)).performItemClick(null, position, 0);
		FileListActivity files = (FileListActivity) host.next(station);
		// Non-null compile results are taken as the sign that the listing has loaded.
		host.await(() -> files.adapter.compileResults != null);
		return files;
	}

	Activity awaitNext(Activity from) {
		Activity[] next = { null };
		// host.next gives null until the next activity has started, so the loop polls until it
		// appears.
		host.await(() -> (next[0] = host.next(from)) != null);
		return next[0];
	}

	/** Waits until the app's transactions have ended, no wait dialog shows and the drive is listed. */
	void awaitDone(FileListActivity files) {
		host.runServices();
		// Every service whose class name starts with File must have stopped itself; other services
		// are ignored, and the listing must not be empty.
		host.await(() -> files.waitDialog == null && !files.fileList.isEmpty() && host.services.values().stream()
				.allMatch(s -> !s.getClass().getSimpleName().startsWith("File") || shadowOf(s).isStoppedBySelf()));
	}

	static List<String> rows(FileListActivity files) {
		return AppTestSupport.texts(files.findViewById(R.id.listView));
	}

	/** Saves the edited file where the save dialog's choice says: 0 this device, 1 the logger. */
	void save(ViewFileActivity view, int choice) {
		shadowOf(view).clickMenuItem(1);	// save
		// The item picked in the save dialog decides where the file goes.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs any service the save started, so the upload actually happens.
		host.runServices();
	}

	/** The size the logger lists for a file of the drive, after a refresh. */
	long listedSize(FileListActivity files, String name) {
		shadowOf(files).clickMenuItem(21);	// refresh
		awaitDone(files);
		// The file is found by name, since the refreshed order is not assumed; a missing name
		// gives index -1 and the get throws.
		return files.fileList.get(names(files).indexOf(name)).getFileSize();
	}

	static List<String> names(FileListActivity files) {
		List<String> out = new ArrayList<String>();
		for (FileInfo f : files.fileList) out.add(f.getName());
		return out;
	}

	/**
	 * Reads the adapter's rows, the ones a search leaves, where names reads fileList.
	 */
	static List<String> shown(FileListActivity files) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < files.adapter.getCount(); i++) out.add(files.adapter.getItem(i).getName());
		return out;
	}

	/** Ticks the file's check box, as a user does. */
	static void select(FileListActivity files, String name) {
		// The index is taken among shown rows, so it matches the adapter position passed to
		// getView.
		int i = shown(files).indexOf(name);
		ListView lv = (ListView) files.findViewById(R.id.listView);
		((CheckBox) files.adapter.getView(i, null, lv).findViewById(R.id.cb_filename)).performClick();
	}

	static boolean offered(FileListActivity files, int id) {
		// A fresh menu goes through onPrepareOptionsMenu, so the answer reflects the current
		// selection and access level.
		RoboMenu menu = new RoboMenu(files);
		files.onPrepareOptionsMenu(menu);
		return menu.findItem(id) != null;
	}

	static void yes() {
		// Presses OK on the newest dialog, then idles the main looper so the work it posts runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	File stationFile(String name) {
		// The name is appended straight to the station's directory name under public external
		// storage.
		return Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName("Weather1") + name);
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
