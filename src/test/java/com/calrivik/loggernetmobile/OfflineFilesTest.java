/*
 * Exercises OfflineFileBrowserActivity over a folder tree that OfflineTestFiles makes: a server
 * folder holding a station folder, with a data file, a wave file and a program file in it. Each
 * test builds the browser from an intent whose extras set the root folder and the mode. It then
 * waits for the file list, works rows, menu items and dialogs, and checks the intents started, the
 * result returned and the files left on disk. The menu ids are fixed numbers matching the
 * activity's, so they must change with it.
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
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.calrivik.coratools.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Managing downloaded files: browse by server and station, view, rename, delete, share, search, pick. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFilesTest {
	// OfflineFileBrowserActivity's menu ids
	static final int SEARCH = 1, DELETE = 3, RENAME = 4, SHARE = 5, OK = 7;
	/**
	 * Set up again before each test; dir is the station folder that holds the three files.
	 */
	File dir, data, wave, prog;

	@Before
	public void setUp() throws Exception {
		// Clears earlier tests' files, so each test starts from the same three files.
		OfflineTestFiles.reset();
		dir = OfflineTestFiles.stationDir();
		data = OfflineTestFiles.toa5(dir, "Table1.dat", 2);
		wave = OfflineTestFiles.vw(dir, "wave.vw", 1, 8);
		prog = OfflineTestFiles.text(dir, "prog.CR1", "BeginProg\r\nEndProg\r\n");
	}

	private static OfflineFileBrowserActivity browse(Intent intent) {
		OfflineFileBrowserActivity b = Robolectric.buildActivity(OfflineFileBrowserActivity.class, intent).setup().get();
		// The list adapter is set once the folder has been read, which can be after setup returns.
		StandIn.await(() -> b.getListAdapter() != null);
		return b;
	}

	private static List<String> names(OfflineFileBrowserActivity b) {
		List<String> names = new ArrayList<>();
		for (OfflineFileInfo f : b.fileList) names.add(f.getNameToDisplay());
		return names;
	}

	/**
	 * populateItems lays out the rows so each child's tag holds its OfflineFileInfo; a name with
	 * no row fails the test.
	 */
	private static View row(OfflineFileBrowserActivity b, String name) {
		ListView list = b.getListView();
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++)
			if (((OfflineFileInfo) list.getChildAt(i).getTag()).getNameToDisplay().equals(name)) return list.getChildAt(i);
		throw new AssertionError("no row " + name);
	}

	/**
	 * Waits until the shown names equal the expected list, order included.
	 */
	private static void await(OfflineFileBrowserActivity b, List<String> expected) {
		StandIn.await(() -> names(b).equals(expected));
	}

	@Test
	public void browsesByServerAndStationAndOpensEachKindInItsViewer() {
		// Manage files from the station list's menu, once storage may be read.
		LoggerListActivity stations = Robolectric.buildActivity(LoggerListActivity.class).setup().get();
		stations.onOptionsItemSelected(new RoboMenuItem(stations.MANAGE_OFFLINE_FILES));
		// Without read permission, the first choice only requests it, with the menu id as request
		// code, and opens no browser.
		assertEquals(stations.MANAGE_OFFLINE_FILES, shadowOf(stations).getLastRequestedPermission().requestCode);
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(stations).getNextStartedActivity().getAction());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// After the grant, the same menu item starts the browser at the app's public storage
		// folder.
		stations.onOptionsItemSelected(new RoboMenuItem(stations.MANAGE_OFFLINE_FILES));
		Intent manage = shadowOf(stations).getNextStartedActivity();
		assertEquals(Environment.getExternalStoragePublicDirectory("Calrivik/LNMobile").toString(), manage.getStringExtra("rootdir"));

		OfflineFileBrowserActivity b = browse(manage);
		await(b, Arrays.asList("srv"));
		row(b, "srv").performClick();
		shadowOf(b.getListView()).performItemClick(0);
		await(b, Arrays.asList("stn1"));
		shadowOf(b.getListView()).performItemClick(0);
		await(b, Arrays.asList("prog.CR1", "Table1.dat", "wave.vw"));
		assertEquals("stn1", b.getActionBar().getTitle());

		// Each kind opens its own viewer: a data file in FileViewerActivity with name and folder
		// apart, a wave file in VWFileViewerActivity, a program in ViewFileActivity with its full
		// path.
		row(b, "Table1.dat").findViewById(R.id.viewFileButton).performClick();
		Intent viewer = shadowOf(b).getNextStartedActivity();
		assertEquals(FileViewerActivity.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Table1.dat", viewer.getStringExtra("filename"));
		assertEquals(dir.getPath(), viewer.getStringExtra("filepath"));
		row(b, "wave.vw").findViewById(R.id.viewFileButton).performClick();
		assertEquals(VWFileViewerActivity.class.getName(), shadowOf(b).getNextStartedActivity().getComponent().getClassName());
		row(b, "prog.CR1").findViewById(R.id.viewFileButton).performClick();
		Intent program = shadowOf(b).getNextStartedActivity();
		assertEquals(ViewFileActivity.class.getName(), program.getComponent().getClassName());
		assertEquals(prog.getAbsolutePath(), program.getStringExtra("filePath"));

		// Back goes up to the server's folder.
		b.onBackPressed();
		// From a station folder, Back shows the server folder again rather than closing.
		await(b, Arrays.asList("stn1"));

		// Search looks through every folder below.
		b.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "TABLE"));
		// Search results are shown as paths below the folder searched from.
		await(b, Arrays.asList("stn1/Table1.dat"));
		b.onBackPressed();
		// Back from search results returns to the folder listing.
		await(b, Arrays.asList("stn1"));
	}

	@Test
	public void renamesSharesAndDeletesTheCheckedFiles() {
		// Rooted at the station folder, so its files list at once.
		OfflineFileBrowserActivity b = browse(new Intent().putExtra("rootdir", dir.getPath()));
		await(b, Arrays.asList("prog.CR1", "Table1.dat", "wave.vw"));

		row(b, "Table1.dat").findViewById(R.id.cb_filename).performClick();
		b.onOptionsItemSelected(new RoboMenuItem(RENAME));
		AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
		// The rename dialog's view is the text box for the new name.
		EditText name = (EditText) shadowOf(rename).getView();
		name.setText("Renamed.dat");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(b, Arrays.asList("prog.CR1", "Renamed.dat", "wave.vw"));
		assertTrue(new File(dir, "Renamed.dat").exists());

		row(b, "prog.CR1").findViewById(R.id.cb_filename).performClick();
		row(b, "wave.vw").findViewById(R.id.cb_filename).performClick();
		b.onOptionsItemSelected(new RoboMenuItem(SHARE));
		Intent send = shadowOf(b).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// Two streams, not three: the file checked for the rename is no longer checked.
		assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		// Delete asks first; OK removes the two checked files from disk.
		b.onOptionsItemSelected(new RoboMenuItem(DELETE));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(b, Arrays.asList("Renamed.dat"));
		assertFalse(prog.exists());
		assertFalse(wave.exists());
	}

	@Test
	public void picksAProgramToSendOrFilesToSend() {
		// As StatusFragment opens it to send a program to a CR1000 (type 44).
		Intent pick = new Intent().putExtra("rootdir", dir.getPath()).putExtra("selectFileMode", true)
				.putExtra("fileFilter", DeviceSupport.deviceTypeToProgramTypes(44));
		// The program-type filter for device type 44 leaves only the program file shown.
		OfflineFileBrowserActivity b = browse(pick);
		await(b, Arrays.asList("prog.CR1"));
		b.onOptionsItemSelected(new RoboMenuItem(OK));
		assertFalse(b.isFinishing()); // nothing chosen yet
		row(b, "prog.CR1").findViewById(R.id.cb_filename).performClick();
		b.onOptionsItemSelected(new RoboMenuItem(OK));
		// In pick mode, the result carries the chosen file's full path under selectedFile.
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(prog.getAbsolutePath(), shadowOf(b).getResultIntent().getStringExtra("selectedFile"));

		// As FileListActivity opens it to send files to the logger.
		Intent sending = new Intent().putExtra("rootdir", dir.getPath()).putExtra("selectFileMode", false)
				.putExtra("fileFilter", "").putExtra("sendingFiles", true);
		// With sendingFiles set and an empty filter, every file shows, and OK returns the checked
		// paths in list order.
		OfflineFileBrowserActivity s = browse(sending);
		await(s, Arrays.asList("prog.CR1", "Table1.dat", "wave.vw"));
		row(s, "prog.CR1").findViewById(R.id.cb_filename).performClick();
		row(s, "wave.vw").findViewById(R.id.cb_filename).performClick();
		s.onOptionsItemSelected(new RoboMenuItem(OK));
		assertEquals(Arrays.asList(prog.getAbsolutePath(), wave.getAbsolutePath()),
				shadowOf(s).getResultIntent().getStringArrayListExtra("fileList"));
	}
}
