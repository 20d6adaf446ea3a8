package com.ibm.esa.monitor.cuod;

/**
 * Implementation of this interface identifies and processes a 
 * Capacity Upgrade on Demand (CUoD) event.
 */

public interface ICapacityUpgrade {
  /**
   * Analyses the incoming object to determine if it represents 
   * a CUoD event.
   * @param event java.lang.Object the alleged CUoDEvent
   * @return boolean true if the object represents a CUoD event
   */

  public boolean isCUoDEvent(Object event);
  
  /**
   * Generates a CUoD report for the incoming Event.
   * @param event java.lang.Object - presumed to be instance of CUoDEvent
   */
  public void reportCUoD(Object event);
  
}
