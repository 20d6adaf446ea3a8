/*
 * Runs an external command on a NativeProcessThread, waiting at most a timeout (30000 ms by
 * default), and packs the exit code, streams and any error into a CmdExecResult. execute never
 * throws. The convenience methods turn a recorded error into an Exception and return either the
 * exit code or the combined output.
 */
package com.ibm.esa.monitor.utils;

public class CmdExecHelper {
	public static long DEFAULT_CMD_EXEC_TIMEOUT = 30000L;
	
	public static String getCommandOutput( String command) throws Exception {
		// The whole string becomes the only element of the command array.
		return getCommandOutput(new String[] {command});
	}
	
	public static String getCommandOutput( String[] command) throws Exception {
		return getCommandOutput(command, DEFAULT_CMD_EXEC_TIMEOUT);
	}
	
	public static int execCommand( String[] command) throws Exception {
		return execCommand(command, DEFAULT_CMD_EXEC_TIMEOUT );
	}
	
	public static int execCommand( String[] command, long timeout) throws Exception {
		CmdExecResult result = execute( command, false, timeout );
		Throwable th = result.getError();
		if (th != null)
			throw new Exception( th );
		return result.getExitCode();
	}
	
	
	public static String getCommandOutput( String[] command, long timeout ) throws Exception {
		CmdExecResult result = execute( command, true, timeout );
		Throwable th = result.getError();
		if (th != null)
			throw new Exception( th );
		return result.getOutput();
	}
		
	public static CmdExecResult execute( String[] command, boolean colOutput, long timeout ) {
		int exitCode = -1;
		NativeProcessThread exec = null;
		
		Throwable error = null;
		String stdOut = null;
		String stdErr = null;
		
		try {
			exec = new NativeProcessThread( command, colOutput );
			long start = System.currentTimeMillis();
			exec.start();
			exec.join( timeout );
			long end = System.currentTimeMillis();
			
			exitCode = exec.getReturnCode();
			long execTime = end - start;
			stdOut = exec.getStdOutput();
			stdErr = exec.getStdError();
			// A command that can't start, or fails while running, comes back with the thread's error.
			error = exec.getExecError();
			
			// report a timeout if the command has not finished in time
			if ( exitCode == -1 && execTime  >= timeout ) {
				// Example: with timeout 30000, a join returning after 30001 ms while the code is
				// still -1 ends here. This exception then replaces any error taken from the
				// thread.
				throw new Exception("command has not complete in the specified timeout (" + timeout + " ms)");
			}
		} catch ( Throwable th ) {
				error = th;
		} finally {
			// make sure the command is terminated!
			if (exec != null && exec.isAlive() )
				exec.terminate();			
		}
		
		return new CmdExecResult(exitCode, stdOut, stdErr, error);
	}

}
