package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * <p>JournalFile manages the persistent data for a JournalHandler.  For
 * example, an instance of JournalHandler might have a persistent hashtable,
 * and it delegates persistence management to a corresponding JournalFile.
 * Each type of persistence manager must implement the JournalHandler 
 * interface.</p>
 * <p>A JournalFile instance holds physical "file units" which provide the
 * actual file-storage for the JournalHandler.  These units are named according
 * to the "fileName" parameter provided in the constructor.  Note that logfile
 * names are named as "fileName" plus logfile number.  Thus, logfiles must be
 * named fairly distinctively as compared to "plain" file name.  Though not
 * recommended, it is possible to have a plain file and a logfile with the
 * same apparent "name".</p>
 * <p>To use this class, one instantiates a JournalFile with the proper 
 * parameters.  Next, "recoverSnapshot" is invoked.  The "recoverSnapshot"
 * is then responsible for recovering both the snapshot and the logfiles,
 * by invoking the corresponding methods on the JournalHandler.  Note that
 * if recovery fails, an exception is thrown.</p>
 * <p>If "recoverSnapshot" completes normally, the recovery process can 
 * proceed as configured.  The application may set the snapshot threshold
 * via "setSnapshotThreshold" to control the maximum number of logfiles
 * to be generated before taking another snapshot.  Each logged update is
 * serialized into an XML file with the name of "fileName" plus logfile
 * number.  These files are recommended to have a distinctive naming 
 * convention to avoid collisions with plain files.</p>
 * <p>After the JournalFile has started, the application should invoke
 * "recordUpdate" to write the (presumably) serialized data into a file
 * for persistency.</p>
 * <p>When a snapshot needs to be taken, the "takeSnapshot" method is invoked
 * to invoke the JournalHandler's "takeSnapshot" implementation; the snapshot
 * is first written to a pre-snapshot file before the logfiles are truncated
 * and the plain file is overwritten.</p>
 * @see JournalHandler
 */
public final class JournalFile {
	
	private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006.";

	/**
	 * A threshold of 0 turns off automatic snapshots; recordUpdate then only writes logfiles.
	 */
	public static final int NO_AUTO_SNAPSHOT = 0;
	
	private File filePath;
	private String fileName;
	private JournalHandler handler;

	/**
	 * <p>A secondary constructor for convenience, which allows the 
	 * application to provide a String representing the file directory.
	 * @param pathname The directory in which the journal file is being 
	 * managed by this JournalFile instance.
	 * @param name The file name associated with this journal file, which is
	 * also used as the basis for generating logfile names.
	 * @param handler An instance of JournalHandler.  The handler is responsible
	 * for generating/restoring snapshots. 
	 */
	public JournalFile(String pathname, String name, 
			JournalHandler handler) throws IOException {
		this(new File(pathname), name, handler);
	}
	
	/**
	 * <p>Creates a journal file for the given directory, name and handler.
	 * No file is read or written until recovery, an update or a snapshot
	 * is requested.</p>
	 * @param path The directory in which the journal file is being 
	 * managed by this JournalFile instance.
	 * @param name The file name associated with this journal file, which is
	 * also used as the basis for generating logfile names.
	 * @param handler An instance of JournalHandler.  The handler is responsible
	 * for generating/restoring snapshots. 
	 */
	public JournalFile(File path, String name, JournalHandler handler)
			throws IOException {
		
		Assert.isNotNull(path);
		Assert.isNotNull(name);
		Assert.isNotNull(handler);
		
		this.filePath = path;
		this.fileName = name;
		this.handler = handler;
		
		// The logger is static, so each construction resets the level for every instance.
		logger.setLevel (LogFactory.getJavaLogLevel());
	}
	
	public int getSnapshotThreshold() {
		return snapshotThreshold;
	}
	
	public boolean isInRecovery() {
		return inRecovery;
	}
	
	/**
	 * <p>Sets the appropriate snapshot threshold, which is the maximum
	 * number of logfiles to be written prior to another snapshot.</p>
	 * @param threshold The maximum threshold or the logged updates to record
	 * prior to taking another snapshot.
	 */
	public void setSnapshotThreshold(int threshold) {
		// Negative values are rejected; 0 means NO_AUTO_SNAPSHOT.
		Assert.isTrue(threshold >= 0);
		this.snapshotThreshold = threshold;
	}
	
	/**
	 * <p>Performs recovery of the snapshot associated with this JournalFile.
	 * Once recovered, it proceeds to recover all logfiles.</p>
	 * @throws Exception If there is an unexpected error in recovering the
	 * snapshot, it is thrown.
	 */
	public synchronized void recoverSnapshot() throws Exception {
		// True only while this method runs; the finally block clears it even when recovery throws.
		inRecovery = true;
		try {
			// if there is a preSnapshot, then recover from that instead
			// of the current snapshot
			File preSnapshot = getFile(SNAPSHOT_PRE_EXT);
			// A leftover pre-snapshot means takeSnapshot stopped partway, possibly after deleting
			// logfiles. It already holds the full state, so no logfiles are replayed after it, and
			// the snapshot is taken again to finish what was stopped.
			if (preSnapshot.exists()) {
				try {
					recoverSnapshot(preSnapshot);
					takeSnapshot();
					return;
				} catch (Exception e) {
					// An unreadable pre-snapshot falls back to the regular snapshot plus logfiles.
					logger.log(Level.WARNING, 
						NLS.bind("Unexpected error reading pre-commit snapshot file \"{0}\":\n{1}",
						preSnapshot, e));
				}
			}
			
			// otherwise recover the current snapshot and all logfiles.
			File snapshot = getFile(SNAPSHOT_EXT);
			// Without a snapshot the logfiles are still replayed, since the updates recorded before
			// the first snapshot are only there.
			if (snapshot.exists()) {
				recoverSnapshot(snapshot);
			}
			recoverLogFiles();
		} finally {
			inRecovery = false;
		}
	}
	
	/**
	 * <p>Take a "snapshot" of the associated data.  The handler is
	 * responsible for writing this data.  Once this is completed, this
	 * method truncates the logfiles.</p>
	 * @throws IOException If unexpected error occurs during the snapshot,
	 * this exception is thrown.
	 */
	public synchronized void takeSnapshot() throws IOException {
		XMLMemento root = 
				XMLMemento.createWriteRoot("snapshot");
		handler.takeSnapshot(root);
		
		// first write the data to the pre-snapshot, then truncate
		File preSnapshot = getFile(SNAPSHOT_PRE_EXT);
		// Written before anything is deleted, so an interruption at any later step still leaves a
		// complete copy for recoverSnapshot.
		root.write(preSnapshot);
		
		// reset logfile count and delete logfiles
		logWrites = 0;
		deleteLogFiles();
		
		// delete snapshot.  write real snapshot. delete presnapshot
		File snapshot = getFile(SNAPSHOT_EXT);
		snapshot.delete();
		root.write(snapshot);	// this should be a "preCommit" mechanism
		// Removed last, only once the real snapshot has been written.
		preSnapshot.delete();
	}
	
	/**
	 * <p>Records a logged update by delegation to the associated handler.
	 * @param data The data to be logged is passed to the handler's implementation
	 * of the "recordUpdate" method with a brand new XMLMemento object
	 * as the wrapper for the payload.</p>
	 * @throws IOException If unexpected error occurs during the write operation,
	 * then this exception is thrown.
	 */
	public synchronized void recordUpdate(Object data) throws IOException {
		recordUpdate(data, false);
	}
	
	/**
	 * <p>Records a logged update by delegation to the associated handler,
	 * and takes a snapshot once the snapshot threshold is reached.</p>
	 * @param data The data to be logged is passed to the handler's implementation
	 * of the "recordUpdate" method with a brand new XMLMemento object
	 * as the wrapper for the payload.
	 * @param error Currently unused.
	 * @throws IOException If unexpected error occurs during the write operation,
	 * then this exception is thrown.
	 */
	public synchronized void recordUpdate(Object data, 
			boolean error) throws IOException {
		XMLMemento root = 
				XMLMemento.createWriteRoot("update");
		handler.recordUpdate(root, data);
		
		// Files are numbered from this counter. For example, name "jobs" with logWrites 3 writes
		// "jobs3.logfile".
		File logFile = getLogFile(logWrites);
		root.write(logFile);
		
		logWrites++;
		
		// With a threshold of 5, the fifth update writes file number 4 and then snapshots, which
		// deletes all logfiles.
		if (snapshotThreshold > NO_AUTO_SNAPSHOT && 
					logWrites >= snapshotThreshold) {
			logWrites = 0;
			takeSnapshot();
		}
	}

	/**
	 * Holds no open resources, so there is nothing to release.
	 */
	public void close() throws IOException {
	}
	
	/**
	 * <p>Delete backup file, destination file, and all logfiles.</p>
	 */
	public synchronized void delete() {
		try {
			close();
		} catch (IOException e) {
			// ignore
		}
		getFile(SNAPSHOT_PRE_EXT).delete();
		getFile(SNAPSHOT_EXT).delete();
		deleteLogFiles();
	}
	
	// -------------------------------------------------------------------------
	// Implementation
	// -------------------------------------------------------------------------
	
	/**
	 * Recovers the appropriate file for the snapshot.
	 */
	private void recoverSnapshot(File theFile) throws Exception {
		// Exceptions propagate to the public recoverSnapshot, which decides whether to fall back.
		IMemento memento = XMLMemento.createReadRoot(theFile);
		handler.recoverSnapshot(memento);
	}
	
	/**
	 * Recovers all logged files, in the order returned by getLogFiles.
	 */
	private void recoverLogFiles() {
		// A logfile that cannot be read or applied is logged and skipped; later ones are still
		// applied.
		File[] files = getLogFiles();
		for (int i=0; i < files.length; i++) {
			IMemento memento = null;
			try {
				memento = XMLMemento.createReadRoot(files[i]);
			} catch (Exception e) {
				logger.log(Level.WARNING, 
					NLS.bind("Error reading logfile \"{0}\":\n{1}", 
					files[i], e));
				continue;
			}
			try {
				handler.applyUpdate(memento);
			} catch (Exception e) {
				logger.log(Level.WARNING, 
					NLS.bind("Unexpected error applying update from logfile \"{0}\":\n{1}", 
					files[i], e));
			}
		}
		// New logfiles are numbered after the recovered ones, which the snapshot does not hold.
		logWrites = files.length;
	}
	
	private void deleteLogFiles() {
		File[] files = getLogFiles();
		for (int i=0; i < files.length; i++)
			files[i].delete();
	}
	
	/**
	 * Returns the appropriate snapshot file.
	 * @return The appropriate file, which will not be truncated by the 
	 * application.
	 */
	private File getFile(String ext) {
		// For example, "jobs" with SNAPSHOT_EXT gives "jobs.snapshot" in filePath.
		return new File(filePath, fileName + ext);
	}
	
	/**
	 * Returns the appropriate logfile name in which the logged
	 * update is being written into.
	 */
	private File getLogFile(int fileNumber) {
		return new File(filePath, 
			fileName + fileNumber + LOGFILE_EXT);
	}
	
	/**
	 * Returns all logfiles in the directory, sorted by number.
	 * @return The logfiles to be recovered.
	 */
	private File[] getLogFiles() {
		// Matches this journal's names only, its name then a number, so another journal in the
		// same directory keeps its own logfiles.
		File[] logs = filePath.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.matches(Pattern.quote(fileName) + "[0-9]+" + Pattern.quote(LOGFILE_EXT));
			}
		});
		List list = Arrays.asList(logs);
		// Shorter names first, then by path name, so "jobs2" comes before "jobs10".
		Collections.sort(list, new Comparator() {
			public int compare(Object o1, Object o2) {
				File f1 = (File)o1;
				File f2 = (File)o2;
				int c = f1.getName().length() - f2.getName().length();
				return c != 0 ? c : f1.compareTo(f2);
			}
			
		});
		return (File[])list.toArray(new File[list.size()]);
	}

	private int snapshotThreshold = NO_AUTO_SNAPSHOT;
	private int logWrites = 0;
	
	private boolean inRecovery;
	
	/**
	 * Does not end in LOGFILE_EXT, so getLogFiles never picks it up.
	 */
	private static final String SNAPSHOT_PRE_EXT = ".snapshot1";	
	private static final String SNAPSHOT_EXT = ".snapshot";
	private static final String LOGFILE_EXT = ".logfile";
	

    //	Uses Java Logging to log messages.
    public final static Logger logger = 
    	Logger.getLogger(JournalFile.class.getName());
    
    static final long serialVersionUID = 10000L;
}
