/*
 * Holds a sensor's version report, maps its client and hardware codes to display names, and
 * carries it across a Parcel. The report covers bootloader and application versions, client code,
 * hardware type and revision, and four single-byte fields. writeToParcel and the Parcel
 * constructor must keep the same field order, and that order is not the declaration order.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalletro.sensitivusgauge.util.Version;

import java.util.Locale;

public class DeviceVersionInformation implements Parcelable {
	public Version bootloaderVersion;
	public Version applicationVersion;
	public int clientCode;
	public int hardwareRevision;
	public int hardwareType;
	public byte subscriptionCategory;
	public byte firmwareMinimumMajor;
	public byte firmwareMinimumMinor;
	public byte reserved;

	public DeviceVersionInformation() {

	}
	public String getClientName() {
		// Codes 1 to 9 have names; any other code, including 0 for an unset field, falls through
		// to "-".
		switch (clientCode) {
			case 1: return "Acme Meter";
			case 2: return "Borealis";
			case 3: return "Corvid";
			case 4: return "Dovecote";
			case 5: return "Ember Racing";
			case 6: return "Fenwick";
			case 7: return "7Q";
			case 8: return "Gallant";
			case 9: return "Harrows";
			default:
		}
		return "-";
	}

	/**
	 * The device reports no serial number, so there is none to show.
	 */
	public String getSerialNumber() {
		return null;
	}

	public String getHardwareName() {
		switch (hardwareType) {
			case 71: return "SG71";
			case 72: return "SG72";
			case 73: return "SG73";
			case 52: return "SG52";
			case 54: return "SG54";
			case 55: return "SG55";
			case 61: return "SG61";
			case 62: return "SG62";
			case 81: return "SG81";
			case 91: return "SG91";
		}
		// Unlisted types show their raw number, so type 40 gives "??(40)"; Locale.ENGLISH keeps
		// the digits ASCII.
		return String.format(Locale.ENGLISH, "??(%d)", hardwareType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.bootloaderVersion, flags);
		dest.writeParcelable(this.applicationVersion, flags);
		// Revision is written before type and client code, and the Parcel constructor reads them
		// in this same order.
		dest.writeInt(this.hardwareRevision);
		dest.writeInt(this.hardwareType);
		dest.writeInt(this.clientCode);
		dest.writeByte(this.subscriptionCategory);
		dest.writeByte(this.firmwareMinimumMajor);
		dest.writeByte(this.firmwareMinimumMinor);
		dest.writeByte(this.reserved);
	}

	protected DeviceVersionInformation(Parcel in) {
		// Version is read with its own class loader so that its Creator can be found.
		this.bootloaderVersion = in.readParcelable(Version.class.getClassLoader());
		this.applicationVersion = in.readParcelable(Version.class.getClassLoader());
		this.hardwareRevision = in.readInt();
		this.hardwareType = in.readInt();
		this.clientCode = in.readInt();
		this.subscriptionCategory = in.readByte();
		this.firmwareMinimumMajor = in.readByte();
		this.firmwareMinimumMinor = in.readByte();
		this.reserved = in.readByte();
	}

	public static final Parcelable.Creator<DeviceVersionInformation> CREATOR = new DeviceVersionInformationCreator();
}
