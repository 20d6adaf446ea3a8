/*
 * Stand-in for the agent's heartbeat bundle (com.ibm.esa.heartbeat): the
 * heartbeat of one or more systems.
 */
package com.ibm.esa.heartbeat;

import java.util.Arrays;

public class Heartbeat {

    private String[] systemIds;
    private String serviceId;

    public Heartbeat() {
    }

    public Heartbeat(String systemId, String serviceId) {
        this.systemIds = new String[] { systemId };
        this.serviceId = serviceId;
    }

    public String[] getSystemIds() { return systemIds; }

    public void setSystemIds(String[] systemIds) { this.systemIds = systemIds; }

    public String getServiceId() { return serviceId; }

    public String toString() {
        return "Heartbeat[systems=" + (systemIds == null ? null : Arrays.asList(systemIds)) //$NON-NLS-1$
            + ", service=" + serviceId + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
