// Stand-in for the host: builds the console of a run.
package com.intellij.execution.filters;

public abstract class TextConsoleBuilder {
  public @org.jetbrains.annotations.NotNull com.intellij.execution.ui.ConsoleView getConsole() {
    return (text, contentType) -> {
    };
  }
}
