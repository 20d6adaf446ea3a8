package com.ibm.esa.monitor.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Runs an operating system command and collects its standard output, its error text and its exit
 * value into one ExecResult.
 */
public class ExecCommand
{
  // Issue an OS command.
  public static ExecResult runCommand(String cmd)
  {
    return runCommand(cmd,null);
  }



  // Issue an OS command.
  public static ExecResult runCommand(String cmd, String[] envp)
  {
    // Runtime.exec splits the command string on whitespace. A null envp makes the child inherit
    // this process's environment.
    ExecResult ret = new ExecResult();
    // The exit value starts at 0. It is replaced by the process exit value, or by -1 when starting
    // or reading the process throws IOException or the wait is interrupted.
    ret.setExitValue(0);
    StringBuffer output=new StringBuffer();
    StringBuffer error=new StringBuffer();
    InputStreamReader isr=null;
    InputStreamReader isr_err=null;
    BufferedReader br=null;
    BufferedReader br_err=null;

    try
    {
      // Execute the command and get the process.
      Process proc = Runtime.getRuntime().exec(cmd,envp);

      // Redirect the process output.
      isr=new InputStreamReader(proc.getInputStream());
      isr_err=new InputStreamReader(proc.getErrorStream());
      br=new BufferedReader(isr);
      br_err=new BufferedReader(isr_err);
      // Standard error is read on its own thread while standard output is read here, so a child
      // that fills the error pipe cannot block. Each read appends only the len characters it
      // actually returned.
      Thread errorReader=readOnThread(br_err,error);
      int len=0;
      char[] buf=new char[1024];
      while ((len=br.read(buf,0,buf.length))!=-1)
      {
        output.append(buf,0,len);
      }

      try
      {
        // An interruption is recorded in the error text, the exit value is -1 and the thread
        // keeps its interrupt.
        errorReader.join();
        ret.setExitValue(proc.waitFor());
      }
      catch (InterruptedException e)
      {
        error.append(e.getMessage());
        ret.setExitValue(-1);
        Thread.currentThread().interrupt();
      }
    }
    catch (IOException ioe)
    {
      ret.setExitValue(-1);
      error.append(ioe.getMessage());
    }
    finally
    {
      // Each buffered reader is closed before the reader it wraps. A failed close is ignored so
      // that the remaining closes still run.
      if (br_err!=null)
      {
        try
        {
          br_err.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (br!=null)
      {
        try
        {
          br.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (isr_err!=null)
      {
        try
        {
          isr_err.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (isr!=null)
      {
        try
        {
          isr.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
    }
    // The output and error text are set even after an exception, so callers always get whatever
    // was gathered.
    ret.setError(error.toString());
    ret.setOutput(output.toString());
    return ret;
  }



  // Issue an OS command.
  public static ExecResult runCommand(String[] cmds)
  {
    return runCommand(cmds,null);
  }



  // Issue an OS command.
  public static ExecResult runCommand(String[] cmds, String envp[])
  {
    // Runtime.exec passes each array element to the child as a separate argument, so an element
    // that contains spaces stays whole.
    ExecResult ret = new ExecResult();
    ret.setExitValue(0);
    StringBuffer output=new StringBuffer();
    StringBuffer error=new StringBuffer();
    InputStreamReader isr=null;
    InputStreamReader isr_err=null;
    BufferedReader br=null;
    BufferedReader br_err=null;

    try
    {
      // Execute the command and get the process.
      Process proc = Runtime.getRuntime().exec(cmds,envp);

      // Redirect the process output.
      isr=new InputStreamReader(proc.getInputStream());
      isr_err=new InputStreamReader(proc.getErrorStream());
      br=new BufferedReader(isr);
      br_err=new BufferedReader(isr_err);
      Thread errorReader=readOnThread(br_err,error);
      int len=0;
      char[] buf=new char[1024];
      while ((len=br.read(buf,0,buf.length))!=-1)
      {
        output.append(buf,0,len);
      }

      try
      {
        errorReader.join();
        ret.setExitValue(proc.waitFor());
      }
      catch (InterruptedException e)
      {
        error.append(e.getMessage());
        ret.setExitValue(-1);
        Thread.currentThread().interrupt();
      }
    }
    catch (IOException ioe)
    {
      ret.setExitValue(-1);
      error.append(ioe.getMessage());
    }
    finally
    {
      if (br_err!=null)
      {
        try
        {
          br_err.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (br!=null)
      {
        try
        {
          br.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (isr_err!=null)
      {
        try
        {
          isr_err.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
      if (isr!=null)
      {
        try
        {
          isr.close();
        }
        catch (IOException e)
        {
          // Do nothing.
        }
      }
    }
    ret.setError(error.toString());
    ret.setOutput(output.toString());
    return ret;
  }



  // Reads the reader to its end on a new thread, appending to the text.
  private static Thread readOnThread(final BufferedReader reader, final StringBuffer text)
  {
    Thread thread=new Thread()
    {
      public void run()
      {
        try
        {
          int len=0;
          char[] buf=new char[1024];
          while ((len=reader.read(buf,0,buf.length))!=-1)
          {
            text.append(buf,0,len);
          }
        }
        catch (IOException e)
        {
          text.append(e.getMessage());
        }
      }
    };
    thread.start();
    return thread;
  }
}
