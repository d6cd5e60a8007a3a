/*
 * Rebuilds FactorySettings through its package-private Parcel constructor and allocates typed
 * arrays, as Parcelable unmarshalling requires.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

class FactorySettingsCreator implements Parcelable.Creator<FactorySettings>
{
	@Override
	public FactorySettings createFromParcel(Parcel source)
	{
		return new FactorySettings(source);
	}

	@Override
	public FactorySettings[] newArray(int size)
	{
		return new FactorySettings[size];
	}
}
