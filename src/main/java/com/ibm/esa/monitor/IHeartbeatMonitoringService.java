package com.ibm.esa.monitor;

import com.ibm.esa.heartbeat.HeartbeatException;

/**
 * A monitoring service that sends the heartbeat of its system.
 */
public interface IHeartbeatMonitoringService extends IMonitoringService {

    /**
     * Send a heartbeat now.
     * @throws HeartbeatException if the heartbeat could not be reported.
     */
    public void sendHeartbeat() throws HeartbeatException;
}
