package com.ibm.esa.monitor.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A thread used to collect output from an InputStream into a string.
 */
public class StreamCollectorThread extends Thread {
	private static final String COPYRIGHT = "(C) Copyright Sample Corp. 2006.";

	private InputStream is;
	private StringBuffer buffer;

	static final long serialVersionUID = 10000;

	/**
	 * Constructor for this instace.
	 */
	public StreamCollectorThread(InputStream is) {
		this(is, true);
	}

	/**
	 * Constructor for this instace.
	 */
	public StreamCollectorThread(InputStream is, boolean gatherOuput) {
		this(is, gatherOuput, null);
	}

	/**
	 * Constructor for this instace.
	 */
	public StreamCollectorThread(InputStream is, boolean gatherOuput, String name) {
		super();
		this.is = is;
		// When gatherOuput is false the lines are still read and discarded, and getOutput returns
		// null.
		if (gatherOuput) {
			this.buffer = new StringBuffer();
		}
		else {
			this.buffer = null;			
		}
		if (name != null) {
			this.setName(name);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		BufferedReader reader = null;
		try {
			String line = null;
			// The stream is decoded with the platform default charset.
			reader = new BufferedReader(new InputStreamReader(this.is));
			// Each line is stored with "\n" whatever its original terminator was. Interruption is
			// checked only between lines, not during a blocked readLine.
			while (((line = reader.readLine()) != null) && (!isInterrupted())) {
				if (this.buffer != null) {
					this.buffer.append(line + "\n");
				}
			}
		}
		catch (Exception e) {
			// ignore read errors
		}
		finally {
			try {
				if (reader != null) {
					// Closing the reader also closes the InputStream passed in.
					reader.close();
				}
			}
			catch (Exception e) {
				// Do nothing;
			}
		}
	}

	/**
	 * Returns the gathered output.
	 * 
	 * @return the gathered output
	 */
	public String getOutput() {
		// StringBuffer is synchronized, so calling this before the thread ends returns the lines
		// read so far.
		if (this.buffer != null) {
			return this.buffer.toString();
		}
		return null;
	}

}
