/*
 * Holds the device's user settings as plain public fields and copies them as a Parcelable between
 * components or within the process through clone.
 */
package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * User settings of the sensor device.
 */

public class DeviceUserSettings implements Cloneable, Parcelable {
    public float offset;
    public byte mode;
    public int flags;
    public byte sensorAveraging;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Field order must match the Parcel constructor: offset, mode, sensorAveraging,
        // flags.
        out.writeFloat(offset);
        // mode and sensorAveraging are widened to int on write and cast back to byte on read, so
        // negative values survive the round trip.
        out.writeInt(mode);
        out.writeInt(sensorAveraging);
        out.writeInt(this.flags);
    }

    public static final Parcelable.Creator<DeviceUserSettings> CREATOR = new DeviceUserSettingsCreator();

    protected DeviceUserSettings(Parcel in) {
        offset = in.readFloat();
        mode = (byte)in.readInt();
        sensorAveraging = (byte)in.readInt();
        flags = in.readInt();
    }

    public DeviceUserSettings() {

    }

    @Override
    public DeviceUserSettings clone()  {
        try {
            return (DeviceUserSettings)super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
