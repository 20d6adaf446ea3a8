/*
 * Holds the exit code, standard output, standard error and any error of one command run.
 */
package com.ibm.esa.monitor.utils;

public class CmdExecResult {
	private int exitCode;
	
	private String stdOut;
	
	private String stdErr;
	
	private Throwable error;
	
	public CmdExecResult( int exitCode, String stdOut, String stdErr, Throwable error ) {
		this.exitCode = exitCode;
		this.stdOut = stdOut;
		this.stdErr = stdErr;
		this.error = error;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public int getExitCode() {
		return exitCode;
	}

	public void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public String getStdErr() {
		return stdErr;
	}

	public void setStdErr(String stdErr) {
		this.stdErr = stdErr;
	}

	public String getStdOut() {
		return stdOut;
	}

	public void setStdOut(String stdOut) {
		this.stdOut = stdOut;
	}
	
	/**
	 * Both streams are trimmed and joined with no separator, stdout first; a null stream is
	 * skipped. For example, "ok\n" and " warn" give "okwarn", and two nulls give an empty string.
	 */
	public String getOutput() {
		StringBuffer cmdOut = new StringBuffer();
		String out = getStdOut();
		if ( out != null ) {
			cmdOut.append(out.trim());
		}
		
		out = getStdErr();
		if ( out != null ) {
			cmdOut.append(out.trim());
		}
		
		return cmdOut.toString();
	}
	
	/**
	 * The error line appears only when an error is set.
	 */
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		
		sb.append("Exit Code: " + getExitCode() + "\n");
		
		sb.append("Output:\n" + getOutput() + "\n");
		
		if ( error != null )
			sb.append("Error: " + error + "\n");
		return sb.toString();
	}	
}
