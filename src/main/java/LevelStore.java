/*
 * Keeps the records and the open-level count in the phone's record store, so they stay after the
 * game is closed. Slots 0 to 9 hold each level's record, a name and a score; slot 10 holds the
 * number of open levels. Slot s is record s + 1, each a UTF name followed by an int.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class LevelStore {
    private static final String STORE = "records";
    private static final int SLOTS = 11;

    /**
     * How many levels may be started: 1 until a count is saved.
     */
    public static final int getUnlockedCount() {
        int count = Integer.parseInt(new String(getRecord(10)[1]));
        return count > 0 ? count : 1;
    }

    /**
     * Row 0 is the holder's name, row 1 the score as digits; a blank name and 0 while none is
     * saved.
     */
    public static final char[][] getRecord(int level) {
        String name = "";
        int value = 0;
        DataInputStream in = read(level);
        try {
            if (in != null) {
                name = in.readUTF();
                value = in.readInt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new char[][]{name.toCharArray(), String.valueOf(value).toCharArray()};
    }

    public static final void saveRecord(int slot, char[] name, int value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(new String(name));
            out.writeInt(value);
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);

            // Empty records stand for the slots not saved yet.
            while (store.getNumRecords() < SLOTS) {
                store.addRecord(null, 0, 0);
            }

            store.setRecord(slot + 1, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slot's data, or null when the store or the slot holds none.
     */
    private static final DataInputStream read(int slot) {
        byte[] data = null;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            if (store.getNumRecords() > slot) {
                data = store.getRecord(slot + 1);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
    }
}
