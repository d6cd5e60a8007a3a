/*
 * Connection control here declares no checked exceptions, while every exchange with the device
 * declares both BleException and IOException, so each call site must handle the two.
 */
package com.zalletro.sensitivusgauge.btsmart;

import java.io.IOException;

/**
 * The device as the scanner and the settings and licence tasks talk to it. BikeSensorProtocol
 * implements it.
 */
interface DeviceConnection {
    String getDeviceAddress();

    void connect(String address);

    void disconnect();

    boolean isStopped();

    byte[] getChallenge() throws BleException, IOException;

    byte[] readAddress() throws BleException, IOException;

    /**
     * Takes a slice given by offset and length rather than the whole array.
     */
    void writeLongArg(byte[] data, int offset, int length) throws BleException, IOException;

    /**
     * The signature comes as an array plus a start offset, so callers can pass a larger buffer.
     */
    void extendTrips(byte[] signature, int signatureOffset) throws BleException, IOException;

    void sendBootSignature(byte[] signature, int signatureOffset) throws BleException, IOException;

    void sendTripsExtend(int tripCount, byte[] signature, int signatureOffset) throws BleException, IOException;

    /**
     * All three arguments are bytes, so wider values need an explicit cast before the call.
     */
    void specialize(byte subscriptionCategory, byte minimumFirmwareMajor, byte minimumFirmwareMinor) throws BleException, IOException;

    void writeCompensationTable(int[] offsets) throws BleException, IOException;

    void saveUserSettings(DeviceUserSettings settings) throws BleException, IOException;

    void saveFactorySettings(FactorySettings settings) throws BleException, IOException;

    void setTestbedParams(int instance, short[] params) throws BleException, IOException;
}
