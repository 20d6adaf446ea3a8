package com.ibm.esa.monitor.utils;

import java.io.PrintWriter;

/**
 * Generic utilities to facilitate command output displays.
 * 
 */
public final class PrintHelper {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

	static final long serialVersionUID = 10000;

	/**
	 * Prints out a line with a bunch of dots in it as filler with the given
	 * pre/post objects
	 * 
	 * @param pw
	 * @param pre
	 * @param post
	 */
	public static void dots(PrintWriter pw, Object pre, Object post) {
		dots(pw, pre, post, 20);
	}

	/**
	 * Prints out a line with a bunch of dots in it as filler with the given
	 * pre/post objects
	 * 
	 * @param pw
	 * @param pre
	 * @param post
	 * @param width
	 */
	public static void dots(PrintWriter pw, Object pre, Object post, int width) {
		// A negative width falls back to 20. A pre text as long as the width or longer gets no
		// filler at all.
		if (width < 0)
			width = 20;
		if (pre == null)
			pre = "null";
		if (post == null)
			post = "null";
		String s = pre.toString();
		int sz = s.length();
		pw.print(s);
		char c;
		for (int i = sz; i < width; i++) {
			// Dot or space is picked by absolute column, so fillers line up across lines. For
			// example, "abc" with width 8 prints "abc . . " followed by post.
			c = (i % 2 == 0) ? '.' : ' ';
			pw.print(c);
		}
		pw.println(post);
	}

}
