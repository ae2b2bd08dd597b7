// Stand-in for the host: splits process text at ANSI escape sequences into runs of text with their colours.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;
import org.jetbrains.annotations.NotNull;

public class AnsiEscapeDecoder {
  /** Hands the text without its ANSI escape sequences to the acceptor, as one run of the given output type. */
  public void escapeText(@NotNull String text, @NotNull Key<?> outputType, @NotNull ColoredTextAcceptor textAcceptor) {
    textAcceptor.coloredTextAvailable(text.replaceAll("\\u001B\\[[0-9;?]*[A-Za-z]", ""), outputType);
  }

  public interface ColoredTextAcceptor {
    void coloredTextAvailable(@NotNull String text, @NotNull Key<?> attributes);
  }
}
