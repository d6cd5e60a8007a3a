/*
 * Owns the app-private directory where JSON documents wait between being saved and being uploaded.
 * A static initializer creates the directory under the app's files directory the first time the
 * class is used, so the app context must already be available at that point. The static helpers
 * count, delete, check and save files in it, selecting them by the .json suffix. saveDocument
 * writes any object the same way SettingsChangeDoc.saveToQueue does: through a .tmp file that is
 * renamed and then announced by a local broadcast.
 */
package com.zalletro.sensitivusgauge.json;

import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.support.v4.content.LocalBroadcastManager;

import com.zalletro.sensitivusgauge.PowerMeterApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class UploadDir {

	private static final String uploadDir;
	
	static {
		Log.d("UploadDir", "Check upload dir exists");
		final String appUploadDir = PowerMeterApp.getAppContext().getFilesDir() + "/upload";
		final File uploadDirFile = new File(appUploadDir);
		if (!uploadDirFile.exists()) {
			uploadDirFile.mkdir();
		}
		uploadDir = appUploadDir;
	}
	
	public static String getUploadDir() {
		return uploadDir;
	}
	
	public static int countPending() {
		final FilenameFilter ff = new JsonCountFilter();
		final File dir = new File(getUploadDir());
		final File[] files = dir.listFiles(ff);
		// Only .json names are counted, so documents still being written as .tmp files are left
		// out.
		return files.length;
	}
	
	public static void deleteNonJsonFiles() {
		final FilenameFilter tmpFilter = new NonJsonFilter();
		final File cleanupDir = new File(getUploadDir());
		final File[] files = cleanupDir.listFiles(tmpFilter);
		for (final File file : files) {
			file.delete();
		}
	}
	
	public static void deleteJsonFiles() {
		final FilenameFilter jsonFilter = new JsonFileFilter();
		final File removeDir = new File(getUploadDir());
		final File[] files = removeDir.listFiles(jsonFilter);
		for (final File file : files) {
			file.delete();
		}
	}
	
	public static boolean hasDocument(final String docName) {
		final File dir = new File(getUploadDir());
		// docName is the base name without the suffix; for example, "abc" checks for abc.json in
		// the upload directory.
		return new File(dir, docName + ".json").exists();
	}
	
	public static void saveDocument(final Object document) throws IOException {
		final GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		final Gson serializer = builder.create();
		// A random UUID name keeps concurrent saves from colliding; the .tmp suffix hides the file
		// from the .json filters until the rename.
		final String newPath = getUploadDir() + "/" + UUID.randomUUID() + ".json";
		final String tmpPath = newPath + ".tmp";
		try (final FileOutputStream fos = new FileOutputStream(tmpPath)) {
			try (final OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
				serializer.toJson(document, osw);
			} catch (Exception e) {
				Log.e("UploadDir", e.getMessage());
				throw new IOException(e.getMessage(), e);
			}
		}
		final boolean ok = new File(tmpPath).renameTo(new File(newPath));
		if (ok) {
			final Intent intent = new Intent("com.zalletro.upload.created");
			LocalBroadcastManager.getInstance(PowerMeterApp.getAppContext()).sendBroadcast(intent);
		}
	}
	
}
