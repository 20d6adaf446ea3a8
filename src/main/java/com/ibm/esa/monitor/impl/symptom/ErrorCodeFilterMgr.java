package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.symptom.IReferenceCodeFilterAdmin;
import com.ibm.esa.symptom.FilteredOutException;
import com.ibm.esa.symptom.ISymptomFilter;
import com.ibm.esa.symptom.Symptom;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;

/**
 * This class provides a filter for a predefined list of error reference
 * codes, which are filtered out from reporting.
 * 
 */

public class ErrorCodeFilterMgr implements IReferenceCodeFilterAdmin,
		ISymptomFilter {

	/** Default ranking used for the new service registration. */
	public static final int DEFAULT_RANKING = 3000;

	public static final Logger logger = Logger.getLogger(ErrorCodeFilterMgr.class
			.getName());

	static final long serialVersionUID = 10000L;

	/**
	 * Construct error reference code manager.
	 * 
	 * @param context
	 */
	protected ErrorCodeFilterMgr(BundleContext context) {
		logger.setLevel(LogFactory.getJavaLogLevel());
		alive = true;

		/* Register IReferenceCodeFilterAdmin service. */
		Hashtable p = new Hashtable();
		p.put("service.vendor", "IBM"); //$NON-NLS-1$ //$NON-NLS-2$
		p.put("service.description", Messages.error_reference_code_filter_service_description); //$NON-NLS-1$
		// Ranking 3000 is below the 4000 used by CapacityUpgradeFilterer.
		p.put("service.ranking", new Integer( //$NON-NLS-1$
				DEFAULT_RANKING));

		// One registration covers both interfaces, so close() withdraws both with a single
		// unregister.
		registration = context.registerService(new String[] {
				IReferenceCodeFilterAdmin.class.getName(),
				ISymptomFilter.class.getName() }, this, p);

	}

	/**
	 * Checks if the receiver is closed.
	 * 
	 * @return true if the receiver is closed.
	 */
	public boolean isClosed() {
		// Becomes true as soon as close() runs and never returns to false.
		return !alive;
	}

	/**
	 * Close this FilterService and unregister its services.
	 */
	public synchronized void close() {

		// close is synchronized and nulls registration, so a second call does not unregister
		// again.
		alive = false;



		/* Unregister the IReferenceCodeFilterAdmin service. */
		if (registration != null) {
			registration.unregister();
			registration = null;
		}

	}

	/**
	 * Returns a list of error reference codes that will be filtered out from
	 * reporting.
	 * 
	 * @return A list of error reference codes to be filtered out.
	 */
	public String[] getReferenceCodes() {

		/* Make a copy. */
		String[] a = new String[errorCodes.length];
		// A copy is returned so callers cannot change the static list that containsCode reads.
		System.arraycopy(errorCodes, 0, a, 0, errorCodes.length);

		return a;

	}

	public Symptom filterSymptom(Symptom symptom) throws FilteredOutException {

		// symptom must not be null; its code and system id are read before any check.
		String code = symptom.getErrorCode();
		String systemId = symptom.getSystemId();

		logger.log(Level.FINE, NLS.bind(Messages.error_code_filter_symptom, systemId, code));
		// The match is exact and case-sensitive. A null code never matches, because equals(null)
		// is false.
		if (containsCode(code)) {
			String message = NLS.bind(Messages.error_code_symptom_filtered, systemId, code);
			logger.log(Level.FINE, message);
			throw new FilteredOutException(message);
		}
		
		return symptom;

	}

	/* Checks whether the given code is in the predefined list. */
	private boolean containsCode(String errorCode) {

		boolean contains = false;
		// The loop stops at the first match, so the order of the list affects only speed.
		for (int i = 0; !contains && i < errorCodes.length; i++) {
			contains = errorCodes[i].equals(errorCode);
		}

		return contains;

	}

	/** Service registration. */
	protected ServiceRegistration registration;

	/** Flag to indicate if service is in active state. */
	protected boolean alive;


	/** List of pre-defined reference code to filter. */
	private static String[] errorCodes = { "762-996", "762-998", "801-102", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$
			"802-890", "803-890", "803-971", "803-972", "803-973", "803-994", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$
			"844-405", "850-902", "950-999", "968-110", "968-136", "973-300", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$
			"990-136", //$NON-NLS-1$            
			"991-135", "991-150", "991-160", "991-180", "991-185", "991-200", //$NON-NLS-1$ //$NON-NLS-2$//$NON-NLS-3$//$NON-NLS-4$//$NON-NLS-5$//$NON-NLS-6$
			"899-000", //$NON-NLS-1$
			"704-128", //$NON-NLS-1$
			"704-130", //$NON-NLS-1$
			"A10-200"				    //$NON-NLS-1$
			};
	
	

}
