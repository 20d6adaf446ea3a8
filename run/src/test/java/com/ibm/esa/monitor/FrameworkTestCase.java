/*
 * Base class for the tests. Before each test it starts an Equinox framework from the run folder's
 * config.ini on fresh temporary data and configuration folders, and after each test it stops that
 * framework. A root-logger handler records java.util.logging messages into log, which waitForLog
 * searches. Since the state changes the tests check happen asynchronously, most helpers go through
 * waitFor, which polls a Callable every 50 ms for up to 10 s. Other helpers find the monitor
 * bundle, look up services and monitoring services, create profiles, register services through the
 * framework's own context, and run Equinox console commands by reflection.
 */
package com.ibm.esa.monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import com.ibm.esa.config.IConfigurationAdmin;

import org.eclipse.osgi.launch.EquinoxFactory;
import org.eclipse.osgi.framework.console.CommandInterpreter;
import org.eclipse.osgi.framework.console.CommandProvider;
import org.junit.After;
import org.junit.Before;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.BundleStartLevel;
import org.osgi.framework.startlevel.FrameworkStartLevel;
import org.osgi.service.cm.Configuration;

/**
 * Boots Equinox with the bundles of the run folder and its config.ini, as the
 * README's start command does, on a data folder of its own. The API packages
 * are shared with the tests through the system bundle, so that a test can
 * register and call services as another bundle would.
 */
public abstract class FrameworkTestCase {

    /**
     * Exported by the system bundle at these versions, so the test classes and the bundles share
     * one copy of each API package.
     */
    static final String SHARED_PACKAGES = "com.ibm.esa.monitor;version=1.0.0,"
        + "com.ibm.esa.monitor.provider;version=1.0.0,com.ibm.esa.monitor.symptom;version=1.0.0,"
        + "com.ibm.esa.monitor.cuod;version=1.0.0,com.ibm.esa.monitor.housekeeping;version=1.0.0,"
        + "com.ibm.esa.logging;version=1.0.0,"
        + "com.ibm.esa.audit;version=1.0.0,com.ibm.esa.config;version=1.0.0,"
        + "com.ibm.esa.symptom;version=1.0.0,com.ibm.esa.inventory;version=1.0.0,"
        + "com.ibm.esa.heartbeat;version=1.0.0,com.ibm.esa.notification;version=1.0.0,"
        + "com.ibm.esa.comm;version=1.0.0,com.ibm.esa.apiservice;version=1.0.0,"
        + "com.ibm.esa.utils;version=1.0.0,org.osgi.service.cm;version=1.6.1,"
        + "org.osgi.service.event;version=1.4.1";

    /**
     * data becomes the instance area and config the configuration area; restart reuses both, so
     * persisted bundles and configurations survive it.
     */
    protected File data;
    private File config;
    protected Framework framework;
    protected BundleContext context;
    /** Messages logged through java.util.logging while the framework runs. */
    protected final List<String> log = new ArrayList<String>();
    /**
     * Records "loggerName message" for each record; log is guarded by its own lock because
     * framework threads publish into it while waitForLog reads it.
     */
    private final Handler handler = new Handler() {
        public void publish(LogRecord r) {
            synchronized (log) {
                log.add(r.getLoggerName() + " " + r.getMessage());
            }
        }

        public void flush() {
        }

        public void close() {
        }
    };

    @Before
    public void boot() throws Exception {
        data = Files.createTempDirectory("monitor-data").toFile();
        config = Files.createTempDirectory("monitor-config").toFile();
        // Added to the root logger so that messages from every logger are recorded.
        Logger.getLogger("").addHandler(handler);
        start();
    }

    @After
    public void shutdown() throws Exception {
        stopFramework();
        Logger.getLogger("").removeHandler(handler);
        // A test may set this logging level property, and clearing it keeps the setting from
        // leaking into the next test.
        System.clearProperty("com.ibm.esa.logging.level");
    }

    /**
     * Start the framework on the data folder with the properties and bundles of the run
     * folder's config.ini.
     */
    protected void start() throws Exception {
        // The run.dir system property must name the run folder, which holds
        // configuration/config.ini and plugins.
        File run = new File(System.getProperty("run.dir"));
        Properties ini = new Properties();
        InputStream in = new FileInputStream(new File(run, "configuration/config.ini"));
        try {
            ini.load(in);
        } finally {
            in.close();
        }
        Map<String, String> p = new HashMap<String, String>();
        // Copies the ini into a map, because newFramework takes String keys and values.
        for (String key : ini.stringPropertyNames()) {
            p.put(key, ini.getProperty(key));
        }
        p.put(Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHARED_PACKAGES);
        p.put("osgi.configuration.area", config.toURI().toString());
        p.put("osgi.instance.area", data.toURI().toString());
        // Start at level 1; the bundles then start by their levels as the launcher starts them.
        p.put(Constants.FRAMEWORK_BEGINNING_STARTLEVEL, "1");
        framework = new EquinoxFactory().newFramework(p);
        framework.start();
        context = framework.getBundleContext();
        List<Bundle> started = new ArrayList<Bundle>();
        // For example, "reference:file:a.jar@2:start" gives parts[0] "reference:file:a.jar" and
        // parts[1] "2:start". A bare name with no @ is only installed, without a level or start.
        for (String entry : ini.getProperty("osgi.bundles").split(",")) {
            // reference:file:NAME.jar[@LEVEL][:start] or [@start]
            String[] parts = entry.trim().split("@");
            // After a restart the bundle is already known at its location, so it is not installed
            // again.
            Bundle b = context.getBundle(parts[0]);
            if (b == null) {
                // Replacing "file:" with the plugins folder's URI makes the bare jar name resolve
                // inside that folder, and the bundle is read from the resulting URL.
                b = context.installBundle(parts[0], new URL(parts[0].replace("file:",
                    new File(run, "plugins").toURI().toString())).openStream());
            }
            if (parts.length > 1) {
                // "2:start" leaves "2", while "start" leaves "", which falls back to
                // osgi.bundles.defaultStartLevel.
                String level = parts[1].replace(":start", "").replace("start", "");
                b.adapt(BundleStartLevel.class).setStartLevel(
                    Integer.parseInt(level.length() > 0 ? level : ini.getProperty("osgi.bundles.defaultStartLevel")));
                if (parts[1].endsWith("start")) {
                    started.add(b);
                }
            }
        }
        // start only marks each bundle to be started; bundles above the current level activate
        // once the framework level reaches theirs.
        for (Bundle b : started) {
            b.start();
        }
        final CountDownLatch levelReached = new CountDownLatch(1);
        // Raising the level to 6 activates the marked bundles level by level, and the listener
        // fires once the change completes.
        framework.adapt(FrameworkStartLevel.class).setStartLevel(6, new FrameworkListener() {
            public void frameworkEvent(FrameworkEvent event) {
                levelReached.countDown();
            }
        });
        // await answers false after 30 s without failing, so the test goes on either way.
        levelReached.await(30, TimeUnit.SECONDS);
    }

    /** Stop the framework and start it again on the same data and configuration folders. */
    protected void restart() throws Exception {
        stopFramework();
        start();
    }

    private void stopFramework() throws Exception {
        framework.stop();
        // Waits up to 30 s for the framework to finish stopping.
        framework.waitForStop(30000);
    }

    protected Bundle monitorBundle() {
        for (Bundle b : context.getBundles()) {
            if ("com.ibm.esa.monitor".equals(b.getSymbolicName())) {
                return b;
            }
        }
        throw new AssertionError("monitor bundle not installed");
    }

    /** The service of that class, waiting up to 10 s for it. */
    protected <T> T service(final Class<T> c) throws Exception {
        return waitFor(new Callable<T>() {
            public T call() {
                // getServiceReference answers the highest-ranked reference, or null, which keeps
                // waitFor polling.
                ServiceReference ref = context.getServiceReference(c.getName());
                return ref == null ? null : c.cast(context.getService(ref));
            }
        });
    }

    /**
     * The active monitoring service of that class, and of that id unless it is null, of the
     * system the filter names, waiting for it.
     */
    protected <T> T monitoringService(final String systemFilter, final Class<T> c, final String id) throws Exception {
        return waitFor(new Callable<T>() {
            public T call() throws Exception {
                ServiceReference[] refs = context.getServiceReferences(IMonitoredSystem.class.getName(), systemFilter);
                if (refs != null) {
                    // Only the first system that matches the filter is searched for a matching
                    // enabled service.
                    for (IMonitoringService s : ((IMonitoredSystem) context.getService(refs[0])).getServices()) {
                        if (c.isInstance(s) && s.isEnabled() && (id == null || id.equals(s.getServiceId()))) {
                            return c.cast(s);
                        }
                    }
                }
                return null;
            }
        });
    }

    /** Create a monitoring profile of the factory through configadmin. */
    protected Configuration createProfile(String factoryPid, String id, String type, int interval, int units)
        throws Exception {
        Configuration c = service(IConfigurationAdmin.class).createFactoryConfiguration(factoryPid);
        Hashtable p = new Hashtable();
        p.put("monitor.profile.id", id);
        p.put("monitor.profile.type", type);
        p.put("monitor.profile.interval", interval);
        p.put("monitor.profile.interval.units", units);
        // update stores the properties, and configadmin passes them to the factory asynchronously,
        // so callers wait for the resulting profile.
        c.update(p);
        return c;
    }

    /** Register a service as another bundle would. */
    protected ServiceRegistration register(Class c, Object service, Object... keysAndValues) {
        Dictionary p = new Hashtable();
        // The arguments alternate key and value; for example, (SERVICE_RANKING, 100) gives a
        // single property.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            p.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return context.registerService(c.getName(), service, p);
    }

    /** Poll until the callable answers non-null and non-false, for up to 10 s. */
    protected static <T> T waitFor(Callable<T> c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            T t = c.call();
            // Any non-null answer ends the wait except Boolean.FALSE, so a Callable can answer
            // either a value or a condition.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            // The deadline is checked after each call, so one last call is always made after 10 s
            // before the wait fails.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }

    /** The first logged message that holds the text, waiting for it. */
    protected String waitForLog(final String text) throws Exception {
        return waitFor(new Callable<String>() {
            public String call() {
                synchronized (log) {
                    // Messages are searched in the order they were logged, so the earliest match
                    // is returned.
                    for (String s : log) {
                        if (s.contains(text)) {
                            return s;
                        }
                    }
                }
                return null;
            }
        });
    }

    /** Run a console command of the registered CommandProviders and answer what it printed. */
    protected String console(String command) throws Exception {
        final StringBuilder out = new StringBuilder();
        // Collects everything a command prints, while nextArgument answers null so that commands
        // see no arguments.
        CommandInterpreter ci = new CommandInterpreter() {
            public String nextArgument() { return null; }
            public Object execute(String cmd) { return null; }
            public void print(Object o) { out.append(o); }
            public void println() { out.append('\n'); }
            public void println(Object o) { out.append(o).append('\n'); }
            public void printStackTrace(Throwable t) { out.append(t); }
            public void printDictionary(Dictionary dic, String title) { out.append(title).append(dic); }
            public void printBundleResource(Bundle bundle, String resource) { }
        };
        for (ServiceReference ref : context.getServiceReferences(CommandProvider.class.getName(), null)) {
            Object provider = context.getService(ref);
            try {
                // Equinox console commands are public methods named "_" plus the command name that
                // take a CommandInterpreter; the first provider that has one runs it.
                provider.getClass().getMethod("_" + command, CommandInterpreter.class).invoke(provider, ci);
                return out.toString();
            } catch (NoSuchMethodException e) {
                // another provider's command
            }
        }
        throw new AssertionError("no command " + command);
    }

}
