package com.zalletro.sensitivusgauge.data;

import java.util.HashMap;

public class Release {
	@b.b.b.a.c_2("_id")
	public String id;

	@b.b.b.a.c_2("_rev")
	public String revision;

	@b.b.b.a.c_2("Channels")
	public String[] channels;

	@b.b.b.a.c_2("Version")
	public String version;

	@b.b.b.a.c_2("UpdateType")
	public String updateType;

	@b.b.b.a.c_2("RequiredBootloaderVersion")
	public String requiredBootloaderVersion;

	@b.b.b.a.c_2("CompatibleClientCodes")
	public int[] compatibleClientCodes;

	@b.b.b.a.c_2("CompatibleHardware")
	public CompatibleHardware[] compatibleHardware;

	@b.b.b.a.c_2("Beta")
	public boolean beta;

	@b.b.b.a.c_2("NewsFlash")
	public String newsFlash;

	@b.b.b.a.c_2("_attachments")
	public HashMap<String, Object> attachments;

	public static final String primaryChannel = "Zwatt";

	public static final String[] acceptedChannels = { primaryChannel, "Debug" };

	/**
	 * True when any channel of this release is in acceptedChannels; a null channel list means not
	 * accepted.
	 */
	public boolean isAccepted() {
		if (channels == null)
			return false;

		for (String rc : channels) {
			for (String c : acceptedChannels) {
				// equals is called on the constant side, so a null entry in channels just fails to
				// match.
				if (c.equals(rc))
					return true;
			}
		}

		return false;
	}
}
