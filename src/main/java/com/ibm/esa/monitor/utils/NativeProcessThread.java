package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.osgi.util.NLS;

/**
 * This class provides a background thread class to asynchronously run native operating system commands
 * on a perish of command- line - or by commmand + command arguments.
 * <p>
 * The default implemetation executes the passed in command in the <b>current</b> working directory of the current process.
 * It does not call a shell prior to exec in most constructors. You may optionally specify that a null-terminated String array or environment variables be passed 
 * in and set up prior to exec.
 * </p>
 * You may, in some special constructors, elect to run some commands using /bin/sh or 'cmd' on windows. 
 * One reason for doing this would be to support shell special characters and control structures. Another reason is to capture
 * standard output and error from some commands that otherwise don't print to stdout/stderr (particualrly, some windows commands). 
 */
public class NativeProcessThread extends Thread
{
	private static final String COPYRIGHT =
		"(C) Copyright Sample Company 2006.";

  /**
   * Create a NativeProcessThread instance. Run command. The command is executed after separating it according to whitespace.
   * <p>
   * The standard output and standard error are not collected. It is presumed that
   *  the caller will find the command's output and error information otherwise.  (For example, the caller might perform
   *  output redirection : "command >/tmp/output.log 2>&1")
   */
  public NativeProcessThread(String command)
  {
    this(command, null, false, null);
  }

  /**
   * Constructor
   * @param cmdShell the command shell to use (e.g. /bin/sh, cmd.exe)
   */
  public NativeProcessThread(String command,
                             String cmdShell)
  {
    this(command, cmdShell, false, null);
  }

  /**
   * Constructor
   * @param command the command and it's arguments.
   * @param colOut indicates whether or not the command output is to be collected.
   */
  public NativeProcessThread(String command,
                             boolean colOut)
  {
    this(command, null, colOut, null);
  }

  /**
   * Constructor
   * @param command the command and it's arguments.
   * @param cmdShell the command shell to use (e.g. /bin/sh, cmd.exe)
   * @param colOut indicates whether or not the command output is to be collected.
   */
  public NativeProcessThread(String command,
                             String cmdShell,
                             boolean colOut)
  {
    this(command, cmdShell, colOut, null);
  }

  /**
   * Create a NativeProcessThread instance.
   */
  public NativeProcessThread(
                             String command,
                             String cmdShell,
                             boolean colOut,
                             String[] envVars)
  {
    // The string form leaves commandArgs null; run and getCmdLine choose their branch by whether
    // command is null.
    this.command = command;
    this.cmdShell = cmdShell;
    // Must follow the command and cmdShell assignments, since getCmdLine reads both.
    this.cmdLine = getCmdLine();
    this.collectOutput = colOut;
    this.envVars = envVars;
  }

  /**
   * Create a NativeProcessThread instance.
   */
  public NativeProcessThread(String[] commandArgs)
  {
    this(commandArgs, null, false, null);
  }

  /**
   * Create a NativeProcessThread instance.
   * @param cmdShell the command shell to use (e.g. /bin/sh, cmd.exe)
   */
  public NativeProcessThread(String[] commandArgs,
                             String cmdShell)
  {
    this(commandArgs, cmdShell, false, null);
  }

  /**
   * Create a NativeProcessThread instance.
   * @param colOut indicates whether or not the command output is to be collected.
   */
  public NativeProcessThread(String[] commandArgs,
                             boolean colOut)
  {
    this(commandArgs, null, colOut, null);
  }

  /**
   * Create a NativeProcessThread instance.
   * @param commandArgs an array of command arguments where the first entry in the array is the command itself
   * @param cmdShell the command shell to use (e.g. /bin/sh, cmd.exe)
   * @param colOut indicates whether or not the command output is to be collected.
   */
  public NativeProcessThread(String[] commandArgs,
                             String cmdShell,
                             boolean colOut)
  {
    this(commandArgs, cmdShell, colOut, null);
  }

  /**
   * Create a NativeProcessThread instance.
   * @param commandArgs an array of command arguments where the first entry in the array is the command itself
   * @param cmdShell the command shell to use (e.g. /bin/sh, cmd.exe)
   * @param colOut indicates whether or not the command output is to be collected.
   * @param envVars environment variables to add to child process. specified as "export" compatible string.
   */
  public NativeProcessThread(
                           String[] commandArgs,
                           String cmdShell,
                           boolean colOut,
                           String[] envVars)
  {
    this.commandArgs = commandArgs;
    this.cmdShell = cmdShell;
    this.envVars = envVars;
    // Must follow the commandArgs and cmdShell assignments, since getCmdLine reads both.
    this.cmdLine = getCmdLine();
    this.collectOutput = colOut;
    logger.setLevel(LogFactory.getJavaLogLevel());
  }

  /**
   * Execute a command on a dedicated thread.
   */
  public void run()
  {
    try
    {

      if (cmdShell != null)
      {
        if (command == null)
        {

          // Shell, prefix, then the arguments as one command line, since the shell runs only the
          // word after the prefix: {"ls", "-l"} with /bin/sh on Unix becomes
          // {"/bin/sh", "-c", "ls -l"}.
          String[] cmd = new String[3];

          cmd[0] = cmdShell;

          cmd[1] = getCmdPrefix();

          cmd[2] = getCmdLine(commandArgs);

          // A null envVars lets the child inherit this process's environment; a null workingDir
          // runs it in the current working directory.
          process =
            Runtime.getRuntime().exec(
              cmd,
              this.envVars,
              this.workingDir);

        }
        else
        {

          // The whole command goes to the shell as one argument, so the shell parses it: "ls | wc"
          // becomes {"/bin/sh", "-c", "ls | wc"}.
          process =

            Runtime.getRuntime().exec(
                new String[]
                {
              cmdShell,
              getCmdPrefix(),
              command}, this.envVars, this.workingDir);
        }

      }
      else
      {

        if (command != null)
        {

          // Runtime.exec splits this string on whitespace without honoring quotes.
          process =
            Runtime.getRuntime().exec(command, this.envVars, this.workingDir);
        }
        else
        {

          process =
            Runtime.getRuntime().exec(commandArgs, this.envVars, this.workingDir);
        }
      }

          

      // Both streams are drained on their own threads, started before waitFor; an unread pipe can
      // fill and block the child, leaving waitFor stuck.
      stdOut = new StreamCollectorThread(process.getInputStream(),
                    this.collectOutput,
                    "STDOUT");
      stdErr = new StreamCollectorThread(process.getErrorStream(),
                    this.collectOutput,
                    "STDERR");

      // Start stderr, stdout streams
      stdOut.start();
      stdErr.start();

      process.waitFor();
      // exitCode stays -1 whenever exec or the wait throws.
      exitCode = process.exitValue();
    }
    catch (Throwable th)
    {
      // Any failure, including an interrupt from terminate during waitFor, is logged and kept in
      // execError for callers to read.
      logger
          .log(
              Level.WARNING,
              NLS
                  .bind(
                      "Unexpected error executing command:\n{0}",
                      th));
      execError = th;
    }
  }

	/*
	 * Builds the printable command line.
	 */
  private String getCmdLine()
  {

    // Printable form only, built once in the constructor for toString; it is never passed to exec.
    String cmdLine = "";

    if (cmdShell != null)
    {

      if (command == null)
      {

        String[] cmd = new String[commandArgs.length + 2];

        cmd[0] = cmdShell;

        cmd[1] = getCmdPrefix();

        for (int i = 0; i < commandArgs.length; i++)
        {

          cmd[i + 2] = commandArgs[i];
        }

        cmdLine = getCmdLine(cmd);

      }
      else
      {

        // For example, shell /bin/sh and command "ls -l" give "/bin/sh -c ls -l".
        cmdLine =
          new StringBuilder(cmdShell).append(" ").append(getCmdPrefix()).append(
            " ").append(command).toString();
      }

    }
    else
    {

      if (command != null)
      {

        cmdLine = command;

      }
      else
      {

        cmdLine = getCmdLine(commandArgs);
      }
    }

    return cmdLine;
  }

  /**
   * Returns the stdout output from the command if output collection was
   * specified for this instance.  Will return null if output was not
   * captured.  Should normally be called after the thread has
   * terminated, otherwise you may have to rewrite your logic to wait for
   * the thread to terminate.
   * 
   */
  public String getStdOutput()
  {
    if (stdOut != null)
    {
      try
      {
        // Waits at most one second, and only once this thread has ended, so the collector can
        // finish reading; an interrupt is ignored and the output read so far is returned.
        if (!isAlive() && stdOut.isAlive()) stdOut.join(1000);
      }
      catch (InterruptedException ix)
      {}
      return stdOut.getOutput();
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the stderr output from the command, if output collection was
   * specified for this instance.  Will return null if output was not
   * captured.  Should normally be called after the thread has
   * terminated, otherwise you may have to rewrite your logic to wait for
   * the thread to terminate.
   * 
   */
  public String getStdError()
  {
    if (stdErr != null)
    {
      try
      {
        // Same bounded wait as getStdOutput.
        if (!isAlive() && stdErr.isAlive()) stdErr.join(1000);
      }
      catch (InterruptedException ix)
      {}
      return stdErr.getOutput();
    }
    else
    {
      return null;
    }
  }

  /**
   * This helper method reports a safe (valid) EXEC compatible argument
   * list for a /bin/shell or 'cmd.exe'
   * 
   */
  private String getCmdPrefix()
  {
    String osName = System.getProperty("os.name");

    // Case-insensitive match on os.name: any Windows name gets "/C" for cmd, every other system
    // "-c" for sh.
    if (osName.toUpperCase().indexOf("WINDOWS") != -1)
    {
      // Win32
      return "/C";
    }
    return "-c";
  }

	/**
	 * Returns the process return code.  Should not be called before the thread
	 * has terminated or terminate() has been called.
	 * 
	 * @return the return code or -1 if the process has not completed or could not be executed.
	 */
  public int getReturnCode()
  {
    return exitCode;
  }

	/**
	 * Returns the Throwable describing a problem with executing the command.
	 * It will be null if no problem occurred.  Should normally be called after
	 * the thread has terminated, although it may be called during execution.
	 * 
	 * @return the process Throwable or <i>null</i>
	 */
  public Throwable getExecError()
  {
    return execError;
  }

	/**
	 * Forces the running process to terminate.  call this while the thread
	 * is running if you want to terminate the process, for example, if it's
	 * hung, or you're shutting down the process that launched the thread.
	 * call in a finally() block from a try: block in a caller when appropriate.
	 */
  public void terminate()
  {
    if (process != null)
    {
      // After destroy, the caller always sleeps five seconds before this thread is interrupted; an
      // interrupt during waitFor ends run with the error stored in execError.
      process.destroy();
      try
      {
        Thread.sleep(5000);
      }
      catch (Exception ignored)
      {}
      if (isAlive()) interrupt();
    }

    if ((stdOut != null) && stdOut.isAlive())
    {
      try
      {
        // Each collector gets 500 ms to finish before it is interrupted.
        stdOut.join(500);
        if (stdOut.isAlive()) stdOut.interrupt();
      }
      catch (Exception ignored)
      {}
    }

    if ((stdErr != null) && stdErr.isAlive())
    {
      try
      {
        stdErr.join(500);
        if (stdErr.isAlive()) stdErr.interrupt();
      }
      catch (Exception ignored)
      {}
    }
  }

	/**
	 * Explicitly set the working directory of the to be executed child
   * process. the directory name should generally be a fully qualified 
   * unix or windows file system path.  The caller may need to escape backslash
	 * escape sequences or forward slash sequences if necessary.
	 * @param dir the working directory.
	 */
  public void setWorkingDir(File dir)
  {
    // run reads this at exec time, so set it before start().
    this.workingDir = dir;
  }

	/**
	 * Get the working directory of the child proccess if set.
	 * The child process might not set this directory, and
	 * must instead depend on the java working directory or, if a shell
	 * was used, set the working directory internally.
	 * is a fully qualified unix or windows file system path, with escape
	 * sequences.
	 * @return if user previously set it to non-null. may be null. otherwise the current working directory from user.dir is presumed.
	 */
  public File getWorkingDir()
  {
    return this.workingDir;
  }

	/**
	 * Returns a string containing details of the process.  Use at your own risk.
	 * 
	 * @return a readable string suitable for logging or printing to a log.
	 */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Command: " + cmdLine + "\n");
    // Output is shown for a zero exit code; for any other code, streams appear only when execError
    // is set.
    if (isAlive())
    {
      sb.append("Status: Active\n");

    }
    else
    {

      sb.append("Status: Terminated\n");
      sb.append("Exit Code: " + exitCode + "\n");
      if (exitCode != 0)
      {
        if (execError != null)
        {
          sb.append("Error: " + execError.toString() + "\n");

          if (stdErr != null)
          {
            sb.append("stdErr: " + stdErr.getOutput() + "\n");
          }

          if (stdOut != null)
          {
            sb.append("stdOut: " + stdOut.getOutput() + "\n");
          }
        }

      }
      else
      {

        if (stdOut != null)
        {
          sb.append("stdOut: " + stdOut.getOutput() + "\n");
        }
      }
    }
    return sb.toString();
  }

  /**
   * Joins with single spaces and no quoting: {"ls", "-l", "/tmp"} gives "ls -l /tmp".
   */
  private String getCmdLine(String[] command)
  {

    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < command.length; i++)
    {

      if (i == 0)
      {
        sb.append(command[i]);
      }
      else
      {
        sb.append(" " + command[i]);
      }
    }
    return sb.toString();
  }

  private String command;

  private String[] commandArgs;

  private String[] envVars;

  private Process process = null;

  /**
   * -1 until run records the exit value of a finished process.
   */
  private int exitCode = -1;

  private StreamCollectorThread stdOut = null;

  private StreamCollectorThread stdErr = null;

  private Throwable execError = null;

  private String cmdShell;

  private String cmdLine;

  private File workingDir;

  private boolean collectOutput;

  /**
   * LOCAL logger.
   */
  public static final Logger logger =
    Logger.getLogger(NativeProcessThread.class.getName());
  static final long serialVersionUID = 10000L;
}
