/*
 * Decodes segment-display frames in which each byte's high hex digit gives its position, 1 to 14,
 * and its low hex digit carries four on/off flags. getData passes each incoming packet to
 * mergeArr, which checks the position order with checkData and may hold the first half of a split
 * frame in the static mByte until the next call. A complete 14-byte frame is turned into segment
 * names by getDataStr, getAllSeg and getSegStr using the seg tables. getNumber and getPointIndex
 * then take the names for four digit groups A to D and one decimal point out of that list to build
 * the reading text. Because mByte is static, packets must be passed in arrival order, and every
 * caller shares the same pending half-frame.
 */
package cn.net.zalvotia.clamptablelibrary.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static; the only state is mByte, which links one getData call to the next.
 */
public class MultimeterConfig {

    private static final String TAG = MultimeterConfig.class.getSimpleName();

    public static final byte FLAG = (byte) 0xAC;
    public static final byte DEVICE_TYPE = (byte) 0xFF;

    /**
     * Codes returned by getPointIndex; getData uses them to choose where the decimal point goes
     * among the digits from groups A to D, and POINT_NO means no point.
     */
    public static final int POINT_P1 = 1;
    public static final int POINT_P2 = 2;
    public static final int POINT_P3 = 3;
    public static final int POINT_NO = 4;

    // 0x01
    public static final String AC = "AC";
    public static final String DC = "DC";
    public static final String AUTO = "AUTO";
    public static final String PC_LINK = "PC_LINK";

    // 0x02
    public static final String MINUS = "MINUS";
    public static final String A5 = "A5";
    public static final String A6 = "A6";
    public static final String A1 = "A1";
    // 0x03
    public static final String A4 = "A4";
    public static final String A3 = "A3";
    public static final String A7 = "A7";
    public static final String A2 = "A2";
    // 0x04
    public static final String P1 = "P1";
    public static final String B5 = "B5";
    public static final String B6 = "B6";
    public static final String B1 = "B1";
    // 0x05
    public static final String B4 = "B4";
    public static final String B3 = "B3";
    public static final String B7 = "B7";
    public static final String B2 = "B2";
    // 0x06
    public static final String P2 = "P2";
    public static final String C5 = "C5";
    public static final String C6 = "C6";
    public static final String C1 = "C1";
    // 0x07
    public static final String C4 = "C4";
    public static final String C3 = "C3";
    public static final String C7 = "C7";
    public static final String C2 = "C2";
    public static final String C2_C1 = "C2_C1";
    // 0x08
    public static final String P3 = "P3";
    public static final String D5 = "D5";
    public static final String D6 = "D6";
    public static final String D1 = "D1";
    // 0x09
    public static final String D4 = "D4";
    public static final String D3 = "D3";
    public static final String D7 = "D7";
    public static final String D2 = "D2";
    // 0x0a
    public static final String u = "u";
    public static final String n = "n";
    public static final String K = "K";
    public static final String DIODE = "DIODE";
    // 0x0b
    public static final String m = "m";
    public static final String PERCENT = "%";
    public static final String M = "M";
    public static final String HORN = "HORN";
    // 0x0c
    public static final String F = "F";
    public static final String OHM = "OHM";
    public static final String Triangle = "Triangle";
    public static final String HOLD = "HOLD";
    // 0x0d
    public static final String A = "A";
    public static final String V = "V";
    public static final String Hz = "Hz";
    public static final String BATTERY = "BATTERY";
    // 0x0e
    public static final String C = "C";

    /**
     * Decimal point text that getData inserts into the reading.
     */
    private static final String POINT = ".";

    /**
     * Digit-group prefixes passed to getNumberList, which appends "1" to "7" to form names such as
     * "A1" or "D7" that match the constants in the seg tables.
     */
    public static final String TYPE_STR_A = "A";
    public static final String TYPE_STR_B = "B";
    public static final String TYPE_STR_C = "C";
    public static final String TYPE_STR_D = "D";

    /**
     * Digit codes passed to getNumberList; getNumber writes them with String.valueOf, except
     * NUMBER_L, which is written as NUMBER_STR_L.
     */
    public static final int NUMBER_0 = 0;
    public static final int NUMBER_1 = 1;
    public static final int NUMBER_2 = 2;
    public static final int NUMBER_3 = 3;
    public static final int NUMBER_4 = 4;
    public static final int NUMBER_5 = 5;
    public static final int NUMBER_6 = 6;
    public static final int NUMBER_7 = 7;
    public static final int NUMBER_8 = 8;
    public static final int NUMBER_9 = 9;
    public static final int NUMBER_L = 10;

    public static final String NUMBER_STR_L = "L";


    /**
     * Each table holds the names for one byte position: getAllSeg picks the table by the byte's
     * high hex digit (1 picks seg1, 14 picks seg14), and getSegStr pairs flag character i with
     * entry i.
     */
    public static final String[] seg1 = {AC, DC, AUTO, PC_LINK};
    public static final String[] seg2 = {MINUS, A5, A6, A1};
    public static final String[] seg3 = {A4, A3, A7, A2};
    public static final String[] seg4 = {P1, B5, B6, B1};
    public static final String[] seg5 = {B4, B3, B7, B2};
    public static final String[] seg6 = {P2, C5, C6, C1};
    public static final String[] seg7 = {C4, C3, C7, C2};
    public static final String[] seg8 = {P3, D5, D6, D1};
    public static final String[] seg9 = {D4, D3, D7, D2};
    public static final String[] seg10 = {u, n, K, DIODE};
    public static final String[] seg11 = {m, PERCENT, M, HORN};
    public static final String[] seg12 = {F, OHM, Triangle, HOLD};
    public static final String[] seg13 = {A, V, Hz, BATTERY};
    /**
     * Only the second slot of this table names a segment, so it is the only flag in the byte at
     * position 14 that gives a name.
     */
    public static final String[] seg14 = {"", C, "", ""};

    /**
     * First part of a split frame, kept by mergeArr between calls; null when nothing is pending.
     */
    private static byte[] mByte = null;

    /**
     * 检查收到的数据每个字节的高位是否依次递增
     *
     * @param bytes byte[] 收到的数据
     * @return boolean
     */
    private static boolean checkData(byte[] bytes) {
        // An empty array skips the loop and returns false. A one-byte array returns true at i == 0
        // without calling getInt on it. Otherwise each neighbouring pair must have valid high
        // digits that differ by exactly one, so 0x1_, 0x2_, 0x3_ passes and 0x1_, 0x3_ fails.
        for (int i = 0; i < bytes.length; i++) {
            if (i == bytes.length - 1) {
                // 有效数据, 返回true
                return true;
            }
            int a1 = MultimeterConfig.getInt(bytes[i]);
            int a2 = MultimeterConfig.getInt(bytes[i + 1]);
            // 递进序列
            if (a1 == -1 || a2 == -1 || a2 - a1 != 1) {
                // 无效数据, 返回false
                return false;
            } else {
                continue;
            }
        }
        // 空数据, 返回false
        return false;
    }

    /**
     * Gives the high hex digit when the hex text of the byte is two characters long, and -1
     * otherwise, so checkData rejects the byte.
     */
    private static int getInt(byte a) {
        String str = ParseData.binaryToHex(a);
        if (str.length() == 2) {
            return Integer.parseInt(ParseData.binaryToHex(a).substring(0, 1), 16);
        } else {
            return -1;
        }
    }

    /**
     * Returns four flag characters, positions 4 to 7 of the bit text that ParseData.byteToBit
     * gives for the byte's low hex digit, or null under the same length rule as getInt; getAllSeg
     * skips the byte on null.
     */
    private static String getSeg(byte a) {
        String str = ParseData.binaryToHex(a);
        if (str.length() == 2) {
            // Only the last hex character is converted here, so the high digit that gives the
            // position never affects the flags.
            String st = ParseData.byteToBit(ParseData.toByte(str.charAt(str.length() - 1)));
            return st.substring(4, 8);
        } else {
            return null;
        }
    }

    /**
     * Frames may arrive split in two packets, and this keeps state in mByte across calls. A whole
     * 14-byte frame whose high digits run up by one from 1 is returned at once. A shorter packet
     * is kept only if its own high digits run up by one and its first byte's high digit is 1; that
     * call returns null. The next accepted packet is appended to it and mByte is cleared at once.
     * The joined array is returned only if the whole run is still consecutive, so a bad second
     * half drops both halves. Example: high digits 1..7, then 8..E, give one 14-byte array. A
     * packet that fails checkData leaves mByte as it was.
     */
    private static byte[] mergeArr(byte[] bytes) {
        byte[] temp = null;
        if (checkData(bytes)) {
            if (mByte == null) {
                if (getInt(bytes[0]) == 1 && bytes.length == 14) {
                    return bytes;
                } else if (getInt(bytes[0]) == 1) {
                    mByte = bytes;
                } else {
                    return null;
                }
            } else {
                temp = concat(mByte, bytes);
                mByte = null;
                // The joined length is not checked here; if it is not 14, getDataStr yields no
                // names and the reading has no digits.
                if (checkData(temp)) {
                    return temp;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new array holding all of a followed by all of b; neither input is changed.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Names are gathered byte by byte in frame order. Any length other than 14 gives an empty
     * list, and getData uses that list as given.
     */
    private static List<String> getDataStr(byte[] bytes) {
        List<String> list = new ArrayList<>();
        if (bytes.length == 14) {
            for (int i = 0; i < bytes.length; i++) {
                byte b = bytes[i];
                List<String> all = getAllSeg(b);
                list.addAll(all);
            }
        }

        return list;
    }

    /**
     * The high hex digit selects the table, and the low-digit flags from getSeg select entries
     * within it. A byte that getSeg rejects adds nothing.
     */
    private static List<String> getAllSeg(byte a) {
        List<String> list = new ArrayList<>();
        int i = getInt(a);
        String str = getSeg(a);
        if (str != null) {
            switch (i) {
                case 0x01:
                    list.addAll(getSegStr(str, seg1));
                    break;
                case 0x02:
                    list.addAll(getSegStr(str, seg2));
                    break;
                case 0x03:
                    list.addAll(getSegStr(str, seg3));
                    break;
                case 0x04:
                    list.addAll(getSegStr(str, seg4));
                    break;
                case 0x05:
                    list.addAll(getSegStr(str, seg5));
                    break;
                case 0x06:
                    list.addAll(getSegStr(str, seg6));
                    break;
                case 0x07:
                    list.addAll(getSegStr(str, seg7));
                    break;
                case 0x08:
                    list.addAll(getSegStr(str, seg8));
                    break;
                case 0x09:
                    list.addAll(getSegStr(str, seg9));
                    break;
                case 0x0a:
                    list.addAll(getSegStr(str, seg10));
                    break;
                case 0x0b:
                    list.addAll(getSegStr(str, seg11));
                    break;
                case 0x0c:
                    list.addAll(getSegStr(str, seg12));
                    break;
                case 0x0d:
                    list.addAll(getSegStr(str, seg13));
                    break;
                case 0x0e:
                    list.addAll(getSegStr(str, seg14));
                    break;
                // A high digit of 0 or F has no table, so that byte adds no names.
                default:

                    break;

            }
        }

        return list;
    }

    /**
     * Keeps seg[i] for each '1' at position i. For example, flags "1011" with seg2 give MINUS, A6
     * and A1. Flag text whose length differs from the table's length gives an empty list.
     */
    private static List<String> getSegStr(String str, String[] seg) {
        List<String> list = new ArrayList<>();
        if (str.length() == seg.length) {
            for (int i = 0; i < seg.length; i++) {
                if (str.charAt(i) == '1') {
                    list.add(seg[i]);
                }
            }
        }
        return list;
    }

    /**
     * Returns null while half a frame is pending or when the data is rejected. Otherwise it
     * returns a one-entry map whose key is the reading and whose value is the same name list after
     * getNumber and getPointIndex have removed the names they used. The value therefore holds only
     * the remaining indicators, such as AC, V or HOLD, and any segments that matched no digit.
     */
    public static Map<String, List<String>> getData(byte[] bytes) {
        byte[] temp = mergeArr(bytes);
        if (temp != null) {
            List<String> dataStr = getDataStr(temp);
            Map<String, List<String>> map = new HashMap<>();
            StringBuffer stringBuffer = new StringBuffer();
            // Digit A is always written before any point, so P1 gives "d.ddd", P2 gives "dd.dd",
            // P3 gives "ddd.d", and POINT_NO gives four digits with no point.
            stringBuffer.append(getNumber(TYPE_STR_A, dataStr));
            switch (getPointIndex(dataStr)) {
                case POINT_P1:
                    stringBuffer.append(POINT);
                    stringBuffer.append(getNumber(TYPE_STR_B, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_C, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_D, dataStr));
                    break;
                case POINT_P2:
                    stringBuffer.append(getNumber(TYPE_STR_B, dataStr));
                    stringBuffer.append(POINT);
                    stringBuffer.append(getNumber(TYPE_STR_C, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_D, dataStr));
                    break;
                case POINT_P3:
                    stringBuffer.append(getNumber(TYPE_STR_B, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_C, dataStr));
                    stringBuffer.append(POINT);
                    stringBuffer.append(getNumber(TYPE_STR_D, dataStr));
                    break;
                case POINT_NO:
                    stringBuffer.append(getNumber(TYPE_STR_B, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_C, dataStr));
                    stringBuffer.append(getNumber(TYPE_STR_D, dataStr));
                    break;
                default:
                    break;

            }
            // The key is the digit text built above, so a group that matches no pattern adds
            // nothing to it. For example, with no A segments lit and P2 present, the key looks
            // like "8.88" rather than having four digits.
            map.put(stringBuffer.toString(), dataStr);
            return map;
        } else {
            return null;
        }

    }

    /**
     * Patterns are tested from the most segments to the fewest because containsAll also accepts a
     * subset. If all seven segments are lit, 0, 6, 9 and 1 would also match, so 8 must be tested
     * first. Likewise 9 comes before 3, 5, 4 and 7, and 1 (segments 2 and 3) comes last. The
     * matched names are removed from the caller's list. When no pattern matches, the result is
     * blank and the list is left as it was.
     */
    private static String getNumber(String type, List<String> list) {
        String number = "";
        if (list.containsAll(getNumberList(type, NUMBER_8))) {
            list.removeAll(getNumberList(type, NUMBER_8));
            number = String.valueOf(NUMBER_8);
        } else if (list.containsAll(getNumberList(type, NUMBER_0))) {
            list.removeAll(getNumberList(type, NUMBER_0));
            number = String.valueOf(NUMBER_0);
        } else if (list.containsAll(getNumberList(type, NUMBER_6))) {
            list.removeAll(getNumberList(type, NUMBER_6));
            number = String.valueOf(NUMBER_6);
        } else if (list.containsAll(getNumberList(type, NUMBER_9))) {
            list.removeAll(getNumberList(type, NUMBER_9));
            number = String.valueOf(NUMBER_9);
        } else if (list.containsAll(getNumberList(type, NUMBER_2))) {
            list.removeAll(getNumberList(type, NUMBER_2));
            number = String.valueOf(NUMBER_2);
        } else if (list.containsAll(getNumberList(type, NUMBER_3))) {
            list.removeAll(getNumberList(type, NUMBER_3));
            number = String.valueOf(NUMBER_3);
        } else if (list.containsAll(getNumberList(type, NUMBER_5))) {
            list.removeAll(getNumberList(type, NUMBER_5));
            number = String.valueOf(NUMBER_5);
        } else if (list.containsAll(getNumberList(type, NUMBER_4))) {
            list.removeAll(getNumberList(type, NUMBER_4));
            number = String.valueOf(NUMBER_4);
        } else if (list.containsAll(getNumberList(type, NUMBER_7))) {
            list.removeAll(getNumberList(type, NUMBER_7));
            number = String.valueOf(NUMBER_7);
        } else if (list.containsAll(getNumberList(type, NUMBER_L))) {
            list.removeAll(getNumberList(type, NUMBER_L));
            number = NUMBER_STR_L;
        } else if (list.containsAll(getNumberList(type, NUMBER_1))) {
            list.removeAll(getNumberList(type, NUMBER_1));
            number = String.valueOf(NUMBER_1);
        }
        return number;
    }

    /**
     * Checks P1, then P2, then P3. Only the first one found is removed and used, so if several are
     * lit, the rest stay in the list that getData returns.
     */
    private static int getPointIndex(List<String> list) {
        int pointIndex = POINT_NO;
        if (list.contains(P1)) {
            pointIndex = POINT_P1;
            list.remove(P1);
        } else if (list.contains(P2)) {
            pointIndex = POINT_P2;
            list.remove(P2);
        } else if (list.contains(P3)) {
            pointIndex = POINT_P3;
            list.remove(P3);
        }
        return pointIndex;
    }

    /**
     * Maps a digit code to the segment names it lights within one group, from type+"1" to
     * type+"7". For example, ("B", NUMBER_4) gives B2, B3, B6 and B7.
     */
    private static List<String> getNumberList(String type, int number) {
        List<String> list = new ArrayList<>();
        String a1 = new StringBuffer().append(type).append("1").toString();
        String a2 = new StringBuffer().append(type).append("2").toString();
        String a3 = new StringBuffer().append(type).append("3").toString();
        String a4 = new StringBuffer().append(type).append("4").toString();
        String a5 = new StringBuffer().append(type).append("5").toString();
        String a6 = new StringBuffer().append(type).append("6").toString();
        String a7 = new StringBuffer().append(type).append("7").toString();
        switch (number) {
            case NUMBER_0:
                list.add(a1);
                list.add(a2);
                list.add(a3);
                list.add(a4);
                list.add(a5);
                list.add(a6);
                return list;
            case NUMBER_1:
                list.add(a2);
                list.add(a3);
                return list;
            case NUMBER_2:
                list.add(a1);
                list.add(a2);
                list.add(a4);
                list.add(a5);
                list.add(a7);
                return list;
            case NUMBER_3:
                list.add(a1);
                list.add(a2);
                list.add(a3);
                list.add(a4);
                list.add(a7);
                return list;
            case NUMBER_4:
                list.add(a2);
                list.add(a3);
                list.add(a6);
                list.add(a7);
                return list;
            case NUMBER_5:
                list.add(a1);
                list.add(a3);
                list.add(a4);
                list.add(a6);
                list.add(a7);
                return list;
            case NUMBER_6:
                list.add(a1);
                list.add(a3);
                list.add(a4);
                list.add(a5);
                list.add(a6);
                list.add(a7);
                return list;
            case NUMBER_7:
                list.add(a1);
                list.add(a2);
                list.add(a3);
                return list;
            case NUMBER_8:
                list.add(a1);
                list.add(a2);
                list.add(a3);
                list.add(a4);
                list.add(a5);
                list.add(a6);
                list.add(a7);
                return list;
            case NUMBER_9:
                list.add(a1);
                list.add(a2);
                list.add(a3);
                list.add(a4);
                list.add(a6);
                list.add(a7);
                return list;
            // NUMBER_L lights segments 4, 5 and 6, and getNumber writes it as "L".
            case NUMBER_L:
                list.add(a4);
                list.add(a5);
                list.add(a6);
                return list;

            // Any other code gives an empty list. containsAll accepts an empty list for every
            // input, so getNumber passes only the codes listed above.
            default:
                return list;
        }

    }


}
