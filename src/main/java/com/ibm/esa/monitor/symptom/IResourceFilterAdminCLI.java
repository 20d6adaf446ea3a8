package com.ibm.esa.monitor.symptom;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Creates, lists, reads, updates and deletes the resource filters of the command line.
 */
public interface IResourceFilterAdminCLI {

    public IResourceFilterCLI createFilter(Dictionary properties) throws IOException;

    public IResourceFilterCLI[] listFilters(String expression) throws InvalidSyntaxException;

    public boolean deleteFilter(IResourceFilterCLI filter);

    public boolean updateFilter(IResourceFilterCLI filter, Dictionary properties) throws IOException;

    public IResourceFilterCLI getFilter(String filterId);
}
