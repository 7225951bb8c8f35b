/*
 * Keeps a growable list of byte codes paired with short times, plus car, carSettings and
 * totalTime, and stores them as a single record in a named record store. append adds entries and
 * nextEntry reads them back in order against a clock. save and load write and read the whole set.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {
    private byte[] codes = new byte[200];
    private short[] times = new short[200];
    private int count = 0;
    private int capacity = 200;
    private int readIndex = 0;
    public int car = -1;
    public byte[] carSettings = null;
    public int totalTime = 0;

    public final void append(int code, int time) {
        // Arrays grow by 200 slots when full, and the existing entries are copied across.
        if (count == capacity) {
            byte[] oldCodes = codes;
            short[] oldTimes = times;
            capacity += 200;
            codes = new byte[capacity];
            times = new short[capacity];
            for (int i = 0; i < count; ++i) {
                codes[i] = oldCodes[i];
                times[i] = oldTimes[i];
            }
        }
        // The casts keep only the low 8 and 16 bits, so larger values wrap.
        codes[count] = (byte) code;
        times[count] = (short) time;
        ++count;
    }

    public final void reset() {
        count = 0;
        readIndex = 0;
        car = -1;
        carSettings = null;
        totalTime = 0;
    }

    public final int nextEntry(int time) {
        // Returns at most one entry per call, and only once the given time has reached its stored
        // time; with time 30 and the next entry at 25, it returns that code and moves on.
        if (readIndex < count && times[readIndex] <= time) {
            return codes[readIndex++];
        }
        return -1;
    }

    public final void save(String name) {
        try {
            // Deleting the store first means a successful save leaves one record.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // Missing store is expected on first save.
        }
        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);
            out.writeInt(totalTime);
            // Layout: totalTime int, car byte, settings length byte or -1 for none, the settings,
            // the entry count int, then a code byte and a time short for each entry.
            out.writeByte(car);
            if (carSettings != null) {
                out.writeByte(carSettings.length);
                for (int i = 0; i < carSettings.length; ++i) {
                    out.writeByte(carSettings[i]);
                }
            } else {
                out.writeByte(-1);
            }
            out.writeInt(count);
            for (int i = 0; i < count; ++i) {
                out.writeByte(codes[i]);
                out.writeShort(times[i]);
            }
            byte[] data = byteOut.toByteArray();
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                store.addRecord(data, 0, data.length);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Save failure should not stop gameplay.
        }
    }

    public final boolean load(String name) {
        try {
            // State is cleared before reading, so a failed load returns false with the data reset
            // or only partly filled.
            reset();
            RecordStore store = RecordStore.openRecordStore(name, false);
            DataInputStream in;
            try {
                RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
                byte[] data = enumeration.nextRecord();
                enumeration.destroy();
                in = new DataInputStream(new ByteArrayInputStream(data));
            } finally {
                // The record is already copied into memory, so the store can close before parsing.
                store.closeRecordStore();
            }
            totalTime = in.readInt();
            car = in.readByte();
            int settingsLength;
            // A length byte of -1 leaves carSettings null, matching save.
            if ((settingsLength = in.readByte()) >= 0) {
                carSettings = new byte[settingsLength];
                for (int i = 0; i < settingsLength; ++i) {
                    carSettings[i] = in.readByte();
                }
            }
            int entryCount = in.readInt();
            for (int i = 0; i < entryCount; ++i) {
                append(in.readByte(), in.readShort());
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
