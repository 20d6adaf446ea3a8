package com.ibm.esa.monitor.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * To manage a chain of event listeners
 */
public class  EventListenerChain {
	
	protected List listeners;
	
	public Iterator listeners() {
		return listeners(null);
	}
	
	/**
	 * Iterates over a copy taken under the lock, so changes made during iteration are not seen and
	 * cause no ConcurrentModificationException.
	 */
	public Iterator listeners(QualificationFilter filter) {
		synchronized (this) {
			if ( listeners != null ) {
				return new Enumerator(new ArrayList(listeners), filter);
			} else {
				return new Iterator() {
					public void remove() {throw new UnsupportedOperationException();}
					public boolean hasNext() {return false;}
					public Object next() {throw new NoSuchElementException();}
				};
			}
		}
	}
	
	public synchronized boolean isEmpty() {
		return (listeners != null && ! listeners.isEmpty())? false: true;
	}
	
	public synchronized void removeListener(Object listener) {
		if ( listeners != null ) {
			// Every occurrence goes, so duplicate registrations are cleared. Each entry is asked
			// (a Wrapper compares its listener), as the listener itself does not know the Wrapper.
			for ( Iterator i = listeners.iterator(); i.hasNext(); ) {
				if ( i.next().equals(listener) )
					i.remove();
			}
		}
	}
	
	public synchronized void addListener(Object listener) {
		if ( listeners == null )
			listeners = new ArrayList();
		// Duplicates are allowed; the same listener then appears once per entry during iteration.
		listeners.add(listener);
	}
	
	public synchronized void addListener(Object listener, Object qualification) {
		if ( listeners == null )
			listeners = new ArrayList();
		listeners.add(new Wrapper(listener, qualification));
	}
	
	class Enumerator implements Iterator {
		Iterator i;
		QualificationFilter filter;
		Object listener; // next fetched listener
		
		public Enumerator(List targets, QualificationFilter filter) {
			i = targets.iterator();
			this.filter = filter;
		}
		
		public void remove() {
			throw new UnsupportedOperationException();
		}
		
		public boolean hasNext() {
			// A listener found by an earlier hasNext and not yet taken by next is kept.
			if ( listener != null )
				return true;
			while( i.hasNext() ) {
				Object t = i.next();
				// Plain listeners are always yielded. A wrapped listener is yielded without a filter
				// or with a null qualification; otherwise the filter decides.
				if ( ! (t instanceof Wrapper) ) {
					listener = t;
					return true;
				}
				Wrapper wrapper = (Wrapper) t;
				if ( filter == null || wrapper.qualification == null ) {
					listener = wrapper.listener;
					return true;
				}
				if ( filter.accept(wrapper.qualification) ) {
					listener = wrapper.listener;
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the entry that hasNext finds, and takes it, so the next call finds the one after.
		 */
		public Object next() {
			if ( !hasNext() )
				throw new NoSuchElementException();
			Object next = listener;
			listener = null;
			return next;
		}
	}
	
	// wrapper for listeners and their qualification
	class Wrapper {
		
		Object listener;
		Object qualification;
		
		public Wrapper(Object listener, Object qualification){
			this.listener = listener;
			this.qualification = qualification;
		}
		
		public boolean equals(Object o) {
			return listener.equals(o);
		}
	}
	
	public interface QualificationFilter {
		
		boolean accept(Object qualification);
	}

}
