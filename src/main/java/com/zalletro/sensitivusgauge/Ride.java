/*
 * Holds one ride's date, comment, duration, power values, FTP20 result and completion flag, tags,
 * connect count and upload state as plain fields with getters and setters. Rides pass between
 * Android components as a Parcel. writeToParcel and the Parcel constructor must handle the fields
 * in exactly the same order, and CREATOR rebuilds instances from that data. getDateTimeText and
 * getFtp20Text format values for display in the default locale.
 */
package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Ride implements Parcelable {

    private Date date;
    private String comment;
    private int duration;
    private int id;
    private int ftp20;
    private int tags;
    private int maxPower;
    private int connects;
    private int averagePower;
    private String localUploadId;
    private boolean synced;
    private boolean ftp20Completed;
    /**
     * Shared static formatters: style 2 is DateFormat.MEDIUM and style 3 is SHORT, both built for
     * the default locale when the class loads.
     */
    private final static DateFormat dateFormat = DateFormat.getDateInstance(2);
    private final static DateFormat timeFormat = DateFormat.getTimeInstance(3);

    public Ride() {
    }

    public void setDate(Date date) { this.date = date; }

    public void setComment(String comment) { this.comment = comment; }


    public int getDuration() {
        return duration;
    }

    public int getFtp20() {
        return ftp20;
    }

    public int getId() {
        return id;
    }

    public String getLocalUploadId() {
        return localUploadId;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public String getComment() {
        return comment;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns an empty string when no date is set; otherwise the medium date and short time joined
     * by a space.
     */
    public String getDateTimeText() {
        String result = "";
        if(date!=null) {
            result = dateFormat.format(date) + " " + timeFormat.format(date);
        }
        return result;
    }

    public int getTags() {
        return tags;
    }

    public boolean isFtp20Completed() {
        return ftp20Completed;
    }

    public boolean getSynced() {
        return synced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order of these writes is the parcel format that Ride(Parcel) reads back, so any new
     * field needs the same position in both methods. Each boolean is written as a single byte, 1
     * or 0, and a null date is written as 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeInt(id);
        parcel.writeInt(duration);
        parcel.writeString(comment);
        parcel.writeInt(ftp20);
        parcel.writeByte((byte)(synced?1:0));
        parcel.writeString(localUploadId);
        parcel.writeInt(connects);
        parcel.writeInt(maxPower);
        parcel.writeInt(averagePower);
        parcel.writeByte((byte)(ftp20Completed?1:0));
        parcel.writeInt(tags);
        if(date!=null) {
            parcel.writeLong(date.getTime());
        }
        else {
            parcel.writeLong(0);
        }
    }

    /**
     * Mirrors writeToParcel. Only a positive timestamp becomes a Date, so 0 (a null date) and any
     * time before 1970 both come back as null.
     */
    protected Ride(Parcel in) {
        id = in.readInt();
        duration = in.readInt();
        comment = in.readString();
        ftp20 = in.readInt();
        synced = in.readByte()!=0;
        localUploadId = in.readString();
        connects = in.readInt();
        maxPower = in.readInt();
        averagePower = in.readInt();
        ftp20Completed = in.readByte()!=0;
        tags = in.readInt();
        long dateVal = in.readLong();
        if(dateVal>0L) {
           date = new Date(dateVal);
        }
    }

    public void setLocalUploadId(String localUploadId) {
        this.localUploadId = localUploadId;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFtp20(int ftp20) {
        this.ftp20 = ftp20;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setTags(int tags) {
        this.tags = tags;
    }

    public int getAveragePower() {
        return averagePower;
    }

    public int getConnects() {
        return connects;
    }

    public void setAveragePower(int averagePower) {
        this.averagePower = averagePower;
    }

    public void setConnects(int connects) {
        this.connects = connects;
    }

    public void setFtp20Completed(boolean ftp20Completed) {
        this.ftp20Completed = ftp20Completed;
    }

    /**
     * An ftp20 of 250 gives "250 W", with digits formatted for the default locale.
     */
    public String getFtp20Text() { return String.format(Locale.getDefault(), "%d W", ftp20); }

    /**
     * Android uses this to rebuild single rides and to allocate arrays of them.
     */
    public static final Creator<Ride> CREATOR = new Creator<Ride>() {
        @Override
        public Ride createFromParcel(Parcel parcel) {
            return new Ride(parcel);
        }

        @Override
        public Ride[] newArray(int totalCopies) {
            return new Ride[totalCopies];
        }
    };

}
