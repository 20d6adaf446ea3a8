/*
 * Stand-in for the agent's notification bundle (com.ibm.esa.notification):
 * the machine and event data of a notification.
 */
package com.ibm.esa.notification;

public class NotificationSNMPInfo {

    private String machineManufacturer;
    private String machineType;
    private String machineModel;
    private String machineSerialNo;
    private String ibmSaSysName;
    private int ibmSaEventType;
    private String ibmSaEventDesc;

    public void setMachineManufacturer(String s) { machineManufacturer = s; }

    public void setMachineType(String s) { machineType = s; }

    public void setMachineModel(String s) { machineModel = s; }

    public void setMachineSerialNo(String s) { machineSerialNo = s; }

    public void setIbmSaSysName(String s) { ibmSaSysName = s; }

    public void setIbmSaEventType(int type) { ibmSaEventType = type; }

    public void setIbmSaEventDesc(String s) { ibmSaEventDesc = s; }

    public String toString() {
        return "manufacturer=" + machineManufacturer + ", type=" + machineType + ", model=" + machineModel //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + ", serial=" + machineSerialNo + ", sysName=" + ibmSaSysName //$NON-NLS-1$ //$NON-NLS-2$
            + ", eventType=" + ibmSaEventType + ", eventDesc=" + ibmSaEventDesc; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
