/*
 * Logs a file's whole content for debugging, reading it in 1024-byte chunks decoded with the
 * default charset; failures only print a stack trace.
 */
package com.garrelia.library.data;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Utility {
	private static final boolean D = true;
	private static final String TAG = "Utility";
	
	public static void dumpFile(File cacheFile) {
		FileInputStream fio;
		try {
			fio = new FileInputStream(cacheFile);
			String content = "";
			byte[] buffer = new byte[1024];
			int read;
			// read returns -1 at end of file, which ends the loop.
			while ((read = fio.read(buffer)) > 0) {
				content += new String(buffer, 0, read);
			}
			fio.close();
			if (D) Log.d(TAG, "Content of file " + cacheFile.getAbsolutePath() + ":" + content);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
