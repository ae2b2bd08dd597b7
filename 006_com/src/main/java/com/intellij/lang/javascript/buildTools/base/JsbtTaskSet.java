package com.intellij.lang.javascript.buildTools.base;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Tasks of one buildfile chosen to run together.
 */
public class JsbtTaskSet {
  private final JsbtFileStructure myStructure;
  private final List<String> myTaskNames;

  public JsbtTaskSet(@NotNull JsbtFileStructure structure, @NotNull List<String> taskNames) {
    myStructure = structure;
    myTaskNames = List.copyOf(taskNames);
  }

  @NotNull
  public JsbtFileStructure getStructure() {
    return myStructure;
  }

  @NotNull
  public List<String> getTaskNames() {
    return myTaskNames;
  }

  /** The task names joined by spaces, as a run action shows them. */
  @NotNull
  public String getName() {
    return String.join(" ", myTaskNames);
  }
}
