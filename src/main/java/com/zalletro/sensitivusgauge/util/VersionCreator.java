/*
 * Parcelable creator that rebuilds a Version through its Parcel constructor, which reads the
 * fields in the order writeToParcel wrote them.
 */
package com.zalletro.sensitivusgauge.util;

import android.os.Parcel;
import android.os.Parcelable;

class VersionCreator implements Parcelable.Creator<Version> {
    @Override
    public Version createFromParcel(Parcel in) {
        return new Version(in);
    }

    @Override
    public Version[] newArray(int size) {
        return new Version[size];
    }
}
