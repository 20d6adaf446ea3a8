package com.ibm.esa.monitor.utils;

/**
 * The exit value, standard output and error text of a command run by ExecCommand.
 */
public class ExecResult
{
  private int exitValue;
  private String output;
  private String error;

  public int getExitValue()
  {
    return exitValue;
  }

  public void setExitValue(int exitValue)
  {
    this.exitValue = exitValue;
  }

  public String getOutput()
  {
    return output;
  }

  public void setOutput(String output)
  {
    this.output = output;
  }

  public String getError()
  {
    return error;
  }

  public void setError(String error)
  {
    this.error = error;
  }

  /**
   * @return true if the exit value is 0.
   */
  public boolean isSuccess()
  {
    return exitValue == 0;
  }
}
