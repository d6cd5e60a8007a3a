/*
 * Captures a device's factory calibration values together with the connected device's address and
 * name and the signed-in user's details, and queues them as a JSON document for upload.
 * fromSettings fills a new instance from a FactorySettings object, the BLE service and the auth
 * preferences. saveToQueue then serializes it with Gson into the upload directory. It writes a
 * temporary file first and renames it, so code listing .json files never sees a half-written
 * document. A successful rename is announced with a local broadcast.
 */
package com.zalletro.sensitivusgauge.json;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import android.support.v4.content.LocalBroadcastManager;

import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.btsmart.BLEService;
import com.zalletro.sensitivusgauge.btsmart.FactorySettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Date;
import java.util.UUID;

public class SettingsChangeDoc {

	private static final String TAG = "SettingsChange";
	
	public String uploadType = TAG;			// always SettingsChange
	public Date changeTime = new Date();	// time this document was created
	public String address;
	public String name;
	/**
	 * Holds the four values Z1 to Z4, in that order.
	 */
	public int[] Z;
	public int A1, B1, C1;
	public int A2, B2, C2;
	public int vbatFactor;
	public int temperatureOffset;
	public String userEmail;				// user's e-mail address
	public String userName;					// user's name
	public String userID;					// user's ID
	
	public SettingsChangeDoc() {
		
	}
	
	public static SettingsChangeDoc fromSettings(FactorySettings settings) {
		final Context appContext = PowerMeterApp.getAppContext();
		final BLEService bleService = BLEService.getInstance();
		final SettingsChangeDoc thisDoc = new SettingsChangeDoc();
		thisDoc.A1 = settings.A1;
		thisDoc.B1 = settings.B1;
		thisDoc.C1 = settings.C1;
		thisDoc.A2 = settings.A2;
		thisDoc.B2 = settings.B2;
		thisDoc.C2 = settings.C2;
		thisDoc.Z = new int[] {settings.Z1, settings.Z2, settings.Z3, settings.Z4};
		// Without a running BLE service, address and name stay null, and Gson leaves null fields
		// out of the JSON by default.
		if (bleService != null) {
			thisDoc.address = bleService.getDeviceAddress();
			thisDoc.name = bleService.getDeviceName();
		}
		thisDoc.vbatFactor = settings.vbatFactor;
		thisDoc.temperatureOffset = settings.temperatureOffset;
		thisDoc.userName = AuthPreferences.getUserName(appContext);
		thisDoc.userEmail = AuthPreferences.getEmail(appContext);
		thisDoc.userID = AuthPreferences.getUserId(appContext);
		return thisDoc;
	}
	
	public void saveToQueue() throws IOException {
		final GsonBuilder builder = new GsonBuilder();
		// Dates are written with a numeric zone offset, in the same format UploadDir.saveDocument
		// uses.
		builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		final Gson serializer = builder.create();
		final String newPath = UploadDir.getUploadDir() + "/" + UUID.randomUUID() + ".json";
		final String tmpPath = newPath + ".tmp";
		try (final FileOutputStream fos = new FileOutputStream(tmpPath)) {
			try (final OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF-8")) {
				serializer.toJson(this, osw);
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
				throw new IOException(e.getMessage(), e);
			}
		}
		// If the rename fails, the .tmp file stays behind and no broadcast is sent; it is never
		// uploaded and is only removed by UploadDir.deleteNonJsonFiles.
		final boolean ok = new File(tmpPath).renameTo(new File(newPath));
		if (ok) {
			final Intent intent = new Intent("com.zalletro.upload.created");
			LocalBroadcastManager.getInstance(PowerMeterApp.getAppContext()).sendBroadcast(intent);
		}
	}
}
