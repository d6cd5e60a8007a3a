/*
 * Records a session of raw sensor data to one log file through a RecordWriter, and uploads it.
 * onConnected opens the writer and writes header records. onRawData gathers 4-byte samples into
 * 256-slot frames indexed by sequence number and writes each full frame, adding an elapsed-time
 * summary when more than 30 seconds have passed since the last one. An ElapsedTimer counts logging
 * time while enabled between onConnected and stop, and while it counts a PeriodicTimer feeds that
 * time to setStatus. closeLog flushes the summary and buffered raw bytes and marks the stream
 * unsynced, so the next frame waits for sequence 0.
 */
package com.zalletro.sensitivusgauge.rawlog;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.zalletro.sensitivusgauge.DeviceInfo;
import com.zalletro.sensitivusgauge.PowerMeterApp;
import com.zalletro.sensitivusgauge.auth.AuthPreferences;
import com.zalletro.sensitivusgauge.btsmart.SensorInput;
import com.zalletro.sensitivusgauge.json.JsonFileWriter;
import com.zalletro.sensitivusgauge.util.PeriodicTimer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class RawLogger {

    public interface StatusListener {
        void onStatusChanged(int status);
    }

    /**
     * Started and stopped by StateListener as counting turns on and off; each tick runs
     * OwnerUpdater.
     */
    PeriodicTimer timer = new PeriodicTimer(1000, new OwnerUpdater(this));
    private final ElapsedTimer.ElapsedListener listener = new StateListener(this);
    final ElapsedTimer elapsed = new ElapsedTimer(listener);
    private final File logFile;

    /**
     * The last elapsed-seconds value passed to setStatus; the listener hears only changes.
     */
    private int status;
    /**
     * Wall-clock milliseconds of the last temperature written, used for throttling.
     */
    private long lastTempTime;
    /**
     * True until a packet whose first sample has sequence 0 arrives; while it is true, incoming
     * samples are dropped.
     */
    private boolean unsynced;

    /**
     * The sequence number the next packet should start at, from 0 to 255.
     */
    private int expectedSeq;
    /**
     * Elapsed seconds as of the last summary record, compared against the current time to decide
     * whether another summary is needed.
     */
    private int lastSummary = 0;
    /**
     * One frame has a slot per 8-bit sequence number, so the sequence wrapping from 255 to 0
     * coincides with a full frame. lowBytes and highBytes hold the other two bytes of each sample.
     */
    private final short[] samples = new short[256];
    private final byte[] lowBytes = new byte[samples.length];
    private final byte[] highBytes = new byte[samples.length];
    /**
     * Created lazily in addRawData with room for 1280 bytes.
     */
    private RawBuffer pending;
    private boolean enabled = false;
    private RecordWriter writer;
    private final DeviceInfo device;

    @SuppressWarnings("WeakerAccess")
    public RawLogger(DeviceInfo device, final String path) {
        this.device = device;
        logFile = new File(path);
        unsynced = true; // Make sure we synchronize and clear all buffers
        if (logFile.exists()) {
            try {
                RecordReader reader = new SenzFileReader(path);
                ValueVisitor visitor = new ValueVisitor(this);
                reader.readRecords(visitor);
                elapsed.setAccumulated(visitor.getValue());
                setStatus(elapsed.getElapsed());
            } catch (IOException e) {
                // ignore
            }
            lastSummary = elapsed.getElapsed();
        }
    }

    /**
     * Zeroes the frame, so slots skipped by a forward sequence gap are later written as zero.
     */
    private void clearBuffers() {
        for (int i = 0; i < samples.length; i++) {
            samples[i] = 0;
        }
        for (int i = 0; i < lowBytes.length; i++) {
            lowBytes[i] = 0;
        }
        for (int i = 0; i < highBytes.length; i++) {
            highBytes[i] = 0;
        }
    }

    /**
     * The summary goes first, then any buffered raw bytes, then the writer is closed. A failed
     * write is logged and closing goes on. unsynced is set even when there is no writer, so data
     * after reopening waits for sequence 0 again.
     */
    private void closeLog() {
        if (writer != null) {
            if (lastSummary != elapsed.getElapsed()) {
                try {
                    writeSummary();
                } catch (IOException e) {
                    Log.e("RawCollector", "Error writing summary");
                    e.printStackTrace();
                }
            }
            if (pending != null && pending.hasData()) {
                try {
                    writer.write(pending);
                } catch (IOException e) {
                    Log.e("RawCollector", "Error writing last data2");
                }
                pending.clear();
            }
            writer.close();
            writer = null;
        }
        unsynced = true;
    }

    /**
     * Replaces control characters and both quote marks with spaces, keeping the length, before the
     * model goes into the upload.
     */
    private static String modelName() {
        final char[] cs = Build.MODEL.toCharArray();
        for (int i = 0; i < cs.length; i++) {
            char c = cs[i];
            if (Character.isISOControl(c) || c == '"' || c == '\'') {
                cs[i] = ' ';
            }
        }
        return new String(cs);
    }

    /**
     * Writes the whole frame, including slots never filled, as one sample record.
     */
    private void writeSamples() throws IOException {
        if (writer != null) {
            SampleRecord record = SampleRecord.fromSamples(lowBytes, highBytes, samples);
            writer.write(record);
        }
    }

    /**
     * Records the current elapsed seconds and remembers the value, so later checks in closeLog and
     * onRawData compare against it.
     */
    private void writeSummary() throws IOException {
        if (writer != null) {
            int elapsed = this.elapsed.getElapsed();
            IntPayload payload = new IntPayload(elapsed);
            writer.write(payload);
            lastSummary = elapsed;
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Does nothing while disabled. Each connection resets sync and the frame, then writes a device
     * version record when one is available, and a time record. A file that didn't exist before
     * this call first also gets phone info and, when the user is logged in, user info.
     */
    public void onConnected() {
        if (!enabled) {
            return;
        }
        Log.d("RawCollector", "onConnected");
        try {
            unsynced = true;
            clearBuffers();
            // Checked before the writer is created, so a file that is new to this session is
            // detected.
            boolean createTime = !logFile.exists();
            if (writer == null) {
                writer = new SenzFileWriter(logFile.getPath());
            }
            if (createTime) {
                PhoneInfoRecord phoneInfo = PhoneInfoRecord.collectPhoneInfo();
                writer.write(phoneInfo);
                Context context = PowerMeterApp.getAppContext();
                if(AuthPreferences.isLoggedIn(context)) {
                    DeviceInfoPayload userInfo = new DeviceInfoPayload(
                            AuthPreferences.getUserName(context),
                            AuthPreferences.getEmail(context),
                            AuthPreferences.getUserId(context));
                    writer.write(userInfo);
                }
            }
            DeviceVersionRecord dvrRecord = DeviceVersionRecord.fromDevice(device);
            if (dvrRecord != null) {
                writer.write(dvrRecord);
            }
            TimePayload time = TimePayload.now();
            writer.write(time);
        } catch (IOException e) {
            Log.e("RawCollector", "Error creating raw log file");
        }
        // Counting starts even when opening or writing failed.
        elapsed.activate();
    }

    @SuppressWarnings({"WeakerAccess", "unused"})
    public void refreshDeviceInfo() {
        if (!enabled || writer == null) {
            return;
        }
        DeviceVersionRecord dvr = DeviceVersionRecord.fromDevice(device);
        if (dvr == null) {
            return;
        }
        try {
            writer.write(dvr);
        } catch (IOException e) {
            PowerMeterApp.reportException(e, true);
        }
    }

    /**
     * The log is closed before counting stops, so the final summary includes time up to this call.
     */
    public void stop() {
        closeLog();
        elapsed.deactivate();
    }

    /**
     * Not gated on enabled, but onConnected returns early when disabled and leaves writer null.
     * When a chunk doesn't fit, the full buffer is written if a writer is open and discarded
     * otherwise, and the chunk starts a fresh buffer. A chunk over 1280 bytes is never accepted.
     */
    public void addRawData(final byte[] bytes) {
        if (writer == null) {
            onConnected();
        }
        if (pending == null) {
            pending = new RawBuffer(256 * 5);
        }
        if (!pending.append(bytes)) {
            if (writer != null) {
                try {
                    writer.write(pending);
                } catch (IOException e) {
                    Log.e("RawCollector", "Error writing raw data: " + e.getMessage());
                }
            }
            pending.clear();
            if (!pending.append(bytes)) {
                Log.e("RawCollector", "Raw data not accepted. Too big for buffer?");
            }
        }
    }

    public void writeTemperature(SensorInput sensorInput) {
        if (!enabled || writer == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // At most one temperature is written per 50000 ms. lastTempTime moves only after a
        // successful write, so a failed write is retried on the next call.
        if (now - lastTempTime < 50000) {
            return;
        }
        FloatPayload payload = FloatPayload.fromFloat(sensorInput.temperature);
        try {
            writer.write(payload);
            lastTempTime = now;
        } catch (IOException e) {
            Log.e("RawCollector", "Error writing temperature to file");
        }
    }

    /**
     * Packet layout: byte 0 is the last sample's sequence number, followed by 4-byte groups of
     * sample value (little-endian), low byte and high byte. Leftover bytes fewer than 4 are
     * ignored.
     */
    public void onRawData(byte[] bytes) {
        if (!enabled) {
            // ignore data when not enabled
            return;
        }
        if (bytes.length < 5) {
            // sanity check
            return;
        }
        // Taken once per packet, before onConnected may start counting; it feeds the summary check
        // below.
        int elapsed = this.elapsed.getElapsed();
        if (writer == null) {
            onConnected();
        }
        // first byte holds the sequence number of the last sample; derive the first one
        int ns = (bytes.length - 1) / 4;
        // A 21-byte packet holds (21 - 1) / 4 = 5 samples. bytes[0] is signed, so 200 reads as
        // -56; then -56 - 5 + 1 = -60, and adding 256 gives 196, which equals 200 - 4.
        int seq = bytes[0] - ns + 1;
        if (seq < 0) {
            seq += 256;
        }

        // Synchronizing only at sequence 0 makes every frame begin at slot 0.
        if (unsynced && seq == 0) {
            Log.d("RawCollector", "onRawData: synchronized");
            unsynced = false;
            expectedSeq = 0;
            clearBuffers();
        }
        if (!unsynced) {
            int offset = 1;
            // A forward jump leaves the skipped slots at zero. A backward jump means the frame was
            // left unfinished, so it is written as it stands and cleared before new samples
            // overwrite it.
            if (seq != expectedSeq) {
                // Log warning
                Log.w("RawCollector", "Sequence number jumped from " + expectedSeq + " to " + seq);
                if (expectedSeq > seq) {
                    try {
                        writeSamples();
                    } catch (IOException e) {
                        Log.e("RawCollector", "Error writing raw data");
                    }
                    clearBuffers();
                }
            }
            while (bytes.length - offset >= 4) {
                // Masking the low byte keeps its sign from spreading into the high half of the
                // value.
                short value = (short) (bytes[offset++] & 0xFF | bytes[offset++] << 8);
                samples[seq] = value;
                lowBytes[seq] = bytes[offset++];
                highBytes[seq] = bytes[offset++];
                seq += 1;
                // At 256 the frame is full: it is written, a summary is added when more than 30
                // seconds have passed since the last one, and filling restarts at slot 0. Example:
                // 5 samples starting at 254 fill slots 254 and 255, flush the frame, then fill
                // slots 0 to 2, leaving expectedSeq at 3.
                if (seq == samples.length) {
                    try {
                        writeSamples();
                    } catch (IOException e) {
                        Log.e("RawCollector", "Error writing raw data");
                    }
                    if (elapsed - lastSummary > 30) {
                        try {
                            writeSummary();
                        } catch (IOException e) {
                            Log.e("RawCollector", "Error writing summary");
                        }
                    }
                    clearBuffers();
                    seq = 0;
                }
            }
        }
        expectedSeq = seq;
    }

    public boolean hasLogFile() {
        return logFile.exists();
    }

    @SuppressWarnings("WeakerAccess")
    void setStatus(int status) {
        if (this.status != status) {
            this.status = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(status);
            }
        }
    }

    private StatusListener statusListener;

    /**
     * Written only while a writer is open; failures go to the app's exception reporter.
     */
    public void writeLocation(Location location) {
        LocationRecord locationPayload = new LocationRecord(
                location.getLongitude(),
                location.getLatitude(),
                location.getSpeed(),
                location.getAltitude());
        try {
            if (writer != null) {
                writer.write(locationPayload);
            }
        } catch (IOException e) {
            PowerMeterApp.reportException(e, true);
        }
    }

    /**
     * A change closes the current log. The timer's enabled flag is set on every call, so counting
     * follows the enabled flag and the connection state together.
     */
    public void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            closeLog();
        }
        elapsed.setEnabled(enabled);
    }

    /**
     * Discards the log and zeroes the total; if counting is active, it goes on from now.
     */
    public void reset() {
        closeLog();
        logFile.delete();
        setStatus(0);
        elapsed.reset();
    }

    /**
     * Returns null when there is no log. A non-null comment is appended as a text record, opening
     * the writer if needed, and closeLog then flushes everything. The file is deleted and the
     * total zeroed only after sending succeeds; an IOException from sending leaves the file in
     * place.
     */
    public String upload(String comment, int deviceTypeFlags, int[] hardwareTypes) throws IOException {
        if (!logFile.exists()) {
            return null;
        }
        if (comment != null) {
            if (writer == null) {
                writer = new SenzFileWriter(logFile.getPath());
            }
            TextRecord textRecord = new TextRecord(comment);
            writer.write(textRecord);
        }
        closeLog();
        String uuid = sendLogFile(logFile, comment, deviceTypeFlags, hardwareTypes);
        logFile.delete();
        elapsed.reset();
        setStatus(0);
        return uuid;
    }

    /**
     * Builds a JSON upload document of app, phone, tag and optional user properties, with the raw
     * file streamed as the data of the raw.szd attachment. The input stream and the writer are
     * closed even when a step fails. The UUID is read from the writer after closing.
     */
    private static String sendLogFile(final File raw, final String comments, final int uploadTags, final int[] hardwareTypes) throws IOException {
        FileInputStream input = null;
        JsonFileWriter writer = new JsonFileWriter();
        try {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(1559915535565L);
            // The build time is formatted in the default time zone. MONTH is zero-based, so adding
            // 1 - JANUARY gives 1 to 12.
            final String buildDate = String.format(Locale.getDefault(),
                    "%04d.%02d.%02d %02d:%02d:%02d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1 - Calendar.JANUARY,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND)
            );
            input = new FileInputStream(raw);
            writer.writeDateProperty("UploadDateTime", new Date());
            writer.writeStringProperty("PhoneModel", modelName());
            writer.writeStringProperty("appFlavor", "examplebrand");
            writer.writeStringProperty("appVersion", "1.98");
            writer.writeStringProperty("appBuildDate", buildDate);
            writer.writeStringProperty("appPlatform", "Android");
            writer.writeStringProperty("comments", comments);
            writer.writeStringProperty("uploadType", "Raw data");
            writer.writeIntProperty("tags", uploadTags);
            // The property is written only when an array is given; null leaves it out.
            if (hardwareTypes != null) {
                writer.beginArray("hardwareTypes");
                for(int type : hardwareTypes) {
                    writer.writeInt(type);
                }
                writer.endArray();
            }
            Context context = PowerMeterApp.getAppContext();
            if(AuthPreferences.isLoggedIn(context)) {
                String userName = AuthPreferences.getUserName(context);
                String email = AuthPreferences.getEmail(context);
                String userId = AuthPreferences.getUserId(context);
                writer.writeStringProperty("username", userName);
                writer.writeStringProperty("email", email);
                writer.writeStringProperty("userid", userId);
            }

            writer.beginObject("_attachments");
            writer.beginObject("raw.szd");
            writer.writeStringProperty("content_type", "application/octet-stream");
            writer.writeStreamProperty("data", input);
            writer.endObject();
            writer.endObject();
        }
        finally {
            if (input != null) {
                input.close();
            }
            writer.close();
        }
        return writer.getUuid();
    }
}
