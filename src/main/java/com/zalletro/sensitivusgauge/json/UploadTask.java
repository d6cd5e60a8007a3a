/*
 * Runs one upload pass on the uploader's background thread and brackets it with started and
 * completed local broadcasts; the completed broadcast carries the attempted and uploaded counts.
 */
package com.zalletro.sensitivusgauge.json;

import android.content.Intent;

import com.zalletro.sensitivusgauge.PowerMeterApp;

import android.support.v4.content.LocalBroadcastManager;

class UploadTask implements Runnable {

	final CouchDbUploader uploader;
	
	UploadTask(CouchDbUploader uploader) {
		this.uploader = uploader;
	}
	
	@Override
	public void run() {
		try {
			LocalBroadcastManager localBroadcaster = LocalBroadcastManager.getInstance(PowerMeterApp.getAppContext());
			localBroadcaster.sendBroadcast(new Intent("com.zalletro.upload.started"));
			CouchDbUploader.UploadResult result = this.uploader.uploadPending();
			localBroadcaster.sendBroadcast(
					new Intent("com.zalletro.upload.completed")
						.putExtra("com.zalletro.upload.attempted", result.attempted)
						.putExtra("com.zalletro.upload.count", result.count));
		} finally {
			// Clearing the thread field in finally, under the same lock startUpload uses, lets a
			// later startUpload begin a new pass even if this one threw.
			synchronized (this.uploader) {
				this.uploader.thread = null;
			}
		}
	}

}
