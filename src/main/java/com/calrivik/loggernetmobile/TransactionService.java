package com.calrivik.loggernetmobile;

import android.app.Service;
import android.content.Context;
import android.os.PowerManager;

/**
 * Base of the services that run one transaction with the server. While the user has asked to
 * prevent sleep, a service of this kind keeps the processor awake for as long as it lives, so a
 * transaction is not cut short when the screen turns off.
 */
public abstract class TransactionService extends Service
{
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The answer to the prevent sleep question is stored straight into the preferences by
		// LoggerListActivity, so the settings are read again before the flag is used.
		ApplicationPrefs prefs = ApplicationPrefs.getInstance();
		prefs.loadSettings();

		if (prefs.preventSleep)
		{
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
			// A single release in onDestroy must free the lock whatever happened before.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}
	}

	@Override
	public void onDestroy()
	{
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}
		wakeLock = null;

		super.onDestroy();
	}
}
