/*
 * Gson mapping of one CouchDB release document: its id and revision, channels, version strings,
 * compatibility lists, flags, news text and attachments, plus a check on whether any of its
 * channels is accepted.
 */
package com.zalletro.sensitivusgauge.data;

import java.util.HashMap;

public class Release {
	@com.google.gson.annotations.SerializedName("_id")
	public String id;

	@com.google.gson.annotations.SerializedName("_rev")
	public String revision;

	@com.google.gson.annotations.SerializedName("Channels")
	public String[] channels;

	@com.google.gson.annotations.SerializedName("Version")
	public String version;

	@com.google.gson.annotations.SerializedName("UpdateType")
	public String updateType;

	@com.google.gson.annotations.SerializedName("RequiredBootloaderVersion")
	public String requiredBootloaderVersion;

	@com.google.gson.annotations.SerializedName("CompatibleClientCodes")
	public int[] compatibleClientCodes;

	@com.google.gson.annotations.SerializedName("CompatibleHardware")
	public CompatibleHardware[] compatibleHardware;

	@com.google.gson.annotations.SerializedName("Beta")
	public boolean beta;

	@com.google.gson.annotations.SerializedName("NewsFlash")
	public String newsFlash;

	@com.google.gson.annotations.SerializedName("_attachments")
	public HashMap<String, Object> attachments;

	public static final String primaryChannel = "Zwatt";

	public static final String[] acceptedChannels = { primaryChannel, "Debug" };

	/**
	 * Case-sensitive match against acceptedChannels. Channels {"Beta","Debug"} give true,
	 * {"zwatt"} gives false, and a document with no Channels field gives false.
	 */
	public boolean isAccepted() {
		if (channels == null)
			return false;

		for (String rc : channels) {
			for (String c : acceptedChannels) {
				if (c.equals(rc))
					return true;
			}
		}

		return false;
	}
}
