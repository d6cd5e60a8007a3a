/*
 * Holds a sensor's factory calibration integers, copies them by clone, and carries them across a
 * Parcel. The Parcel order puts temperatureOffset right after vbatFactor, and the Parcel
 * constructor must read in that same order.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

public class FactorySettings implements Parcelable, Cloneable {
	public int A1, A2, B1, B2, C1, C2;
	public int vbatFactor;
	public int Z1, Z2;
	public short Z3, Z4;
	public int temperatureOffset;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.A1);
		dest.writeInt(this.A2);
		dest.writeInt(this.B1);
		dest.writeInt(this.B2);
		dest.writeInt(this.C1);
		dest.writeInt(this.C2);
		dest.writeInt(this.vbatFactor);
		dest.writeInt(this.temperatureOffset);
		dest.writeInt(this.Z1);
		dest.writeInt(this.Z2);
		// The shorts are widened to int here and cast back in the constructor, so their values
		// round-trip unchanged.
		dest.writeInt(this.Z3);
		dest.writeInt(this.Z4);
	}

	public FactorySettings() {
	}

	/**
	 * Every field is primitive, so Object.clone gives a fully separate copy.
	 */
	@Override
	public FactorySettings clone() throws CloneNotSupportedException {
		return (FactorySettings) super.clone();
	}

	FactorySettings(Parcel in) {
		this.A1 = in.readInt();
		this.A2 = in.readInt();
		this.B1 = in.readInt();
		this.B2 = in.readInt();
		this.C1 = in.readInt();
		this.C2 = in.readInt();
		this.vbatFactor = in.readInt();
		this.temperatureOffset = in.readInt();
		this.Z1 = in.readInt();
		this.Z2 = in.readInt();
		this.Z3 = (short) in.readInt();
		this.Z4 = (short) in.readInt();
	}

	public static final Parcelable.Creator<FactorySettings> CREATOR = new FactorySettingsCreator();
}
