package com.calrivik.loggernetmobile;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher would, with the stand-in server on 127.0.0.1 as the last server
 * used, and prints what the screen it reaches shows. Not part of the test suite (see README, Start):
 * mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test public void start() throws Exception {
		AppTestSupport host = new AppTestSupport();
		host.savedLogOn(AppTestSupport.USER, AppTestSupport.PASSWORD);
		System.out.println("stand-in server on 127.0.0.1:" + host.server.port());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(host.app, SplashActivity.class);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		System.out.println("[" + splash.getLocalClassName() + "] " + AppTestSupport.texts(splash.getWindow().getDecorView()));

		final Activity[] screen = { null };
		host.await(() -> (screen[0] = host.next(splash)) != null);
		LoggerListActivity list = (LoggerListActivity) screen[0];
		try {
			// The list is filled and the statistics advisors have told each station's state.
			host.await(() -> list.stationList.size() > 0
					&& list.stationList.stream().noneMatch(s -> s.getLastDataCollection().equals("Updating")));
		} finally {
			System.out.println("[" + list.getLocalClassName() + "]");
			for (String text : AppTestSupport.texts(list.getWindow().getDecorView())) System.out.println("  " + text);
			host.stop();
		}
	}
}
