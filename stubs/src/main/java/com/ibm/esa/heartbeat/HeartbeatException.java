/*
 * Stand-in for the agent's heartbeat bundle (com.ibm.esa.heartbeat): a
 * heartbeat that could not be reported.
 */
package com.ibm.esa.heartbeat;

public class HeartbeatException extends Exception {

    static final long serialVersionUID = 10000L;

    public HeartbeatException(String message) {
        super(message);
    }
}
