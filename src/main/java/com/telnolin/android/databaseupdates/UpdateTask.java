/*
 * Runs one database update in the background. It reads the local database version, then downloads
 * and parses an update descriptor whose URL is built from the product ID and native-supplied
 * parameters. It then reports the database as current, patches it from a downloaded diff, or
 * replaces it with a full download. A failed or invalid diff falls back to the full download,
 * which is checked against the announced version before it replaces the local file. Failures
 * travel as checked exceptions to doInBackground, which maps each kind to a DatabaseUpdateResult.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.telnolin.android.internal.utils.IkarusAsyncTask;
import com.telnolin.android.internal.utils.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

class UpdateTask extends IkarusAsyncTask<Integer, DatabaseUpdateProgress, DatabaseUpdateResult> {
    private static final String INITIAL_URL = "http://updates.vendor.example/cgi-bin/%s.pl?A=%s&B=%s&C=%s";

    private final Context callerContext;

    private final String productId;

    private final Object clientData;

    private final File database;

    /**
     * Set from the task's single execute argument in doInBackground and used for every download
     * the task makes; it has no meaningful value before then.
     */
    private int httpDownloadBufferSize;

    /**
     * Carries no message; it only marks a download or validation failure, and doInBackground turns
     * it into DOWNLOAD_ERROR.
     */
    static final class NetworkException extends Exception {
        private static final long serialVersionUID = 553362067810846195L;
    }

    /**
     * Raised when the task is cancelled in the middle of a download; doInBackground turns it into
     * CANCELLED.
     */
    private static final class UserCancelledException extends Exception {
        private static final long serialVersionUID = -6370398439117327825L;
    }

    /**
     * Marks a local read, write, delete or rename failure; doInBackground turns it into
     * LOCAL_FILE_ERROR.
     */
    static final class FileSystemException extends Exception {
        private static final long serialVersionUID = -1730701986056159504L;
    }

    /**
     * Native code reads the database version, checks diffs, applies patches and supplies two URL
     * parameters; the Java wrappers pass it absolute paths.
     */
    private static native int getLocalDatabaseVersionImpl(String databasePath);

    private static native boolean isValidDatabaseDiffFileImpl(int localVersion, int remoteVersion, String diffPath);

    private static native boolean patchDatabaseImpl(String localDatabasePath, String outputPath, String diffPath);

    private static native String getUpdateUrlParameterAImpl();

    private static native String getUpdateUrlParameterBImpl();

    private static boolean isValidDatabaseDiffFile(int localVersion, int remoteVersion, File diffFile) {
        assert diffFile != null;
        return isValidDatabaseDiffFileImpl(localVersion, remoteVersion, diffFile.getAbsolutePath());
    }

    private void replaceDatabaseWith(File newFile) throws FileSystemException {
        assert newFile != null;
        // The existing database is deleted before the new file is renamed into its place. Either
        // failure is logged and raised as FileSystemException.
        if (database.exists() && !(database.delete()))
        {
            Log.e("Could not delete " + database.getAbsolutePath());
            throw new FileSystemException();
        } else if (!(newFile.renameTo(database))) {
            Log.e("Could not rename " + newFile.getAbsolutePath() + " to " + database.getAbsolutePath());
            throw new FileSystemException();
        }
    }

    static Integer getLocalDatabaseVersion(File database) {
        final int result = getLocalDatabaseVersionImpl(database.getAbsolutePath());
        final Integer finalResult;
        // The native reader returns -1 on failure, which becomes null; any other value must be
        // non-negative.
        if (result == -1) {
            Log.e("Could not retrieve local database version");
            finalResult = null;
        } else {
            assert result >= 0;
            finalResult = result;
        }
        return finalResult;
    }

    private boolean patchDatabase(File database, File outputFile, File diffFile) {
        assert database != null;
        assert outputFile != null;
        assert diffFile != null;
        return patchDatabaseImpl(database.getAbsolutePath(), outputFile.getAbsolutePath(), diffFile.getAbsolutePath());
    }

    private boolean createPatchedDatabase(File outputFile, File diffFile) {
        assert outputFile != null;
        assert diffFile != null;
        return patchDatabase(database, outputFile, diffFile);
    }

    private File downloadDiffOrFullDatabase(URL url) throws FileSystemException, NetworkException, UserCancelledException {
        assert url != null;
        Downloader downloader = null;
        try {
            downloader = new Downloader(callerContext, url, httpDownloadBufferSize);
            int currentDownloadSize = downloader.getContentLength();
            int downloadedSize = 0;
            int blockCount = 0;

            // An unknown or zero content length is replaced by an estimate of 3 MiB (3145728
            // bytes), so progress can still be reported.
            if (currentDownloadSize <= 0) {
                Log.e("HTTP download size too small. Ignoring progress. Size: " + currentDownloadSize);
                currentDownloadSize = 3 * 1024 * 1024;
            }

            // Cancellation is checked after each read, so a block read after a cancel request is
            // never written.
            while (downloader.read() && !isCancelled()) {
                blockCount++;
                downloader.write();
                downloadedSize += downloader.getBytesRead();
                // Progress is published every N blocks, where N comes from
                // getPublishProgressInterval. If the running total has passed the estimate, the
                // estimate doubles: 4,000,000 bytes downloaded against 3145728 raises the total to
                // 6291456, which also lengthens the interval.
                if (blockCount % getPublishProgressInterval(currentDownloadSize) == 0) {
                    if (downloadedSize > currentDownloadSize) {
                        currentDownloadSize *= 2;
                    }
                    publishProgress(new DatabaseUpdateProgress(downloadedSize, currentDownloadSize));
                }
            }

            if (isCancelled()) {
                Log.i("User cancelled");
                throw new UserCancelledException();
            }

            // This final update reports the end state even when the last block fell between two
            // publish points.
            publishProgress(new DatabaseUpdateProgress(downloadedSize, currentDownloadSize));
            return downloader.getDownloadedFile();
        } finally {
            // The downloader is closed on every exit path, including cancellation and exceptions.
            if (downloader != null) {
                downloader.close();
            }
        }
    }

    /**
     * Returns true only if the diff was downloaded, validated, applied and moved into place; false
     * tells the caller to try a full download.
     */
    private boolean downloadDiffAndPatchDatabase(int localVersion, MainFileParser.Result updateUrl) throws FileSystemException, UserCancelledException,
            MalformedURLException {
        assert localVersion >= 0;
        assert updateUrl != null;
        Log.i("Attempting to download diff and patch database");
        final String diffFilename = getRemoteDiffFilename(localVersion, updateUrl.getRemoteDatabaseVersion());
        final String diffUrl = updateUrl.getDiffUrl() + diffFilename;
        boolean result = false;
        try {
            final File diffFile = downloadDiffOrFullDatabase(new URL(diffUrl));
            // An invalid diff is only logged, and result stays false, which leads the caller to
            // the full download.
            if (!isValidDatabaseDiffFile(localVersion, updateUrl.getRemoteDatabaseVersion(), diffFile)) {
                Log.e("Diff could be downloaded but is not valid, will try full download");
            } else {
                final File outputFile = TempFileCreator.createTempFile(callerContext);
                if (createPatchedDatabase(outputFile, diffFile)) {
                    Log.i("Diff download and patching succeeded");
                    replaceDatabaseWith(outputFile);
                    result = true;
                } else {
                    Log.e("Diff download succeeded but local patching failed, will try full download");
                }
            }
        } catch (NetworkException e) {
            Log.i("Could not download diff, will try full download");
        } catch (FileSystemException e) {
            Log.e("Could not write diff into local file, aborting", e);
            throw e;
        }
        return result;
    }

    private void downloadCompleteDatabaseAndReplace(MainFileParser.Result updateUrl) throws NetworkException, FileSystemException,
            UserCancelledException, MalformedURLException {
        assert updateUrl != null;
        Log.i("Attempting to download full database and replace local file");
        final String fullFilename = getRemoteFullFilename(updateUrl.getRemoteDatabaseVersion());
        final String fullUrl = updateUrl.getFullUrl() + fullFilename;
        final File fullDatabase = downloadDiffOrFullDatabase(new URL(fullUrl));
        // The download is read with the same native version reader. A null, or a version other
        // than the announced one, keeps the local database and is reported as a download error.
        // The null test comes first, so the Integer comparison unboxes safely.
        final Integer downloadedVersion = getLocalDatabaseVersion(fullDatabase);
        if (downloadedVersion == null || downloadedVersion != updateUrl.getRemoteDatabaseVersion()) {
            Log.e("Downloaded database is not valid, keeping the local one");
            throw new NetworkException();
        }
        replaceDatabaseWith(fullDatabase);
    }

    private String getRemoteDiffFilename(int localDatabaseVersion, int remoteDatabaseVersion) {
        assert remoteDatabaseVersion >= 0;
        assert localDatabaseVersion >= 0;
        // The remote version comes first, and each version is zero-padded to nine digits. Local
        // 97600 and remote 97664 give "androidvdbudb000097664-000097600.diff", which is appended
        // to the diff URL.
        return String.format(Locale.US, "androidvdbudb%09d-%09d.diff", remoteDatabaseVersion, localDatabaseVersion);
    }

    private String getRemoteFullFilename(int remoteDatabaseVersion) {
        assert remoteDatabaseVersion >= 0;
        // Remote version 97664 gives "androidvdbudb000097664.vdb", which is appended to the full
        // URL.
        return String.format(Locale.US, "androidvdbudb%09d.vdb", remoteDatabaseVersion);
    }

    private static int getAppVersionCode(Context context) {
        try {
            return context.getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(context.getApplicationContext().getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Could not retrieve app version code", e);
            // A missing package for the app's own name is rethrown unchecked; inside
            // doInBackground it ends as INTERNAL_ERROR.
            throw new RuntimeException(e);
        }
    }

    // Number of downloaded blocks between two progress updates
    private static int getPublishProgressInterval(int currentDownloadSize) {
        final int result;
        final int maxLoopIterations = 100 * 1000;
        // A size of at least 100000 gives ceil(size / 100000) blocks per update, so 3145728 gives
        // 32. Smaller sizes publish after every block.
        if (currentDownloadSize >= maxLoopIterations) {
            result = (int) Math.ceil(currentDownloadSize / (double) maxLoopIterations);
        } else {
            result = 1;
        }
        return result;
    }

    static File downloadMainFile(Integer currentDatabaseVersion, Context callerContext, int bufferSize, String productId)
            throws NetworkException, FileSystemException {
        assert currentDatabaseVersion == null || currentDatabaseVersion >= 0;
        Log.i("Downloading main file");
        Downloader downloader = null;
        File result = null;
        try {
            downloader = new Downloader(callerContext, new URL(getMainFileUrl(currentDatabaseVersion, callerContext, productId)), bufferSize);
            // The descriptor is read to the end without cancellation checks or progress reports.
            while (downloader.read()) {
                downloader.write();
            }
            // The product ID is recorded only after the whole descriptor has been downloaded.
            LastUsedProductIdentifier.set(callerContext, productId);
            result = downloader.getDownloadedFile();
        } catch (MalformedURLException e) {
            // The URL comes from a format constant filled with URL-safe parameters, so a malformed
            // URL is treated as impossible.
            assert false;
        } finally {
            if (downloader != null) {
                downloader.close();
            }
        }
        return result;
    }

    private static String getUpdateUrlParameterC(Integer databaseVersion, Context callerContext) {
        assert databaseVersion == null || databaseVersion >= 0;
        // Combines the app version code with the database version: version code 42 and database
        // 97664 give "42.0.97664", and no local database gives "42.0.0".
        return getAppVersionCode(callerContext) + ".0." + (databaseVersion == null ? "0" : databaseVersion);
    }

    private static String getMainFileUrl(Integer databaseVersion, Context callerContext, String productId) {
        assert databaseVersion == null || databaseVersion >= 0;
        final String parameterA = getUpdateUrlParameterA();
        final String parameterB = getUpdateUrlParameterB();
        final String parameterC = getUpdateUrlParameterC(databaseVersion, callerContext);
        try {
            // These checks run only when assertions are enabled. They confirm that no value needs
            // URL encoding, because all the values are inserted into the query as they are.
            assert URLEncoder.encode(parameterA, "UTF-8").equals(parameterA);
            assert URLEncoder.encode(parameterB, "UTF-8").equals(parameterB);
            assert URLEncoder.encode(parameterC, "UTF-8").equals(parameterC);
            assert URLEncoder.encode(productId, "UTF-8").equals(productId);
        } catch (UnsupportedEncodingException e) {
            Log.w("UTF-8 encoding unsupported, GET parameters are unchecked", e);
        }
        // The product ID fills the first placeholder, followed by parameters A, B and C in order.
        return String.format(INITIAL_URL, productId, parameterA, parameterB, parameterC);
    }

    private static String getUpdateUrlParameterA() {
        String parameter = getUpdateUrlParameterAImpl();
        // A null from native code becomes an empty parameter, so URL building still succeeds.
        if (parameter == null) {
            Log.w("Returning empty update parameter A");
            parameter = "";
        }
        return parameter;
    }

    private static String getUpdateUrlParameterB() {
        String parameter = getUpdateUrlParameterBImpl();
        if (parameter == null) {
            Log.w("Returning empty update parameter B");
            parameter = "";
        }
        return parameter;
    }

    static MainFileParser.Result checkDownloadedMainFile(File mainFile) throws MainFileParserException, FileSystemException {
        assert mainFile != null;
        try {
            final BufferedReader reader = new BufferedReader(new FileReader(mainFile));
            String content = "";
            String line;
            // readLine strips line terminators, so each line is rejoined with '\n', the separator
            // the parser splits on, whatever line endings the file had.
            while ((line = reader.readLine()) != null) {
                content += line + '\n';
            }
            reader.close();
            return new MainFileParser(content).getResult();
        } catch (IOException e) {
            Log.e("Could not open downloaded main file", e);
            throw new FileSystemException();
        }
    }

    UpdateTask(Context callerContext, Handler handler, String productId, Object clientData, File database) {
        super(handler);
        assert callerContext != null;
        assert handler != null;
        assert productId != null;
        assert database != null;
        this.callerContext = callerContext;
        this.productId = productId;
        this.clientData = clientData;
        this.database = database;
    }

    @Override
    protected DatabaseUpdateResult doInBackground(Integer... params) {
        DatabaseUpdateResult result;
        // Exactly one argument is expected: the HTTP download buffer size.
        assert params.length == 1;
        try {
            httpDownloadBufferSize = params[0];
            assert (httpDownloadBufferSize > 0);
            final Integer currentDatabaseVersion;
            if (database.exists()) {
                currentDatabaseVersion = getLocalDatabaseVersion(database);
            } else {
                currentDatabaseVersion = null;
            }
            assert currentDatabaseVersion == null || currentDatabaseVersion >= 0;
            final File mainFile = downloadMainFile(currentDatabaseVersion, callerContext, httpDownloadBufferSize, productId);
            assert mainFile != null;
            final MainFileParser.Result updateUrl = checkDownloadedMainFile(mainFile);
            assert updateUrl != null;
            // The existence check comes first because a null version means either no database or
            // an unreadable one. A missing database gets a full download, and an unreadable one is
            // deleted and then fully replaced. A remote version not greater than the local one
            // means no work; otherwise a diff is tried, with a full download as the fallback.
            if (!database.exists()) {
                downloadCompleteDatabaseAndReplace(updateUrl);
                result = DatabaseUpdateResult.DATABASE_UPDATED;
            } else if (currentDatabaseVersion == null) {
                database.delete();
                downloadCompleteDatabaseAndReplace(updateUrl);
                result = DatabaseUpdateResult.DATABASE_UPDATED;
            } else  if (!(updateUrl.getRemoteDatabaseVersion() > currentDatabaseVersion)) {
                result = DatabaseUpdateResult.DATABASE_WAS_UP_TO_DATE;
            }  else {
                // Local 97600 and remote 97664 reach this branch. If the diff path returns false,
                // the full download runs, and the result is still DATABASE_UPDATED.
                if (!downloadDiffAndPatchDatabase(currentDatabaseVersion, updateUrl)) {
                    downloadCompleteDatabaseAndReplace(updateUrl);
                }
                result = DatabaseUpdateResult.DATABASE_UPDATED;
            }
        } catch (UserCancelledException e) {
            result = DatabaseUpdateResult.CANCELLED;
        } catch (NetworkException e) {
            result = DatabaseUpdateResult.DOWNLOAD_ERROR;
        } catch (FileSystemException e) {
            result = DatabaseUpdateResult.LOCAL_FILE_ERROR;
        } catch (MainFileParserException | MalformedURLException e) {
            result = DatabaseUpdateResult.INTERNAL_ERROR;
        } catch (Exception e) {
            Log.e("Unknown exception", e);
            result = DatabaseUpdateResult.INTERNAL_ERROR;
        }
        return result;
    }

    @Override
    protected void onPreExecute() {
        // Signals the start, with the caller's client data, before any background work runs.
        IkarusDatabaseUpdater.onUpdateStarted(new DatabaseUpdateEvent(clientData));
    }

    @Override
    protected void onPostExecute(DatabaseUpdateResult result) {
        assert result != null;
        // Temporary files are removed before completion is announced, both here and on
        // cancellation.
        TempFileCreator.deleteTemporaryFiles(callerContext);
        IkarusDatabaseUpdater.endUpdate();
        IkarusDatabaseUpdater.onUpdateCompleted(result, new DatabaseUpdateEvent(clientData));
    }

    @Override
    protected void onCancelled(DatabaseUpdateResult result) {
        assert result != null;
        TempFileCreator.deleteTemporaryFiles(callerContext);
        IkarusDatabaseUpdater.endUpdate();
        IkarusDatabaseUpdater.onUpdateCompleted(result, new DatabaseUpdateEvent(clientData));
    }

    @Override
    protected void onProgressUpdate(DatabaseUpdateProgress... latestDownloadedBytes) {
        // Only the first progress value of a batch is forwarded.
        IkarusDatabaseUpdater.onUpdateProgress(latestDownloadedBytes[0], new DatabaseUpdateEvent(clientData));
    }
}
