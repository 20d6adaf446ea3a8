package com.ibm.esa.monitor;

import java.util.Calendar;
import java.util.Date;
import java.util.Dictionary;

/**
 * A monitoring profile: the schedule and service type of its monitoring services.
 */
public interface IMonitoringServiceProfile {

    public String getProfileId();

    public String getServiceType();

    public boolean getEnabled();

    public Calendar getLastCompletionTime();

    public Date getLastCompletionDate();

    public Calendar getNextPerformanceTime(long time);

    public Date getNextPerformanceDate();

    /**
     * Invoke an action on all the profile's monitoring services.
     * @param action Name of the action.
     * @param args Optional keyword-value arguments for the action.
     */
    public void invokeAll(String action, Dictionary args);
}
