package com.ibm.esa.monitor.impl.inventory;

import com.ibm.esa.logging.LogFactory;
import com.ibm.esa.monitor.impl.monitor.MonitoringService;
import com.ibm.esa.monitor.impl.monitor.ServiceProfile;
import com.ibm.esa.monitor.provider.IInventoryProvider;

import java.util.Dictionary;
import java.util.logging.Logger;

import org.osgi.framework.ServiceReference;

/**
 * Profile that matches inventory providers supporting this profile's service type, and creates an
 * InventoryMonitoringService for each system and provider pair.
 */
public class InventoryProfile extends ServiceProfile {

	private static final String COPYRIGHT = "(C) Copyright Example Corp. 2006.";
    /**
     * Constructs an instance of this class to match a specified service ID
     * and set of properties.
     * @param config the managed service factory
     * @param profileId the persistent configuration identifier
     * @param properties a dictionary of properties
     */

    public InventoryProfile(InventoryConfiguration config,
            String profileId, Dictionary properties) {
        super(config.context, profileId, properties);
        logger.setLevel(LogFactory.getJavaLogLevel());
    }

    /**
     * @see com.ibm.esa.monitor.impl.monitor.ServiceProfile#getProvidersFilter(Dictionary)
     */
    protected String getProvidersFilter(Dictionary properties) {
        // LDAP filter on provider interface and supported type. For a service type T this yields
        // (&(objectClass=com.ibm.esa.monitor.provider.IInventoryProvider)(provider.supported.service.types=T)).
        return new StringBuilder("(&(objectClass=")
                .append(IInventoryProvider.class.getName()).append(")(")
                .append("provider.supported.service.types")
                .append("=").append(getServiceType()).append("))")
                .toString();
    }

    /**
     * @see com.ibm.esa.monitor.impl.monitor.ServiceProfile#createAssociation(ServiceReference, ServiceReference)
     */
    protected MonitoringService createAssociation(ServiceReference systemRef,
            ServiceReference providerRef) {
        return new InventoryMonitoringService(this, systemRef, providerRef);
    }

    public static final Logger logger = Logger.getLogger(InventoryProfile.class.getName());

    /**
     * Serial version identifier.
     */
    static final long serialVersionUID = 10000L;

}
