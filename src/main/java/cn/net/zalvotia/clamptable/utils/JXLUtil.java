package cn.net.zalvotia.clamptable.utils;

import android.content.Context;

import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

/**
 * Writes lists of objects to .xls files.
 */
public class JXLUtil {

    private static final String TAG = JXLUtil.class.getSimpleName();
    private static final String SHEET_NAME = "Sheet1";

    /**
     * Makes a new workbook at path whose one sheet has colNames in its first row, column i being
     * colWidths[i] characters wide.
     */
    public static void initExcel(String path, String[] colNames, int[] colWidths) {
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path));
            WritableSheet sheet = workbook.createSheet(SHEET_NAME, 0);
            for (int col = 0; col < colNames.length; col++) {
                sheet.addCell(new Label(col, 0, colNames[col]));
                sheet.setColumnView(col, colWidths[col]);
            }
            workbook.write();
            workbook.close();
        } catch (Exception e) {
            L.e(TAG, "initExcel: " + e);
        }
    }

    /**
     * Adds one row per object below the header made by initExcel: its 1-based number, then the
     * values of the named fields. Returns the path, or null when the file can't be written.
     */
    public static <T> String writeObjListToExcel(List<T> objList, String path, String[] fields, Context context) {
        try {
            Workbook book = Workbook.getWorkbook(new File(path));
            WritableWorkbook workbook = Workbook.createWorkbook(new File(path), book);
            WritableSheet sheet = workbook.getSheet(0);
            for (int row = 1; row <= objList.size(); row++) {
                Object obj = objList.get(row - 1);
                sheet.addCell(new Label(0, row, String.valueOf(row)));
                for (int col = 1; col <= fields.length; col++) {
                    Field field = obj.getClass().getDeclaredField(fields[col - 1]);
                    field.setAccessible(true);
                    sheet.addCell(new Label(col, row, String.valueOf(field.get(obj))));
                }
            }
            workbook.write();
            workbook.close();
            book.close();
            return path;
        } catch (Exception e) {
            L.e(TAG, "writeObjListToExcel: " + e);
            return null;
        }
    }
}
