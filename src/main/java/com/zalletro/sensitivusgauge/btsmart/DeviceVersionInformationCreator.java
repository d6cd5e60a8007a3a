/*
 * Rebuilds DeviceVersionInformation through its protected Parcel constructor, which is reachable
 * here because both classes share a package, and allocates typed arrays for unmarshalling.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceVersionInformationCreator implements Parcelable.Creator<DeviceVersionInformation>
{
	@Override
	public DeviceVersionInformation createFromParcel(Parcel source)
	{
		return new DeviceVersionInformation(source);
	}

	@Override
	public DeviceVersionInformation[] newArray(int size)
	{
		return new DeviceVersionInformation[size];
	}
}
