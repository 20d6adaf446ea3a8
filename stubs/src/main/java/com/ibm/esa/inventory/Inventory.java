/*
 * Stand-in for the agent's inventory bundle (com.ibm.esa.inventory): the
 * inventory of a system, its data files and their type.
 */
package com.ibm.esa.inventory;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

public class Inventory {

    private final String systemId;
    private final String providerId;
    private File[] data;
    private String dataType;
    private Date collectionDate;

    public Inventory(String systemId, String providerId) {
        this.systemId = systemId;
        this.providerId = providerId;
    }

    public String getSystemId() { return systemId; }

    public String getProviderId() { return providerId; }

    public void setData(File[] data, String type) {
        this.data = data;
        this.dataType = type;
    }

    public File[] getData() { return data; }

    public String getDataType() { return dataType; }

    public Date getCollectionDate() { return collectionDate; }

    public void setCollectionDate(Date collectionDate) { this.collectionDate = collectionDate; }

    public String toString() {
        return "Inventory[system=" + systemId + ", provider=" + providerId + ", type=" + dataType //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + ", files=" + (data == null ? null : Arrays.asList(data)) + ", collected=" + collectionDate + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }
}
