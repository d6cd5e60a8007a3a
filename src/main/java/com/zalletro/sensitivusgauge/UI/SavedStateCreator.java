/*
 * Parcelable creator for NumberPickerPreference.SavedState: it rebuilds a state through the
 * class's Parcel constructor and allocates typed arrays of the requested size.
 */
package com.zalletro.sensitivusgauge.UI;

import android.os.Parcel;
import android.os.Parcelable;

class SavedStateCreator implements Parcelable.Creator<NumberPickerPreference.SavedState> {
    @Override
    public NumberPickerPreference.SavedState createFromParcel(Parcel in) {
        return new NumberPickerPreference.SavedState(in);
    }

    @Override
    public NumberPickerPreference.SavedState[] newArray(int size) {
        return new NumberPickerPreference.SavedState[size];
    }
}
