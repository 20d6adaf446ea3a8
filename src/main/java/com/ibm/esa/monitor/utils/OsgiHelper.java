/*
 * Static helpers that work on OSGi service references: they copy a reference's properties into a
 * map, append one property as text, read one with a default, find a reference or service by its
 * service.pid, and print a reference. The two lookup methods build the same filter
 * "(service.pid=<pid>)" and take the first match.
 */
package com.ibm.esa.monitor.utils;

import java.util.HashMap;
import java.util.Map;

import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class OsgiHelper {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

	static final long serialVersionUID = 10000;

    public static Map propertiesMap(ServiceReference sr){
    	Map map = new HashMap();
		String[] keys = sr.getPropertyKeys();
		for (int i = 0; i < keys.length; i++) {
			map.put(keys[i], sr.getProperty(keys[i]));
		}
		return map;
    }

    /**
     * Adds "property=value" to sb, putting a comma before it only when sb already has text. Array
     * values are joined with ';', so {"A","B"} appended to "x" gives "x,objectClass=A;B". A null
     * value or an empty array adds nothing.
     */
    public static void append(StringBuffer sb, ServiceReference sr, String property) {
    	Object value = sr.getProperty(property);
    	if (value instanceof Object[]) {
    		Object[] values = (Object[])value;
    		if (values.length == 0) {
    			return;
    		}
    		if (sb.length() > 0) {
    			sb.append(',');	
    		}
    		sb.append(property);
    		sb.append('=');
    		sb.append(values[0]);
    		for (int i = 1; i < values.length; ++i) {
     			sb.append(';');
    			sb.append(values[i]);
    		}
    	} else if (value != null) {
			if (sb.length() > 0) {
				sb.append(',');	
			}
			sb.append(property);
    		sb.append('=');
			sb.append(value);
		}
    }
    
    public static Object getProperty(ServiceReference sr, String property, Object defValue) {
    	Object value = sr.getProperty(property);
    	if (value == null) {
    		value = defValue;
    	}
    	return value;
    }
    
    /**
     * A null clazz leaves className null, so references of any class match the filter. A pid that
     * makes the filter invalid is swallowed and gives null.
     */
    public static ServiceReference lookupReference(BundleContext context,
            String pid, Class clazz) {
        ServiceReference[] refs = (ServiceReference[]) null;
        String className = null;
        if (clazz != null)
            className = clazz.getName();
        try {
            refs = context.getServiceReferences(className,
                    "(service.pid=" + pid + ")");
        } catch (InvalidSyntaxException e) {
            // do nothing
        }

        // When several references match, the first one in the framework's returned order is used.
        if (refs != null && refs.length > 0) {
            return refs[0];
        } 
        return null;
    }

    /**
     * Same search as lookupReference, but returns the service object from context.getService
     * rather than the reference, or null if none matches.
     */
    public static Object lookupService(BundleContext context, String pid,
            Class clazz) {
        ServiceReference[] refs = (ServiceReference[]) null;
        String className = null;
        if (clazz != null)
            className = clazz.getName();
        try {
            refs = context.getServiceReferences(className,
                    "(service.pid=" + pid + ")");
        } catch (InvalidSyntaxException e) {
            // do nothing
        }

        if (refs != null && refs.length > 0) {
            return context.getService(refs[0]);
        } 
        return null;
    }

    /**
     * Writes to standard output, one tab-indented "key=value" line per property, between two
     * marker lines.
     */
    public static void printReference(ServiceReference ref) {
		String[] keys = ref.getPropertyKeys();
		System.out.println("###### REFERENCE: " + ref);
		for (int i = 0; i < keys.length; ++i) {
			System.out.println("\t" + keys[i] + "=" + ref.getProperty(keys[i]));
		}
		System.out.println("##################");
	}
}
