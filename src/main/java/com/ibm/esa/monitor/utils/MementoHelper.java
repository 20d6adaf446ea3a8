package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;
import org.osgi.framework.ServiceReference;

/**
 * The MementoHelper class provides a collection of utility methods for moving
 * properties and systems objects between memory and persistent storage via
 * IMemento.
 */
final public class MementoHelper
{
  private static final String COPYRIGHT =
    "(C) Copyright Sample Company 2006.";

  // A list of valid java primitive object property types.
  private static Set includes = new HashSet();

  // XML tag name of systems collection
  private static final String SYSTEMS_TAG = "systems";

  private static final String SYSTEM_TAG = "system";

  private static final String PROPERTY_TAG = "property";

  private static final String NAME_ATTR = "name";

  private static final String TYPE_ATTR = "type";

  // Null object serialization "kludge"
  private static final String NULL_VALUE = "esa.mementohelper.null";

  /*
   * Initialize the valid java primitives list.
   */
  static
  {
    // Matching is by exact class through this set, so subclasses of these types, such as
    // java.sql.Timestamp, are not accepted by snapshot.
    includes.add(String.class);
    includes.add(Boolean.class);
    includes.add(Long.class);
    includes.add(Integer.class);
    includes.add(Double.class);
    includes.add(Float.class);
    includes.add(Date.class);
  }

  /*
   * Local logger instance.
   */
  public static final Logger logger =
    Logger.getLogger(MementoHelper.class.getName());

  /*
   * Constructor will set the logging level for the logger.
   */
  public MementoHelper()
  {
    // This sets the level of the shared static logger, so it affects every caller; the static
    // methods never change it themselves.
    logger.setLevel(LogFactory.getJavaLogLevel());
  }

  /**
   * Copies every property of the reference into a new map and persists it; the returned map holds
   * all properties, including those whose types snapshot skips.
   */
  public static Map snapshot(IMemento root, ServiceReference ref)
  {
    Assert.isNotNull(root);
    Assert.isNotNull(ref);

    Map map = new HashMap();

    //get property keys
    String[] keys = ref.getPropertyKeys();

    for (int i = 0; i < keys.length; i++)
    {
      String key = keys[i];

      map.put(key, ref.getProperty(key));
    }

    return snapshot(root, map);
  }

  /**
   * This method takes a snapshot of a property map and writes it into an
   * IMemento.
   *
   * @param root - the IMemento that will receive the object state.
   *
   * @param map - the property map
   *
   * @return the given map
   */
  public static Map snapshot(IMemento root, Map map)
  {
    Assert.isNotNull(root);
    Assert.isNotNull(map);

    //iterate over each key in map. write them to the memento
    //doing type checking to ensure only supported types
    //are persisted.
    for (Iterator i = map.keySet().iterator(); i.hasNext();)
    {
      Object key = i.next();

      Object value = map.get(key);

      //handle null value
      if (value == null)
      {
        // Write a magic value
        value = NULL_VALUE;
      }

      // Entries with non-String keys are skipped without logging, since the name attribute must be
      // a string.
      if (key instanceof String)
      {
        Class c = value.getClass();

        if (includes.contains(c))
        {
          IMemento prop = root.createChild(PROPERTY_TAG);

          prop.setString(NAME_ATTR, (String) key);
          prop.setString(TYPE_ATTR, c.getName());
          prop.setText(value.toString());
        }
        else
        {
          //special handling for Calendar
          if (value instanceof java.util.Calendar)
          {
            IMemento prop = root.createChild(PROPERTY_TAG);

            prop.setString(NAME_ATTR, (String) key);
            prop.setString(TYPE_ATTR, Calendar.class.getName());


            Calendar calendar = (Calendar) value;

            // Only epoch milliseconds are kept; time zone and other calendar settings are lost,
            // and recover rebuilds the value with the default calendar.
            long time = calendar.getTimeInMillis();


            prop.setText(time + "");
          }
        }
      }
    }

    return map;
  }

  /**
   * @param map may be null
   * @param root
   * 
   * @return map.
   */
  public static Map recover(IMemento root, /* can be null*/Map map)
  {
    Assert.isNotNull(root);

    if (map == null)
    {
      map = new HashMap();
    }

    IMemento[] props = root.getChildren(PROPERTY_TAG);

    for (int i = 0; i < props.length; i++)
    {
      IMemento prop = props[i];

      String name = prop.getString(NAME_ATTR);

      String type = prop.getString(TYPE_ATTR);

      String value = prop.getText();

      // An empty text is not null, so it still reaches conversion; only absent parts are logged
      // and skipped.
      if ((name != null) && (type != null) && (value != null))
      {
        if (NULL_VALUE.equals(value))
        {
          // A Hashtable takes no null value, so the key is left out and reads as null.
          map.remove(name);
        }
        else if (type.equals(Calendar.class.getName()))
        {
          try
          {
            //special handling for Calendar
            Calendar c = Calendar.getInstance();

            // Non-numeric text throws NumberFormatException, which is logged and the entry left
            // out.
            c.setTimeInMillis(Long.parseLong(value));

            map.put(name, c);
          }
          catch (Exception e)
          {
            logger.log(
              Level.WARNING,
              NLS.bind(
                "Unexpected exception parsing value \"{0}\"", value));
          }
        }
        else
        {
          try
          {
            // Any failure to resolve the class or convert the text is logged and that entry is
            // left out of the map.
            Class to =
              BeanHelper.forName(
                MementoHelper.class.getClassLoader(), type);

            //there should only be one.
            Object[] o =
              BeanHelper.normalizeArguments(
                new Object[] { value }, new Class[] { to });

            map.put(name, o[0]);
          }
          catch (Exception e)
          {
            logger.log(
              Level.WARNING,
              NLS.bind(
                "Unexpected exception creating bean with type \"{0}\" and value \"{1}\"",
                type, value));
          }
        }
      }
      else
      {
        logger.log(
          Level.WARNING,
          NLS.bind(
            "Missing name, type or value on tag \"{0}\"",
            PROPERTY_TAG));
      }
    }

    return map;
  }

  static final long serialVersionUID = 10000L;
}
