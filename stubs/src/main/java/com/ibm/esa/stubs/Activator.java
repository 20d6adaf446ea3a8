/*
 * Activator of the stand-in bundle for the agent's other bundles. It registers
 * the stand-in services that the monitor uses:
 * - IConfigurationAdmin, handing on to the framework's ConfigurationAdmin;
 * - for each IManagedService and IManagedServiceFactory service, a ManagedService
 *   or ManagedServiceFactory of the same service.pid, so that ConfigurationAdmin
 *   delivers their configurations to them;
 * - the inventory, heartbeat and symptom reporters, which log what they receive.
 */
package com.ibm.esa.stubs;

import com.ibm.esa.config.IConfigurationAdmin;
import com.ibm.esa.config.IManagedService;
import com.ibm.esa.config.IManagedServiceFactory;
import com.ibm.esa.heartbeat.IHeartbeatReporter;
import com.ibm.esa.inventory.IInventoryReporter;
import com.ibm.esa.symptom.ISymptomReporter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.cm.ManagedServiceFactory;
import org.osgi.util.tracker.ServiceTracker;

public class Activator implements BundleActivator {

    private ServiceTracker configAdminTracker;
    private ServiceTracker managedServiceTracker;
    private ServiceTracker managedFactoryTracker;
    private ServiceRegistration[] reporters;

    public void start(final BundleContext context) throws Exception {
        Reporters r = new Reporters(context);
        reporters = new ServiceRegistration[] {
            context.registerService(IInventoryReporter.class.getName(), r, null),
            context.registerService(IHeartbeatReporter.class.getName(), r, null),
            context.registerService(ISymptomReporter.class.getName(), r, null)
        };
        configAdminTracker = new ServiceTracker(context, ConfigurationAdmin.class.getName(), null) {
            public Object addingService(ServiceReference ref) {
                final ConfigurationAdmin cm = (ConfigurationAdmin) context.getService(ref);
                Object delegate = Proxy.newProxyInstance(IConfigurationAdmin.class.getClassLoader(),
                    new Class[] { IConfigurationAdmin.class }, new InvocationHandler() {
                        public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                            try {
                                return m.invoke(cm, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        }
                    });
                return context.registerService(IConfigurationAdmin.class.getName(), delegate, null);
            }

            public void removedService(ServiceReference ref, Object registration) {
                ((ServiceRegistration) registration).unregister();
                context.ungetService(ref);
            }
        };
        managedServiceTracker = new BridgeTracker(context, IManagedService.class.getName(), ManagedService.class.getName()) {
            Object bridge(final Object service) {
                return new ManagedService() {
                    public void updated(Dictionary properties) throws ConfigurationException {
                        ((IManagedService) service).updated(properties);
                    }
                };
            }
        };
        managedFactoryTracker = new BridgeTracker(context, IManagedServiceFactory.class.getName(), ManagedServiceFactory.class.getName()) {
            Object bridge(final Object service) {
                final IManagedServiceFactory factory = (IManagedServiceFactory) service;
                return new ManagedServiceFactory() {
                    public String getName() {
                        return factory.getName();
                    }

                    public void updated(String pid, Dictionary properties) throws ConfigurationException {
                        factory.updated(pid, properties);
                    }

                    public void deleted(String pid) {
                        factory.deleted(pid);
                    }
                };
            }
        };
        configAdminTracker.open();
        managedServiceTracker.open();
        managedFactoryTracker.open();
    }

    public void stop(BundleContext context) throws Exception {
        managedFactoryTracker.close();
        managedServiceTracker.close();
        configAdminTracker.close();
        for (int i = 0; i < reporters.length; i++) {
            reporters[i].unregister();
        }
    }

    /**
     * Registers, for each tracked service, a bridge of the same service.pid under another name.
     */
    abstract static class BridgeTracker extends ServiceTracker {
        private final String bridgeName;

        BridgeTracker(BundleContext context, String name, String bridgeName) {
            super(context, name, null);
            this.bridgeName = bridgeName;
        }

        abstract Object bridge(Object service);

        public Object addingService(ServiceReference ref) {
            Object service = context.getService(ref);
            if (service == null) {
                return null;
            }
            Hashtable p = new Hashtable();
            p.put(Constants.SERVICE_PID, ref.getProperty(Constants.SERVICE_PID));
            return context.registerService(bridgeName, bridge(service), p);
        }

        public void removedService(ServiceReference ref, Object registration) {
            ((ServiceRegistration) registration).unregister();
            context.ungetService(ref);
        }
    }
}
