/*
 * Declares a tree of typed nodes. Children are created and looked up by type, and each node holds
 * text plus keyed values stored as float, double, int, long or String. The getters take a default
 * value, and copyTo transfers content into another node.
 */
package com.ibm.esa.monitor.utils;

public interface IMemento
{
    public IMemento createChild(String type);

    public IMemento getChild(String type);

    public IMemento[] getChildren(String type);

    public String getText();

    public float getFloat(String key, float defaultValue);

    public double getDouble(String key, double defaultValue);

    public int getInt(String key, int defaultValue);

    public long getLong(String key, long defaultValue);

    public String getString(String key);

    public String getString(String key, String defaultValue);

    public void setText(String text);

    public void setFloat(String key, float value);

    public void setDouble(String key, double value);

    public void setInt(String key, int value);

    public void setLong(String key, long value);

    public void setString(String key, String value);

    public void copyTo(IMemento target);
}
