/*
 * Streams an HTTP response into a newly created temporary file in chunks of httpBufferSize bytes.
 * The constructor opens the connection, records the content length and opens an output stream on
 * the temporary file. Callers then alternate read() and write() until read() returns false, and
 * afterwards call close(). The data buffer and bytesRead are shared by read() and write(), so each
 * write() must follow a read() that returned true. The file stays on disk for the caller through
 * getDownloadedFile.
 */
package com.telnolin.android.databaseupdates;

import android.content.Context;

import com.telnolin.android.internal.utils.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

final class Downloader
{
    private final URL url;
    private final int contentLength;
    private final File temporaryFile;
    
    private final BufferedInputStream reader;
    private final FileOutputStream writer;
    private final int httpBufferSize;
    
    private final byte[] data;
    
    /**
     * Indicates how many bytes were read with the last read() operation.
     */
    private int bytesRead = -1;
    
    Downloader(Context context,
               URL url,
               int httpBufferSize) throws UpdateTask.NetworkException, UpdateTask.FileSystemException
    {
        assert context != null;
        assert url != null;
        assert httpBufferSize > 0;
        
        this.url = url;
        this.httpBufferSize = httpBufferSize;
        
        Log.i("Downloading from " + url);
        
        // Open request and begin HTTP response stream reading.
        {
            try
            {
                final URLConnection connection = url.openConnection();
                this.contentLength = connection.getContentLength();
                // The input stream buffer is fixed at 8192 bytes, independent of httpBufferSize,
                // which only sets the chunk size handed to the file.
                this.reader = new BufferedInputStream(connection.getInputStream(), 8192);
            }
            catch(final IOException e)
            {
                Log.e("Could not open connection", e);
                throw new UpdateTask.NetworkException();
            }
        }
        
        // Create file.
        {
            // A null result means no temporary file could be made; close() then releases the
            // already opened reader, while writer is still null and is skipped.
            this.temporaryFile = TempFileCreator.createTempFile(context);
            
            if(this.temporaryFile == null)
            {
                close();
                throw new UpdateTask.FileSystemException();
            }
            else
            {
                try
                {
                    this.writer = new FileOutputStream(temporaryFile.getPath());
                }
                catch(final IOException e)
                {
                    Log.e("Cannot write to temporary output file", e);
                    close();
                    // The file exists but could not be opened for writing, so it is removed here
                    // because the caller never receives it.
                    temporaryFile.delete();
                    throw new UpdateTask.FileSystemException();
                }
            }
        }
        
        this.data = new byte[httpBufferSize];
    }
    
    int getContentLength()
    {
        return this.contentLength;
    }
    
    /**
     * Reads from the HTTP response stream to the internal buffer.
     * 
     * @return Whether data was read
     */
    boolean read() throws UpdateTask.NetworkException
    {
        boolean readDataFromStream = false;
        
        try
        {
            // A read may return fewer bytes than requested, for example 300 of 1024; bytesRead
            // keeps that count so write() stores only those bytes, and it becomes -1 at end of
            // stream.
            bytesRead = reader.read(data, 0, httpBufferSize);
            
            if(bytesRead != -1)
            {
                readDataFromStream = true;
            }
        }
        catch(final IOException e)
        {
            Log.e("read failed", e);
            
            throw new UpdateTask.NetworkException();
        }
        
        return readDataFromStream;
    }
    
    /**
     * Writes the data read via the last read() operation to disk.
     */
    void write() throws UpdateTask.FileSystemException
    {
        // bytesRead is -1 before the first read and after end of stream, so calling write() at
        // those points breaks this precondition.
        assert bytesRead >= 0;
        
        try
        {
            writer.write(data, 0, bytesRead);
        }
        catch(final IOException e)
        {
            Log.e("write failed", e);
            
            throw new UpdateTask.FileSystemException();
        }
    }
    
    int getBytesRead()
    {
        return bytesRead;
    }
    
    File getDownloadedFile()
    {
        return this.temporaryFile;
    }
    
    /**
     * Closes the I/O streams used for the download.
     */
    void close()
    {
        Log.i("Download from " + url + " finished");
        
        // The null checks let the constructor call close() before the writer has been assigned.
        if (reader != null)
        {
            try
            {
                reader.close();
            }
            catch (final IOException e)
            {
                Log.e("close failed", e);
            }
        }
        
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (final IOException e)
            {
                Log.e("close failed", e);
            }
        }
    }
}
