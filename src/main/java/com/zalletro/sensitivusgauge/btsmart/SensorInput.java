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
        // Shorts travel as ints; shortValue keeps the low 16 bits, so a value written from a short
        // comes back unchanged.
        battery = ((Integer)in.readInt()).shortValue();
        gauge1 = ((Integer)in.readInt()).shortValue();
        gauge2 = ((Integer)in.readInt()).shortValue();
        gauge3 = ((Integer)in.readInt()).shortValue();
        gauge4 = ((Integer)in.readInt()).shortValue();
        torque = in.readFloat();
        gaugeRef = ((Integer)in.readInt()).shortValue();
        accelX = in.readByte();
        accelY = in.readByte();
        accelZ = in.readByte();
        temperature = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((int)battery);
        dest.writeInt((int)gauge1);
        dest.writeInt((int)gauge2);
        dest.writeInt((int)gauge3);
        dest.writeInt((int)gauge4);
        dest.writeFloat(torque);
        dest.writeInt((int)gaugeRef);
        dest.writeByte(accelX);
        dest.writeByte(accelY);
        dest.writeByte(accelZ);
        dest.writeInt((int)temperature);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this static CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<SensorInput> CREATOR = new Creator<SensorInput>() {
        @Override
        public SensorInput createFromParcel(Parcel in) {
            return new SensorInput(in);
        }

        @Override
        public SensorInput[] newArray(int size) {
            return new SensorInput[size];
        }
    };
}
