/*
 * Rebuilds UpdateInfo.CompatibilityEntry objects through their Parcel constructor and allocates
 * typed arrays of the requested length when unparceling.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

class CompatibilityEntryCreator implements Parcelable.Creator<UpdateInfo.CompatibilityEntry> {

    @Override
    public UpdateInfo.CompatibilityEntry createFromParcel(Parcel parcel) {
        return new UpdateInfo.CompatibilityEntry(parcel);
    }

    @Override
    public UpdateInfo.CompatibilityEntry[] newArray(int n) {
        return new UpdateInfo.CompatibilityEntry[n];
    }
}
