package com.ibm.esa.monitor.utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Memory-resident memento.  Use this to store objects to memory instead of an XML file.
 * Useful for storing app state in memory while it's running.
 * 
 * 
 */
public final class MemoryMemento implements IMemento, Serializable 
{
	private static final String COPYRIGHT =
		"(C) Copyright Sample Company 2006.";

	/**
	 * Creates a new root memento.  You can use this as the first argument
	 * to a factory method that will create child objects.
	 * 
	 * @param name = the name of the root
	 * 
	 * @return the new memento
	 */
	public static MemoryMemento createWriteRoot( String name )
	{
		return new MemoryMemento( name );
	}

	/**
	 * Constructs an instance.
	 * @param name the memento name.
	 * 
	 */
	public MemoryMemento( String name )
	{
		this.tagName = name;
	}

	/* (non-Javadoc)
	 * @see IMemento#createChild(java.lang.String)
	 */
	public IMemento createChild( String name )
	{
		// Created on first use; a memento that never gets children keeps this null, which the
		// getters check.
		if ( children == null ) children = new ArrayList();

		IMemento child = new MemoryMemento( name );

		children.add( child );

		return child;
	}

	/* (non-Javadoc)
	 * @see IMemento#getChild(java.lang.String)
	 */
	public IMemento getChild( String name )
	{
		// Returns the first child with the tag in creation order, or null.
		if ( children == null ) return null;

		if ( children.isEmpty() ) return null;

		List matches = new ArrayList();

		// Otherwise, search for the first match
		for ( Iterator i = children.iterator(); i.hasNext(); )
		{
			// The cast holds because createChild is the only place children are added.
			MemoryMemento memento = (MemoryMemento) i.next();

			if ( memento.tagName.equals( name ) ) return memento;
		}

		return null;
	}

	/* (non-Javadoc)
	 * @see IMemento#getChildren(java.lang.String)
	 */
	public IMemento[] getChildren( String name )
	{
		// Never returns null; no match gives an empty array, and matches keep creation order.
		if ( children == null ) return new IMemento[0];

		Collection c = new ArrayList();

		for ( Iterator i = children.iterator(); i.hasNext(); )
		{
			MemoryMemento memento = (MemoryMemento) i.next();

			if ( memento.tagName.equals( name ) )
			{
				c.add( memento );
			}
		}

		return (IMemento[]) c.toArray( new IMemento[c.size()] );
	}

	/* (non-Javadoc)
	 * @see IMemento#getFloat(java.lang.String, float)
	 */
	public float getFloat( String name, float defValue )
	{
		try
		{
			// The default applies when the attribute is missing or holds another type, e.g. a value
			// stored with setInt and read here throws ClassCastException.
			Float f = (Float) getAttr( name );

			if ( f == null ) return defValue;

			return f.floatValue();
		}
		catch ( ClassCastException ex )
		{
			return defValue;
		}
	}

	/* (non-Javadoc)
	 * @see IMemento#getInt(java.lang.String, int)
	 */
	public int getInt( String name, int defValue )
	{
		try
		{
			Integer i = (Integer) getAttr( name );

			if ( i == null ) return defValue;

			return i.intValue();
		}
		catch ( ClassCastException ex )
		{
			return defValue;
		}
	}

	/* (non-Javadoc)
	 * @see IMemento#getDouble(java.lang.String, double)
	 */
	public double getDouble( String name, double defValue )
	{
		try
		{
			Double d = (Double) getAttr( name );

			if ( d == null ) return defValue;

			return d.doubleValue();
		}
		catch ( ClassCastException ex )
		{
			return defValue;
		}
	}

	/* (non-Javadoc)
	 * @see IMemento#getLong(java.lang.String, long)
	 */
	public long getLong( String name, long defValue )
	{
		try
		{
			Long l = (Long) getAttr( name );

			if ( l == null ) return defValue;

			return l.longValue();
		}
		catch ( ClassCastException ex )
		{
			return defValue;
		}
	}

	/* (non-Javadoc)
	 * @see IMemento#getString(java.lang.String)
	 */
	public String getString( String name )
	{
		Object o = getAttr( name );

		if ( o == null ) return null;

		// Any stored type is returned through toString, e.g. after setInt("n", 5) this yields "5".
		return o.toString();
	}

	/* (non-Javadoc)
	 * @see IMemento#getString(java.lang.String, java.lang.String)
	 */
	public String getString( String name, String defValue )
	{
		Object o = getAttr( name );

		if ( o == null ) return defValue;

		return o.toString();
	}

	/* (non-Javadoc)
	 * @see IMemento#getText()
	 */
	public String getText()
	{
		return data;
	}

	/* (non-Javadoc)
	 * @see IMemento#setDouble(java.lang.String, double)
	 */
	public void setDouble( String name, double value )
	{
		setAttr( name, new Double( value ) );
	}

	/* (non-Javadoc)
	 * @see IMemento#setFloat(java.lang.String, float)
	 */
	public void setFloat( String name, float value )
	{
		setAttr( name, new Float( value ) );
	}

	/* (non-Javadoc)
	 * @see IMemento#setInt(java.lang.String, int)
	 */
	public void setInt( String name, int value )
	{
		setAttr( name, new Integer( value ) );
	}

	/* (non-Javadoc)
	 * @see IMemento#setLong(java.lang.String, long)
	 */
	public void setLong( String name, long value )
	{
		setAttr( name, new Long( value ) );
	}

	/* (non-Javadoc)
	 * @see IMemento#setString(java.lang.String, java.lang.String)
	 */
	public void setString( String name, String value )
	{
		setAttr( name, value );
	}

	/* (non-Javadoc)
	 * @see IMemento#setText(java.lang.String)
	 */
	public void setText( String data )
	{
		// Text is held apart from the attributes; getText returns null until this is called.
		this.data = data;
	}

	/* (non-Javadoc)
	 * @see IMemento#copyTo(IMemento)
	 */
	public void copyTo( IMemento memento )
	{
		throw new UnsupportedOperationException();
	}

	// Sets the value of an attribute
	private void setAttr( String name, Object value )
	{
		// Created on first use; a later set with the same name replaces the earlier value, even if
		// its type differs.
		if ( attrs == null ) attrs = new HashMap();

		attrs.put( name, value );
	}

	// Gets the value of an attribute
	private Object getAttr( String name )
	{
		if ( attrs == null ) return null;

		return attrs.get( name );
	}

	private String tagName;

	private List children;

	private Map attrs;

	private String data;

	static final long serialVersionUID = 10000L;
}
