/*
 * Monitoring service for one ErrorProfile, one system reference and one provider reference, which
 * delivers Symptom objects to the current ISymptomReporter service. generateTestError queues the
 * GEN_TEST_ERROR action through the inherited asynchronous invocation. The doInvoke override
 * builds a fatal test symptom for the system's id. reportSymptom passes a supplied symptom down
 * the same path and records the outcome as the last completion status. Both paths use
 * submitSymptom, which returns 0 on delivery and 2 when no reporter is registered. Both also read
 * the static BundleContext that ErrorActivator.start sets and ErrorActivator.stop clears.
 */
package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.audit.AuditLogManager;
import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.IErrorMonitoringService;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.provider.IProvider;
import com.ibm.esa.symptom.ISymptomReporter;
import com.ibm.esa.symptom.Symptom;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Error monitoring service that generates test errors and reports symptoms.
 * 
 */
public class ErrorMonitoringService extends MonitoringService implements IErrorMonitoringService, ISymptomReporter {
    
    /** Copyright notice */
    public static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006.";
  
   
    /**
	 * Constructor.
	 */
    public ErrorMonitoringService(ErrorProfile profile, ServiceReference systemRef,
            ServiceReference providerRef) {

        super(profile, systemRef, providerRef);
        logger.setLevel(LogFactory.getJavaLogLevel());
        // ErrorActivator's static context must be set when this runs, so the service can only be
        // built between ErrorActivator.start and stop.
        symptomReporterTkr = new ServiceTracker(ErrorActivator.context,
                ISymptomReporter.class.getName(), null);
        symptomReporterTkr.open();

    }

    /**
     * Closes the symptom reporter tracker along with the service.
     */
    public void close() {
        // The base service is shut down before the tracker is closed.
        super.close();
        symptomReporterTkr.close();
    }

    /**
     * Generates a test error asynchronously.
     */
    public void generateTestError() {

        if (logger.isLoggable(Level.FINE)){
            logger.fine(NLS.bind(Messages.error_service_gen_test_manual, this));
        }
        invokeAsynch(GEN_TEST_ERROR, null);

    }

    /* (non-Javadoc)
     * @see com.ibm.esa.monitor.impl.monitor.MonitoringService#doInvoke(com.ibm.esa.monitor.provider.IProvider, java.lang.String, java.util.Dictionary)
     */
    protected int doInvoke(IProvider provider, String action, Dictionary args) {
        
        // 2 remains the result if any step below throws. For example, a system.id property that is
        // not a String makes the cast fail, and doInvoke returns 2.
        int rc = 2;
        
        try {
            if (logger.isLoggable(Level.FINE)){
                logger.fine(NLS.bind(Messages.error_service_gen_test, this));
            }
                    
            /* Get resource systemId from system service reference. */
            String systemId = (String) systemRef
                    .getProperty("system.id"); //$NON-NLS-1$
            

            /* Construct generic symptom. */
            Symptom symptom = new Symptom();
            Hashtable properties = new Hashtable();
            properties.put("SEVERITY", "FATAL"); //$NON-NLS-1$ //$NON-NLS-2$
            properties.put("TEST", Boolean.TRUE); //$NON-NLS-1$
            symptom.setProperties(properties);
            symptom.setErrorCode(ESATEST_ERROR_CODE);
            symptom.setErrorDate(new Date());
            symptom.setSystemId(systemId);
            // The provider id is this class's name, not anything taken from the provider
            // reference.
            symptom.setProviderId(this.getClass().getName());
            symptom.setDescription(Messages.error_test_error_desc);
            rc = submitSymptom(symptom);
            
        } catch (Exception e) {
            // A failure inside the reporter propagates out of submitSymptom and is caught here,
            // leaving rc at 2. The audit entry is written only when the inherited activated flag
            // is set.
            logger.warning(NLS.bind(Messages.error_service_comm_error, e
                    .getMessage()));
            
            //audit error
            if (activated) AuditLogManager.log("da_error_service_comm_error", e);
        }
        
        return rc;

    }

    /**
     * Reports a symptom for enterprise.
     * 
     */
    public void reportSymptom(Symptom symptom) {
        
        int rc = 2;
        
        try {
          
            if (logger.isLoggable(Level.FINE)){
                logger.fine(NLS.bind(Messages.error_service_report_symptom, this, symptom));
            }
            
            // The supplied symptom is forwarded unchanged; a reporter failure is caught below and
            // leaves rc at 2.
            rc = submitSymptom(symptom);
            
        } catch (Exception e) {
            logger.warning(NLS.bind(Messages.error_service_comm_error, e));
            
            //audit error
            if (activated) AuditLogManager.log("da_error_service_comm_error", e);
        }
        
        // Unlike doInvoke, which returns its code, this path stores it: 0 after delivery, 2 when
        // no reporter is registered or the call threw.
        setLastCompletionStatus(rc);
        
    }

    private int submitSymptom(Symptom symptom) {
        
        // The context is null after ErrorActivator.stop, so any call after that throws
        // NullPointerException here.
        BundleContext context = ErrorActivator.context;

        // The reference is looked up fresh on each call rather than read from symptomReporterTkr,
        // so OSGi picks the highest-ranked reporter registered at this moment.
        ServiceReference ref = context.getServiceReference(ISymptomReporter.class.getName());
        
        if (ref == null) {
            
            logger
                    .warning(NLS.bind(Messages.error_service_reporter_unavailable,symptom.getSystemId(),symptom));
            return 2;
        }
        
        try {
            
            ISymptomReporter reporter = (ISymptomReporter) context.getService(ref);
            reporter.reportSymptom(symptom);
            
        } finally {
            
            // The reference is released even when reportSymptom throws, and the exception still
            // reaches the caller's catch.
            context.ungetService(ref);
        }
        
        // Reached only when the reporter returned normally.
        return 0;
    }
    
    /** Generate test error method */
    private static final String GEN_TEST_ERROR = "generateTestError";
    
    /** Test error symbolic symptom id (errorcode) */
    public static final String ESATEST_ERROR_CODE = "ElectronicService.Test"; //$NON-NLS-1$
    
    /** Symptom id */
    private static final String SYMPTOM_ID = ESATEST_ERROR_CODE;
    
    /**
     * One logger is shared by all instances, and each constructor call reapplies LogFactory's
     * level to it.
     */
    private static Logger logger = Logger.getLogger(ErrorMonitoringService.class.getName());
	
    /** Service tracker for ISymptomReporter */
    private ServiceTracker symptomReporterTkr;
}
