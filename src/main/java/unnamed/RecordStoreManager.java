/*
 * Runs one script command that reads, overwrites, inserts, trims or clears bytes in a record-store
 * record, moving values between record bytes and the typed arrays of a GameUtil. Store names and
 * open arguments are loaded from rec.bin on first use. One open store is kept in static state
 * (recordStore, openIndex) and reused by later commands naming the same store index, unless a
 * command asks to close it afterwards or opens by arguments. execute returns the script position
 * after the command, or a precomputed skip position when a store operation throws, so the caller
 * can keep stepping through the script either way. Written values are packed big-endian in the
 * order the command lists its fields.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class RecordStoreManager {
    /**
     * recordNames is indexed by store number; recordArgs holds three strings per entry, read at
     * index*3, index*3+1 and index*3+2 as the name, vendor and suite arguments of openRecordStore.
     */
    static String[] recordNames, recordArgs;
    static RecordStore recordStore;
    /**
     * -1 means no store is open by index; closeStore resets it, and openStoreWithArgs leaves it at
     * -1 so the next indexed command reopens its store.
     */
    static int openIndex = -1;
    
    /**
     * Command layout: word 0 holds four flag bits and the type in bits 4-7; word 1 holds the store
     * number (high byte) and record number (low byte). All types except 5 follow this with offset,
     * field count and byte length words. Types other than 4 and 5 then add one (kind, index) word
     * pair per field. Type 1 reads, types 0, 2 and 3 write (replace, overwrite, insert), type 4
     * removes bytes and type 5 clears the record.
     */
    public static int execute(short[] script, int pc, GameUtil gameUtil)
    {
        int i;
        
        if(recordNames == null) loadRecordNames();
        
        //parse header
        int type = script[pc++] & 0xFF;
        boolean closeAfter = (type & 1) != 0;
        boolean shared = (type & 2) != 0;
        boolean writable = (type & 4) != 0;
        boolean useArgs = (type & 8) != 0;
        // Example: a header word of 0x25 sets closeAfter and writable and gives type 2, an
        // overwrite.
        type >>= 4;
        
        // Masked with 0xFFFF because script words are signed shorts. Example: 0x0103 gives store 1
        // and record 3, which is record ID 4, since every access below adds 1.
        int key = script[pc++] & 0xFFFF;
        int recordStoreNum = key >> 8;
        int recordNum = key & 0xFF;
        
        //get record store
        if(useArgs)
        {
            //use openRecordStore
            openStoreWithArgs(recordStoreNum);
        }
        else
        {
            //use openRecordStore
            if(openIndex != recordStoreNum) closeStore();
            // closeStore sets openIndex to -1, so this opens whenever a different store was open
            // and reuses the store when the index already matches. If opening fails, recordStore
            // stays null, and the first store call throws into the catch below.
            if(recordStoreNum != openIndex) openStoreAt(recordStoreNum, shared, writable);
        }
        
        int offset = 0;
        // One-byte placeholder, used both to clear a record and to create missing records before
        // writing.
        byte[] emptyRecord = new byte[1];
        //where the next command starts, should the store fail
        int next = type == 5 ? pc : pc + 3 + (type == 4 ? 0 : (script[pc + 1] & 0xFFFF) * 2);
        
        try
        {
            int numRecords = recordStore.getNumRecords();
            
            // The record is shrunk to a single zero byte instead of being deleted. The bounds
            // check treats record IDs as running from 1 to numRecords, and records past that are
            // ignored.
            if(type == 5)
            {
                //clear record
                if(recordNum < numRecords) recordStore.setRecord(recordNum + 1, emptyRecord, 0, 1);
            }
            else
            {
                //read header
                offset = script[pc++] & 0xFFFF;
                // count is the number of (kind, index) field pairs; length is the byte size of
                // their packed data.
                int count = script[pc++] & 0xFFFF;
                int length = script[pc++] & 0xFFFF;
                
                if(type == 4)
                {
                    //compact record
                    byte[] record = recordStore.getRecord(recordNum + 1);
                    // Removes length bytes starting at offset, and does nothing when the record
                    // ends at or before offset.
                    if(record != null && record.length > offset)
                    {
                        //get new record
                        byte[] newRecord;
                        // If the removed range reaches the end, the record is cut to its first
                        // offset bytes. Otherwise both sides are joined: for a 10-byte record with
                        // offset 2 and length 3, bytes 0-1 and 5-9 form a 7-byte record.
                        if(record.length <= offset + length)
                        {
                            newRecord = new byte[offset];
                            System.arraycopy(record, 0, newRecord, 0, offset);
                        }
                        else
                        {
                            newRecord = new byte[record.length - length];
                            System.arraycopy(record, 0, newRecord, 0, offset);
                            System.arraycopy(record, offset + length, newRecord, offset, record.length - length - offset);
                        }
                        
                        //write new record
                        recordStore.setRecord(recordNum + 1, newRecord, 0, newRecord.length);
                    }
                }
                else if(type == 1)
                {
                    //read from record
                    if(recordNum < numRecords)
                    {
                        byte[] record = recordStore.getRecord(recordNum + 1);
                        // Reads only when the record holds all offset+length bytes. Otherwise the
                        // field pairs are skipped (count*2 words), so the script stays aligned.
                        if(record != null && record.length >= offset + length)
                        {
                            // Fields are decoded in listed order from a reader positioned at
                            // offset into the record bytes.
                            ResourceReader reader = new ResourceReader(offset);
                            for (i = 0; i < count; i++) {
                                // The kind word selects the target GameUtil array and the next
                                // word its index; kind 0 stores any nonzero byte as true.
                                switch(script[pc++])
                                {
                                    case 0:
                                        gameUtil.booleans[script[pc++]] = reader.byteAt(record) != 0;
                                        break;
                                    case 1:
                                        gameUtil.unsignedBytes[script[pc++]] = reader.byteAt(record);
                                        break;
                                    case 2:
                                        gameUtil.signedBytes[script[pc++]] = reader.byteAt(record);
                                        break;
                                    case 3:
                                        gameUtil.unsignedShorts[script[pc++]] = reader.shortAt(record);
                                        break;
                                    case 4:
                                        gameUtil.variables[script[pc++]] = reader.shortAt(record);
                                        break;
                                    case 5:
                                        gameUtil.intValues[script[pc++]] = reader.intAt(record);
                                        break;
                                    case 6:
                                        gameUtil.registers[script[pc++]] = reader.intAt(record);
                                        break;

                                    case 7:
                                        gameUtil.longValues[script[pc++]] = reader.longAt(record);
                                        break;
                                    case 10:
                                        gameUtil.shortCounters[script[pc++]] = reader.shortAt(record);
                                        break;
                                    case 11:
                                        gameUtil.intCounters[script[pc++]] = reader.intAt(record);
                                        break;
                                    case 12:
                                        gameUtil.randomRanges[script[pc++]] = reader.shortAt(record);
                                        break;
                                    case 13:
                                        gameUtil.intRandomRanges[script[pc++]] = reader.intAt(record);
                                        break;
                                }
                            }
                        }
                        else pc += count * 2; //failed to get from record
                    }
                    else pc += count * 2; //failed to get from record
                }
                else
                {
                    //build bytes
                    byte[] buf = new byte[length];
                    // buf is sized by the command's length, so length must cover every field: 1
                    // byte for kinds 0-2, 2 for 3, 4, 10 and 12, 4 for 5, 6, 11 and 13, and 8 for
                    // 7. A shortfall throws out of bounds, and that ends in the skip to next.
                    int index = 0;
                    for(i = 0; i < count; i++)
                    {
                        switch(script[pc++])
                        {
                            case 0:
                                buf[index++] = (byte)(gameUtil.booleans[script[pc++]] ? 1 : 0);
                                break;
                            case 1:
                                buf[index++] = gameUtil.unsignedBytes[script[pc++]];
                                break;
                            case 2:
                                buf[index++] = gameUtil.signedBytes[script[pc++]];
                                break;
                            case 3:
                                // High byte first. The index word is read once without advancing
                                // pc and then again with pc++, so pc moves past it only after its
                                // last byte is written.
                                buf[index++] = (byte)((gameUtil.unsignedShorts[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.unsignedShorts[script[pc++]] & 0xFF);
                                break;
                            case 4:
                                buf[index++] = (byte)((gameUtil.variables[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.variables[script[pc++]] & 0xFF);
                                break;
                            case 5:
                                buf[index++] = (byte)((gameUtil.intValues[script[pc]] >> 24) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intValues[script[pc]] >> 16) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intValues[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.intValues[script[pc++]] & 0xFF);
                                break;
                            case 6:
                                buf[index++] = (byte)((gameUtil.registers[script[pc]] >> 24) & 0xFF);
                                buf[index++] = (byte)((gameUtil.registers[script[pc]] >> 16) & 0xFF);
                                buf[index++] = (byte)((gameUtil.registers[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.registers[script[pc++]] & 0xFF);
                                break;

                            case 7:
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 56) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 48) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 40) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 32) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 24) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 16) & 0xFF);
                                buf[index++] = (byte)((gameUtil.longValues[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.longValues[script[pc++]] & 0xFF);
                                break;
                            case 10:
                                buf[index++] = (byte)((gameUtil.shortCounters[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.shortCounters[script[pc++]] & 0xFF);
                                break;
                            case 11:
                                buf[index++] = (byte)((gameUtil.intCounters[script[pc]] >> 24) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intCounters[script[pc]] >> 16) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intCounters[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.intCounters[script[pc++]] & 0xFF);
                                break;
                            case 12:
                                buf[index++] = (byte)((gameUtil.randomRanges[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.randomRanges[script[pc++]] & 0xFF);
                                break;
                            case 13:
                                buf[index++] = (byte)((gameUtil.intRandomRanges[script[pc]] >> 24) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intRandomRanges[script[pc]] >> 16) & 0xFF);
                                buf[index++] = (byte)((gameUtil.intRandomRanges[script[pc]] >> 8) & 0xFF);
                                buf[index++] = (byte)(gameUtil.intRandomRanges[script[pc++]] & 0xFF);
                                break;
                        }
                    }
                    byte[] record = null;
                    
                    //make sure there's a record to write to
                    if(recordNum >= numRecords)
                    {
                        // Appends placeholder records until numRecords exceeds recordNum. Example:
                        // with 2 records and recordNum 4, three one-byte records are added.
                        for(i = numRecords; i <= recordNum; i++)
                            recordStore.addRecord(emptyRecord, 0, 1);
                    }
                    
                    //get record
                    try
                    {
                        // A failed read leaves record null, which sends the write down the
                        // fresh-record path below.
                        record = recordStore.getRecord(recordNum + 1);
                    }
                    catch(Exception e) {}
                    // Type 0 always replaces the whole record; the other write types do so only
                    // when there is nothing to keep. The new record is offset+length bytes, with
                    // zeros before offset.
                    if(record == null || record.length == 0 || type == 0)
                    {
                        //make new record
                        byte[] newRecord = new byte[offset + length];
                        System.arraycopy(buf, 0, newRecord, offset, length);
                        recordStore.setRecord(recordNum + 1, newRecord, 0, newRecord.length);
                    }
                    else if(type == 2)
                    {
                        //overwrite record contents
                        if(record.length <= offset + length)
                        {
                            // Growing overwrite: the old bytes up to offset are kept, any gap up
                            // to offset is zero-filled and the data is placed after them. Old
                            // bytes past the old end are dropped. Example: a 5-byte record with
                            // offset 3 and length 4 becomes 7 bytes, 0-2 old and 3-6 new.
                            byte[] newRecord = new byte[offset + length];
                            System.arraycopy(record, 0, newRecord, 0, Math.min(record.length, offset));
                            System.arraycopy(buf, 0, newRecord, offset, length);
                            recordStore.setRecord(recordNum + 1, newRecord, 0, newRecord.length);
                        }
                        else
                        {
                            // The record is longer than offset+length, so the data is written over
                            // it in place and its size is unchanged.
                            System.arraycopy(buf, 0, record, offset, length);
                            recordStore.setRecord(recordNum + 1, record, 0, record.length);
                        }
                    }
                    else if(type == 3)
                    {
                        //insert record contents
                        if(record.length < offset)
                        {
                            // Insert point past the end: the gap is zero-filled. Example: a 2-byte
                            // record with offset 4 and length 3 becomes 7 bytes: 2 old, 2 zero and
                            // 3 new.
                            byte[] newRecord = new byte[offset + length];
                            System.arraycopy(record, 0, newRecord, 0, record.length);
                            System.arraycopy(buf, 0, newRecord, offset, length);
                            recordStore.setRecord(recordNum + 1, newRecord, 0, newRecord.length);
                        }
                        else
                        {
                            // Splice: the old bytes from offset onward shift right by length.
                            // Example: a 6-byte record with offset 2 and length 3 becomes 9 bytes,
                            // with old bytes 2-5 moved to 5-8.
                            byte[] newRecord = new byte[record.length + length];
                            System.arraycopy(record, 0, newRecord, 0, offset);
                            System.arraycopy(buf, 0, newRecord, offset, length);
                            System.arraycopy(record, offset, newRecord, offset + length, record.length - offset);
                            recordStore.setRecord(recordNum + 1, newRecord, 0, newRecord.length);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            System.out.println("record" + e);
            // Any store or bounds failure resumes at the precomputed next command instead of a
            // partly consumed pc.
            pc = next;
        }
        // Runs even after a failure, so a command with the close flag never leaves its store open.
        if(closeAfter) closeStore();
        return pc;
    }
    
    public static void openStoreAt(int index, boolean shared, boolean writable)
    {
        try
        {
            // The store is created if absent. openIndex is updated only after setMode also
            // succeeds.
            recordStore = RecordStore.openRecordStore(recordNames[index], true);
            recordStore.setMode(shared ? RecordStore.AUTHMODE_ANY : RecordStore.AUTHMODE_PRIVATE, writable);
            openIndex = index;
        }
        catch(Exception e)
        {
            System.out.println("open1" + e);
        }
    }
    
    public static void openStoreWithArgs(int index)
    {
        // Any store opened by index is closed first, so this open is the only one held.
        closeStore();
        try
        {
            recordStore = RecordStore.openRecordStore(recordArgs[index * 3], recordArgs[index * 3 + 1], recordArgs[index * 3 + 2]);
        }
        catch(Exception e)
        {
            System.out.println("open2" + e);
        }
    }
    
    public static void closeStore()
    {
        if(recordStore != null)
        {
            try
            {
                recordStore.closeRecordStore();
            }
            catch(Exception e)
            {
                System.out.println("close" + e);
            }
            recordStore = null;
            openIndex = -1;
        }
    }
    
    public static void loadRecordNames()
    {
        // Layout of rec.bin: a short count of names, then that many UTF strings, then a short
        // count of argument triples, then three UTF strings per triple.
        ResourceReader reader = new ResourceReader("rec.bin");
        
        recordNames = new String[reader.readShort()];
        for(int i = 0; i < recordNames.length; i++)
        {
            recordNames[i] = reader.readUTF();
        }
        
        recordArgs = new String[reader.readShort() * 3];
        for(int i = 0; i < recordArgs.length; i++)
        {
            recordArgs[i] = reader.readUTF();
        }
        
        reader.close();
    }
}
