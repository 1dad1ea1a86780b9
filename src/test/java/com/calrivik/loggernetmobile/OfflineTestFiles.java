package com.calrivik.loggernetmobile;

import android.os.Environment;

import android.graphics.Paint;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small data files for the offline jobs, written where the app puts them. */
class OfflineTestFiles {
	static final String SERVER = "srv";
	static final String STATION = "stn1";

	/** Mounted storage, a known server name, and no index or graph setup left by another test. */
	static void reset() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ServerConnection.getInstance().setLogOnInfo(SERVER, 6789, "", "");
		CsiFileIndex.mInstance = null;
		OfflineGraphSetup.instance = null;
	}

	/** The station folder, as DataCollectService makes it. */
	static File stationDir() {
		File dir = Environment.getExternalStoragePublicDirectory(Utility.getStationDirectoryName(STATION));
		dir.mkdirs();
		return dir;
	}

	/** A TOA5 file of the given rows: TIMESTAMP, RECORD, Temp (= record + 0.5), Batt, one a minute. */
	static File toa5(File dir, String name, int rows) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("\"TOA5\",\"" + STATION + "\",\"CR1000\",\"1234\",\"CR1000.Std.32\",\"CPU:prog.CR1\",\"4321\",\"Table1\"\r\n");
		sb.append("\"TIMESTAMP\",\"RECORD\",\"Temp\",\"Batt\"\r\n");
		sb.append("\"TS\",\"RN\",\"degC\",\"V\"\r\n");
		sb.append("\"\",\"\",\"Avg\",\"Smp\"\r\n");
		for (int i = 0; i < rows; i++)
			sb.append(String.format("\"2026-01-01 00:%02d:00\",%d,%d.5,12.%d\r\n", i, i, i, i));
		return text(dir, name, sb.toString());
	}

	static File text(File dir, String name, String content) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** A VW file of reps records laid out as VWFileReader reads them, with count samples each. */
	static File vw(File dir, String name, int reps, int count) throws IOException {
		File f = new File(dir, name);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
			for (int r = 0; r < reps; r++) {
				out.writeInt(1);                  // version
				out.writeInt(100 + r);            // time stamp, seconds
				out.writeInt(count);              // samples (spectra are half)
				out.writeFloat(64f);              // sample rate
				out.writeFloat(0.5f);             // lsb weight
				out.writeShort(400 + r);          // begin frequency
				out.writeShort(1200);             // end frequency
				out.writeShort(1);                // excitation code: 12 V
				out.writeShort(0);                // channel and mux
				out.writeFloat(812.5f + r);       // peak frequency
				out.writeFloat(0.25f);            // amplitude
				out.writeFloat(30f);              // signal to noise
				out.writeFloat(60f);              // noise frequency
				out.writeFloat(0.01f);            // decay
				out.writeFloat(21.5f);            // thermistor
				for (int i = 0; i < count; i++) out.writeInt(i);
				for (int i = 0; i < count / 2; i++) out.writeFloat(i * 2f);
			}
		}
		return f;
	}
}
