package com.ibm.esa.monitor.impl.symptom;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.Messages;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.impl.monitor.ServiceProfile;
import com.ibm.esa.monitor.provider.ISymptomProvider;
import com.ibm.esa.symptom.ISymptomReporter;

import java.util.Dictionary;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;

/**
 * This class represents an active error profile. Its job is to match error
 * reporting providers with the system discovery services identified
 * by this profile, thus enabling their symptoms.
 */
public class ErrorProfile extends ServiceProfile {
	
    public static final Logger logger = Logger.getLogger(ErrorProfile.class.getName());
    /**
     * Constructor.
     * 
     * @param config The configuration settings.
     * @param profileId The profile ID.
     * @param props The profile properties.
     */
    public ErrorProfile(ErrorConfiguration config, String profileId, Dictionary props) {
        // The profile uses the bundle context held by the error configuration, so services are
        // looked up and released through that bundle.
        super(config.context, profileId, props);
        // The logger is static, so this level applies to every ErrorProfile, not just this one.
        logger.setLevel(LogFactory.getJavaLogLevel());
    }

    /**
     * See superclass.
     */
    @Override
    protected String getProvidersFilter(Dictionary props) { 
    	
        // The result is "(&(objectClass=<ISymptomProvider
        // name>)(provider.supported.service.types=com.ibm.esa.ErrorReporting))". Only symptom
        // providers that declare error-reporting support are matched with systems.
        StringBuilder sb = new StringBuilder();
        sb.append("(&(objectClass=");
        sb.append(ISymptomProvider.class.getName());
        sb.append(")(");
        sb.append("provider.supported.service.types");
        sb.append("=");
        sb.append("com.ibm.esa.ErrorReporting");
        sb.append("))");
        return sb.toString();
    }
    
    /**
     * See superclass.
     */
    @Override
    protected MonitoringService createAssociation(ServiceReference systemRef, ServiceReference providerRef) {   	
    	
        return new ErrorMonitoringService(this, systemRef, providerRef); 
        
    }
    
    /**
     * This method is called whenever a new symptom provider becomes
     * available.
     */
    @Override
    protected void serviceAdded(MonitoringService assoc) {   	  
        ServiceReference providerRef = assoc.getProviderRef();
        // getService returns null if the provider was unregistered after its reference was taken.
        // In that case no use count is held, so returning before the finally block needs no
        // ungetService.
        ISymptomProvider provider = (ISymptomProvider)context.getService(providerRef);  
        
        if (provider == null) return;
        try {
            // Any failure here is caught and logged, including a ClassCastException if the
            // association is not an ISymptomReporter. It does not stop the association from being
            // added.
            provider.enableSymptoms((ISymptomReporter)assoc);
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, NLS.bind(Messages.error_profile_enable_symptom_error, 
                providerRef.getProperty(Constants.SERVICE_PID), e));
        }
        finally { context.ungetService(providerRef); }
    }
    
    /**
     * Removes the given association.
     * 
     * @param assoc The association being removed.
     */
    protected void serviceRemoved(MonitoringService assoc) {
        ServiceReference providerRef = assoc.getProviderRef();
        ISymptomProvider provider = (ISymptomProvider)context.getService(providerRef);
        // Same null rule as serviceAdded: with no service object there is nothing to disable and
        // nothing to release.
        if (provider == null) return;
        try {
            provider.disableSymptoms();
        } 
        catch (Exception e) {
            logger.log(Level.SEVERE, NLS.bind(Messages.error_profile_disable_symptom_error, 
                providerRef.getProperty(Constants.SERVICE_PID), e));
        }
        finally { context.ungetService(providerRef); }
    }
   
    static final long serialVersionUID = 10000;
}
