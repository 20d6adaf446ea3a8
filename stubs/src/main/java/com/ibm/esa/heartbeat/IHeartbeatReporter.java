/*
 * Stand-in for the agent's heartbeat bundle (com.ibm.esa.heartbeat): receives
 * the heartbeats to report.
 */
package com.ibm.esa.heartbeat;

public interface IHeartbeatReporter {

    public void reportHeartbeat(Heartbeat heartbeat) throws HeartbeatException;
}
