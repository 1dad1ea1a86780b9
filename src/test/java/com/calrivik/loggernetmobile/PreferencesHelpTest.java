/*
 * Drives the preferences screen and the help page through the station list's menu under
 * Robolectric. Each test starts from a logged-on list built by AppTestSupport and stops it
 * afterwards. Edits are made through the screen's rows and the address dialog. They are then
 * checked in three places: ApplicationPrefs, the default shared preferences, and a freshly opened
 * preferences screen.
 */
package com.calrivik.loggernetmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Preferences and help, both from the station list's menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesHelpTest {
	/**
	 * Made fresh for each test in open and stopped in close, so no app state carries from one test
	 * to the next.
	 */
	AppTestSupport host;
	LoggerListActivity list;

	@Before public void open() throws Exception {
		host = new AppTestSupport();
		list = host.loggedOnList();
	}

	@After public void close() { host.stop(); }

	/**
	 * Picks PREFERENCES on the list's menu, then has host.next start the activity that click asked
	 * for; the cast fails if anything else was started.
	 */
	ApplicationPreferenceActivity openPreferences() {
		shadowOf(list).clickMenuItem(list.PREFERENCES);
		return (ApplicationPreferenceActivity) host.next(list);
	}

	/** Types text into the application address's dialog, as a user does, and presses OK. */
	void enterAddress(ApplicationPreferenceActivity prefs, String text) {
		// Row 0 of the preference list is the application address, so clicking it opens its edit
		// dialog, which is then ShadowDialog's latest dialog.
		prefs.getListView().performItemClick(null, 0, 0);
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(android.R.id.edit)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The looper runs after OK so the click's posted work is done and the new value is in
		// ApplicationPrefs before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test @SuppressWarnings("deprecation")
	public void preferencesAreEditedKeptAndReadBack() {
		ApplicationPreferenceActivity prefs = openPreferences();
		enterAddress(prefs, "4321");
		prefs.getListView().performItemClick(null, 1, 1);	// enable logging
		shadowOf(Looper.getMainLooper()).idle();
		// Both values are already in ApplicationPrefs while the screen is still open, so the edits
		// reach it without the screen being closed.
		assertEquals(4321, ApplicationPrefs.getInstance().applicationPakBusAddress);
		assertTrue(ApplicationPrefs.getInstance().loggingEnabled);
		prefs.finish();

		// Kept: read again from the stored preferences, and shown again on a new screen.
		ApplicationPrefs.getInstance().setContext(host.app);
		assertEquals(4321, ApplicationPrefs.getInstance().applicationPakBusAddress);
		assertTrue(ApplicationPrefs.getInstance().loggingEnabled);
		prefs = openPreferences();
		assertEquals("4321", ((EditTextPreference) prefs.findPreference("application_pakbus_address")).getText());
		assertTrue(((CheckBoxPreference) prefs.findPreference("logging_enabled")).isChecked());
		assertFalse(((CheckBoxPreference) prefs.findPreference("prevent_sleep")).isChecked());
		// Prevent sleep was left alone, so the station list still asks about it when a station is opened.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(host.app).contains("prevent_sleep"));
	}

	@Test public void anEmptiedAddressGetsANewDefault() {
		enterAddress(openPreferences(), "");
		SharedPreferences stored = PreferenceManager.getDefaultSharedPreferences(host.app);
		// The stored text must parse as a number, so an address left empty fails the test here;
		// the number must lie in 4000 to 4085 and match what ApplicationPrefs holds.
		int address = Integer.parseInt(stored.getString("application_pakbus_address", ""));
		assertTrue(address >= 4000 && address <= 4085);
		assertEquals(address, ApplicationPrefs.getInstance().applicationPakBusAddress);
	}

	@Test public void helpShowsTheIndexPage() throws Exception {
		shadowOf(list).clickMenuItem(list.HELP_MENU);
		HelpActivity help = (HelpActivity) host.next(list);
		assertEquals("file:///android_asset/index_android.html", shadowOf(help.webView).getLastLoadedUrl());
		// Opening the asset and closing it at once checks that the page given to the WebView
		// exists in the app's assets; open throws IOException if it does not.
		help.getAssets().open("index_android.html").close();
	}
}
