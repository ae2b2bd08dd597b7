/*
 * Holds an immutable record of a failed attempt to fetch the gulp task list. A record carries
 * either the exception that kept the process from running, or the process handler together with
 * its output. getDescription() turns the record into a readable report. associateWith() and
 * isAssociatedWith() tag a run tab's content with this record's command line so that tab can be
 * recognised later.
 */
package com.intellij.lang.javascript.buildTools.gulp;

import com.intellij.lang.javascript.buildTools.base.JsbtTaskListFetchFail;
import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.execution.ui.RunContentDescriptor;
import com.intellij.openapi.util.Key;
import com.intellij.ui.content.Content;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GulpTaskListFetchFail implements JsbtTaskListFetchFail {

  /**
   * Stores the command line object as user data on the run tab's Content, for the identity check
   * in isAssociatedWith().
   */
  private static final Key<GeneralCommandLine> MARKER_KEY = Key.create("gulp task list fetch: command line");

  private final String myMessage;
  private final String myGulpfilePath;
  private final GeneralCommandLine myCommandLine;
  private final ExecutionException myExecutionException;
  private final ProcessHandler myHandler;
  private final ProcessOutput myOutput;

  public GulpTaskListFetchFail(@NotNull String message, @NotNull String gulpfilePath, @NotNull GeneralCommandLine commandLine,
                               @Nullable ExecutionException executionException, @Nullable ProcessHandler handler, @Nullable ProcessOutput output) {
    myMessage = message;
    myGulpfilePath = gulpfilePath;
    myCommandLine = commandLine;
    // Enforces that exactly one of the exception and the handler is present, and that output is
    // present exactly when the handler is. These asserts run only when assertions are enabled.
    assert (executionException == null) != (handler == null): "ProcessHandler and ExecutionException are mutually exclusive";
    myExecutionException = executionException;
    assert (handler == null) == (output == null): "ProcessHandler and ProcessOutput: illegal configuration";
    myHandler = handler;
    myOutput = output;
  }

  @NotNull
  public String getMessage() {
    return myMessage;
  }

  @NotNull
  public String getGulpfilePath() {
    return myGulpfilePath;
  }

  @NotNull
  public GeneralCommandLine getCommandLine() {
    return myCommandLine;
  }

  @Nullable
  public String getExecutionExceptionMessage() {
    return myExecutionException != null? myExecutionException.getMessage() : null;
  }

  @Nullable
  public ProcessHandler getProcessHandler() {
    return myHandler;
  }

  @Nullable
  public ProcessOutput getProcessOutput() {
    return myOutput;
  }

  @NotNull
  public String getDescription() {
    // The report is the message, then the command line, then either the exception's stack trace or
    // the exit code with stdout and stderr. For example, exit code 1 with empty stdout produces
    // "Exit code: 1", an empty STDOUT section and the STDERR text.
    StringBuilder buf = new StringBuilder();
    buf.append(myMessage);

    buf.append("\nCommand: ").append(myCommandLine.getCommandLineString());
    if (myExecutionException != null) {
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      myExecutionException.printStackTrace(pw);
      // Closing the PrintWriter flushes the trace into the StringWriter before its buffer is read.
      pw.close();
      buf.append(sw.getBuffer());
    } else if (myOutput != null) {
      buf.append("\nExit code: ").append(myOutput.getExitCode());
      buf.append("\nSTDOUT:\n").append(myOutput.getStdout());
      buf.append("\nSTDERR:\n").append(myOutput.getStderr());
    }

    String s = buf.toString();
    return s;
  }

  public void associateWith(@NotNull RunContentDescriptor descriptor) {
    MARKER_KEY.set(descriptor.getAttachedContent(), myCommandLine);
  }

  public boolean isAssociatedWith(@NotNull RunContentDescriptor descriptor) {
    Content content = descriptor.getAttachedContent();
    // Uses reference equality, so only the same GeneralCommandLine instance matches, not an equal
    // copy. The result is false if nothing was stored on this content.
    return MARKER_KEY.get(content) == myCommandLine;
  }

}
