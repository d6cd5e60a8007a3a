/*
 * Accepts file names ending in .json, which selects queued documents for deletion.
 */
package com.zalletro.sensitivusgauge.json;

import java.io.File;
import java.io.FilenameFilter;

class JsonFileFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return name.endsWith(".json");
	}

}
