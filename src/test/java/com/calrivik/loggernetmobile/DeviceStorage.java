package com.calrivik.loggernetmobile;

import android.os.Environment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Public external storage as a device has it: Robolectric's Environment makes every path it is
 * asked for a directory, a device makes none, and the app asks it for paths of files.
 */
@Implements(Environment.class)
public class DeviceStorage extends ShadowEnvironment {
	@Implementation
	protected static File getExternalStoragePublicDirectory(String type) {
		return RuntimeEnvironment.getTempDirectory().createIfNotExists("external-files").resolve(type).toFile();
	}
}
