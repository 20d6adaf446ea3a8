package com.ibm.esa.monitor.utils;

/**
 * JournalFile calls every method while holding its own lock. recoverSnapshot and applyUpdate must
 * read back what takeSnapshot and recordUpdate wrote, under root elements "snapshot" and "update".
 * An exception from applyUpdate is logged, and the remaining updates are still applied. An
 * exception from recoverSnapshot ends recovery unless it came from the pre-snapshot.
 */
public interface JournalHandler {
	
	/**
	 * <p>Serializes the underlying data into the memento for persistent storage.</p>
	 * @param memento An empty XMLMemento instance that can be used to serialize
	 * the underlying data for persistence.
	 */
	public void takeSnapshot(IMemento memento);
	
	/**
	 * <p>Restores the underlying data from a previously stored snapshot.</p>
	 * @param memento The memento read from the persistent snapshot.
	 */
	public void recoverSnapshot(IMemento memento);
	
	/**
	 * <p>Records a logged <b>update</b> to this JournalHandler.  This does
	 * not take the place of taking a snapshot, but is a mechanism to allow
	 * one to replicate the internal state of the data through logging.</p>
	 * @param memento An empty XMLMemento instance that can be used to serialize
	 * the initial data for persistent storage.
	 * @param update The payload representing the logged update is passed in the
	 * second parameter so serialization can proceed.
	 */
	public void recordUpdate(IMemento memento, Object update);
	
	/**
	 * <p>Applies an update previously recorded through the recordUpdate method.
	 * It is expected that the memento parameter is populated from the persistent
	 * store and the reference implementation can thus transform this data into
	 * Java objects corresponding to the operation that was previously logged.
	 * This method is called sequentially, one update at a time, in the correct
	 * order so that the underlying data matches the data prior to an unexpected
	 * failure of the hosting application.</p>
	 * @param memento The memento object, created prior, and on which we are
	 * only expected to call the get methods according to the internal format
	 * of the memento before the data is recorded.
	 */
	public void applyUpdate(IMemento memento);
	
}
