/*
 * Rebuilds DeviceUserSettings from a Parcel through its Parcel constructor and allocates empty
 * typed arrays, as Parcelable unmarshalling requires.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

class DeviceUserSettingsCreator implements Parcelable.Creator<DeviceUserSettings>
{
	@Override
	public DeviceUserSettings createFromParcel(Parcel source)
	{
		return new DeviceUserSettings(source);
	}

	@Override
	public DeviceUserSettings[] newArray(int size)
	{
		return new DeviceUserSettings[size];
	}
}
