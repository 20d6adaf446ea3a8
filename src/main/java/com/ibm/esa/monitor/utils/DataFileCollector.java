/*
 * Declares one collect operation that yields a File or throws.
 */
package com.ibm.esa.monitor.utils;

import java.io.File;

public interface DataFileCollector {
	
	public File collect() throws Exception;

}
