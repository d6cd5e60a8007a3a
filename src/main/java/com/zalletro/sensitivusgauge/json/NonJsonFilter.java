/*
 * Accepts every name not ending in .json, such as leftover .tmp files, for cleanup.
 */
package com.zalletro.sensitivusgauge.json;

import java.io.File;
import java.io.FilenameFilter;

class NonJsonFilter implements FilenameFilter {

	@Override
	public boolean accept(File dir, String name) {
		return !name.endsWith(".json");
	}

}
