package com.zalletro.sensitivusgauge.btsmart;

import android.os.Parcel;
import android.os.Parcelable;

public class SensorInput implements Parcelable {

    public short accelX, accelY, accelZ;
    public short gyroX, gyroY, gyroZ;
    public float temperature;
    public byte status, flagsA, flagsB, flagsC;

    public SensorInput() {
        accelX = accelY = accelZ = 0;
        gyroX = gyroY = gyroZ = 0;
        temperature = 0f;
        status = 0;
        flagsA = flagsB = flagsC = 0;
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them, with temperature between
     * gyroY and gyroZ. Change both sides together.
     */
    protected SensorInput(Parcel in) {
        // Shorts travel as ints; shortValue keeps the low 16 bits, so a value written from a short
        // comes back unchanged.
        accelX = ((Integer)in.readInt()).shortValue();
        accelY = ((Integer)in.readInt()).shortValue();
        accelZ = ((Integer)in.readInt()).shortValue();
        gyroX = ((Integer)in.readInt()).shortValue();
        gyroY = ((Integer)in.readInt()).shortValue();
        temperature = in.readFloat();
        gyroZ = ((Integer)in.readInt()).shortValue();
        flagsA = in.readByte();
        flagsB = in.readByte();
        flagsC = in.readByte();
        status = in.readByte();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt((int)accelX);
        dest.writeInt((int)accelY);
        dest.writeInt((int)accelZ);
        dest.writeInt((int)gyroX);
        dest.writeInt((int)gyroY);
        dest.writeFloat(temperature);
        dest.writeInt((int)gyroZ);
        dest.writeByte(flagsA);
        dest.writeByte(flagsB);
        dest.writeByte(flagsC);
        dest.writeInt((int)status);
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
