/*
 * Runs a background thread that deletes old files following rules that other bundles register as
 * IFileRemoverRules services. A ServiceTracker opened in the constructor wraps each arriving rule
 * in a WorkerProxy and drops it when its service goes away. Meanwhile run loops over that list,
 * executing each due worker and then sleeping until the nearest next one. Workers and callbacks
 * share only the copy-on-write list, so tracker callbacks can change it while the loop walks a
 * snapshot; the thread must be started after construction and is ended through cancel.
 */
package com.ibm.esa.monitor.housekeeping;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * The HouseKeeper is responsible for deleting file depending on the rules 
 * registered by other bundles
 */

public class HouseKeeper extends Thread implements ServiceTrackerCustomizer {

    /**
     * Three minutes: the initial sleep in run, and also the window in which a cleaner counts as
     * due, so a rule due in 120000 ms runs now instead of after another sleep.
     */
    private static final long MINIMUM_DELAY = 180000L;

    private BundleContext bc;
    private List<WorkerProxy>cleaners;
    private boolean cancelled = false;

    public HouseKeeper(BundleContext context) {
        super();
        this.bc = context;
        this.cleaners = new CopyOnWriteArrayList<WorkerProxy>();
        // Opening the tracker calls addingService for matching services already registered, so
        // cleaners may be filled before the thread starts.
        ServiceTracker tracker = new ServiceTracker(
                bc ,
                IFileRemoverRules.class.getName() ,
                this );
        tracker.open();
    }

    public void run() {
        //my own initial delay
        try {
            sleep(MINIMUM_DELAY);
        } catch(InterruptedException e) {}

        // cancel sets the flag and interrupts any sleep, so the loop ends at its next check.
        while(!cancelled) {
            long delay = executeCleaners();
            // wait until the next cleaner is due
            if (delay > 0) {
                try {
                    sleep(delay);
                } catch(InterruptedException e) {}
            }
        }
    }

    /**
     * Executes the cleaners and returns the smallest delay between the same cleaners
     * @return the delay in milliseconds until the next cleaner is due
     */
    private long executeCleaners() {
        // With no cleaners the thread sleeps two days; otherwise it sleeps the smallest remaining
        // wait after the pass, e.g. rules of one day and one hour, both just run, give about
        // 3600000 ms.
        long ret = 172800000L;//two days by default
        if (null != cleaners&& cleaners.size() > 0) {
            for (WorkerProxy cleaner : cleaners) {
                if ( null != cleaner ) {
                    // A cleaner that has never run reports 0, so each new rule runs on the first
                    // pass after it is added.
                    long next = cleaner.nextExecution();
                    if (next < MINIMUM_DELAY) {
                        cleaner.execute();
                    }
                    // Read again after execute so a cleaner that just ran contributes its full
                    // frequency rather than a stale small value.
                    next = cleaner.nextExecution();
                    if ( next < ret ) {
                        ret = next;
                    }
                }
            }
            return ret;
        }
        return ret;
    }

    public Object addingService(ServiceReference ref) {
        IFileRemoverRules cleaner = (IFileRemoverRules)bc.getService(ref);
        addCleaner(cleaner);
        return cleaner;
    }

    private void addCleaner( IFileRemoverRules cleaner ) {
        cleaners.add( new WorkerProxy( cleaner ));
    }

    public void modifiedService(ServiceReference reference, Object service) {
    }

    public void removedService(ServiceReference reference, Object service) {
        for (WorkerProxy cleaner : cleaners) {
            // Matched by identity against the object addingService returned; removing while
            // iterating is allowed because the loop walks a snapshot of the list.
            if (cleaner.settings == service) {
                cleaners.remove(cleaner);
            }
        }
        bc.ungetService(reference);
    }

    public void cancel() {
        cancelled = true;
        interrupt();
    }


    /**
     * Pairs a rule with the time it last ran; removeWhat is split at its last '/' into directory
     * and file-name pattern, e.g. "/tmp/cuod*.xml" gives "/tmp" and "cuod*.xml", and a value with
     * no '/' gives no directory.
     */
    class WorkerProxy {

        IFileRemoverRules settings;
        private Date lastExecuted = null;

        public WorkerProxy (IFileRemoverRules settings) {
            this.settings = settings;
        }

        public void execute() {
            String dir = getLocation();
            if ( null != dir ) {
                File directory = new File(dir);
                File[] files = directory.listFiles(getFilter());
                if (null != files) {
                    if ( files.length > 0) {
                        long now = System.currentTimeMillis();
                        for ( File file: files ) {
                            // Deletes a file only when its age in milliseconds exceeds olderThan,
                            // and logs each file it tried to delete.
                            if ( now - file.lastModified() > settings.olderThan()) {
                                file.delete();
                                logger.log(Level.FINEST, new StringBuilder("Removing temp file->").append(file).toString());
                            }
                        }
                    }
                }
            }
            // Stamped even when no directory was derived or nothing was deleted, so such a rule
            // still waits a full frequency before its next attempt.
            lastExecuted = new Date();
        }

        private String getLocation() {
            String ret = null;
            if ( null != settings.removeWhat()) {
                int lastIndex = settings.removeWhat().lastIndexOf("/");
                if ( lastIndex >= 0) {
                    ret = settings.removeWhat().substring(0, lastIndex );
                }
            }
            return ret;
        }

        private FilenameFilter getFilter() {
            FilenameFilter ret = null;
            Pattern pattern;
            if ( null != settings.removeWhat()) {
                int lastIndex = settings.removeWhat().lastIndexOf("/");
                if ( lastIndex >= 0) {
                    String expr = settings.removeWhat().substring(lastIndex + 1);
                    // The rest is taken literally and each '*' becomes ".+", so "cuod*.xml"
                    // matches cuod1.xml but not cuod.xml, and must match the whole file name.
                    expr = Pattern.quote(expr).replace("*", "\\E.+\\Q");
                    pattern = Pattern.compile(expr);
                    if (null != expr) {
                        ret = new FilenameFilter() {
                            public boolean accept(File dir, String name) {
                                Matcher matcher = pattern.matcher( name);
                                return matcher.matches();
                            };
                        };
                    }
                }
            }
            return ret;
        }

        public long maxAge() {
            return settings.olderThan();
        }

        public long nextExecution() {
            if ( lastExecuted == null ) {
                return 0L;
            } else {
                // Milliseconds until due: last run time plus frequency minus now, negative once
                // overdue.
                return ( lastExecuted.getTime() + settings.getFrequency() - System.currentTimeMillis() );
            }
        }

    }

    private static Logger logger = Logger.getLogger( HouseKeeper.class.getName());
}
