/*
 * Builds a type-18 record describing the phone: seven build strings, each followed by two zero
 * bytes, then the SDK level as a little-endian 4-byte int. Strings are encoded with the platform
 * default charset. Below API level M, two of them are replaced by fixed placeholder text.
 */
package com.zalletro.sensitivusgauge.rawlog;

import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PhoneInfoRecord implements Record {
    final byte[] data;

    private PhoneInfoRecord(byte[] data) {
        this.data = data;
    }

    public static PhoneInfoRecord collectPhoneInfo() {
        byte[] manufacturerData = Build.MANUFACTURER.getBytes();
        byte[] readData = Build.BRAND.getBytes();
        byte[] modelData = Build.MODEL.getBytes();
        byte[] baseOsData = (VERSION.SDK_INT >= VERSION_CODES.M ? VERSION.BASE_OS : "base_os_unknown").
                getBytes();
        byte[] incrementalData = VERSION.INCREMENTAL.getBytes();
        byte[] androidVerData = VERSION.RELEASE.getBytes();
        byte[] patchData = (VERSION.SDK_INT >= VERSION_CODES.M ? VERSION.SECURITY_PATCH :
                "security_path_unknown").getBytes();
        int androidSdk = VERSION.SDK_INT;

        // each string is followed by a two byte zero separator
        int length = manufacturerData.length + readData.length + modelData.length +
                baseOsData.length + incrementalData.length + androidVerData.length +
                patchData.length + 2 * 7 + 4;

        // The buffer is sized exactly. If the seven strings total 60 bytes, the size is 60 + 14 +
        // 4 = 78, so array() returns the whole record with no slack.
        ByteBuffer byteBuffer = ByteBuffer.allocate(length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The puts must stay in this order and count to match the length computed above, or put
        // throws BufferOverflowException.
        byteBuffer.put(manufacturerData).putShort((short)0);
        byteBuffer.put(readData).putShort((short)0);
        byteBuffer.put(modelData).putShort((short)0);
        byteBuffer.put(baseOsData).putShort((short)0);
        byteBuffer.put(incrementalData).putShort((short)0);
        byteBuffer.put(androidVerData).putShort((short)0);
        byteBuffer.put(patchData).putShort((short)0);
        byteBuffer.putInt(androidSdk);

        return new PhoneInfoRecord(byteBuffer.array());
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public short getType() {
        return 18;
    }
}
