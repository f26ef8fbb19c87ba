package com.telnolin.android.databaseupdates;

import java.util.Calendar;
import java.util.Date;

/**
 * Meta data about an IKARUS database file.
 */
public final class IkarusDatabaseMetaData
{
    private final int version;
    private final long creationDate;
    
    private IkarusDatabaseMetaData(int version, int year, int month, int dayOfMonth)
    {
        assert year >= 0;
        assert month >= 0;
        assert dayOfMonth >= 0;
        
        this.version = version;
        this.creationDate = getCreationDate(year, month, dayOfMonth);
    }
    
    private static long getCreationDate(int year, int month, int dayOfMonth)
    {
        // Only the date fields are set. The time of day, in the default time zone, stays that of
        // the moment of the call.
        Calendar calendar = Calendar.getInstance();
        
        // Calendar months are zero-based.
        calendar.set(year, month - 1, dayOfMonth);
        
        return calendar.getTimeInMillis();
    }
    
    /**
     * @return The version of the database.
     */
    public int getVersion()
    {
        assert version >= 0;
        
        return version;
    }
    
    /**
     * @return The creation date of the database.
     */
    public Date getCreationDate()
    {
        // Returns a new Date each time, so callers cannot change the stored value.
        return new Date(creationDate);
    }
}
