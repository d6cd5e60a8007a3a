/*
 * Rebuilds a SensorInput from a Parcel through its Parcel constructor, and allocates typed arrays
 * when Android unmarshals them.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

class SensorInputCreator implements Parcelable.Creator<SensorInput> {
    @Override
    public SensorInput createFromParcel(Parcel source) {
        return new SensorInput(source);
    }

    @Override
    public SensorInput[] newArray(int size) {
        return new SensorInput[size];
    }
}
