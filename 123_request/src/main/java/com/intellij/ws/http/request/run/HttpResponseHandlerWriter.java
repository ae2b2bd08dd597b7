/*
 * A Writer that sends each non-empty chunk to a console view, using error or normal styling
 * according to a flag fixed at construction, and copies the same text to the log at warn or info
 * level.
 */
package com.intellij.ws.http.request.run;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.diagnostic.Logger;

import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class HttpResponseHandlerWriter extends Writer {

  private static final Logger LOG = Logger.getInstance("#com.intellij.ws.http.request.run.HttpResponseHandlerWriter");

  private boolean myIsError;
  private ConsoleView myConsoleView;

  public HttpResponseHandlerWriter(@NotNull ConsoleView consoleView, boolean isError) {
    myConsoleView = consoleView;
    myIsError = isError;
  }

  @Override
  public void write(char[] cbuf, int off, int len) {
    // Zero-length writes print and log nothing.
    if (len > 0) {
      String s = new String(cbuf, off, len);

      if (myIsError) {
        myConsoleView.print(s, ConsoleViewContentType.ERROR_OUTPUT);
        LOG.warn(s);
      }
      else {
        myConsoleView.print(s, ConsoleViewContentType.NORMAL_OUTPUT);
        LOG.info(s);
      }
    }
  }

  /**
   * Nothing is buffered, so flush has no work to do.
   */
  @Override
  public void flush() {
    // DO NOTHING
  }

  /**
   * Closing leaves the console untouched, so later writes still print.
   */
  @Override
  public void close() {
    // DO NOTHING
  }
}
