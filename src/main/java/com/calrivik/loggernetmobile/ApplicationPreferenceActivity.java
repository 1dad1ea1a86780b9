package com.calrivik.loggernetmobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

/**
 * Edits the application settings that ApplicationPrefs reads from the default preferences: the
 * application address, logging and prevent sleep. ApplicationPrefs is reloaded after each change
 * and when the screen is left, so the rest of the app sees the new values.
 */
public class ApplicationPreferenceActivity extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener
{
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// The keys in this file are the ones ApplicationPrefs reads.
		addPreferencesFromResource(R.xml.preferences);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onPause()
	{
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		ApplicationPrefs.getInstance().loadSettings();
	}

	/**
	 * An emptied address is replaced by loadSettings with a new default one, which it stores. That
	 * store calls this once more and then finds the address set.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		ApplicationPrefs.getInstance().loadSettings();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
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
