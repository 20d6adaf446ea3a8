package com.ibm.esa.monitor.symptom;

/**
 * A resource filter of the command line, with its operating system type and platform.
 */
public interface IResourceFilterCLI extends IResourceFilter {

    public String getOSType();

    public String getPlatform();
}
