package com.ibm.esa.monitor.impl;

/**
 * The Copyright information for this bundle.
 */



public class Copyright {

	/**
	 * Full copyright information.
	 */
	public static final String IBM_COPYRIGHT = 
		"Licensed Materials - Property of IBM, 5722-SSI, 5765-E73, 5639-N89\n\n"
        + "(C) Copyright IBM Corp. 2006. All Rights Reserved.\n\n"
        + "US Government Users Restricted Rights - Use, duplication or\n"
        + "disclosure restricted by GSA ADP Schedule Contract with IBM Corp.";

	
	/**
	 * Short Copyright for Log files.
	 */
	public static final String IBM_COPYRIGHT_SHORT = "(C) Copyright IBM Corp. 2006.";

}
