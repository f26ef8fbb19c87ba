package com.telnolin.android.databaseupdates;

/**
 * Download progress information.
 */
public final class DatabaseUpdateProgress
{
    /**
     * Shared 0 of 0 value that start() stores to mark an update as running before any byte is
     * known.
     */
    static final DatabaseUpdateProgress JUST_STARTED = new DatabaseUpdateProgress(
            0, 0);
    private final long bytesDownloadSoFar;
    private final long bytesToBeDownloaded;

    DatabaseUpdateProgress(final long bytesDownloadSoFar,
            final long bytesToBeDownloaded)
    {
        assert bytesDownloadSoFar >= 0;
        assert bytesToBeDownloaded >= 0;
        // Invariant for all accessors: 0 ≤ so far ≤ total. For example, 512 of 1024 bytes.
        assert bytesDownloadSoFar <= bytesToBeDownloaded;

        this.bytesDownloadSoFar = bytesDownloadSoFar;
        this.bytesToBeDownloaded = bytesToBeDownloaded;
    }

    /**
     * <p>Returns the number of bytes that have been downloaded so far.</p>
     * 
     * @return Not greater than {@link #getBytesToBeDownloaded()}.
     */
    public long getBytesDownloadSoFar()
    {
        assert bytesDownloadSoFar >= 0;
        assert bytesDownloadSoFar <= bytesToBeDownloaded;
        
        return bytesDownloadSoFar;
    }

    /**
     * <p>Returns the number of bytes that are expected to be downloaded.</p>
     * 
     * @return Not less than {@link #getBytesDownloadSoFar()}.
     */
    public long getBytesToBeDownloaded()
    {
        assert bytesToBeDownloaded >= 0;
        assert bytesToBeDownloaded >= bytesDownloadSoFar;

        return bytesToBeDownloaded;
    }
}
