/*
 * Holds two public static constants: an update flag set false and a folder name.
 */
package cn.net.zalvotia.clamptable.utils;

public class ProductUtils {

    public static final boolean NEED_UPDATE = false;

    /**
     * 文件保存路径
     */
    public static final String FILE_SAVE_PATH = "iPincers";

}
