/*
 * Calls bean methods by reflection from a property name and an argument array, converting argument
 * types where a one-argument constructor allows it. The property methods build a method name
 * ("get", "is" or "set" plus the name) and pass it to invoke. invoke asks findMethod for a match,
 * rewrites the arguments through normalizeArguments, then calls the method. populate and toString
 * apply this to each key of a map or to each introspected bean property.
 */
package com.ibm.esa.monitor.utils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;

/**
 * bean helper
 */
public final class BeanHelper {

	private static final String COPYRIGHT = "(C) Copyright Sample Vendor 2006.";

	static final long serialVersionUID = 10000L;

	/**
	 * The index is boxed as an Integer and goes last, so the setter must take (value, index). For
	 * name "Item", setItem(Object, int) still matches, because findMethod boxes primitive
	 * parameter types.
	 */
	public static void setProperty(Object bean, String name, Object value, int idx) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object[] args = new Object[] { value, new Integer(idx) };
		invoke(bean, "set" + name, args);
	}

	public static Object getProperty(Object bean, String name, int idx) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object[] args = new Object[] { new Integer(idx) };
		return invoke(bean, "get" + name, args);
	}

	/**
	 * The fallback passes the property name as the first argument, so a bean with a generic
	 * setProperty(name, value) receives every property that has no setter of its own.
	 */
	public static void setProperty(Object bean, String name, Object value) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Object args[] = new Object[] { value };
		try {
			invoke(bean, "set" + name, args);
		} catch (NoSuchMethodException e) {
			// if there is no set method, try setProperty of the bean.
			try {
				invoke(bean, "setProperty", new Object[] { name, value });
			} catch (NoSuchMethodException f) {
				// Throw the old exception so it looks as if we tried
				// to call set"name".
				throw e;
			}
		}
	}

	/**
	 * Keys must be Strings or the cast throws ClassCastException. Conversion and invocation errors
	 * still propagate, so properties handled before the failing one stay set.
	 */
	public static void populate(Object bean, Map properties) throws IllegalAccessException, InstantiationException, InvocationTargetException {
		Iterator iter = properties.keySet().iterator();
		while (iter.hasNext()) {
			String name = (String) iter.next();
			Object value = properties.get(name);
			try {
				setProperty(bean, name, value);
			} catch (NoSuchMethodException e) {
				// properties without a matching setter are skipped
			}
		}
	}

	public static Object getProperty(Object bean, String name) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		final Object[] args = new Object[0];
		// try the get* method in both big D java beans
		// convention as well little d "java bean"
		// convention
		try {
			return invoke(bean, "get" + name, args);
		} catch (NoSuchMethodException e) {
			// try "is"*
			try {
				return invoke(bean, "is" + name, args);
			} catch (NoSuchMethodException f) {
				throw e;
			}
		}
	}


	/**
	 * The exact getDeclaredMethod lookup sees only methods declared by the bean's own class, with
	 * parameter types equal to the argument runtime classes. If it misses, the scan takes the
	 * first public method, inherited ones included, whose name matches ignoring case and whose
	 * parameter count matches. Each argument must be an instance of the boxed parameter type or
	 * have a conversion constructor on it. Example: "setage" with {"42"} fails the exact lookup,
	 * then matches setAge(int) because Integer declares a constructor taking String.
	 */
	public static Method findMethod(Object bean, String name, Object[] args) throws NoSuchMethodException {
		if (bean == null) {
			throw new NullPointerException("Bean is null!");
		}

		// try to guess the exact method to get.
		Class[] types = new Class[args.length];
		for (int i = 0; i < types.length; i++)
			if (args[i] != null)
				types[i] = args[i].getClass();

		// try various likely implementations.
		try {
			return bean.getClass().getDeclaredMethod(name, types);
		} catch ( NoSuchMethodException | SecurityException e ) {
		}
		// didn't get that we try to find another one
		Method[] methods = bean.getClass().getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equalsIgnoreCase(name)) {
				types = methods[i].getParameterTypes();
				if (types.length == args.length) {
					boolean ok = true;
					for (int j = 0; j < types.length; j++) {
						Class type = types[j];
						if (type.isPrimitive()) {
							type = convertPrimitive(type);
						}
						if (!type.isInstance(args[j]) && getConversionConstructor(args[j], type) == null) {
							ok = false;
							break;
						}
					}
					if (ok) {
						return methods[i];
					}
				}
			}
		}
		throw new NoSuchMethodException("Cannot find a suitable method named " + name + " in " + bean.getClass());
	}

	/**
	 * Each of the eight primitive types maps to its wrapper class; any other class, void included,
	 * comes back unchanged.
	 */
	static Class convertPrimitive(Class clazz) {
		if (clazz == Integer.TYPE) {
			return Integer.class;
		}
		if (clazz == Boolean.TYPE) {
			return Boolean.class;
		}
		if (clazz == Long.TYPE) {
			return Long.class;
		}
		if (clazz == Character.TYPE) {
			return Character.class;
		}
		if (clazz == Byte.TYPE) {
			return Byte.class;
		}
		if (clazz == Short.TYPE) {
			return Short.class;
		}
		if (clazz == Float.TYPE) {
			return Float.class;
		}
		if (clazz == Double.TYPE) {
			return Double.class;
		}
		return clazz;
	}


	/**
	 * normalizeArguments replaces entries of args in place, so after the call the caller's array
	 * holds the converted values.
	 */
	public static Object invoke(Object bean, String name, Object[] args) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Method method = findMethod(bean, name, args);
		if (method != null) {
			normalizeArguments(args, method.getParameterTypes());
			return method.invoke(bean, args);
		} else
			throw new NoSuchMethodException("No such method " + name + "found!");
	}


	/**
	 * An argument that is neither null nor an instance of its boxed parameter type is replaced by
	 * constructing that type from it. For example, "7" for an int parameter becomes new
	 * Integer("7"). If no such constructor exists, InstantiationException is thrown.
	 */
	public static Object[] normalizeArguments(Object[] args, Class[] types) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		// For primitive types, convert to the corresponding Java types since Reflection does not support
		// primitive; and Reflection automatically converts primitive to Objects.
		if (args.length != types.length) {
			throw new IllegalArgumentException("args.length(" + args.length + ") does not equal types.length(" + types.length + ")");
		}
		for (int i = 0; i < args.length; i++) {
			Class type = types[i];
			if (type.isPrimitive()) {
				type = convertPrimitive(type);
			}
			if (args[i] == null || type.isInstance(args[i])) {
				continue;
			}
			// see if we can convert it
			Constructor c = getConversionConstructor(args[i], type);
			if (c == null) {
				throw new InstantiationException("Cannot convert " + args[i] + " to " + type);
			}
			Object[] cvtArgs = { args[i] };
			args[i] = c.newInstance(cvtArgs);
		}
		return args;
	}


	/**
	 * Only a constructor declared on the target whose single parameter is exactly the value's
	 * runtime class is found; one taking a supertype or interface is not. A null value gives null.
	 */
	public static Constructor getConversionConstructor(Object from, Class to) {
		if (from == null) {
			return null;
		}
		Class[] parmtypes = { from.getClass() };
		try {
			return to.getDeclaredConstructor(parmtypes);
		} catch (NoSuchMethodException e) {
			return null;
		}
	}


	public static Class forName(ClassLoader cl, String className) throws ClassNotFoundException {
		if (cl == null) {
			return Class.forName(className);
		}
		return cl.loadClass(className);
	}

	// print info in the bean, using all the properties..
	public static String toString(Object bean) {
		// Introspected names start lower-case and include "class" from getClass, so each read
		// relies on findMethod's case-insensitive scan: "age" tries getage, then matches getAge. A
		// failing read prints "!error!" for that property instead of stopping.
		Class clazz = bean.getClass();
		BeanInfo bi = null;
		try {
			bi = Introspector.getBeanInfo(clazz);
		} catch (IntrospectionException e) {
			return "Introspection error on \"" + bean.getClass().getName() + "\"";
		}

		PropertyDescriptor[] pds = bi.getPropertyDescriptors();
		StringBuffer sb = new StringBuffer();
		sb.append(clazz).append(" [");
		for (int i = 0; i < pds.length; i++) {
			PropertyDescriptor pd = pds[i];
			String name = pd.getName();

			Object value = null;
			try {
				value = getProperty(bean, name);
			} catch (Exception e) {
				value = "!error!";
			}
			if (i > 0) {
				sb.append(',');
			}
			sb.append(name).append('=').append(value);
		}
		return sb.toString();
	}
}
