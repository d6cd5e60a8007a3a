/*
 * Encodes a position as a 12-byte little-endian record of type 22: longitude and latitude as ints,
 * then speed and altitude as shorts.
 */
package com.zalletro.sensitivusgauge.rawlog;

public class LocationRecord implements Record {

    private final byte[] data;

    public LocationRecord(double longitude, double latitude, float speed, double altitude) {
        // 16.16 fixed point coordinates
        int lonFixed = (int)(32768 * longitude * 2);
        int latFixed = (int)(32768 * latitude  * 2);

        data = new byte[12];
        int i = 0;
        data[i++] = (byte)(lonFixed);
        data[i++] = (byte)(lonFixed >> 8);
        data[i++] = (byte)(lonFixed >> 16);
        data[i++] = (byte)(lonFixed >> 24);
        data[i++] = (byte)(latFixed);
        data[i++] = (byte)(latFixed >> 8);
        data[i++] = (byte)(latFixed >> 16);
        data[i++] = (byte)(latFixed >> 24);
        // Clamping to ±3000 keeps ten times the speed within a short; 12.34 becomes 123.
        if (speed > 3000f) {
            speed = 3000f;
        } else if (speed < -3000f) {
            speed = -3000f;
        }
        short speedFixed = (short)(10 * speed);
        data[i++] = (byte)(speedFixed);
        data[i++] = (byte)(speedFixed >> 8);
        // Altitude is clamped to ±30000 and kept in whole units, with the fraction dropped.
        if (altitude > 30000) {
            altitude = 30000;
        } else if (altitude < -30000) {
            altitude = -30000;
        }
        short altitudeFixed = (short)altitude;
        data[i++] = (byte)(altitudeFixed);
        data[i  ] = (byte)(altitudeFixed >> 8);
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public short getType() {
        return 22;
    }
}
