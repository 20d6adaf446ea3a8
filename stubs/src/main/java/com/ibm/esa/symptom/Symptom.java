/*
 * Stand-in for the agent's symptom bundle (com.ibm.esa.symptom): a symptom of
 * a monitored system, as a provider reports it.
 */
package com.ibm.esa.symptom;

import java.util.Date;
import java.util.Dictionary;
import java.util.Hashtable;

public class Symptom {

    /**
     * The property that holds the name of the resource the symptom is about.
     */
    public static final String RESOURCE_NAME = "resource.name"; //$NON-NLS-1$

    private String type;
    private String systemId;
    private String providerId;
    private String description;
    private String errorCode;
    private Date errorDate;
    private Dictionary properties = new Hashtable();

    public Symptom() {
    }

    public Symptom(String type, String systemId, String providerId) {
        this.type = type;
        this.systemId = systemId;
        this.providerId = providerId;
    }

    public String getType() { return type; }

    public String getSystemId() { return systemId; }

    public void setSystemId(String systemId) { this.systemId = systemId; }

    public String getProviderId() { return providerId; }

    public void setProviderId(String providerId) { this.providerId = providerId; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getErrorCode() { return errorCode; }

    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }

    public Date getErrorDate() { return errorDate; }

    public void setErrorDate(Date errorDate) { this.errorDate = errorDate; }

    /**
     * @return The properties, never null.
     */
    public Dictionary getProperties() { return properties; }

    /**
     * @param properties The properties; null gives empty properties.
     */
    public void setProperties(Dictionary properties) {
        this.properties = properties == null ? new Hashtable() : properties;
    }

    /**
     * @return The resource.name property, or null.
     */
    public String getResourceName() {
        Object name = properties.get(RESOURCE_NAME);
        return name == null ? null : name.toString();
    }

    public String toString() {
        return "Symptom[system=" + systemId + ", provider=" + providerId + ", code=" + errorCode //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            + ", resource=" + getResourceName() + ", description=" + description //$NON-NLS-1$ //$NON-NLS-2$
            + ", properties=" + properties + "]"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
