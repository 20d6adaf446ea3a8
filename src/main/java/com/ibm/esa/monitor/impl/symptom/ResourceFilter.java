package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.monitor.symptom.IResourceFilter;
import com.ibm.esa.monitor.utils.EqualsHelper;
import com.ibm.esa.monitor.utils.HashCodeHelper;
import com.ibm.esa.monitor.utils.SimpleDictionary;

import java.util.Dictionary;

/**
 * This class represents a resource filter (internally identified by the given
 * <code>PID</code>). It uses the {@link ResourceFilterMgr} class as its
 * manager.
 */
public class ResourceFilter implements IResourceFilter {
 
    /**
     * Constructor.
     * 
     * @param manager The manager.
     * @param pid The PID.
     * @param properties The properties to use for filtering.
     */
    public ResourceFilter(ResourceFilterMgr manager, String pid, Dictionary properties) {
        this.manager = manager;
        this.pid = pid;
        this.alive = true;
        
        setProperties(properties);
    }
    
    /**
     * Returns the PID.
     * 
     * @return The PID.
     */
    protected String getPid() { return pid; }
    
    /**
     * See {@link com.ibm.esa.monitor.symptom.IResourceFilter}.
     */ 
    public synchronized void close() { this.alive = false; }
    
    /**
     * See {@link com.ibm.esa.monitor.symptom.IResourceFilter}.
     */
	public String getFilterId() { return getPid(); }
    
	/**
	 * Returns the begin name.
	 * 
	 * @return The begin name.
	 */
	public String getBeginName() { return beginName; }

	/**
	 * Returns the end name.
	 * 
	 * @return The end name.
	 */
	public String getEndName() { return endName; }
	
    /**
     * See {@link com.ibm.esa.monitor.symptom.IResourceFilter}.
     */
	public synchronized boolean isIncluded(String name) { 
        // A closed filter includes nothing.
        if (!alive) return false;
        if (name == null) return false;
        
        String n1 = null, n2 = null;
        
        // Find begin and end.
        if (beginName == null) n1 = endName;
        else if (endName == null) n1 = beginName;
        else if (beginName.compareTo(endName) <= 0) {
            n1 = beginName; n2 = endName;    
        }
        else {
            n1 = endName; n2 = beginName;
        }
        
        // With only one bound, only a name equal to it is included, since a larger name returns
        // false below. With no bounds, nothing is included.
        if (n1 != null) {
            
            // Compare.
            int p = name.compareTo(n1);
            
            if (p < 0) return false;
            if (p == 0) return true;
            
            // Continue if we have an end
            if (n2 != null) {
                int q = name.compareTo(n2);

                if (q <= 0) return true;
            }
        }
        
        return false;
    }
	
    /**
     * Updates the filter.
     * 
     * @param props The properties to use.
     */
    protected synchronized void setProperties(Dictionary props){
        // After close, updates are ignored and the old bounds remain.
        if (!alive) return;
        this.properties = new SimpleDictionary(props);
        
        // A bound that is not a String throws ClassCastException here.
        this.beginName = (String)this.properties.get("resource.filter.begin.name");
        this.endName = (String)this.properties.get("resource.filter.end.name");
        
    }
	
	/**
	 * Returns the properties.
	 * 
	 * @return The properties.
	 */
	public Dictionary getProperties() { 
        return new SimpleDictionary(this.properties); 
    }

     /**
     * Returns true if the two are equal.
     * 
     * @param o The other object.
     * @return true if equal.
     */
    public boolean equals(Object o) {
        if (o == this)  return true;
        
        if (o instanceof ResourceFilter)  {
            ResourceFilter that = (ResourceFilter)o;
            // Identity is the PID alone, matching hashCode. Two filters with the same PID but
            // different bounds are equal.
            return EqualsHelper.equalsAllowNull(
                this.pid, that.pid);
        }
        else return false;
    }
    
    /**
     * Returns a hash code.
     * 
     * @return A hash code.
     */
    public int hashCode() {
        
        return HashCodeHelper.hashCode(0, this.pid);
    }
    
    /**
     * Returns a string representation.
     * 
     * @return A string representation.
     */
    public String toString() {
        // The result is Object's default form (class name and hash), not the PID or the bounds.
        return super.toString();
    }
    
    private final ResourceFilterMgr manager;
	protected final String pid;
    private boolean alive;
    protected String beginName, endName;
    protected Dictionary properties;
    static final long serialVersionUID = 10000;

}
