/*
 * Loads the utils message bundle into the public static String fields through NLS, once at class
 * load and again on each reloadMessages call.
 */
package com.ibm.esa.monitor.utils;

import org.eclipse.osgi.util.NLS;

public class Messages
	extends NLS
{
	private static final String COPYRIGHT =
		"(C) Copyright Sample Company 2006.";

	private static final String BUNDLE_NAME =
		"com.ibm.esa.monitor.utils.messages"; //$NON-NLS-1$

	static
	{
		reloadMessages();
	}

	public static void reloadMessages()
	{
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	/**
	 * NLS fills each field from the bundle key of the same name.
	 */
	public static String xmlmemento_builder_error;

	public static String ibm_mtm_ill_formed_mtm;

	static final long serialVersionUID = 10000L;

}
