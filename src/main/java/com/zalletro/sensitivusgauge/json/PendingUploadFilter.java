/*
 * Selects names ending in .json as the documents for uploadPending to send, leaving .tmp files
 * that are still being written untouched.
 */
package com.zalletro.sensitivusgauge.json;

import java.io.File;
import java.io.FilenameFilter;

class PendingUploadFilter implements FilenameFilter {

	final CouchDbUploader uploader;
	
	PendingUploadFilter(CouchDbUploader uploader) {
		this.uploader = uploader;
	}
	
	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".json");
	}

}
