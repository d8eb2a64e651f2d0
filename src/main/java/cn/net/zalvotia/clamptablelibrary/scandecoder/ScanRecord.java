/*
 * Parses a raw advertising payload into the service UUIDs it lists and its manufacturer specific
 * data. parseFromBytes walks the structures one at a time. It passes each UUID list to
 * parseServiceUuids with the width its type gives (2, 4 or 16 bytes), copies manufacturer data
 * out, and skips every other type. parseServiceUuids builds each full 128-bit UUID with
 * littleEndian, widening short ones with the base UUID.
 */
package cn.net.zalvotia.clamptablelibrary.scandecoder;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * A Bluetooth LE advertising record: a run of structures, each a length byte, a type byte and
 * length - 1 bytes of data. A length of 0 ends the record.
 */
public class ScanRecord {

    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL = 0x02;
    private static final int DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE = 0x03;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL = 0x04;
    private static final int DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE = 0x05;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL = 0x06;
    private static final int DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE = 0x07;
    private static final int DATA_TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;

    /** 16- and 32-bit UUIDs stand in the Bluetooth base UUID 0000xxxx-0000-1000-8000-00805F9B34FB */
    private static final long BASE_UUID_MSB = 0x0000000000001000L;
    private static final long BASE_UUID_LSB = 0x800000805F9B34FBL;

    /**
     * Null rather than empty when no UUID structure was found.
     */
    private final List<ParcelUuid> mServiceUuids;
    private final byte[] mManufacturerSpecificData;

    private ScanRecord(List<ParcelUuid> serviceUuids, byte[] manufacturerSpecificData) {
        mServiceUuids = serviceUuids;
        mManufacturerSpecificData = manufacturerSpecificData;
    }

    /**
     * The service UUIDs of all UUID structures, or null when there are none.
     */
    public List<ParcelUuid> getServiceUuids() {
        return mServiceUuids;
    }

    /**
     * The whole data of the manufacturer specific structure, company id first, or null.
     */
    public byte[] getManufacturerSpecificData() {
        return mManufacturerSpecificData;
    }

    /**
     * Returns null when the record is null or a structure runs past its end.
     */
    public static ScanRecord parseFromBytes(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }
        List<ParcelUuid> serviceUuids = new ArrayList<>();
        byte[] manufacturerData = null;
        int currentPos = 0;
        while (currentPos < scanRecord.length) {
            // Masking reads the length as unsigned, so a byte 0x80 gives 128 rather than -128.
            int length = scanRecord[currentPos++] & 0xFF;
            // Trailing zero padding, as in a 31-byte record with fewer structures, stops the walk
            // here.
            if (length == 0) {
                break;
            }
            // length counts the type byte plus the data, starting at currentPos. For example,
            // length 3 at currentPos 29 of a 31-byte record needs bytes 29 to 31, so the record is
            // rejected.
            if (currentPos + length > scanRecord.length) {
                return null;
            }
            int fieldType = scanRecord[currentPos] & 0xFF;
            int dataPos = currentPos + 1;
            int dataLength = length - 1;
            switch (fieldType) {
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_16_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 2, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_32_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 4, serviceUuids);
                    break;
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_PARTIAL:
                case DATA_TYPE_SERVICE_UUIDS_128_BIT_COMPLETE:
                    parseServiceUuids(scanRecord, dataPos, dataLength, 16, serviceUuids);
                    break;
                case DATA_TYPE_MANUFACTURER_SPECIFIC_DATA:
                    // If the record holds more than one manufacturer structure, the later one
                    // replaces the earlier.
                    manufacturerData = Arrays.copyOfRange(scanRecord, dataPos, dataPos + dataLength);
                    break;
                default:
                    break;
            }
            // Steps over the type byte and the data together, landing on the next length byte.
            currentPos += length;
        }
        // An empty UUID list becomes null, as getServiceUuids documents.
        return new ScanRecord(serviceUuids.isEmpty() ? null : serviceUuids, manufacturerData);
    }

    /**
     * UUIDs stand little-endian, uuidLength bytes each.
     */
    private static void parseServiceUuids(byte[] scanRecord, int pos, int dataLength, int uuidLength,
                                          List<ParcelUuid> serviceUuids) {
        // A trailing group shorter than uuidLength is dropped. For example, 5 data bytes with
        // uuidLength 2 give two UUIDs.
        for (int end = pos + dataLength; pos + uuidLength <= end; pos += uuidLength) {
            if (uuidLength == 16) {
                // The bytes are least significant first, so the most significant long comes from
                // the upper 8 bytes at pos + 8.
                serviceUuids.add(new ParcelUuid(new UUID(littleEndian(scanRecord, pos + 8, 8),
                        littleEndian(scanRecord, pos, 8))));
            } else {
                long shortUuid = littleEndian(scanRecord, pos, uuidLength);
                // The short value fills bits 32 to 63 of the high long. For example, bytes B0 FF
                // give 0xFFB0, so the UUID is 0000ffb0-0000-1000-8000-00805f9b34fb.
                serviceUuids.add(new ParcelUuid(new UUID(BASE_UUID_MSB | (shortUuid << 32), BASE_UUID_LSB)));
            }
        }
    }

    private static long littleEndian(byte[] bytes, int pos, int count) {
        long value = 0;
        // Reads from the last byte down so that the first byte ends up in the low 8 bits, e.g.
        // 0xB0, 0xFF gives 0xFFB0. With count 8 a high top byte makes the long negative, which
        // UUID takes as plain bits.
        for (int i = count - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[pos + i] & 0xFF);
        }
        return value;
    }
}
