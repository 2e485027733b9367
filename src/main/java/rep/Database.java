/*
 * Collects records streamed in during a readout into two shared sorted maps, one keyed by address
 * and one by index, both guarded by a single lock, and keeps static counters for the current pass.
 * startReadout resets the counters, add is called once per record, and stopReadout prints totals.
 * add disables readout and returns false when a record repeats the first address seen or lies at
 * or below the range start. capacity and addr16to32 convert between the configured address range
 * and record positions.
 */
package rep;

import ctrl.MAIN;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import util.Common;
import util.XPrintF;

public class Database {
    final MAIN main;

    public static final int DB_RECORD_SIZE = 32;

    public static boolean indexSort = true;

    private static long readoutAddress;
    public static void setReadoutAddress(long readoutAddress) {
        Database.readoutAddress = readoutAddress;
    }

    public static long getReadoutAddress() {
        return readoutAddress;
    }

    public static long initialReadoutAddress;
    public static long readoutStart;
    public static long recordCnt;
    public static long emptyRecordCnt;
    public static long minAddress;
    public static long maxAddress;

    static boolean initiallyEmpty;

    private static Object addrRecordsMutex = new Object();

    public static SortedMap<Long, Record> addrRecords = new TreeMap<Long, Record>();
    public static SortedMap<Long, Record> idxRecords = new TreeMap<Long, Record>();

    private Record latestAddedRecord;
    public Record getLatestAddedRecord() {
        return latestAddedRecord;
    }

    public static List<Record> getRecordList() {
        synchronized (addrRecordsMutex) {
            // indexSort chooses which map is listed, and the copy lets callers iterate without
            // holding the lock.
            return new ArrayList<Record>(indexSort ? idxRecords.values() : addrRecords.values());
        }
    }

    public Database(final MAIN c) {
        this.main = c;
    }

    public static void clear() {
        synchronized (addrRecordsMutex) {
            // Both maps are replaced rather than emptied, so a snapshot already taken elsewhere
            // keeps its old contents.
            idxRecords = new TreeMap<Long, Record>();
            addrRecords = new TreeMap<Long, Record>();
        }
    }

    public ArrayList<long[]> getAllRecordsBin() {
        TreeMap<Long, Record> addrRecords;
        synchronized (addrRecordsMutex) {
            // The map is copied under the lock and getBin is called on the copy outside it, so add
            // is not blocked while the list is built.
            addrRecords = new TreeMap<Long, Record>(Database.addrRecords);
        }

        ArrayList<long[]> list = new ArrayList<long[]>();

        for (Record record : addrRecords.values()) {
            list.add(record.getBin());
        }

        return list;
    }

    public boolean add(Record e) {
        if (e == null) {
            XPrintF.xprintfn(Color.red, "Null event when processing events packet");
            // A null record is only logged, and returning true lets processing go on.
            return true;
        }

        // The first nonzero address becomes the start marker; a later record at that same address
        // is not stored. A first record at address 0 matches the zero marker and stops readout at
        // once.
        if(initialReadoutAddress == 0 && e.address != 0) {
            initialReadoutAddress = e.address;
        } else if(e.address == initialReadoutAddress) {
            XPrintF.xprintfn(Common.colorRed, "e.address %08x == %08x initialReadoutAddress", e.address, initialReadoutAddress);
            MAIN.get().mainPanel.recordPanel.disableReadout();
            return false;
        }
        if(e.isEmpty()) {
            ++emptyRecordCnt;
        }

        // startReadout sets minAddress to 0xFFFFFFFF, so the first record always lowers it.
        if(e.address < minAddress) minAddress = e.address;
        if(e.address > maxAddress) maxAddress = e.address;

        synchronized (addrRecordsMutex) {
            // Empty records go only into the address map, so the index view leaves them out; a
            // repeated key replaces the earlier record.
            if(!e.isEmpty()) {
                latestAddedRecord = e;
                idxRecords.put(e.idx, e); }
            addrRecords.put(e.address, e);
        }

        // A record at or below DB_START is still stored, but it is not counted and readout is
        // disabled.
        if(e.address <= Parameter.DB_START.value) {
            MAIN.get().mainPanel.recordPanel.disableReadout();
            return false;
        }

        ++recordCnt;
        return true;
    }

    public static Record LocateAddr(long address) {

        synchronized(addrRecordsMutex) {
            return addrRecords.get(address);
        }
    }

    public void startReadout() {
        synchronized (addrRecordsMutex) {
            initiallyEmpty = addrRecords.size() == 0;
        }
        readoutAddress = 0;
        initialReadoutAddress = 0;
        recordCnt = 0;
        emptyRecordCnt = 0;
        minAddress = 0xFFFFFFFFL;
        maxAddress = 0;
        readoutStart = System.currentTimeMillis();
    }

    public void stopReadout() {
        long filledRecordCnt = recordCnt - emptyRecordCnt;
        // The pass counts as complete only when the number of records read equals capacity
        // exactly.
        boolean complete = (recordCnt == Database.capacity());

        XPrintF.xprintf(Common.colorPurple, complete ? "Reading complete" : "Reading stopped");
        XPrintF.xprintfn(Common.colorPurple, ": %d records in %d seconds (%d filled records, %d empty records, read from %08x to %08x)",
            recordCnt, (System.currentTimeMillis() - readoutStart) / 1000, filledRecordCnt, emptyRecordCnt, initialReadoutAddress, readoutAddress);

        if(complete) {
            Double percentage = filledRecordCnt * 1.0 / Database.capacity();
            long percInt = Math.round(percentage * 100);
            XPrintF.xprintfn(Common.colorPurple, "Database range: %08x - %08x, total capacity: %d records, currently filled %d%s",
                                Parameter.DB_START.value, Parameter.DB_END.value,  Database.capacity(), percInt, "%%");
        }
    }

    public static long capacity() {
        // The end address is inclusive, hence the +1; for example, a start of 0x1000 and an end of
        // 0x1FFF give 0x1000 / 32 = 128 records.
        return (Parameter.DB_END.value + 1 - Parameter.DB_START.value) / DB_RECORD_SIZE;
    }

    public static long addr16to32(long addr16) {
        // From revision 120 on, addr16 counts records, so with a start of 0x1000, addr16 5 maps to
        // 0x10A0; earlier revisions treat it as a byte offset and give 0x1005.
        if(Parameter.SYS_FIRMWARE_REVISION.value >= 120) {
            return (addr16 * DB_RECORD_SIZE) + Parameter.DB_START.value;
        } else {
            return addr16 + Parameter.DB_START.value;
        }
    }

}
