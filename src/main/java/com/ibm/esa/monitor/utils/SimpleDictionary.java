/*
 * A Hashtable that can be filled from another Dictionary at construction or from a service
 * reference's properties later. Both copies go through put, so entries already present are
 * overwritten.
 */
package com.ibm.esa.monitor.utils;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;

public class SimpleDictionary extends Hashtable {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

	private Dictionary defaults;

	static final long serialVersionUID = 10000;

	public SimpleDictionary() {
	}

	public SimpleDictionary(Dictionary d) {     
		if (d != null) {
		    putAll(d);   
		}    
	}

	private synchronized void putAll(Dictionary d) {  
		Enumeration keys = d.keys();
		while (keys.hasMoreElements()) {
				// Each key is cast to String, so a source dictionary with a key of any other type
				// throws ClassCastException.
				String key = (String)keys.nextElement();  
				put(key, d.get(key));  
		} 	    	
	}

	/**
	 * Copies each property of a service reference.
	 */
	public synchronized void putAll(ServiceReference ref) {
		String[] keys = ref.getPropertyKeys();
		for (int i = 0; i < keys.length; i++) {
			put(keys[i], ref.getProperty(keys[i]));
		}
	}

	
}
