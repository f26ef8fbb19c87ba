/*
 * Creates download files inside the app's files directory and later sweeps them away. Both methods
 * share one name prefix and suffix, so deleteTemporaryFiles recognises exactly the files that
 * createTempFile produces. It looks for them in both the files directory and the app's data
 * directory.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class TempFileCreator {
	private static final String TEMPORARY_FILE_PREFIX = "UPDATE";

	private static final String TEMPORARY_FILE_SUFFIX = ".tmp";

	static void deleteTemporaryFiles(Context callerContext) {
		assert callerContext != null;
		// Only the top level of each directory is scanned; subdirectories are not searched.
		final List<File> inApplicationDirectory = Arrays.asList(callerContext.getApplicationContext().getFilesDir()
				.listFiles());
		final List<File> inDataDirectory = Arrays.asList(new File(callerContext.getApplicationContext()
				.getApplicationInfo().dataDir).listFiles());
		final List<File> listAll = new ArrayList<File>();
		listAll.addAll(inApplicationDirectory);
		listAll.addAll(inDataDirectory);
		for (File file : listAll) {
			final String filename = file.getName();
			if (filename.startsWith(TEMPORARY_FILE_PREFIX) && filename.endsWith(TEMPORARY_FILE_SUFFIX)) {
				if (file.delete()) {
					Log.i("Deleted temporary update file " + filename);
				} else {
					Log.e("Could not delete temporary update file " + filename);
				}
			}
		}
	}

	static File createTempFile(Context callerContext) {
		assert callerContext != null;
		File result;
		try {
			result = File.createTempFile(TEMPORARY_FILE_PREFIX, TEMPORARY_FILE_SUFFIX, callerContext
					.getApplicationContext().getFilesDir());
		} catch (IOException e) {
			Log.e("Could not create temporary output file", e);
			result = null;
		}
		return result;
	}
}
