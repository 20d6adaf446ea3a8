package com.ibm.esa.monitor.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Helpers to be used to encapsulate typical methods pertaining to an instance
 * of the Properties class.
 * 
 * <p>
 * Helpers are provided for retrieving non-String properties as well as
 * utilities for persisting an instance of the {@link java.util.Properties}.
 * 
 * Other miscelaneous utilities included here:
 * <ul>
 * <li>
 * copy keys and values from a Dictionary into a Map</li>
 * <li>
 * an indexied list parser</li>
 * </ul>
 * 
 * 
 */
public final class PropertyHelper {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

	static final long serialVersionUID = 10000;

	/**
	 * Returns a property String value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return A String value
	 */
	public static final String getString(Properties props, String name,
			String defaultValue) {
		// defaultValue applies only when the key is absent. An empty value comes back as "".
		return props.getProperty(name, defaultValue);
	}

	/**
	 * Sets a property String value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The String value
	 * 
	 */
	public static final void setString(Properties props, String name,
			String value) {
		// Properties is a Hashtable, so a null name or value throws NullPointerException.
		props.setProperty(name, value);
	}

	/**
	 * Sets a password property String value from a given Properties instance.
	 * 
	 * <p>
	 * This works by taking the given String value as a password and
	 * base64-encoding it as an array of bytes.
	 * 
	 * <p>
	 * Security warning: base64 is an encoding, not an encryption. The stored
	 * value is easily decoded.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param password
	 *            The String value
	 * 
	 * @see #setBytes(Properties, String, byte[])
	 */
	public static final void setPassword(Properties props, String name,
			String password) {
		// getBytes uses the platform default charset, and getPassword decodes with the same
		// default. The round trip holds only when both sides share that charset.
		byte[] passbytes = password.getBytes();
		PropertyHelper.setBytes(props, name, passbytes);
	}

	/**
	 * Retrieves a password property String value from a given Properties
	 * instance.
	 * 
	 * <p>
	 * This works by performing the reverse of
	 * {@link #setPassword(Properties, String, String)}: taking a
	 * base64-encoded String, decoding it to an array of bytes and then
	 * converting that to a String value.
	 * 
	 * 
	 * <p>
	 * Security warning: base64 is an encoding, not an encryption. The stored
	 * value is easily decoded.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return The decoded password
	 * 
	 * @see #setPassword(Properties, String, String)
	 */
	public static final String getPassword(Properties props, String name,
			String defaultValue) {
		// A stored value that is not valid base64 is treated like a missing one and yields
		// defaultValue.
		byte[] passbytes = PropertyHelper.getBytes(props, name, null);
		if (passbytes != null) {
			return new String(passbytes);
		} else
			return defaultValue;
	}

	/**
	 * Returns an integer property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return An integer value
	 */
	public static final int getInt(Properties props, String name,
			int defaultValue) {
		// The text is not trimmed. " 5" or an out-of-range "3000000000" both give defaultValue.
		String valueText = props.getProperty(name);
		if (valueText != null) {
			try {
				return Integer.parseInt(valueText);
			} catch (NumberFormatException nfe) {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	/**
	 * Sets an integer property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The integer value
	 */
	public static final void setInt(Properties props, String name, int value) {
		String valueText = String.valueOf(value);
		props.setProperty(name, valueText);
	}

	/**
	 * Returns a long property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return A long value
	 */
	public static final long getLong(Properties props, String name,
			long defaultValue) {
		// The text is not trimmed. Values outside the long range give defaultValue.
		String valueText = props.getProperty(name);
		if (valueText != null) {
			try {
				return Long.parseLong(valueText);
			} catch (NumberFormatException nfe) {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	/**
	 * Sets a long property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The long value
	 */
	public static final void setLong(Properties props, String name, long value) {
		String valueText = String.valueOf(value);
		props.setProperty(name, valueText);
	}

	/**
	 * Returns a double property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return A double value
	 */
	public static final double getDouble(Properties props, String name,
			double defaultValue) {
		String valueText = props.getProperty(name);
		if (valueText != null) {
			try {
				// Unlike the int and long getters, parseDouble trims whitespace and accepts forms
				// like "1e3", "NaN" and "Infinity".
				return Double.parseDouble(valueText);
			} catch (NumberFormatException nfe) {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	/**
	 * Sets a double property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The double value
	 */
	public static final void setDouble(Properties props, String name,
			double value) {
		// This gives text like "1.0E10", which getDouble reads back to the same value.
		String valueText = String.valueOf(value);
		props.setProperty(name, valueText);
	}

	/**
	 * Returns a boolean property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return A boolean value
	 */
	public static final boolean getBoolean(Properties props, String name,
			boolean defaultValue) {
		String valueText = props.getProperty(name);
		if (valueText != null) {
			// Matches are exact with no trimming. Any other text, e.g. "on" or " true", gives
			// defaultValue.
			if ("true".equalsIgnoreCase(valueText) || "1".equals(valueText)
					|| "yes".equalsIgnoreCase(valueText)) {
				return true;
			} else if ("false".equalsIgnoreCase(valueText)
					|| "0".equals(valueText) || "no".equalsIgnoreCase(valueText)) {
				return false;
			} else {
				return defaultValue;
			}
		} else
			return defaultValue;
	}

	/**
	 * Sets a boolean property value from a given Properties instance.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The boolean value
	 */
	public static final void setBoolean(Properties props, String name,
			boolean value) {
		String valueText = String.valueOf(value);
		props.setProperty(name, valueText);
	}

	/**
	 * Returns an array of bytes from a property string value from a given
	 * Properties instance.
	 * 
	 * <p>
	 * This method logically undoes
	 * {@link #setBytes(Properties, String, byte[])}, and decodes/reverses a
	 * base64-encoded String value into an array of bytes.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param defaultValue
	 *            The default if not found as the direct property
	 * @return An array of bytes
	 * 
	 * @see #setBytes(Properties, String, byte[])
	 */
	public static final byte[] getBytes(Properties props, String name,
			byte[] defaultValue) {
		String valueText = props.getProperty(name);
		if (valueText == null) {
			return defaultValue;
		}

		// Text that fails the base64 check yields defaultValue instead of throwing.
		if (!com.ibm.esa.monitor.utils.Base64
				.isBase64(valueText)) {
			return defaultValue;
		}
		return com.ibm.esa.monitor.utils.Base64
				.decode(valueText);
	}

	/**
	 * Sets an array of bytes from a given Properties instance.
	 * 
	 * <p>
	 * This method encodes the array of bytes as a base64-encoded String value.
	 * 
	 * @param props
	 *            The given properties
	 * @param name
	 *            The property name
	 * @param value
	 *            The array of bytes to set
	 * 
	 * @see #getBytes(Properties, String, byte[])
	 */
	public static final void setBytes(Properties props, String name,
			byte[] value) {
		props.setProperty(name, new String(
				com.ibm.esa.monitor.utils.Base64
						.encode(value)));
	}

	/**
	 * Returns an indexed list of Strings from an instance of Properties
	 * 
	 * <p>
	 * The parsed string will be treated as having a base property name
	 * <i>name</i>plus an index suffix added onto the property name, for example
	 * <code>name.0</code>, <code>name.1</code>, etc.
	 * 
	 * <p>
	 * This method iterates through the indexed array parsing until a missing
	 * property is found with the next index from the previous found item.
	 * 
	 * @param props
	 *            the given Properties
	 * @param name
	 *            the base name
	 * @param keepEmpties
	 *            true to add empty items to the returned list; false to ignore
	 *            empty items
	 * @return an indexed list of items
	 * 
	 */
	public static final List getIndexedList(Properties props, String name,
			boolean keepEmpties) {
		// get the array
		List list = new ArrayList();
		// Indices must run from 0 without gaps; reading stops at the first missing one. For
		// example, name.0, name.1, name.3 gives two items. An empty value still counts as present,
		// so the scan continues past it even when the item is dropped.
		int i = 0;
		String val = null;
		while ((val = props.getProperty(name + "." + i)) != null) {
			if (keepEmpties || !"".equals(val)) {
				list.add(val);
			}
			i++;
		}
		return list;
	}

	/**
	 * Returns an indexed list of Strings from an instance of Properties
	 * 
	 * <p>
	 * The parsed string will be treated as having a base property name
	 * <i>name</i>plus an index suffix added onto the property name, for example
	 * <code>name.0</code>, <code>name.1</code>, etc.
	 * 
	 * <p>
	 * This method is a wrapper around
	 * {@link #getIndexedList(Properties, String, boolean)}
	 * 
	 * @param props
	 *            the given Properties
	 * @param name
	 *            the base name
	 * @param keepEmpties
	 *            true to add empty items to the returned list; false to ignore
	 *            empty items
	 * @return an indexed array of items
	 * 
	 * @see #getIndexedList(Properties, String, boolean)
	 * 
	 */
	public static final String[] getIndexedArray(Properties props, String name,
			boolean keepEmpties) {
		List list = getIndexedList(props, name, keepEmpties);
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Returns a list of comma-delimited Strings based on the value of a
	 * comma-delimited property value.
	 * 
	 * @param props
	 *            the Properties object
	 * @param name
	 *            the key in the Properties object that points to the property
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return a list of parsed items
	 */
	public static final List getCommaDelimList(Properties props, String name,
			boolean keepEmpties) {
		return getDelimList(props, name, ",", keepEmpties);
	}

	/**
	 * Returns a list of delimited Strings based on the value of a
	 * delimited property value.
	 * 
	 * @param props
	 *            the Properties object
	 * @param name
	 *            the key in the Properties object that points to the property
	 * @param delimiters
	 *            the delimiters to use
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return a list of parsed items
	 */
	public static final List getDelimList(Properties props, String name,
			String delimiters, boolean keepEmpties) {
		// A missing property gives an empty list, never null.
		return getDelimList(props.getProperty(name), delimiters, keepEmpties);
	}

	/**
	 * Returns an array of comma-delimited Strings based on the value of a
	 * comma-delimited property value.
	 * 
	 * @param props
	 *            the Properties object
	 * @param name
	 *            the key in the Properties object that points to the property
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return an array of parsed items
	 */
	public static final String[] getCommaDelimArray(Properties props,
			String name, boolean keepEmpties) {
		return getDelimArray(props, name, ",", keepEmpties);

	}

	/**
	 * Returns an array of delimited Strings based on the value of a
	 * delimited property value.
	 * 
	 * @param props
	 *            the Properties object
	 * @param name
	 *            the key in the Properties object that points to the property
	 * @param delimiters
	 *            the delimiters to use
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return an array of parsed items
	 */
	public static final String[] getDelimArray(Properties props, String name,
			String delimiters, boolean keepEmpties) {
		// A missing property reads as "" here and so gives an empty array.
		List list = getDelimList(PropertyHelper.getString(props, name, ""),
				delimiters, keepEmpties);
		if (list != null) {
			return (String[]) list.toArray(new String[list.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Returns a list of comma-delimited Strings based on the value of a
	 * comma-delimited string.
	 * 
	 * @param string
	 *            the string to parse
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return a list of parsed items
	 */
	public static final List getCommaDelimList(String string, boolean keepEmpties) {
		return getDelimList(string, ",", keepEmpties);
	}

	/**
	 * Returns a list of delimited Strings based on the value of a
	 * delimited string.
	 * 
	 * @param string
	 *            the string to parse
	 * @param delimiters
	 *            the delimiters to use
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return a list of parsed items
	 */
	public static final List getDelimList(String string, String delimiters,
			boolean keepEmpties) {
		// base case
		ArrayList list = new ArrayList();

		// look it up
		if (string != null && string.length() > 0) {
			// parse it; every delimiter ends a field, so two in a row stand around an empty one
			String[] fields = string.split("[" + Pattern.quote(delimiters) + "]", -1);
			for (int i = 0; i < fields.length; i++) {
				String val = fields[i].trim();
				if (keepEmpties || !"".equals(val)) {
					list.add(val);
				}
			}
			return list;
		} else {
			return list;
		}
	}

	/**
	 * Returns an array of comma-delimited Strings based on the value of a
	 * comma-delimited string.
	 * 
	 * @param string
	 *            the string to parse
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return an array of parsed items
	 */
	public static final String[] getCommaDelimArray(String string,
			boolean keepEmpties) {
		return getDelimArray(string, ",", keepEmpties);

	}

	/**
	 * Returns an array of delimited Strings based on the value of a
	 * delimited string.
	 * 
	 * @param string
	 *            the string to parse
	 * @param delimiters
	 *            the delimiters to use
	 * @param keepEmpties
	 *            true to add to the returned list empty items
	 * @return an array of parsed items
	 */
	public static final String[] getDelimArray(String string, String delimiters,
			boolean keepEmpties) {
		List list = getDelimList(string, delimiters, keepEmpties);
		if (list != null) {
			return (String[]) list.toArray(new String[list.size()]);
		} else {
			return null;
		}
	}

	/**
	 * Returns a comma-delimited String containing all the elements in a given
	 * Collection.
	 * 
	 * @param list
	 *            the given Collection
	 * @return the comma-delimited list of Strings
	 */
	public static final String toCommaDelimString(Collection list) {
		// Elements are appended through toString, so a null element becomes "null". Nothing is
		// escaped: an element "x,y" reads back through getCommaDelimList as two items.
		StringBuffer joined = new StringBuffer();
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			joined.append(iterator.next());
			if (iterator.hasNext()) {
				do {
					// The inner loop consumes the remaining elements, so each one after the first
					// is prefixed with a comma and the outer loop runs at most once.
					joined.append(',').append(iterator.next());
				} while (iterator.hasNext());
			}
		}
		return joined.toString();
	}

	/**
	 * Loads the given file into a new instance of {@link Properties}
	 * 
	 * @param file
	 *            the file to load
	 * @return a new instance of Properties containing the file included
	 *         key/values
	 * @throws IOException
	 *             if the file cannot be read
	 * 
	 * @see Properties#load(java.io.InputStream)
	 */
	public static Properties load(File file) throws IOException {
		return PropertyHelper.load(null, file);
	}

	/**
	 * Loads the given file into the given properties argument.
	 * 
	 * @param properties
	 *            the given Properties instance where the key/values should be
	 *            stored, or null to create a new one
	 * @param file
	 *            the file to load
	 * @return the given properties.
	 * @throws IOException
	 *             if the file cannot be read
	 * 
	 * @see Properties#load(java.io.InputStream)
	 */
	public static Properties load(Properties properties, File file)
			throws IOException {
		// Loading into an existing instance overwrites keys that appear in the file and keeps all
		// others.
		Properties props = (properties == null) ? new Properties() : properties;
		FileInputStream input = null;
		try {
			input = new FileInputStream(file);
			// Properties.load(InputStream) reads the file as ISO 8859-1.
			props.load(input);
		} finally {
			if (input != null) {
				try {
					// Close failures are swallowed, so only open and read errors reach the caller.
					input.close();
				} catch (IOException e) {
					// do nothing.
				}
			}
		}
		return props;
	}

	/**
	 * Stores the given properties instance to the given file.
	 * 
	 * @param properties
	 *            the given properties
	 * @param file
	 *            the file to save
	 * @throws IOException
	 *             if the file cannot be written
	 * 
	 * @see Properties#store(java.io.OutputStream, String)
	 */
	public static void store(Properties properties, File file)
			throws IOException {
		// With a null header no comment line is written. Properties.store still writes its
		// timestamp comment.
		PropertyHelper.store(properties, file, null);
	}

	/**
	 * Stores the given properties instance to the given file.
	 * 
	 * @param properties
	 *            the given properties
	 * @param file
	 *            the file to save
	 * @param header
	 *            the header to write at the top of the file
	 * @throws IOException
	 *             if the file cannot be written or if the header should be
	 *             written and cannot be
	 * 
	 * @see Properties#store(java.io.OutputStream, String)
	 */
	public static void store(Properties properties, File file, String header)
			throws IOException {
		FileOutputStream output = null;
		try {
			// Opening the file truncates any existing content before anything is written.
			output = new FileOutputStream(file);
			properties.store(output, header);
		} finally {
			if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
					// do nothing.
				}
			}
		}
	}

	/**
	 * Copies property keys and values from a given a Dictionary into a Map.
	 * 
	 * @param map
	 *            the target map, or null to create a new one
	 * @param dict
	 *            the source dictionary
	 * @return the map holding the copied entries
	 */
	public static Map putAll(Map map, Dictionary dict) {
		// A null map gets a fresh HashMap. Otherwise entries for the same key are overwritten and
		// others are kept.
		if (map == null) {
			map = new HashMap();
		}
		Enumeration dictKeys = dict.keys();
		while (dictKeys.hasMoreElements()) {
			Object key = dictKeys.nextElement();
			map.put(key, dict.get(key));
		}
		return map;
	}

}
