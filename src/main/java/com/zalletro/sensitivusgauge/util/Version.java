package com.zalletro.sensitivusgauge.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents a version number.
 */
public class Version implements Comparable<Version>, Parcelable {
    private final int mMajor;
    private final int mMinor;
    private final int mBuild;
    private final int mRevision;
    private String mVersionString;

    /**
     * Constructor with major and minor version number
     * @param major number
     * @param minor number
     */
    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        mBuild = 0;
        mRevision = 0;
        mVersionString = Integer.toString(major) + "." +
                Integer.toString(minor);
    }

    /**
     * Constructor with major minor, and build version number
     * @param major number
     * @param minor number
     * @param build number
     */
    public Version(int major, int minor, int build) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mRevision = 0;
        mVersionString = Integer.toString(major) + "." +
                Integer.toString(minor) + "." +
                Integer.toString(build);
    }

    /**
     * Constructor with major minor, build, and revision version number
     * @param major number
     * @param minor number
     * @param build number
     * @param revision number
     */
    public Version(int major, int minor, int build, int revision) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mRevision = revision;
        mVersionString = Integer.toString(major) + "." +
                Integer.toString(minor) + "." +
                Integer.toString(build) + "." +
                Integer.toString(revision);
    }

    public int getBuild() {
        return mBuild;
    }

    public int getMajor() {
        return mMajor;
    }

    public int getMinor() {
        return mMinor;
    }

    public int getRevision() {
        return mRevision;
    }

    @Override
    public String toString() {
        return mVersionString;
    }

    /**
     * Implements the Parcelable interface.
     */

    public static final Creator<Version> CREATOR = new VersionCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order in the Parcel constructor.
        dest.writeInt(mMajor);
        dest.writeInt(mMinor);
        dest.writeInt(mBuild);
        dest.writeInt(mRevision);
        dest.writeString(mVersionString);
    }

    /**
     * Parses a version number encoded as a string in the form "major.minor[.build[.revision]]".
     * Major and minor are mandatory, so the string needs to contain one to three dots.
     * @param version The version string.
     * @return A version instance.
     * @throws IllegalArgumentException when the string format does not match the expectation.
     */
    public static Version parse(String version) {
        // split drops trailing empty strings, so "1.2." parses as 1.2. A non-numeric part throws
        // NumberFormatException, which is an IllegalArgumentException.
        String[] parts = version.split("\\.");
        switch (parts.length) {
            case 2:
                return new Version(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
            case 3:
                return new Version(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]));
            case 4:
                return new Version(
                        Integer.parseInt(parts[0]),
                        Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]),
                        Integer.parseInt(parts[3]));
            default:
                throw new IllegalArgumentException("Invalid version format: " + version);
        }
    }

    @Override
    public int compareTo(Version i) {
        if( i.getMajor() < mMajor )
            return 1;
        if( i.getMajor() > mMajor )
            return -1;

        if( i.getMinor() < mMinor )
            return 1;
        if( i.getMinor() > mMinor )
            return -1;

        if( i.getBuild() < mBuild )
            return 1;
        if( i.getBuild() > mBuild )
            return -1;

        if( i.getRevision() < mRevision )
            return 1;
        if( i.getRevision() > mRevision )
            return -1;

        return 0;
    }

    /**
     * Reads in the same order as writeToParcel writes.
     */
    protected Version(Parcel in) {
        mMajor = in.readInt();
        mMinor = in.readInt();
        mBuild = in.readInt();
        mRevision = in.readInt();
        mVersionString = in.readString();
    }

}
