package com.zalletro.sensitivusgauge;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class Ride implements Parcelable {

    private Date date;
    private String name;
    private int averagePower;
    private int maxPower;
    private int distance;
    private int altitude;
    private int elevation;
    private int laps;
    private int calories;
    private String notes;
    private boolean synced;
    private boolean paused;
    /**
     * Style 2 is DateFormat.MEDIUM for the date and style 3 is DateFormat.SHORT for the time.
     */
    private final static DateFormat dateFormat = DateFormat.getDateInstance(2);
    private final static DateFormat timeFormat = DateFormat.getTimeInstance(3);

    public Ride() {
    }

    public void setDate(Date date) { this.date = date; }

    public void setName(String name) { this.name = name; }


    public int getAveragePower() {
        return averagePower;
    }

    public int getDistance() {
        return distance;
    }

    public int getMaxPower() {
        return maxPower;
    }

    public String getNotes() {
        return notes;
    }

    public int getElevation() {
        return elevation;
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    /**
     * Returns an empty string, not null, when no date is set.
     */
    public String getDateTimeText() {
        String result = "";
        if(date!=null) {
            result = dateFormat.format(date) + " " + timeFormat.format(date);
        }
        return result;
    }

    public int getAltitude() {
        return altitude;
    }

    public boolean getPaused() {
        return paused;
    }

    public boolean getSynced() {
        return synced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match Ride(Parcel) field for field. Booleans travel as one byte each,
     * and a null date is written as 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int arg1) {
        parcel.writeInt(maxPower);
        parcel.writeInt(averagePower);
        parcel.writeString(name);
        parcel.writeInt(distance);
        parcel.writeByte((byte)(synced?1:0));
        parcel.writeString(notes);
        parcel.writeInt(laps);
        parcel.writeInt(elevation);
        parcel.writeInt(calories);
        parcel.writeByte((byte)(paused?1:0));
        parcel.writeInt(altitude);
        if(date!=null) {
            parcel.writeLong(date.getTime());
        }
        else {
            parcel.writeLong(0);
        }
    }

    protected Ride(Parcel in) {
        maxPower = in.readInt();
        averagePower = in.readInt();
        name = in.readString();
        distance = in.readInt();
        synced = in.readByte()!=0;
        notes = in.readString();
        laps = in.readInt();
        elevation = in.readInt();
        calories = in.readInt();
        paused = in.readByte()!=0;
        altitude = in.readInt();
        // Only a positive value restores the date. A date at or before the epoch, such as new
        // Date(0), comes back as null.
        long dateVal = in.readLong();
        if(dateVal>0L) {
           date = new Date(dateVal);
        }
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setAveragePower(int averagePower) {
        this.averagePower = averagePower;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public void setMaxPower(int maxPower) {
        this.maxPower = maxPower;
    }

    public void setElevation(int elevation) {
        this.elevation = elevation;
    }

    public void setAltitude(int altitude) {
        this.altitude = altitude;
    }

    public int getCalories() {
        return calories;
    }

    public int getLaps() {
        return laps;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public void setLaps(int laps) {
        this.laps = laps;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    // The members below name the fields that LocalDatabase maps to the ride columns: the duration
    // is kept in averagePower, the FTP20 estimate in distance, the connection count in laps and
    // the completed FTP20 flag in paused.
    public void setDuration(int seconds) { this.averagePower = seconds; }

    public int getDuration() { return averagePower; }

    public void setStartTime(Date startTime) { this.date = startTime; }

    public Date getStartTime() { return date; }

    public String getDateString() { return getDateTimeText(); }

    public void setEstimatedAverage(int ftp20) { this.distance = ftp20; }

    public String getFtp20() { return String.format(Locale.getDefault(), "%d W", distance); }

    public void setConnectCount(int connects) { this.laps = connects; }

    public int getConnectionCount() { return laps; }

    public void setCalibrated(boolean ftp20Completed) { this.paused = ftp20Completed; }

    public boolean hasFtp20() { return paused; }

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
