/*
 * Stand-in for the agent's utils bundle (com.ibm.esa.utils): runs the tasks
 * added to it one at a time, in order, on its own thread, from construction on.
 */
package com.ibm.esa.utils;

import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SerializedTaskQueue {

    public static final Logger logger = Logger.getLogger(SerializedTaskQueue.class.getName());

    private final LinkedList pending = new LinkedList();
    private final Thread worker;
    private boolean closed;

    public SerializedTaskQueue(String name) {
        worker = new Thread(new Runnable() {
            public void run() {
                work();
            }
        }, name);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Add a task to the end of the queue.
     */
    public synchronized void add(Runnable task) {
        if (closed) {
            return;
        }
        pending.add(task);
        notifyAll();
    }

    /**
     * Add a task unless an equal task is pending.
     */
    public synchronized void addExclusive(Runnable task) {
        if (!pending.contains(task)) {
            add(task);
        }
    }

    /**
     * Drop the pending tasks.
     */
    public synchronized void clear() {
        pending.clear();
    }

    /**
     * Drop the pending tasks and end the thread once the running task ends.
     */
    public synchronized void close() {
        closed = true;
        pending.clear();
        notifyAll();
    }

    /**
     * @return The number of pending tasks.
     */
    public synchronized int size() {
        return pending.size();
    }

    private void work() {
        while (true) {
            Runnable task;
            synchronized (this) {
                while (!closed && pending.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (closed) {
                    return;
                }
                task = (Runnable) pending.removeFirst();
            }
            try {
                task.run();
            } catch (Throwable t) {
                logger.log(Level.WARNING, "Task failed in " + worker.getName(), t); //$NON-NLS-1$
            }
        }
    }
}
