/*
 * Saves lists of BleData readings as an .xls sheet or a plain text table, and saves bitmaps as
 * PNG, all in the directory given by Config.getSDPath. Each saver first creates that directory
 * chain and then writes a file named after the filename argument. The text and image savers remove
 * any old file of the same name, then return the new path, or null when writing fails.
 */
package cn.net.zalvotia.clamptable.utils;

import android.content.Context;
import android.graphics.Bitmap;

import cn.net.zalvotia.clamptablelibrary.entity.BleData;
import cn.net.zalvotia.clamptablelibrary.utils.L;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class ExportExcel {

	private static final String TAG = ExportExcel.class.getSimpleName();

	/**
	 * Four column widths, one for each of the four header names in FIELD_ARR1; FIELD_ARR lists the
	 * three fields read from each record, without the id column.
	 */
	public static final int[] COLWIDTH_ARR = new int[] { 40, 40, 40, 60 };
	public static final String[] FIELD_ARR = new String[] { "value", "type", "time" };// 字段
	public static final String[] FIELD_ARR1 = new String[] { "id", "value", "type", "time" };// 字段

	// 可以创建多级文件夹
	private static void makeDir(File dir) {
		// Creates missing parents first, from the top down, so each mkdir call has an existing
		// parent.
		if (!dir.getParentFile().exists()) {
			makeDir(dir.getParentFile());
		}
		dir.mkdir();
	}

	public static String saveExcel(List<BleData> list, Context context, String filename) {

		// 创建存放文件的文件夹
		File file = new File(Config.getSDPath());
		makeDir(file);

		// The sheet is set up with the id header and the column widths before the rows are written
		// to the same path.
		JXLUtil.initExcel(Config.getSDPath() + filename + ".xls", FIELD_ARR1, COLWIDTH_ARR);
		return JXLUtil.writeObjListToExcel(list, Config.getSDPath() + filename + ".xls", FIELD_ARR, context);
	}

	public static String saveText(List<BleData> data, Context context, String filename) {

		// 创建存放文件的文件夹
		File file = new File(Config.getSDPath());
		makeDir(file);

		// data为保存的数据列表
		String strFilePath = Config.getSDPath() + filename + ".txt";

		RandomAccessFile raf = null;
		try {
			// RandomAccessFile does not truncate an existing file, so the old one is deleted
			// first; otherwise a shorter new table would leave old bytes at the end. Mode rwd
			// writes each content update through to storage.
			deleteFile(strFilePath);
			raf = new RandomAccessFile(new File(strFilePath), "rwd");
			// The header is written inside the loop at i == 0, so an empty list leaves an empty
			// file and its path is still returned. Rows are numbered from 1, and each field is
			// followed by six spaces.
			for (int i = 0; i < data.size(); i++) {
				if (i == 0) {// 标题及横格
					raf.write("id".getBytes());
					raf.write("      ".getBytes());
					raf.write("value".getBytes());
					raf.write("      ".getBytes());
					raf.write("type".getBytes());
					raf.write("      ".getBytes());
					raf.write("time".getBytes());
					raf.write("      ".getBytes());
					raf.write("\n".getBytes());
				}
				raf.write(String.valueOf(i + 1).getBytes());
				raf.write("      ".getBytes());
				raf.write(data.get(i).getValue().getBytes());
				raf.write("      ".getBytes());
				raf.write(data.get(i).getType().getBytes());
				raf.write("      ".getBytes());
				raf.write(data.get(i).getTime().getBytes());
				raf.write("\n".getBytes());
			}
			raf.close();
		} catch (Exception e) {
			// Any write error closes the file and returns null, which marks the save as failed.
			L.d(TAG, "Error on write File:" + e);
			close(raf);
			return null;
		}
		return strFilePath;
	}

	/**
	 * 保存图片
	 * 
	 * @return 保存成功返回文件路径,否则返回null
	 */
	public static String saveGraph(String filename, Context context, Bitmap mBitmap) {
		// 创建存放文件的文件夹
		File file = new File(Config.getSDPath());
		makeDir(file);

		FileOutputStream fOut = null;
		String strFilePath = Config.getSDPath() + filename + ".png";
		try {
			deleteFile(strFilePath);
			fOut = new FileOutputStream(new File(strFilePath));
			mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
			fOut.close();
			return strFilePath;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			close(fOut);
		}

		return null;
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			L.d(TAG, "Error on close File:" + e);
		}
	}

	/**
	 * 删除单个文件,删除失败或文件不存在时记录日志
	 * 
	 * @param filename
	 *            被删除文件的文件名
	 */
	public static void deleteFile(String filename) {
		File tmp = new File(filename);
		boolean flag = false;
		// 文件存在则进行删除
		if (tmp.exists()) {
			flag = tmp.delete();
		}
		// flag also stays false when the file did not exist, so a first save to a new name logs
		// this message too.
		if (!flag)
			L.i("文件删除失败：", filename);
	}
}
