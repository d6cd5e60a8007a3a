package com.zalletro.sensitivusgauge.json;

import android.content.Intent;

import com.zalletro.sensitivusgauge.PowerMeterApp;

import a.b.e.a.d;

class UploadTask implements Runnable {

	final CouchDbUploader uploader;
	
	UploadTask(CouchDbUploader uploader) {
		this.uploader = uploader;
	}
	
	@Override
	public void run() {
		try {
			d localBroadcaster = d.a(PowerMeterApp.getAppContext());
			localBroadcaster.a(new Intent("com.zalletro.upload.started"));
			CouchDbUploader.UploadResult result = this.uploader.uploadPending();
			localBroadcaster.a(
					new Intent("com.zalletro.upload.completed")
						.putExtra("com.zalletro.upload.attempted", result.attempted)
						.putExtra("com.zalletro.upload.count", result.count));
		} finally {
			// Clearing the field in finally, under the same lock startUpload takes, lets a later
			// upload start even when this one threw.
			synchronized (this.uploader) {
				this.uploader.thread = null;
			}
		}
	}

}
