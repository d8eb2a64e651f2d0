package cn.net.zalvotia.clamptablelibrary.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Conversions of bytes, addresses and times.
 */
public class ParseData {

    private static final String TIME_FORMAT = "HH:mm:ss";
    private static final String TXT_TIME_FORMAT = "yyyyMMdd_HHmmss";

    /**
     * Hex text of the unsigned byte without zero padding, e.g. 0x05 gives "5" and 0xAC gives "AC".
     */
    public static String binaryToHex(byte b) {
        return Integer.toHexString(b & 0xFF).toUpperCase(Locale.US);
    }

    /**
     * The value of one hex digit, e.g. 'A' gives 10.
     */
    public static byte toByte(char c) {
        return (byte) Character.digit(c, 16);
    }

    /**
     * The eight bits of the byte, high bit first, e.g. 0x0A gives "00001010".
     */
    public static String byteToBit(byte b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 7; i >= 0; i--) {
            sb.append((b >> i) & 0x1);
        }
        return sb.toString();
    }

    /**
     * The address text without separators, e.g. "A4:C1:38:0B:2F:11" gives "A4C1380B2F11".
     */
    public static String getAddressStr(String address) {
        return address.replace(":", "").toUpperCase(Locale.US);
    }

    /**
     * The address that the manufacturer data carries after its AC FF head, in the form of
     * getAddressStr.
     */
    public static String getAddress(byte[] specificData) {
        StringBuffer sb = new StringBuffer();
        for (int i = 2; i < specificData.length && i < 8; i++) {
            sb.append(String.format(Locale.US, "%02X", specificData[i] & 0xFF));
        }
        return sb.toString();
    }

    public static String getTime() {
        return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(new Date());
    }

    /**
     * Reads a time written by getTime; null when it can't be read.
     */
    public static Date stringToDate(String time) {
        try {
            return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * A time stamp fit for a file name, e.g. "20261217_101530".
     */
    public static String getTxtTime() {
        return new SimpleDateFormat(TXT_TIME_FORMAT, Locale.US).format(new Date());
    }
}
