/*
 * Describes one firmware image parsed from a little-endian header. The header gives a magic check,
 * the data offset, up to eight compatibility entries, up to eight client-code bytes, the type, the
 * required bootloader and firmware versions, and the image size. Label, models, beta flag, UUID
 * and file name are set separately. readImage and readImageInfo reopen the named file to fetch the
 * payload or the header bytes that follow the first eight. The object round-trips through a
 * Parcel, written and read in the same field order.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.zalletro.sensitivusgauge.util.HexUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * One firmware image: header fields parsed from the file's leading bytes, plus label, models and
 * beta flag set separately. Parcelable so it can be passed between components in a Parcel.
 */
public class UpdateInfo implements Parcelable {
    /**
     * Set only through setUuid or a Parcel; the header never supplies it.
     */
    private UUID uuid;
    private int firmwareMinor;
    private int requiredBootloaderMajor;
    private int requiredBootloaderMinor;
    private int imageSize;
    /**
     * Byte position of the payload in the file, from header offset 4; readImageInfo also reads the
     * header up to it.
     */
    private int dataOffset;
    private int firmwareMajor;
    /**
     * Client-code bytes from header offsets 40 to 47, cut at the first zero byte.
     */
    private byte[] data;
    private CompatibilityEntry[] compatibilityEntries;
    private byte type;
    /**
     * Not set from the header; it is only written to a Parcel and read back from one.
     */
    private byte reserved;
    private String label;
    private String fileName;
    /**
     * When null, supportsModel accepts every model.
     */
    private String[] models;
    private boolean beta;


    /**
     * Parses the header first, so a wrong magic number throws before any file name is stored.
     */
    public UpdateInfo(byte[] bytes, String filename) throws Exception {
        this(bytes);
        setFileName(filename);
    }

    void setCompatibilityEntries(CompatibilityEntry[] entries) {
        this.compatibilityEntries = entries;
    }

    void setFirmwareMajor(int firmwareMajor) {
        this.firmwareMajor = firmwareMajor;
    }

    void setFirmwareMinor(int firmwareMinor) {
        this.firmwareMinor = firmwareMinor;
    }

    void setDataOffset(int dataOffset) {
        this.dataOffset = dataOffset;
    }

    void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    /**
     * Reads from dataOffset into a buffer padded to a multiple of 16; bytes the file does not
     * supply stay zero. Returns null when no file name is set or the file cannot be opened or
     * read.
     */
    public byte[] readImage() {
        try {
            // Round the buffer up to a multiple of 16 bytes
            byte[] result = new byte[(getImageSize() + 15) / 16 * 16];
            FileInputStream stream = null;
            try {
                if (fileName == null) {
                    throw new IOException("No image info available");
                }
                // A name starting with "/" is opened as is; any other name is resolved under
                // LocalDatabase.firmwareDirectory.
                if (fileName.startsWith("/")) {
                    stream = new FileInputStream(fileName);
                } else {
                    File dir = LocalDatabase.firmwareDirectory;
                    stream = new FileInputStream(dir.getPath() + "/" + fileName);
                }
                stream.skip(getDataOffset());
                stream.read(result);
                return result;
            } finally {
                if (stream != null) {
                    try {
                        // A failed close is ignored, so it cannot replace the returned array or
                        // the exception already in flight.
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("UpdateInfo", ex.getMessage());
            return null;
        }
    }

    public byte[] readImageInfo() {
        try {
            // Covers header bytes from offset 8 up to dataOffset, skipping the magic and
            // data-offset fields. Example: dataOffset 64 gives 56 bytes.
            byte[] result = new byte[getDataOffset() - 8];
            FileInputStream stream = null;
            try {
                if (fileName == null) {
                    throw new IOException("No image info available");
                }
                if (fileName.startsWith("/")) {
                    stream = new FileInputStream(fileName);
                } else {
                    File dir = LocalDatabase.firmwareDirectory;
                    stream = new FileInputStream(dir.getPath() + "/" + fileName);
                }
                stream.skip(8);
                stream.read(result);
                return result;
            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    }
                }
            }
        } catch (IOException ex) {
            Log.e("UpdateInfo", ex.getMessage());
            return null;
        }
    }

    int getDataOffset() {
        return dataOffset;
    }

    public int getImageSize() {
        return imageSize;
    }

    void setRequiredBootloaderMajor(int requiredBootloaderMajor) {
        this.requiredBootloaderMajor = requiredBootloaderMajor;
    }

    void setRequiredBootloaderMinor(int requiredBootloaderMinor) {
        this.requiredBootloaderMinor = requiredBootloaderMinor;
    }

    public String getLabel() {
        return this.label;
    }

    public int getRequiredBootloaderMajor() {
        return requiredBootloaderMajor;
    }

    public int getRequiredBootloaderMinor() {
        return requiredBootloaderMinor;
    }

    /**
     * Every field is read at a fixed absolute offset, so the buffer position never moves. Input
     * shorter than 60 bytes makes the final getInt at 56 throw IndexOutOfBoundsException.
     */
    public UpdateInfo(byte[] data) throws Exception {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Must come before the first getInt, because a ByteBuffer is big-endian by default.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        int magic = buffer.getInt(0);
        if (magic != 0x368630A3) {
            throw new Exception("Magic number not present");
        }

        setData(readData(buffer));
        setCompatibilityEntries(readCompatibilityEntries(buffer));
        setType(buffer.get(48));
        setRequiredBootloaderMajor(HexUtil.toUnsigned(buffer.get(49)));
        setRequiredBootloaderMinor(HexUtil.toUnsigned(buffer.get(50)));
        setFirmwareMajor(HexUtil.toUnsigned(buffer.get(51)));
        setFirmwareMinor(HexUtil.toUnsigned(buffer.get(52)));
        setImageSize(buffer.getInt(56));
        setDataOffset(buffer.getInt(4));
    }


    /**
     * Entries are 4-byte slots starting at offset 8, eight at most, ending before offset 40. The
     * list stops at the first slot whose type byte is 0, so if the third slot's type is 0 only two
     * entries are returned. The fourth byte of each slot is not read.
     */
    private CompatibilityEntry[] readCompatibilityEntries(ByteBuffer buffer) {
        int count = 0;
        for (int i = 0; i < 8; i += 1) {
            int offset = 8 + i * 4;
            byte type = buffer.get(offset + 0);
            if (type != 0) {
                count += 1;
            } else {
                break;
            }
        }
        CompatibilityEntry[] result = new CompatibilityEntry[count];
        for (int i = 0; i < count; i += 1) {
            int offset = 8 + i * 4;
            byte type = buffer.get(offset + 0);
            byte lowerBound = buffer.get(offset + 1);
            byte upperBound = buffer.get(offset + 2);
            result[i] = new CompatibilityEntry(type, lowerBound, upperBound);
        }
        return result;
    }

    void setType(byte type) {
        this.type = type;
    }

    public CompatibilityEntry[] getCompatibilityEntries() {
        return compatibilityEntries;
    }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public String[] getModels() { return models; }

    public void setModels(String[] models) { this.models = models; }

    public boolean isBeta() {
        return beta;
    }

    public void setBeta(boolean beta) {
        this.beta = beta;
    }

    /**
     * Exact, case-sensitive match; a null list accepts any model, while an empty list accepts
     * none.
     */
    public boolean supportsModel(String model) {
        if (models == null) {
            return true;
        }
        for (String i : models) {
            if (i.equals(model)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One board rule: a board type plus inclusive lower and upper version bounds, each kept as a
     * signed byte.
     */
    public static class CompatibilityEntry implements Parcelable {
        private byte type;
        private byte lowerBound;
        private byte upperBound;

        CompatibilityEntry(byte type, byte lowerBound, byte upperBound) {
            this.type = type;
            this.lowerBound = lowerBound;
            this.upperBound = upperBound;
        }

        public byte getType() {
            return type;
        }

        public byte getUpperBound() {
            return upperBound;
        }

        public byte getLowerBound() {
            return lowerBound;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Write order must match the Parcel constructor below.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeByte(type);
            out.writeByte(lowerBound);
            out.writeByte(upperBound);
        }

        public static final Creator<CompatibilityEntry> CREATOR =
                new CompatibilityEntryCreator();

        protected CompatibilityEntry(Parcel in) {
            type = in.readByte();
            lowerBound = in.readByte();
            upperBound = in.readByte();
        }
    }

    public byte[] getData() {
        return data;
    }

    void setData(byte[] data) {
        this.data = data;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    /**
     * Takes bytes 40 to 47 up to the first zero byte; for example 5, 7, 0, 9 gives {5, 7}.
     */
    private byte[] readData(ByteBuffer buffer) {
        int count = 0;
        for (int i = 0; i < 8; i += 1) {
            byte b = buffer.get(40 + i);
            if (b != 0) {
                count += 1;
            } else {
                break;
            }
        }
        byte[] result = new byte[count];
        for (int i = 0; i < count; i += 1) {
            result[i] = buffer.get(40 + i);
        }
        return result;
    }

    public int getFirmwareMinor() {
        return firmwareMinor;
    }

    public int getFirmwareMajor() {
        return firmwareMajor;
    }

    public byte getType() {
        return type;
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Leaves every field at its default; data is null here, so supportsClientCode returns false.
     */
    public UpdateInfo() {

    }

    /**
     * True when some entry has the given board type and the version lies within its inclusive
     * bounds. The bytes widen to int with their sign. Example: entry (2, 1, 5) matches board 2
     * version 3 but not version 6.
     */
    public boolean isCompatible(int board, int version) {
        for (CompatibilityEntry i : getCompatibilityEntries()) {
            if (board == i.getType() &&
                    version >= i.getLowerBound() &&
                    version <= i.getUpperBound()) {
                return true;
            }
        }
        return false;
    }

    void setLabel(String label) {
        this.label = label;
    }

    /**
     * Scans data and returns true at the first byte equal to the code or equal to -1, so a -1 byte
     * makes every code match. Example: data {3, -1} with code 9 returns true at the second byte.
     */
    public boolean supportsClientCode(int b) {
        byte[] data = getData();
        if (data == null) {
            return false;
        }
        for (byte i : data) {
            if (i == b) {
                return true;
            }
            if (i == -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order must match the Parcel constructor exactly. models is written as -1 when null, or
     * else as its length followed by the array when non-empty, so the reader can tell null from
     * empty.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null UUID is written as a null string and read back as null.
        out.writeString(uuid != null ? uuid.toString() : null);
        out.writeTypedArray(compatibilityEntries, 0);
        out.writeByteArray(data);
        out.writeByte(type);
        out.writeInt(requiredBootloaderMajor);
        out.writeInt(requiredBootloaderMinor);
        out.writeInt(firmwareMajor);
        out.writeInt(firmwareMinor);
        out.writeByte(reserved);
        out.writeInt(imageSize);
        out.writeInt(dataOffset);
        out.writeString(fileName);
        out.writeString(label);
        if (models == null) {
            out.writeInt(-1);
        } else {
            int nModels = models.length;
            out.writeInt(nModels);
            if (nModels > 0) {
                out.writeStringArray(models);
            }
        }
        out.writeByte(beta ? (byte) 1 : 0);
    }

    public static final Parcelable.Creator<UpdateInfo> CREATOR =
            new UpdateInfoCreator();

    /**
     * Reads in writeToParcel order; a negative model count restores null models, and beta is true
     * for any non-zero byte.
     */
    protected UpdateInfo(Parcel in) {
        String uuid = in.readString();
        if (uuid != null) {
            this.uuid = UUID.fromString(uuid);
        }
        compatibilityEntries = in.createTypedArray(CompatibilityEntry.CREATOR);
        data = in.createByteArray();
        type = in.readByte();
        requiredBootloaderMajor = in.readInt();
        requiredBootloaderMinor = in.readInt();
        firmwareMajor = in.readInt();
        firmwareMinor = in.readInt();
        reserved = in.readByte();
        imageSize = in.readInt();
        dataOffset = in.readInt();
        fileName = in.readString();
        label = in.readString();
        int nModels = in.readInt();
        if (nModels < 0) {
            models = null;
        } else {
            models = new String[nModels];
            if (nModels > 0) {
                in.readStringArray(models);
            }
        }
        beta = in.readByte() != 0;
    }


}
