package com.ibm.esa.monitor.utils;

import com.ibm.esa.logging.LogFactory;

import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * runUnixCommand treats the first whitespace-separated token of the command as a file and makes it
 * executable for all users before running the command.
 */
public class ExecUnixCommand extends ExecCommand
{
  private static final String COPYRIGHT = "(C) Copyright IBM Corp. 2006."; //$NON-NLS-1$

  static final long serialVersionUID = 10000L;

  // Issue an OS command.
  public static ExecResult runUnixCommand(String cmd)
  {
    // Make the command's file executable first.
    ExecResult res = runCommand("chmod a+x "+ //$NON-NLS-1$
        (new StringTokenizer(cmd)).nextToken());
    // A chmod failure is only logged at FINE, and the command is run anyway.
    if (!res.isSuccess())
    {
      if (ExecUnixCommand.logger.isLoggable(Level.FINE))
      {
        ExecUnixCommand.logger.fine("Chmod +x the file " + cmd+"\n"+res.getError()); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
    return runCommand(cmd);
  }

  /**
   * Handle to the logger for this class
   */
  public static final Logger logger = Logger.getLogger(ExecUnixCommand.class
      .getName());

  public ExecUnixCommand()
  {
    super();
    // The logger is static, so this sets the level for every user of the class.
    ExecUnixCommand.logger.setLevel(LogFactory.getJavaLogLevel());
  }
}
