package com.ibm.esa.monitor.utils;

/**
 * AbstractPath Path.
 */
public final class AbstractPath {

    private static final String COPYRIGHT = "(C) Copyright Sample Vendor 2006.";

    public static final char SEPARATOR_CHAR = '/';

    public static final String SEPARATOR = "/";

    private static final String DEFAULT_PARENT = SEPARATOR;

    protected String path;

    static final long serialVersionUID = 10000L;

    public AbstractPath(String pathname) {
        super();
        if (pathname == null)
            throw new NullPointerException("Path name is null!");
        // normalize the path
        path = normalize(pathname);
    }

    public AbstractPath(String parent, String child) {
        super();
        if (child == null)
            throw new NullPointerException("Child is null!");

        if (parent != null) {
            if (parent.equals("")) {
                // An empty parent resolves against the root, so ("", "a") gives "/a". A null
                // parent leaves the child relative, so (null, "a") gives "a".
                this.path = resolve(DEFAULT_PARENT, normalize(child));
            } else {
                this.path = resolve(normalize(parent), normalize(child));
            }
        } else {
            this.path = normalize(child);
        }
    }

    public AbstractPath(AbstractPath parent, String child) {
        super();
        if (child == null)
            throw new NullPointerException();
        if (parent != null) {
            if (parent.path.equals("")) {
                this.path = resolve(DEFAULT_PARENT, normalize(child));
            } else {
                // The parent's path is already normalized, so only the child is normalized here.
                this.path = resolve(parent.path, normalize(child));
            }
        } else {
            this.path = normalize(child);
        }
    }

    /**
     * Constructor taking an already normalized path as it is.
     * 
     * @param pathname
     *            the pathname string
     */
    private AbstractPath(String pathname, int signal) {
        // signal is never read; it only selects this overload, which skips normalize().
        super();
        path = pathname;
    }

    /**
     * Returns the name of the entry, that is the name of the path or filename
     * represented by this <code>AbstractPath</code> 's path.
     * 
     * @return the name of the path represented by this <code>AbstractPath</code>
     *         . For example: if the path is "a1/a2/a3", "a3" is returned
     */
    public String getName() {
        int p = path.lastIndexOf(SEPARATOR_CHAR);
        if (p == -1)
            return path;
        return path.substring(p + 1);
    }

    /**
     * Returns the string representation of the parent directory of the entry
     * represented by this <code>AbstractPath</code> object.
     * 
     * @return a string representing the parent directory of the entry denoted
     *         by this <code>AbstractPath</code> object, or <code>null</code> if
     *         the entry object does not name a parent directory.
     */
    public String getParent() {
        int p = path.lastIndexOf(SEPARATOR_CHAR);
        if (p == -1)
            return null;
        // A top-level entry yields an empty string rather than "/": "/a" gives "", and "a/b" gives
        // "a".
        return path.substring(0, p);
    }

    /**
     * Check whether the entry path is the root entry path
     * 
     * @return <code>true</code> if the entry path is the root entry path,
     *         <code>false</code> otherwise
     */
    public boolean isRootEntry() {
        // A relative empty path also counts as root, because its absolute form is "/".
        return SEPARATOR.equals(getAbsolutePath());
    }

    /**
     * Returns the parent entry object of the entry represented by this
     * <pre>
     * AbstractPath
     * </pre>
     * object.
     * 
     * @return an object representing the parent directory of the entry denoted
     *         by this <code>AbstractPath</code> object, or
     *         <code>null</code> if the entry object does not name a parent
     *         directory.
     */
    public AbstractPath getParentEntry() {
        String p = getParent();
        if (p == null)
            return null;
        // The parent string is taken as is, without trimming it again.
        return new AbstractPath(p, 0);
    }

    /**
     * Returns the path of the entry denoted by this abstract representation of
     * a path. The path may be absolute or relative, depending on the original
     * path string.
     * 
     * @return this entry's path.
     */
    public String getPath() {
        return path;
    }

    /**
     * Tests whether the entry denoted by this abstract path name is absolute.
     * 
     * @return <code>true</code> if and only if this entry is absolute;
     *         <code>false</code> otherwise.
     */
    public boolean isAbsolute() {
        return path.startsWith(SEPARATOR);
    }

    /**
     * Get the absolute path name of this abstract path.
     * 
     * @return Returns this path's absolute path name as a string.
     */
    public String getAbsolutePath() {
        if (path.startsWith(SEPARATOR))
            return path;
        StringBuilder sb = new StringBuilder();
        sb.append(SEPARATOR).append(path);
        return sb.toString();
    }

    /**
     * Get the absolute path name of this abstract path.
     * 
     * @return Returns this path's absolute path.
     */
    public AbstractPath getAbsoluteEntry() {
        return new AbstractPath(getAbsolutePath());
    }

    /**
     * Compare two entries.
     * 
     * @return <code>true</code> if they are equal, <code>false</code>
     *         otherwise
     */
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof AbstractPath))
            return false;
        return path.equals(((AbstractPath) obj).path);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        if (path == null)
            return 1234321;
        return path.hashCode() ^ 1234321;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append(super.toString());
        s.append(" [path=\"");
        s.append(getPath());
        s.append("\" isRoot=");
        s.append(isRootEntry());
        return s.toString();
    }

    // trim the given path string and strip a trailing slash "/"
    private String normalize(String path) {
        // path cannot be null!
        String np = path.trim();
        // The check p > 0 keeps a lone "/" intact. Only one trailing slash is removed, so "a//"
        // becomes "a/".
        int p = np.lastIndexOf(SEPARATOR_CHAR);
        if (p > 0 && p == np.length() - 1) {
            np = np.substring(0, p);
        }
        return np;
    }

    private String resolve(String parent, String child) {
        // One leading slash is dropped so that an absolute child is appended under the parent:
        // ("/x", "/y") gives "/x/y". An empty child returns the parent unchanged. A parent that
        // already ends in "/", such as the root, gets no second slash.
        if (child.startsWith(SEPARATOR))
            child = child.substring(1);
        if ("".equals(child))
            return parent;
        if (parent.endsWith(SEPARATOR))
            return parent + child;
        return parent + SEPARATOR + child;
    }
}
