/*
 * Stand-in for the agent's communicator bundle (com.ibm.esa.comm): receives the
 * communicator's events.
 */
package com.ibm.esa.comm;

public interface IIBMCommunicatorListener {

    public void commEvent(IBMCommunicatorEvent event);
}
