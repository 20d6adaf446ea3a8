package com.ibm.esa.monitor.impl.monitor;

import com.ibm.esa.monitor.utils.BeanHelper;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.HashCodeHelper;

import java.util.Calendar;

/**
 * Utility class for keeping track of the next time a collection
 * should be performed.
 *
 */
public final class PerformanceCalculator implements Cloneable {

    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$
    private Calendar activationTime;
    private Calendar expirationTime;
    private Calendar lastPerformanceTime;
    private Calendar nextPerformanceTime;
    private int interval;
    /**
     * Unit codes: 1 seconds, 2 minutes, 3 hours, 4 days, 5 weeks (seven days each), 6 months. Any
     * other value stops the stepping in update and numberMissed.
     */
    private int intervalUnits;
    static final long serialVersionUID=10000L;
    
    /**
     * Create an instance with reference time of now.
     *  
     * @param interval
     * @param intervalUnits
     */
    public PerformanceCalculator (int interval, int intervalUnits) {
        // The reference time is captured at construction, and every update() steps forward from
        // it.
        activationTime = Calendar.getInstance();
        this.interval = interval;
        this.intervalUnits = intervalUnits;
    }
    
    /**
     * Create an instance with a specified reference time.
     * 
     * @param activationTime
     * @param interval
     * @param intervalUnits
     */
    public PerformanceCalculator(
        Calendar activationTime, 
        int interval, 
        int intervalUnits)
    {
        this.activationTime = activationTime;
        this.interval = interval;
        this.intervalUnits = intervalUnits;
    }
    
    /**
     * Create an instance with a specified reference time.
     * 
     * @param activationTime
     * @param interval
     * @param intervalUnits
     * @param expirationTime
     */
    public PerformanceCalculator(
        Calendar activationTime, 
        int interval, 
        int intervalUnits, 
        Calendar expirationTime)
    {
        this.activationTime = activationTime;
        this.interval = interval;
        this.intervalUnits = intervalUnits;
        this.expirationTime = expirationTime; 
    }
    
    /**
     * Returns the next time a performance should be due.
     * 
     * @return The next performance time or null if the
     *  previously calculated performance is expired.
     */
    public synchronized Calendar getNextPerformanceTime() {
        // The returned calendar is the internal object, not a copy.
        return nextPerformanceTime;
    }
    
    /**
     * Returns the last time a performance should have occurred.
     * 
     * @return The last performance time or null if none
     *  occurred before the last update time.
     */
    public synchronized Calendar getLastPerformanceTime() {
        return lastPerformanceTime;
    }

    /**
     * Update the performce times based on a specified
     * current time.  The next performance time is the
     * next interval from now and the last performance time
     * is the interval right before 'when'.
     * 
     * @param when The time used to update the next performance time.
     * 
     */
    public synchronized void update(Calendar when) {
        // Times are replayed from activation on every call rather than from the previous result,
        // so the outcome depends only on 'when'. With activation 10:00, interval 15, units 2, and
        // when 10:40: last is 10:30 and next is 10:45.
        lastPerformanceTime = null;
        nextPerformanceTime = (Calendar)activationTime.clone();
        boolean panic = false;
        // The comparison is strict, so a step equal to 'when' becomes next, not last. If
        // activation is not before 'when', last stays null and next is the activation time.
        // Unknown units stop after one pass, leaving last equal to next, which is the activation
        // time.
        while (nextPerformanceTime.before(when) && !panic) {
            lastPerformanceTime = (Calendar)nextPerformanceTime.clone();
            switch (intervalUnits) {
                case 3:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.HOUR, interval);
                    break;
                case 2:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.MINUTE, interval);
                    break;
                case 1:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.SECOND, interval);
                    break;
                case 5:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.DAY_OF_MONTH, 7 * interval);
                    break;
                case 4:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.DAY_OF_MONTH, interval);
                    break;
                case 6:
                    // Compute the next collection time
                    nextPerformanceTime.add(Calendar.MONTH, interval);
                    break;
                default:
                    panic = true;
            }
        }
        // Expire the capability ?
        if (expired(nextPerformanceTime)) {
            nextPerformanceTime = null;
        }
    }
    
    /**
     * Is this performance calculator expired at the specified time ?
     * 
     * @param when The desired performance time.
     */
    public synchronized boolean expired(Calendar when) {
        // With no time or no expiration set, nothing expires. A time equal to the expiration is
        // not yet expired.
        if (when == null || expirationTime == null) {
            return false;
        }
        return when.after(expirationTime);        
    }
    
    /**
     * Compute the number of performances starting from
     * the lower time until up to but not including the 
     * the last performance 'now'.
     * 
     * @param lastCompletionTime The time to start computation of missed counts.
     */
    public synchronized int numberMissed(Calendar lastCompletionTime) {
        // Returns 0 when no performance was due yet, and 1 when nothing ever completed, however
        // many were due.
        if (lastPerformanceTime == null) {
            return 0;
        }
        if (lastCompletionTime == null) {
            return 1;
        }
        int missed = 0;
        // Counts interval steps from the completion time until reaching the last due time. For a
        // completion at 10:00, last due 10:30 and a 15-minute interval, the steps 10:15 and 10:30
        // give 2.
        Calendar c = (Calendar)lastCompletionTime.clone();
        while (c.before(lastPerformanceTime)) {
            switch (intervalUnits) {
                case 3:
                    // Compute the next collection time
                    c.add(Calendar.HOUR, interval);
                    break;
                case 2:
                    // Compute the next collection time
                    c.add(Calendar.MINUTE, interval);
                    break;
                case 1:
                    // Compute the next collection time
                    c.add(Calendar.SECOND, interval);
                    break;
                case 5:
                    // Compute the next collection time
                    c.add(Calendar.DAY_OF_MONTH, 7 * interval);
                    break;
                case 4:
                    // Compute the next collection time
                    c.add(Calendar.DAY_OF_MONTH, interval);
                    break;
                case 6:
                    // Compute the next collection time
                    c.add(Calendar.MONTH, interval);
                    break;
                default:
                    // Unknown units never advance the time
                    return missed;
            }
            missed++;
        }
        return missed;
    }
    
    /**
     * Returns the activation time.
     * 
     * @return Returns the activation time.
     */
    public synchronized Calendar getActivationTime() {
        return activationTime;
    }

    /**
     * Returns the expiration time.
     * 
     * @return Returns the expiration time.
     */
    public synchronized Calendar getExpirationTime() {
        return expirationTime;
    }

    /**
     * Get the interval value for use with intervalUnits property.
     * 
     * @return the interval
     */
    public synchronized int getInterval() {
        return interval;
    }
    
    /**
     * Get the interval units.
     * 
     * @return the intervalUnits
     */
    public synchronized int getIntervalUnits() {
        return intervalUnits;
    }

    /**
     * @see Object#equals(Object)
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof PerformanceCalculator) {
            PerformanceCalculator that = (PerformanceCalculator)obj;
            if (EqualsHelper.equalsAllowNull(this.activationTime, that.activationTime) &&
                EqualsHelper.equalsAllowNull(this.expirationTime, that.expirationTime) &&
                EqualsHelper.equalsAllowNull(this.lastPerformanceTime, that.lastPerformanceTime) &&
                EqualsHelper.equalsAllowNull(this.nextPerformanceTime, that.nextPerformanceTime) &&
                (this.interval == that.interval) &&
                (this.intervalUnits == that.intervalUnits))
            {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * @see Object#hashCode()
     */
    public int hashCode() {
        int r = 0;
        r = HashCodeHelper.hashCode(r, this.activationTime);
        r = HashCodeHelper.hashCode(r, this.lastPerformanceTime);
        r = HashCodeHelper.hashCode(r, this.nextPerformanceTime);
        r = HashCodeHelper.hashCode(r, this.interval);
        r = HashCodeHelper.hashCode(r, this.intervalUnits);
        r = HashCodeHelper.hashCode(r, this.expirationTime); 
        return r;
    }

    /**
     * Create a shallow clone of this instance.
     * 
     * @see Object#clone()
     */
    public Object clone() {
        try {
            // The Calendar fields are shared with the copy. update() on either copy assigns fresh
            // next and last calendars, but the activation and expiration objects stay shared.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // Not reachable, since this class implements Cloneable.
            throw new InternalError();
        }
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        return BeanHelper.toString(this);
    }
}
