package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * A runnable FIFO queue.
 *
 * <p>This is a fully-synchronized BLOCKING FIFO <em>queue</em> that holds a
 * list of {@link Runnable} instances.  Items are added to the queue for
 * processing using {@link #add(Runnable)}, and one may control the lifecycle
 * of the queue with {@link #start()} and {@link #close()}.
 *
 * <p><strong>NOTE:</strong> ensure the queue is {@link #close() closed} when
 * finished with the queue/thread.
 *
 */
public class RunnableFifoQueue extends Thread {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

    /**
     * Constructor
     */     
    public RunnableFifoQueue() {
         // A daemon thread, so an unclosed queue does not keep the JVM alive. Nothing runs until
         // start() is called.
         this.setDaemon(true);
         this.running = true;              
    }

    /**
     * Constructor
     * 
     * @param name the name of the thread
     */     
    public RunnableFifoQueue(String name) {
         super(name);           
         // The logger is static, so the level set here applies to every instance.
         logger.setLevel(LogFactory.getJavaLogLevel());       
         this.setDaemon(true);
         this.running = true;              
    }

   /**
    * Closes the queue.  This should be called when a clean exit is desired.
    * Remaining queued items are removed and ignored.
    */     
    public synchronized void close() {
        // Items still queued are dropped and never run.
        this.running = false;
        this.queue.clear();
        this.notifyAll();
    }

    /**
     * Runs the queued items in order until the queue is closed.
     */     
    public void run() {
    
        while( this.running ) {
        
            Runnable r = null;
            

            try {
                // On interruption r stays null and the loop goes back to check running.
                r = (Runnable) remove(); 
            } catch (  InterruptedException e ) {            
                System.out.println( e );                
            }
            
            // running is checked again so that an item taken just before close() is not run.
            if ( this.running && r != null ) {
                try {
                    r.run();
                } catch ( Exception e ) {
                	// Exceptions from a task are logged and the worker carries on. An Error is not
                	// caught and ends the thread.
                	logger.log(Level.WARNING, NLS.bind("Unexpected error running Runnable:\n{0}",e));
                }
            }
        }               
    }
   /**
    * Adds an object to be processed.
    * 
    * @param r
    */     
    public synchronized void add(Runnable r) {
        // A null entry is accepted and later skipped by run.
        this.queue.add(r);
        this.notifyAll();
    }
    
    /**
     * Removes the next runnable to be processed.  If the queue is empty
     * then this blocks until another thread adds an entry to the list,
     * or the queue is closed.
     * @return the next runnable in the queue, or null once closed
     */     
    private synchronized Object remove() throws InterruptedException { 
    
        while ( this.queue.isEmpty() && this.running ) {      
            wait();            
        }
        if ( this.queue.isEmpty() ) {
            return null;
        }
        
        // The head of the list is the oldest entry, which gives FIFO order.
        Object obj = this.queue.get( 0 );
        queue.remove( 0 );                        
        notifyAll();
        return obj;
    }
    

    private List queue = new ArrayList();
    private  boolean running;
	public static final Logger logger = Logger.getLogger(RunnableFifoQueue.class
			.getName());
	static final long serialVersionUID = 10000L;
}
