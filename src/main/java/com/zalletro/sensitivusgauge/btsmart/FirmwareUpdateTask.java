/*
 * Flashes new firmware onto the sensor. run unpairs a bonded sensor, waits for it to reconnect,
 * reads its version data and checks the UpdateInfo from setUpdate against the client code and
 * hardware. It then queues bootloader updates until the bootloader meets the update's requirement
 * and flashes each queued image in order, splitting progress by image size. Any exception stops
 * the sequence and is logged and reported. A JSON update event is written only if every image was
 * flashed, and onFinished receives that result. setUpdate and setSkipBootloaders must be called
 * before run.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.content.Context;
import android.util.Log;

import com.zalletro.sensitivusgauge.LocalDatabase;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.UpdateInfo;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.json.JsonFileWriter;
import com.zalletro.sensitivusgauge.util.ProgressListener;
import com.zalletro.sensitivusgauge.util.ScaledProgress;
import com.zalletro.sensitivusgauge.util.Version;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

class FirmwareUpdateTask implements Runnable {
	public interface FirmwareUpdateCallback extends ProgressListener {
		void onPrepare();
		void onFinished(boolean updated);
		void onUnpaired();
	}
	private final BikeSensorProtocol device;
	private final FirmwareUpdateCallback callback;
	/**
	 * Set only after every image in the list has been flashed, so a failure partway leaves it
	 * false even if earlier images were written.
	 */
	private boolean updated = false;
	private UpdateInfo update;
	/**
	 * When true, no bootloader chain is built and only the chosen update is flashed.
	 */
	private boolean skipBootloaders;

	FirmwareUpdateTask(BikeSensorProtocol device, FirmwareUpdateCallback callback) {
		this.device = device;
		this.callback = callback;
	}

	void setUpdate(UpdateInfo update) {
		this.update = update;
	}

	void setSkipBootloaders(boolean skipBootloaders) {
		this.skipBootloaders = skipBootloaders;
	}

	@Override
	public void run() {
		DeviceVersionInformation info = null;
		List<UpdateInfo> updateList = new LinkedList<>();
		int startPercentage = 0;
		int totalPercentage = 100;

		try {
			// When bonded, 0-10% covers waiting for the reconnect and 10-100% covers
			// flashing.
			if (device.isBonded()) {
				startPercentage = 10;
				totalPercentage = 90;

				Log.d("FirmwareUpdateTask", "Sensor is paired");
				waitForReconnect(new ScaledProgress(callback, 0, 10));
				Log.d("FirmwareUpdateTask", "Resume update after unpairing");
			}
			callback.onPrepare();
			info = device.readVersionInformation();
			// Without an update nothing is flashed, and onFinished receives false.
			if (update != null) {
				if (!update.supportsClientCode(info.clientCode))
					throw new Exception("Update is not valid for this client");
				if (!update.isCompatible(info.hardwareType, info.hardwareRevision))
					throw new Exception("Update is not applicable for this hardware");

				if (update != null) {
					if (!skipBootloaders) {
						// The required version is built from the required bootloader major and minor.
						// After a bootloader update, that update's firmware major and minor become the
						// current version.
						Version requiredBootloaderVersion = new Version(update.getRequiredBootloaderMajor(), update.getRequiredBootloaderMinor());
						Version currentBootloaderVersion = info.bootloaderVersion;
						// if a bootloader is to old to directly flash the new image, we must flash a newer bootloader before
						while (currentBootloaderVersion.compareTo(requiredBootloaderVersion) < 0) {
							// findBootloaderUpdate returns only versions strictly newer than the
							// one passed, so each pass raises currentBootloaderVersion, and the
							// loop ends either at the requirement or with the exception below.
							// Example: the device is at 1.0 and 2.0 is required; a bootloader
							// accepting 1.0 yields 1.5, and one accepting 1.5 yields 2.1, so the
							// list becomes the 1.5 image, the 2.1 image, then the update.
							UpdateInfo bootloaderUpdate = findBootloaderUpdate(info, currentBootloaderVersion);
							if (bootloaderUpdate == null)
								throw new Exception("Has no required bootloader update");
							updateList.add(bootloaderUpdate);
							currentBootloaderVersion = new Version(bootloaderUpdate.getFirmwareMajor(), bootloaderUpdate.getFirmwareMinor());
						}
					}
					updateList.add(update);
				}

				int totalTransferSize = 0;
				for (UpdateInfo theUpdate : updateList) {
					totalTransferSize += theUpdate.getImageSize();
				}
				int transferredSize = 0;
				for (UpdateInfo theUpdate : updateList) {
					// Each image gets a share of the band in proportion to its size, using integer
					// division. Example: bonded (start 10, total 90) with images of 100 and 200
					// bytes, the first gets start 10 and width 30, and the second gets start 40
					// and width 60.
					int theStartPercentage = startPercentage + totalPercentage * transferredSize / totalTransferSize;
					int theTotalPercentage = totalPercentage * theUpdate.getImageSize() / totalTransferSize;
					flashUpdate(theUpdate, new ScaledProgress(callback, theStartPercentage, theTotalPercentage));
					transferredSize += theUpdate.getImageSize();
				}
				if (totalTransferSize != 0)
					updated = true;

				// Re-read so that the report describes the sensor after flashing.
				info = device.readVersionInformation();
			} else {
				Log.w("FirmwareUpdateTask", "No firmware found for this device");
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			Log.d("FirmwareUpdateTask", e.getMessage() + ": " + sw.toString());
			PowerMeterApp.reportException(e);
		}

		// updated can already be true if only the final version read failed; the report then uses
		// the version data read before flashing.
		if (updated)
			reportUpdates(updateList, info);
		callback.onFinished(updated);
	}


	private void flashUpdate(UpdateInfo theUpdate, ProgressListener progress) throws BleException, IOException {

		// Progress bands within this image are 0-10 for entering the bootloader, 10-90 for the
		// image write and 90-100 for the final switch.
		if (!device.isInBootloader()) {
			// device is not in bootloader mode. go there
			device.switchToBootloader(new ScaledProgress(progress, 0, 10));
		}

		// device is in bootloader mode.
		// push update
		byte[] imageInfo = theUpdate.readImageInfo();
		byte[] image = theUpdate.readImage();
		// Allows up to 10 attempts, and an attempt finishes only when both the image info and the
		// image were written. An IOException from either write starts a new attempt that rewrites
		// the info first, while a BleException is not caught here and ends the whole update.
		boolean imageInfoWritten = false;
		int remainingTries = 10;
		while ((remainingTries--) > 0 && !imageInfoWritten) {
			try {
				device.writeImageInfo(imageInfo);
				imageInfoWritten = true;
				Log.i("FirmwareUpdateTask", "Image info written");
				try {
					device.writeImage(image, new ScaledProgress(progress, 10, 80));
					Log.i("FirmwareUpdateTask", "Image written");
				} catch (IOException e) {
					imageInfoWritten = false;
					Log.w("FirmwareUpdateTask", "ioWriteImage failed: " + e.getMessage());
				}
			} catch (IOException e) {
				Log.w("FirmwareUpdateTask", "ioWriteImageInfo failed: " + e.getMessage());
				// try again;
			}

		}

		device.checkImage();
		Log.i("FirmwareUpdateTask", "Image verified");

		// Type 1 is reported as application in reportUpdates; such images end with
		// ensureApplicationMode, and the other types end with switchToApplication.
		boolean applicationUpdate = theUpdate.getType() == 1;
		if (applicationUpdate) {
			device.ensureApplicationMode(new ScaledProgress(progress, 90, 10));
		} else {
			device.switchToApplication(new ScaledProgress(progress, 90, 10));
		}
	}

	/**
	 * Picks, among type 2 updates, one that accepts previousVersion and yields a newer version,
	 * preferring the highest getFirmwareMajor/getFirmwareMinor. A null device version gives null.
	 */
	private UpdateInfo findBootloaderUpdate(DeviceVersionInformation currentVersion, Version previousVersion) {
		UpdateInfo theBest = null;
		if (currentVersion == null)
			return null;
		List<UpdateInfo> available = java.util.Arrays.asList(LocalDatabase.findCompatibleUpdates(currentVersion, (byte) 2, null));
		for (UpdateInfo update : available) {
			Version updateVersion = new Version(update.getRequiredBootloaderMajor(), update.getRequiredBootloaderMinor());
			// the update must accept the previous version
			if (previousVersion.compareTo(updateVersion) < 0)
				continue;
			// the update must be newer than the previous version
			Version currentFirmwareVersion = new Version(update.getFirmwareMajor(), update.getFirmwareMinor());
			// A compareTo result below 1 means at most 0, so an update that produces the same
			// version is skipped too. Example: from 1.5, accepting candidates that yield 1.5, 2.1
			// and 2.3 leave 2.3 as the best.
			if (currentFirmwareVersion.compareTo(previousVersion) < 1)
				continue;

			// && binds tighter than ||, so the minor only breaks ties on equal majors.
			if (theBest == null
				|| theBest.getFirmwareMajor() < update.getFirmwareMajor()
				|| (theBest.getFirmwareMajor() == update.getFirmwareMajor())
					&& (theBest.getFirmwareMinor() < update.getFirmwareMinor()))
				theBest = update;
		}
		return theBest;
	}

	private void sleepMillis(int millis) {
		try {
			// An interrupt ends just this sleep and is swallowed, so the caller's polling loop
			// carries on.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unpairs, then polls every 500 ms, with progress running 0 to 100 within the given listener.
	 * The first phase polls up to 4 times (about 2 s) for the link to drop, reporting 2, 5, 7 and
	 * 10. If the link dropped, the second phase polls up to 40 times (about 20 s) for it to
	 * return, reporting 10 + 90n/40. A sensor still connected after the first phase skips straight
	 * to 100, and one still gone after the second phase throws IOException.
	 */
	private void waitForReconnect(ProgressListener progress) throws IOException {
		// wait for the sensor to drop the connection, then for it to reconnect
		device.unpairDevice();
		callback.onUnpaired();

		int limit = 4;
		int progressValue = 0;
		do {
			sleepMillis(500);
			++progressValue;
			progress.onProgress(10 * progressValue / limit);
		} while (device.isConnected() && progressValue < limit);

		progress.onProgress(10);
		if (!device.isConnected()) {
			Log.d("FirmwareUpdateTask", "Is seems to have disconnected. Wait for reconnect");
			limit = 40;
			progressValue = 0;
			do {
				sleepMillis(500);
				++progressValue;
				progress.onProgress(10 + 90 * progressValue / limit);
			} while (!device.isConnected() && progressValue < limit);
			if (!device.isConnected()) {
				throw new IOException("No connection after unbonding");
			}
		}
		progress.onProgress(100);
	}

	/**
	 * Writes one JSON update event holding the date, the event type, the device address, the
	 * hardware fields when info is present, one entry per flashed image with its version and kind,
	 * and the user's name, email and id when logged in. IOExceptions from writing or closing are
	 * dropped and do not reach run.
	 */
	private void reportUpdates(List<UpdateInfo> updateList, DeviceVersionInformation info) {
		Context context = PowerMeterApp.getAppContext();
		JsonFileWriter writer = null;
		try {
			writer = new JsonFileWriter();
			writer.writeDateProperty("date", new Date());

			writer.writeStringProperty("uploadType", "updateEvent");
			writer.writeStringProperty("hardwareAddress", device.getDeviceAddress());
			if (info != null) {
				writer.writeStringProperty("hardwareName", info.getHardwareName());
				writer.writeStringProperty("client", info.getClientName());
				writer.writeStringProperty("hardwareRevision", String.format(Locale.ENGLISH, "%d", info.hardwareRevision));
			}

			writer.beginArray("updates");
			for (UpdateInfo theUpdate : updateList) {
				// Example: major 3, minor 12 give "3.12".
				String version = String.format(Locale.ENGLISH, "%d.%d", theUpdate.getFirmwareMajor(), theUpdate.getFirmwareMinor());
				writer.beginAnonymousObject();
				writer.writeStringProperty("version", version);
				// These codes match the ones that flashUpdate and findBootloaderUpdate use; any
				// other code is written as unknown.
				switch (theUpdate.getType()) {
					case 2:
						writer.writeStringProperty("updateType", "bootloader");
						break;
					case 3:
						writer.writeStringProperty("updateType", "bootloader/softdevice");
						break;
					case 1:
						writer.writeStringProperty("updateType", "application");
						break;
					default:
						writer.writeStringProperty("updateType", "unknown");
				}
				writer.endObject();

			}
			writer.endArray();

			if (AuthPreferences.isLoggedIn(context)) {
				String name = AuthPreferences.getUserName(context);
				String email = AuthPreferences.getEmail(context);
				String userId = AuthPreferences.getUserId(context);
				writer.writeStringProperty("username", name);
				writer.writeStringProperty("email", email);
				writer.writeStringProperty("userid", userId);
			}

		} catch (IOException ioe) {
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException ioe) {
				}
			}
		}
	}
}
