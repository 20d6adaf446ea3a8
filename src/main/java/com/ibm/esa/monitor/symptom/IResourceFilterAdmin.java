/*
 * Handles resource filters as IResourceFilter objects, each a named range of resource names with
 * its own id; listFilters picks filters by an expression string and throws InvalidSyntaxException
 * when that expression is malformed.
 */
package com.ibm.esa.monitor.symptom;

import java.io.IOException;
import java.util.Dictionary;

import org.osgi.framework.InvalidSyntaxException;

/**
 * Creates, lists, reads, updates and deletes resource filters.
 */
public interface IResourceFilterAdmin {

    public IResourceFilter createFilter(Dictionary properties) throws IOException;

    public IResourceFilter[] listFilters(String expression) throws InvalidSyntaxException;

    public boolean deleteFilter(IResourceFilter filter);

    public boolean updateFilter(IResourceFilter filter, Dictionary properties) throws IOException;

    public IResourceFilter getFilter(String filterId);
}
