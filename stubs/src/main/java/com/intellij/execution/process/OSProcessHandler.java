// Stand-in for the host: the handler of a process started on this machine from a command line.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.OutputStream;

/**
 * Once startNotify runs, stdout and stderr are read on daemon threads. A waiter thread joins both
 * readers before it deletes the files and reports the exit code, so listeners hear all the text
 * before the end. Unlike the IntelliJ Platform's handler, startNotify here sends listeners no
 * startNotified event.
 */
public class OSProcessHandler extends BaseOSProcessHandler {
  private final Process myProcess;

  private final String myCommandLine;

  private final java.nio.charset.Charset myCharset;

  private final java.util.Set<java.io.File> myFilesToDelete;

  public OSProcessHandler(@NotNull GeneralCommandLine commandLine) throws ExecutionException {
    myProcess = commandLine.createProcess();
    myCommandLine = commandLine.getCommandLineString();
    myCharset = commandLine.getCharset();
    myFilesToDelete = java.util.Set.of();
  }

  public OSProcessHandler(@NotNull Process process, @Nullable String commandLine, @Nullable java.nio.charset.Charset charset) {
    this(process, commandLine, charset, null);
  }

  /** A handler of a process already started; the files are deleted once it ends. */
  public OSProcessHandler(@NotNull Process process, @Nullable String commandLine, @Nullable java.nio.charset.Charset charset,
                          @Nullable java.util.Set<java.io.File> filesToDelete) {
    myProcess = process;
    myCommandLine = commandLine;
    myCharset = charset == null ? java.nio.charset.Charset.defaultCharset() : charset;
    myFilesToDelete = filesToDelete == null ? java.util.Set.of() : filesToDelete;
  }

  public @NotNull java.nio.charset.Charset getCharset() {
    return myCharset;
  }

  @Override
  public @Nullable String getCommandLine() {
    return myCommandLine;
  }

  public @NotNull Process getProcess() {
    return myProcess;
  }

  /** Ends the process and every process it started. */
  @Override
  protected void destroyProcessImpl() {
    myProcess.descendants().forEach(ProcessHandle::destroy);
    myProcess.destroy();
  }

  @Override
  public @Nullable OutputStream getProcessInput() {
    return myProcess.getOutputStream();
  }

  private final java.util.concurrent.atomic.AtomicBoolean myStarted = new java.util.concurrent.atomic.AtomicBoolean();

  /** Starts reading the output, handing it to the listeners, and tells them when the process ends. */
  @Override
  public void startNotify() {
    if (!myStarted.compareAndSet(false, true)) return;
    Thread out = startReader(myProcess.getInputStream(), ProcessOutputTypes.STDOUT);
    Thread err = startReader(myProcess.getErrorStream(), ProcessOutputTypes.STDERR);
    Thread waiter = new Thread(() -> {
      int exitCode;
      try {
        exitCode = myProcess.waitFor();
        out.join();
        err.join();
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      for (java.io.File file : myFilesToDelete) {
        com.intellij.openapi.util.io.FileUtil.delete(file);
      }
      notifyProcessTerminated(exitCode);
    }, "process waiter: " + myCommandLine);
    waiter.setDaemon(true);
    waiter.start();
  }

  private @NotNull Thread startReader(@NotNull java.io.InputStream stream, @NotNull com.intellij.openapi.util.Key<?> outputType) {
    boolean splitToLines = readerOptions().splitToLines();
    Thread thread = new Thread(() -> {
      try (java.io.Reader reader = new java.io.InputStreamReader(stream, myCharset)) {
        char[] buffer = new char[8192];
        StringBuilder pending = new StringBuilder();
        int read;
        while ((read = reader.read(buffer)) >= 0) {
          pending.append(buffer, 0, read);
          if (!splitToLines) {
            notifyTextAvailable(pending.toString(), outputType);
            pending.setLength(0);
            continue;
          }
          int end;
          while ((end = pending.indexOf("\n")) >= 0) {
            notifyTextAvailable(pending.substring(0, end + 1), outputType);
            pending.delete(0, end + 1);
          }
        }
        if (pending.length() > 0) notifyTextAvailable(pending.toString(), outputType);
      }
      catch (java.io.IOException ignored) {
        // the stream closed with the process
      }
    }, "process reader: " + myCommandLine);
    thread.setDaemon(true);
    thread.start();
    return thread;
  }

  /** How the output is read. */
  protected @NotNull com.intellij.util.io.BaseOutputReader.Options readerOptions() {
    return new com.intellij.util.io.BaseOutputReader.Options();
  }
}
