/*
 * Recreates UpdateInfo objects through their Parcel constructor and allocates typed UpdateInfo
 * arrays for unparceling.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

class UpdateInfoCreator implements Parcelable.Creator<UpdateInfo> {

    @Override
    public UpdateInfo createFromParcel(Parcel parcel) {
        return new UpdateInfo(parcel);
    }

    @Override
    public UpdateInfo[] newArray(int n) {
        return new UpdateInfo[n];
    }
}
