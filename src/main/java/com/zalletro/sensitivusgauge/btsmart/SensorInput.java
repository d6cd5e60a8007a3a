package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorInput implements Parcelable {

    public short battery, gauge1, gauge2;
    public short gauge3, gauge4, gaugeRef;
    public float torque;
    /** Degrees Celsius; -128 when the message carries none. Accelerations are 8-bit. */
    public byte temperature, accelX, accelY, accelZ;

    public SensorInput() {
        battery = gauge1 = gauge2 = 0;
        gauge3 = gauge4 = gaugeRef = 0;
        torque = 0f;
        temperature = 0;
        accelX = accelY = accelZ = 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, with torque between
     * gauge4 and gaugeRef. Change both sides together.
     */
    protected SensorInput(Parcel in) {
        // Shorts travel as ints; the cast keeps the low 16 bits, so a value written from a short
        // comes back unchanged.
        battery = (short) in.readInt();
        gauge1 = (short) in.readInt();
        gauge2 = (short) in.readInt();
        gauge3 = (short) in.readInt();
        gauge4 = (short) in.readInt();
        torque = in.readFloat();
        gaugeRef = (short) in.readInt();
        accelX = in.readByte();
        accelY = in.readByte();
        accelZ = in.readByte();
        temperature = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(battery);
        dest.writeInt(gauge1);
        dest.writeInt(gauge2);
        dest.writeInt(gauge3);
        dest.writeInt(gauge4);
        dest.writeFloat(torque);
        dest.writeInt(gaugeRef);
        dest.writeByte(accelX);
        dest.writeByte(accelY);
        dest.writeByte(accelZ);
        dest.writeInt(temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<SensorInput> CREATOR = new SensorInputCreator();
}
