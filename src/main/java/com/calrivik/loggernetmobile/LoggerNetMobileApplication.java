/*
 * Installs a process-wide handler for uncaught exceptions and sets up app preferences. The handler
 * prints the stack trace, writes it to crash.log in an external "Logs" directory, then relaunches
 * SplashActivity and ends the process. onCreate gives ApplicationPrefs the application context
 * before other code uses it.
 */
package com.calrivik.loggernetmobile;

import android.app.Application;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class LoggerNetMobileApplication extends Application {

	public LoggerNetMobileApplication() {
		super();
		// The handler field initializer runs right after super(), so handler is already set when
		// it is installed here.
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() {


		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			//We need to save a stack trace somewhere
			String myStackTrace;
			myStackTrace = "Unhandled exception: "+ex.toString();
			ex.printStackTrace();

			// save the log file to external storage
			File dirLog = FileHelper.getExternalFile("Logs", null);
			dirLog.mkdirs();
			File fileLog = new File(dirLog, "crash.log");

			try {
				// false opens the file for overwrite, so crash.log holds only the latest crash.
				FileOutputStream fos = new FileOutputStream(fileLog,false);
				PrintStream ps = new PrintStream(fos, true);
				ex.printStackTrace(ps);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// restart the app from the splash screen after a fatal exception
			restartApp();
		}
	};

	@Override
	public void onCreate() {

		super.onCreate();

		Log.d("LoggerLinkApplication", "onCreate()");

		// initialize the app's subsystem(s)
		ApplicationPrefs.getInstance().setContext(getApplicationContext() );
	}
	
	public void restartApp(){
	    Intent i = new Intent(this, SplashActivity.class);
	    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from the application context;
	    // System.exit then ends the crashed process.
	    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(i);
	    System.exit(0);
	}
	
}
