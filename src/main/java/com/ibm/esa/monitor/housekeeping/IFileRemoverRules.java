package com.ibm.esa.monitor.housekeeping;

/**
 * IFileRemoverRules is designed to define the rules (settings) 
 * for a bundle to register defining when any junk files should 
 * be erased according to settings of that interface. 
 * CAVEAT: It is up to the implementation of the interface to 
 * define what should be the expected behavior if the settings
 * change (do allow them or ignore them.)
 */
public interface IFileRemoverRules {

    /**
     * 86400000 ms is 24 hours. Interface fields are implicitly public, static and final.
     */
    static final long ONCE_A_DAY = 86400000L;
    /**
     * Seven days, 604800000 ms. HouseKeeper reads removeWhat as a directory and a file pattern
     * split at the last '/'.
     */
    static final long DEF_MAX_AGE = ONCE_A_DAY * 7;//default being a week
    /**
     * Determines how often to perform garbage collection.
     * @return long number of milliseconds
     */
    public long getFrequency();

    /**
     * Returns a filter describing what to remove.
     * @return String - the file filter
     */
    public String removeWhat();

    /**
     * Determines how old the file has to be before it's safe to remove.
     * @return long number of milliseconds - 
     * If the last modified date is older than this, then remove the file.
     */
    public long olderThan();

}
