/*
 * Reads and writes files by absolute path, putting "/" in front of the given name, so
 * "sdcard/a.bin" becomes "/sdcard/a.bin".
 */
package com.ixlaren.android.pe.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	/**
	 * Returns 0 when the file is missing, -1 on a read error, and otherwise the byte count that
	 * available() reports.
	 */
	public static int getFileSize(String fileName) {
		int size = 0;
		File f = new File("/" + fileName);
		try {
			FileInputStream stream = new FileInputStream(f);
			size = stream.available();
			stream.close();
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			size = -1;
		}
		return size;
	}

	/**
	 * Creates missing parent directories first and returns true only after the whole array is
	 * written and the stream closed.
	 */
	public static boolean writeFile(String fileName, byte[] data) {
		File f = new File("/" + fileName);
		try {			
			File dir = f.getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			FileOutputStream stream = new FileOutputStream(f);
			try {
				stream.write(data);
			} finally {
				stream.close();
			}
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			Log.e("P", e.toString());
			e.printStackTrace();
		}
		return false;
	}

}
