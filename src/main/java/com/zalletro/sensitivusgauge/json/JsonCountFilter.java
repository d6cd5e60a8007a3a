/*
 * Accepts only file names ending in .json, so UploadDir counts queued documents alone.
 */
package com.zalletro.sensitivusgauge.json;

import java.io.File;
import java.io.FilenameFilter;

class JsonCountFilter implements FilenameFilter {

	@Override
	public boolean accept(final File dir, final String name) {
		return name.endsWith(".json");
	}

}
