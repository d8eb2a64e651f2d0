/*
 * Holds app-wide constants for intent extras and update file names and paths, plus helpers that
 * classify a meter reading's unit, round values and find the storage directory. getUnitType turns
 * the unit tokens of a reading into a UnitType by testing token combinations in a fixed order, and
 * falls back on the value's format when no unit matches. getSDPath builds the base directory used
 * for saved files, and APK_UPDATE_DIRECTORY is built from it once, when the class loads.
 */
package cn.net.zalvotia.clamptable.utils;

import android.os.Environment;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

public class Config {
    public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";
    public static final UnitType DEFAULT_UNIT_TYPE = UnitType.DCV_MV;

    /**APK文件名*/
    public static final String APP_NAME = "iPincers.apk";
    /**
     * Extra key under which DownloadService reads the server version name from its Intent.
     */
    public static final String SERVER_VER_NAME = "SEVER_VER_NAME";
    public static final String LOCAL_VER_NAME = "LOCAL_VER_NAME";
    public static final String DOWNLOAD_VER_NAME = "DOWNLOAD_VER_NAME";

    /**APK下载目录*/
    public static final String APK_UPDATE_DIRECTORY = getSDPath() + "update/";

    /**服务器上版本配置文件; the system property clamptable.server_url points it at another server*/
    public static final String SERVER_URL = System.getProperty("clamptable.server_url", "http://203.0.113.10/app/iPincers/app/");
    public static final String UPDATE_URL = "update.txt";
    /**
     * DownloadService joins SERVER_URL, APP_UPDATE_NAME, a version name and APP_FILE_TYPE to form
     * the download URL.
     */
    public static final String APP_UPDATE_NAME = "iPincers";
    public static final String APP_FILE_TYPE = ".apk";

    /**
     * 设置相应的单位类型
     * @param strList 单位组成的字符串列表
     * @param valueStr 读取到数值的字符串
     * @return UnitType枚举
     */
    public static UnitType getUnitType(List<String> strList, String valueStr) {
        // Order settles overlaps: tests that need more tokens come before looser ones, so [AC, m,
        // V] gives ACV_MV before the AC-and-V test could give ACV_V, and [m, V] gives DCV_MV
        // before plain V gives DCV_V. contains matches whole list elements, so the token AC does
        // not satisfy the C test for TMP_C. With no unit token, a value containing a decimal point
        // gives UNKNOWN_400 and any other value gives UNKNOWN_1000.
        return strList.contains("AC") && strList.contains("m") && strList.contains("V")? UnitType.ACV_MV :
                strList.contains("DIODE") && strList.contains("V") ? UnitType.DIODE_V :
                strList.contains("AC") && strList.contains("V") ? UnitType.ACV_V :
                        strList.contains("m") && strList.contains("V") ? UnitType.DCV_MV :
                                strList.contains("V") ? UnitType.DCV_V :
                                        strList.contains("K") && strList.contains("Hz") ? UnitType.FRE_kHz :
                                                strList.contains("M") && strList.contains("Hz") ? UnitType.FRE_MHz :
                                                        strList.contains("Hz") ? UnitType.FRE_Hz :
                                                                strList.contains("%") ? UnitType.DUTY :
                                                                        strList.contains("M") && strList.contains("OHM") ? UnitType.MOHM :
                                                                                strList.contains("K") && strList.contains("OHM") ? UnitType.KOHM :
                                                                                        strList.contains("OHM") ? UnitType.OHM :
                                                                                                strList.contains("n") && strList.contains("F") ? UnitType.CAP_nF :
                                                                                                        strList.contains("u") && strList.contains("F") ? UnitType.CAP_uF :
                                                                                                                strList.contains("C") ? UnitType.TMP_C :
                                                                                                                        strList.contains("AC") && strList.contains("u") && strList.contains("A") ? UnitType.ACA_uA :
                                                                                                                                strList.contains("u") && strList.contains("A") ? UnitType.DCA_uA :
                                                                                                                                        strList.contains("AC") && strList.contains("m") && strList.contains("A") ? UnitType.ACA_mA :
                                                                                                                                                strList.contains("m") && strList.contains("A") ? UnitType.DCA_mA :
                                                                                                                                                        strList.contains("AC") && strList.contains("A") ? UnitType.ACA_A :
                                                                                                                                                                strList.contains("A") ? UnitType.DCA_A :
                                                                                                                                                                        valueStr.contains(".") ? UnitType.UNKNOWN_400 :
                                                                                                                                                                                UnitType.UNKNOWN_1000;
    }

    /**
     * 单位类型
     */
    public enum UnitType {
        /**
         * Declaration order fixes the ordinals; UNKNOWN is never returned by getUnitType.
         */
        ACV_V, DCV_V, DIODE_V, ACV_MV, DCV_MV,
        FRE_Hz, FRE_kHz, FRE_MHz,
        DUTY, MOHM,
        OHM, KOHM, CAP_nF, CAP_uF, TMP_C,
        ACA_uA, DCA_uA, ACA_mA, DCA_mA, ACA_A, DCA_A,
        UNKNOWN, UNKNOWN_400, UNKNOWN_1000;//未知数值
    }

    /**
     * 获取指定小数point之后的值
     * @param unscaledValue 原始值
     * @param point 小数位数
     * @return 保留小数位数之后的值
     */
    public static float keepDecimal(float unscaledValue, int point) {
        // new BigDecimal(float) widens to double and keeps the exact binary value, so rounding
        // works on that value; 1.25f is exact in binary, and keepDecimal(1.25f, 1) rounds half up
        // to 1.3.
        BigDecimal bigDecimal = new BigDecimal(unscaledValue);
        return bigDecimal.setScale(point, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * 获取SD卡路径
     *
     * @return SD卡路径 + /iPincers/
     */
    public static String getSDPath() {
        File sdDir = null;
        // 判断sd卡是否存在
        boolean sdCardExist = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdCardExist) {
            // 获取根目录
            sdDir = Environment.getExternalStorageDirectory();
        }
        // The path always ends with "/", so callers append file names to it directly. Each call
        // reads the storage state again. Without mounted storage the path starts at the root, where
        // saves fail and report it.
        String path = (sdDir == null ? "" : sdDir.toString()) + "/iPincers/";
        return path;
    }
}
