// Stand-in for the host: builds the console of a run.
package com.intellij.execution.filters;

public abstract class TextConsoleBuilder {
  private final java.util.List<Filter> myFilters = new java.util.ArrayList<>();

  /** Filters turning parts of the printed lines into links (the stand-in's consoles make no links). */
  public void addFilter(@org.jetbrains.annotations.NotNull Filter filter) {
    myFilters.add(filter);
  }

  public void filters(Filter @org.jetbrains.annotations.NotNull ... filters) {
    for (Filter filter : filters) addFilter(filter);
  }

  public @org.jetbrains.annotations.NotNull com.intellij.execution.ui.ConsoleView getConsole() {
    return (text, contentType) -> {
    };
  }
}
