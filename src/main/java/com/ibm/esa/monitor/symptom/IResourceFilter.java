package com.ibm.esa.monitor.symptom;

import java.util.Dictionary;

/**
 * A range of resource names whose symptoms are filtered out.
 */
public interface IResourceFilter {

    public String getFilterId();

    public String getBeginName();

    public String getEndName();

    /**
     * @param name A resource name.
     * @return true if the name falls in the filter's range.
     */
    public boolean isIncluded(String name);

    public Dictionary getProperties();

    public void close();
}
