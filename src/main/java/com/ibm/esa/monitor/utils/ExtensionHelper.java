/*
 * Collects objects from the Eclipse extension registry. parseExtensions looks up one extension
 * point, walks the top-level configuration elements of each of its extensions, and passes each
 * element to a caller-supplied ExtensionParser, keeping every non-null result. printElement writes
 * a configuration element and its whole subtree to standard output as indented XML-like text, for
 * inspecting what an extension contributes.
 */
package com.ibm.esa.monitor.utils;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;

public final class ExtensionHelper
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    static final long serialVersionUID = 10000L;

    public static Collection parseExtensions(String nameSpace, String pointName,
            ExtensionParser parser)
    {
        // A fresh ArrayList is filled and returned, so the results keep the registry's extension
        // order and element order.
        return parseExtensions(new ArrayList(), nameSpace, pointName, parser);
    }

    /**
     * Adds to the given collection and returns that same collection. Entries already in it stay,
     * so one collection can gather the results of several extension points.
     */
    public static Collection parseExtensions(Collection c, String nameSpace, String pointName,
            ExtensionParser parser)
    {
        IExtension[] exts = getExtensions(nameSpace, pointName);
        for (int i = 0; i < exts.length; i++)
        {
            IConfigurationElement[] elems = exts[i].getConfigurationElements();
            for (int j = 0; j < elems.length; j++)
            {
                // A null return skips the element, which lets a parser ignore elements it does not
                // handle.
                Object o = parser.parseExtension(elems[j]);
                if (o != null)
                {
                    c.add(o);
                }
            }
        }
        return c;
    }

    public static IExtension[] getExtensions(String nameSpace, String pointName)
    {
        IExtensionPoint pt = Platform.getExtensionRegistry().getExtensionPoint(nameSpace, pointName);
        // An unknown namespace or point name yields an empty array, so callers get no results
        // rather than an exception.
        if (pt == null)
        {
            return new IExtension[0];
        }
        return pt.getExtensions();
    }

    public interface ExtensionParser
    {
        public abstract Object parseExtension(IConfigurationElement element);
    }

    public static void printElement(IConfigurationElement elem)
    {
        printElement("", elem); //$NON-NLS-1$
    }

    public static void printElement(String pre, IConfigurationElement elem)
    {
        System.out.print(pre + "<" + elem.getName()); //$NON-NLS-1$
        String[] attrs = elem.getAttributeNames();
        for (int i = 0; i < attrs.length; i++)
        {
            String v = elem.getAttribute(attrs[i]);
            System.out.print(" " + attrs[i] + "=\"" + v + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        IConfigurationElement[] children = elem.getChildren();
        // An element with no children closes itself, e.g. <site url="x"/>. Otherwise each child is
        // printed two spaces deeper and a closing tag with the outer indent ends the element.
        if ((children == null) || (children.length == 0))
        {
            System.out.println("/>"); //$NON-NLS-1$
        }
        else
        {
            System.out.println(">"); //$NON-NLS-1$
            for (int i = 0; i < children.length; i++)
            {
                printElement(pre + "  ", children[i]); //$NON-NLS-1$
            }
            System.out.println(pre + "</" + elem.getName() + ">"); //$NON-NLS-1$ //$NON-NLS-2$
        }
    }
}
