/*
 * Stand-in for the agent's communicator bundle (com.ibm.esa.comm): an event of
 * the communicator about a transmission.
 */
package com.ibm.esa.comm;

public class IBMCommunicatorEvent {

    private final int type;
    private final int reason;
    private final String systemId;
    private final String descriptor;

    public IBMCommunicatorEvent(int type, int reason, String systemId, String descriptor) {
        this.type = type;
        this.reason = reason;
        this.systemId = systemId;
        this.descriptor = descriptor;
    }

    public int getType() { return type; }

    public int getReason() { return reason; }

    public String getSystemId() { return systemId; }

    public String getDescriptor() { return descriptor; }
}
