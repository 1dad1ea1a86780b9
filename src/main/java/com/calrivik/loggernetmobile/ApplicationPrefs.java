/*
 * Keeps the app's settings in one lazily created shared instance, copied from the default
 * SharedPreferences. setContext must be called before anything else: it stores the Context and
 * loads the values, and both loadSettings and setPreventSleep reach preferences through that
 * Context. Only the PakBus address and the prevent-sleep flag are written back; the logging flag
 * is only read.
 */
package com.calrivik.loggernetmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Random;

public class ApplicationPrefs {

    public static String VERSION = "version";
    public static String APPLICATION_PAKBUS_ADDRESS = "application_pakbus_address";
    public static String LOGGING_ENABLED = "logging_enabled";
    public static String PREVENT_SLEEP = "prevent_sleep";

    /**
     * Created on the first getInstance call and shared from then on.
     */
    private static ApplicationPrefs instance;
    private Context context;
    public short applicationPakBusAddress;
    public boolean loggingEnabled;
    public boolean preventSleep;

    public static ApplicationPrefs getInstance() {
        if (instance == null) {
            instance = new ApplicationPrefs();
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
        loadSettings();
    }

    public void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String temp = prefs.getString(APPLICATION_PAKBUS_ADDRESS, "");

        // An empty string means no address has been saved yet. A stored value that is not numeric
        // makes Integer.valueOf throw.
        if (temp.length() > 0) {
            applicationPakBusAddress = Integer.valueOf(temp).shortValue();
        } else {
            // The random address is saved right away, so later loads reuse it instead of picking a
            // new one.
            applicationPakBusAddress = getDefaultAppPakBusAddress();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(APPLICATION_PAKBUS_ADDRESS, String.valueOf(applicationPakBusAddress));
            editor.commit();
        }

        loggingEnabled = prefs.getBoolean(LOGGING_ENABLED, false);

        preventSleep = prefs.getBoolean(PREVENT_SLEEP, false);
    }

    public short getDefaultAppPakBusAddress() {
        short base = 4000;
        Random rand = new Random();
        // nextFloat is in [0,1), so the result is rounded into 4000..4085. For example, 0.5 gives
        // 4042.5, which rounds to 4043.
        return (short) Math.round(base + rand.nextFloat() * 85.0);
    }

    public void setPreventSleep(boolean preventSleep) {
        this.preventSleep = preventSleep;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(PREVENT_SLEEP, this.preventSleep);
        editor.commit();
    }
}
