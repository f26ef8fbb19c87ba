/*
 * Collects paths of writable external storage: the primary external storage directory plus mount
 * points parsed from the output of the mount command. Lines are kept when they mention vold, a
 * listed file system type and rw, and do not mention asec. From each kept line, every
 * space-separated token that starts with a slash and does not contain vold is added. Any failure
 * is logged, and whatever was collected up to that point is returned.
 */
package com.telnolin.android.internal.utils;

import android.os.Environment;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;

final public class ExternalMounts
{

    /**
     * (?i) makes the match case-insensitive; vold, the type and rw must appear in that order
     * anywhere in the line.
     */
    private final static String REGEX = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*";

    private static String getMountCallResult() throws Exception
    {
        final StringBuilder s = new StringBuilder();
        final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
        final InputStream inputStream = process.getInputStream();
        try
        {
            final byte[] buffer = new byte[1024];
            int read;
            while((read = inputStream.read(buffer)) != -1)
            {
                // Each chunk is decoded on its own with the default charset.
                s.append(new String(buffer, 0, read));
            }
        }
        finally
        {
            inputStream.close();
        }
        // Waits only after the output is read, so a child with more output than the pipe holds
        // does not block.
        process.waitFor();
        return s.toString();
    }

    public static HashSet<String> get()
    {
        final HashSet<String> out = new HashSet<String>();
        try
        {
            out.add(Environment.getExternalStorageDirectory().getAbsolutePath());
            for(final String line : getMountCallResult().split("\n"))
            {
                if(!line.toLowerCase(Locale.ENGLISH).contains("asec") && line.matches(REGEX))
                {
                    // Example: the line "/dev/block/vold/x /storage/ext vfat rw 0 0" adds only
                    // /storage/ext, because the device path contains vold.
                    for(final String part : line.split(" "))
                    {
                        if(part.startsWith("/") && !part.toLowerCase(Locale.ENGLISH).contains("vold")) out.add(part);
                    }
                }
            }
        }
        catch(final Exception e)
        {
            Log.e("Failed to retrieve external mounts", e);
        }
        return out;
    }
}
