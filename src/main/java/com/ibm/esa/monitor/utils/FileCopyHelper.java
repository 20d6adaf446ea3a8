/*
 * Copies a resource named by a URL into a local file. sync copies only when the target file is
 * absent and reports failure as false, while both copy methods let IOException reach the caller.
 * The file form creates parent directories, opens both streams and delegates the byte transfer to
 * the stream form. The logger's level is set from LogFactory only when an instance is constructed,
 * so using the static methods alone leaves the logger at its default level.
 */
package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.runtime.IPath;
import org.eclipse.osgi.util.NLS;

public final class FileCopyHelper
{
    private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

    public FileCopyHelper()
    {
        super();
        FileCopyHelper.logger.setLevel(LogFactory.getJavaLogLevel());
    }

    /**
     * targetFile is resolved as a path under the directory that targetLocation names.
     */
    public static boolean sync(IPath targetLocation, String targetFile, URL source)
    {
        return sync(new File(targetLocation.toFile(), targetFile), source);
    }

    /**
     * Copies only when the target does not exist, so an existing file is kept even if its content
     * differs. Returns false only when the copy threw IOException, which is logged at WARNING, and
     * the partial target is deleted.
     */
    public static boolean sync(File target, URL source)
    {
        if (!target.exists())
        {
            try
            {
                copy(target, source);
            }
            catch (IOException e)
            {
                FileCopyHelper.logger.log(Level.WARNING, NLS
                        .bind("Unexpected exception copying \"{0}\" to \"{1}\":\n{2}", //$NON-NLS-1$
                                new Object[] { source, target, e }));
                // A partial copy is removed, so the next sync copies again.
                target.delete();
                return false;
            }
        }
        return true;
    }

    public static int copy(File file, URL url) throws IOException
    {
        // The file must have a parent path. Any missing directories on it are created before the
        // output stream is opened.
        File dir = file.getParentFile();
        if (!dir.exists())
        {
            dir.mkdirs();
        }
        InputStream is = null;
        FileOutputStream fs = null;
        try
        {
            is = url.openStream();
            // An existing file is truncated here and then fully overwritten.
            fs = new FileOutputStream(file);
            return copy(fs, is);
        }
        finally
        {
            // Both streams are closed whether or not the copy succeeded. Close failures are
            // ignored so that they cannot replace the copy's own exception.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // Do nothing.
                }
            }
            if (fs != null)
            {
                try
                {
                    fs.close();
                }
                catch (IOException e)
                {
                    // Do nothing.
                }
            }
        }
    }

    public static int copy(OutputStream target, InputStream source) throws IOException
    {
        int b = 0;
        int n = 0;
        // Moves one byte per read and write and returns how many bytes were copied, e.g. 0 for an
        // empty source. Neither stream is flushed or closed here; that stays with the caller.
        while ((b = source.read()) != -1)
        {
            target.write(b);
            ++n;
        }
        return n;
    }

    public static final Logger logger = Logger.getLogger(FileCopyHelper.class.getName());

    static final long serialVersionUID = 10000L;
}
